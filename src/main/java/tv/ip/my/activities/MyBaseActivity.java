package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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

    private static final String SPONSOR_INFO_TAG = "sponsor_info";

    /** Asks for the permissions (PermissionActivity asks the user for the missing ones). */
    public void requestPermission(PermissionListener listener, String... permissions) {
        new Permission(this)
                .setPermissionListener(listener)
                .setPermissions(permissions)
                .setDeniedMessage(getString(R.string.permission_denied))
                .setRationaleConfirmText(getString(R.string.permission_confirm_button_text))
                .setDeniedCloseButtonText(getString(R.string.permission_close_button_text))
                .setSettingMsgButton(getString(R.string.permission_setting_button_text))
                .check();
    }

    /** Shows a waiting dialog of the type (in place of any open one), closed after timeoutMs. */
    public void createDialog(DialogInfo.DialogType type, int timeoutMs) {
        dismissDialogs();
        mProgressDialog = DialogInfo.getDialog(this, type, timeoutMs);
        DialogInfo.show(mProgressDialog, this);
    }

    /** Full screen: hides the status and navigation bars until the user swipes them back. */
    public void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    public void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Shows the sponsored-internet notice over the screen (SponsorInfoFragment), replacing one
     * already shown; replace false keeps that one.
     */
    public void showSponsorInfo(boolean enabled, boolean trustable, String operator, boolean replace) {
        if (isFinishing()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentByTag(SPONSOR_INFO_TAG);
        if (current != null && !replace) {
            return;
        }
        FragmentTransaction transaction = fm.beginTransaction();
        if (current != null) {
            transaction.remove(current);
        }
        transaction.add(android.R.id.content,
                SponsorInfoFragment.newInstance(enabled, trustable, operator), SPONSOR_INFO_TAG);
        transaction.commitAllowingStateLoss();
    }

    /** Removes the sponsored-internet notice, if shown. */
    public void closeSponsorInfo(boolean animated) {
        Fragment current = getSupportFragmentManager().findFragmentByTag(SPONSOR_INFO_TAG);
        if (current != null && !isFinishing()) {
            getSupportFragmentManager().beginTransaction().remove(current).commitAllowingStateLoss();
        }
    }

    // ---- Common answers to the controller's events ----

    public void appControllerEventsOnConnectionFailed() {
        Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
    }

    public void appControllerEventsOnDisconnected() {
        Toast.makeText(this, R.string.disconnected, Toast.LENGTH_SHORT).show();
    }

    public void appControllerEventsOnOffline() {
        Toast.makeText(this, R.string.networkError, Toast.LENGTH_SHORT).show();
    }

    /** A services request started: a progress dialog shows until it completes (or times out). */
    public void appControllerEventsOnMASRequestStarted(NotificationParams params) {
        if (mProgressDialog == null && !isFinishing()) {
            mProgressDialog = DialogInfo.getDialog(this, DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, 30000);
            DialogInfo.show(mProgressDialog, this);
        }
    }

    public void appControllerEventsOnMASRequestCompleted(NotificationParams params) {
        DialogInfo.dismiss(mProgressDialog);
        mProgressDialog = null;
    }

    /** The server no longer knows this user: back to the start, to sign in again. */
    public void appControllerEventsOnMASMissingAuthentication() {
        Intent intent = new Intent(this, MyInitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /** The server refuses this version of the app: the user is told to update it. */
    public void deprecatedAppVersionDetected() {
        if (isFinishing()) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.deprecated_version_title)
                .setMessage(R.string.deprecated_version_message)
                .setPositiveButton("Ok", null)
                .show();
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

    // The shared reactions to the app events; a screen calls them from its own handler.

    public void appControllerEventsOnSignedIn() {
        if (mProgressDialog != null) {
            DialogInfo.dismiss(mProgressDialog);
            mProgressDialog = null;
        }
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
    public void onChannelFragmentAttach(MyMainActivity.MainFragmentsInterface mainFragmentsInterface) {
    }
}
