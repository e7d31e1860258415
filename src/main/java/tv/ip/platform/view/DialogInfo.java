/*
 * Wraps an Android ProgressDialog that getDialog builds with a fixed message per type and that
 * show then displays, storing the listener and arming the optional timer. Both ways of closing, a
 * call to dismiss or the timer firing, go through the same dismiss listener. That listener cancels
 * any pending timer and is the one place the listener is told, with timedOut saying which way it
 * closed.
 */
package tv.ip.platform.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import tv.ip.my.R;

/**
 * A progress dialog that waits for a server answer. With a timeout above 0 it closes itself when
 * the time runs out and tells its listener so (timeout = true); closed by dismiss, the listener
 * hears timeout = false.
 */
public class DialogInfo {
    public enum DialogType {DIALOG_TYPE_MAS_REQUEST, DIALOG_TYPE_CHECKING_REGISTRATION, DIALOG_TYPE_WAIT_SMS}

    public interface DialogInfoListener {
        void onDlgInfoEventDismiss(DialogInfo dialog, boolean timeout);
    }

    private final ProgressDialog dialog;
    private final DialogType type;
    private final int timeoutMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DialogInfoListener listener;
    /**
     * Set only by timeoutRunnable, just before it closes the dialog, so the dismiss listener can
     * tell a timeout from a dismiss call.
     */
    private boolean timedOut;

    /**
     * Runs on the main looper once timeoutMs has passed after show, unless the dialog closed first
     * and the callback was removed.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            timedOut = true;
            dialog.dismiss();
        }
    };

    private DialogInfo(Context ctx, DialogType type, int timeoutMs) {
        this.type = type;
        this.timeoutMs = timeoutMs;
        dialog = new ProgressDialog(ctx);
        dialog.setIndeterminate(true);
        // Not cancelable: the back key cannot close it, so only dismiss or the timer can.
        dialog.setCancelable(false);
        // DIALOG_TYPE_MAS_REQUEST falls to the default branch and gets the general request
        // message.
        switch (type) {
            case DIALOG_TYPE_CHECKING_REGISTRATION:
                dialog.setMessage(ctx.getString(R.string.dialog_info_checking_registration));
                break;
            case DIALOG_TYPE_WAIT_SMS:
                dialog.setMessage(ctx.getString(R.string.dialog_info_wait_sms));
                break;
            default:
                dialog.setMessage(ctx.getString(R.string.dialog_info_mas_request));
                break;
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Removes a timer that is still pending, so a dialog closed by dismiss is not
                // closed again later and does not report a timeout.
                handler.removeCallbacks(timeoutRunnable);
                if (listener != null) {
                    listener.onDlgInfoEventDismiss(DialogInfo.this, timedOut);
                }
            }
        });
    }

    public static DialogInfo getDialog(Context ctx, DialogType type, int timeoutMs) {
        return new DialogInfo(ctx, type, timeoutMs);
    }

    public static void show(DialogInfo dlg, DialogInfoListener listener) {
        // The listener is set before the dialog is shown, so any later close reaches it.
        dlg.listener = listener;
        dlg.dialog.show();
        // A timeout of 0 or below arms no timer, and such a dialog stays up until dismiss is
        // called.
        if (dlg.timeoutMs > 0) {
            dlg.handler.postDelayed(dlg.timeoutRunnable, dlg.timeoutMs);
        }
    }

    public static void dismiss(DialogInfo dlg) {
        // Does nothing for null or for a dialog that is no longer showing.
        if (dlg != null && dlg.dialog.isShowing()) {
            dlg.dialog.dismiss();
        }
    }

    public DialogType getType() {
        return type;
    }
}
