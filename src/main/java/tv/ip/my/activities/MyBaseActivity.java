package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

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

    public void appControllerEventsOnConnectionFailed() {
        Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_LONG).show();
    }

    public void appControllerEventsOnDisconnected() {
        Toast.makeText(this, R.string.disconnected, Toast.LENGTH_SHORT).show();
    }

    public void appControllerEventsOnOffline() {
        Toast.makeText(this, R.string.connection_lost, Toast.LENGTH_LONG).show();
    }

    /** Tells the user that this version of the app is no longer served. */
    public void deprecatedAppVersionDetected() {
        if (isFinishing()) {
            return;
        }
        dismissDialogs();
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.deprecated_app_version)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    /** A request to the accounts server started: a progress dialog waits for it. */
    public void appControllerEventsOnMASRequestStarted(NotificationParams params) {
        if (isFinishing()) {
            return;
        }
        DialogInfo.dismiss(mProgressDialog);
        mProgressDialog = DialogInfo.getDialog(this, DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, 10000);
        DialogInfo.show(mProgressDialog, this);
    }

    public void appControllerEventsOnMASRequestCompleted(NotificationParams params) {
        DialogInfo.dismiss(mProgressDialog);
        mProgressDialog = null;
    }

    /** The servers refused the stored credentials. */
    public void appControllerEventsOnMASMissingAuthentication() {
        if (isFinishing()) {
            return;
        }
        dismissDialogs();
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.authentication_failed)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    /** Shows the operator's sponsorship over the screen, replacing one already shown. */
    public void showSponsorInfo(boolean enabled, boolean trustable, String operator, boolean replace) {
        if (isFinishing()) {
            return;
        }
        Fragment shown = getSupportFragmentManager().findFragmentByTag("sponsor_info");
        if (shown != null && !replace) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (shown != null) {
            transaction.remove(shown);
        }
        transaction.add(android.R.id.content, SponsorInfoFragment.newInstance(enabled, trustable, operator), "sponsor_info")
                .commitAllowingStateLoss();
    }

    public void closeSponsorInfo(boolean closed) {
        Fragment shown = getSupportFragmentManager().findFragmentByTag("sponsor_info");
        if (shown != null) {
            getSupportFragmentManager().beginTransaction().remove(shown).commitAllowingStateLoss();
        }
    }

    /** Asks for permissions; the outcome comes to the listener. */
    void requestPermission(PermissionListener listener, String... permissions) {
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

    /**
     * Opens the channel screen on a channel; its password, if any, is already in the preference
     * "last_password".
     */
    public void requestEnterChannel(String channel, String topic) {
        Intent intent = new Intent(this, MyVideoActivity.class);
        intent.putExtra("EXTRA_CHANNEL", channel);
        intent.putExtra("EXTRA_CHANNEL_TOPIC", topic);
        startActivity(intent);
    }

    /** A channel list fragment attached to this screen. */
    public void onChannelFragmmentAttach(MyMainActivity.MainFragmentsInterface mainFragmentsInterface) {
    }
}
