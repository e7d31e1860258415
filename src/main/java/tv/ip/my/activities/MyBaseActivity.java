package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.fragments.SponsorInfoFragment;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionActivity;
import tv.ip.permission.PermissionListener;
import tv.ip.platform.NotificationParams;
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

    /** The video views of the channel screen (MyVideoActivity.ChannelActivityInterface), in order. */
    protected List<Object> delegateList = new CopyOnWriteArrayList<>();

    public void addVideoDelegate(Object delegate) {
        if (delegate != null && !delegateList.contains(delegate)) {
            delegateList.add(delegate);
        }
    }

    public void removeVideoDelegate(Object delegate) {
        delegateList.remove(delegate);
    }

    /** Asks for the permissions, explaining a refusal; the answer reaches listener. */
    public void requestPermission(PermissionListener listener, String... permissions) {
        new Permission(this)
                .setPermissionListener(listener)
                .setPermissions(permissions)
                .setGotoSettingButton(true)
                .setDeniedMessage(getString(R.string.permission_denied))
                .setRationaleConfirmText(getString(R.string.permission_confirm_button_text))
                .setDeniedCloseButtonText(getString(R.string.permission_close_button_text))
                .setSettingMsgButton(getString(R.string.permission_setting_button_text))
                .setActivityClass(PermissionActivity.class)
                .check();
    }

    /** Full screen: the status and navigation bars hide until the user swipes them back. */
    public void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    // The shared reactions to the app events; a screen calls them from its own handler.

    public void appControllerEventsOnSignedIn() {
        if (mProgressDialog != null) {
            DialogInfo.dismiss(mProgressDialog);
            mProgressDialog = null;
        }
    }

    public void appControllerEventsOnDisconnected() {
        dismissDialogs();
        Toast.makeText(this, R.string.disconnected_from_server, Toast.LENGTH_LONG).show();
    }

    public void appControllerEventsOnMASRequestCompleted(NotificationParams params) {
        if (mProgressDialog != null) {
            DialogInfo.dismiss(mProgressDialog);
            mProgressDialog = null;
        }
    }

    /** The accounts server refused the stored credentials: back to the start screen. */
    public void appControllerEventsOnMASMissingAuthentication() {
        dismissDialogs();
        Toast.makeText(this, R.string.invalid_credentials, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, MyInitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void appControllerEventsOnConnectionFailed() {
        dismissDialogs();
        Toast.makeText(this, R.string.networkError, Toast.LENGTH_LONG).show();
    }

    public void appControllerEventsOnOffline() {
        if (mProgressDialog != null) {
            DialogInfo.dismiss(mProgressDialog);
            mProgressDialog = null;
        }
    }

    /** The servers no longer accept this version of the app: the user is told to update it. */
    public void deprecatedAppVersionDetected() {
        if (isFinishing()) {
            return;
        }
        dismissDialogs();
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.deprecated_app_version_title)
                .setMessage(R.string.deprecated_app_version_message)
                .setCancelable(false)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        mAlertDialog.show();
    }

    /** Shows the internet exemption status of the operator over the screen. */
    public void showSponsorInfo(boolean enabled, boolean trustable, String operator, boolean animate) {
        if (isFinishing()) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animate) {
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        Fragment current = getSupportFragmentManager().findFragmentByTag(SPONSOR_INFO_TAG);
        if (current != null) {
            ft.remove(current);
        }
        ft.add(android.R.id.content, SponsorInfoFragment.newInstance(enabled, trustable, operator), SPONSOR_INFO_TAG);
        ft.commitAllowingStateLoss();
    }

    public void closeSponsorInfo(boolean animate) {
        Fragment current = getSupportFragmentManager().findFragmentByTag(SPONSOR_INFO_TAG);
        if (current == null) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animate) {
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        ft.remove(current);
        ft.commitAllowingStateLoss();
    }

    private static final String SPONSOR_INFO_TAG = "sponsor_info_fragment";
}
