package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.platform.view.DialogInfo;

/**
 * The base of the app's screens: sends an unregistered user back to the start, and keeps the
 * screen's AppControllerEvents registered while it is in the foreground (or always, with
 * mKeepAppEventsOnBackground).
 */
public class MyBaseActivity extends AppCompatActivity implements DialogInfo.DialogInfoListener {
    protected AppController mAppController;
    /** Set before super.onCreate: false lets a screen open without a signed-in user. */
    protected boolean needRegisteredUser = true;
    protected boolean mReconnectOnForeground = true;
    /** Set before super.onCreate: true keeps the events coming while the screen is in the background. */
    protected boolean mKeepAppEventsOnBackground = false;
    protected boolean isResumed;
    protected AlertDialog mAlertDialog;
    protected DialogInfo mProgressDialog;
    private AppControllerEvents mAppEvents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppController = AppController.getInstance();

        if (needRegisteredUser && !mAppController.isRegistered()) {
            Intent intent = new Intent(this, MyInitActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        mAppEvents = createAppEventsHandler();
        if (mKeepAppEventsOnBackground) {
            mAppController.addDelegate(mAppEvents);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        mAppController.stopActivityTransitionTimer();
        mAppController.addDelegate(mAppEvents);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        mAppController.startActivityTransitionTimer();
        if (!mKeepAppEventsOnBackground) {
            mAppController.removeDelegate(mAppEvents);
        }
    }

    @Override
    protected void onDestroy() {
        dismissDialogs();
        mAppController.removeDelegate(mAppEvents);
        super.onDestroy();
    }

    protected AppControllerEvents createAppEventsHandler() {
        return new AppControllerEvents();
    }

    public void dismissDialogs() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        if (mProgressDialog != null) {
            DialogInfo.dismiss(mProgressDialog);
            mProgressDialog = null;
        }
    }

    @Override
    public void onDlgInfoEventDismiss(DialogInfo dialog, boolean timeout) {
        if (timeout) {
            Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_LONG).show();
        }
    }

    /** A profile shown over this screen was closed. */
    public void onProfileClose() {
    }
}
