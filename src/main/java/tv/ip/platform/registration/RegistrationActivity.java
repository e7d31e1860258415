package tv.ip.platform.registration;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.android.volley.VolleyError;

import tv.ip.my.controller.AppController;
import tv.ip.platform.NotificationParams;

/**
 * Base of the screens that talk to the accounts (MAS) server. Subclasses build their views in
 * setupActivity() and receive the results of the Registration client through the callbacks below.
 */
public abstract class RegistrationActivity extends AppCompatActivity {

    /**
     * The platform's single sign-on: another app of the platform opens this one with this extra, a
     * Bundle with the account it signed in ("nick", "password", "device_id"), only the "nick" of a
     * user who has no account here yet, or "guest" true to enter as a guest. "SIP_CHANNEL" may name
     * the channel to open then.
     */
    public static final String EXTRA_SINGLE_AUTH = "SINGLE_AUTH_EXTRA";

    private Registration mRegistration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses decide themselves whether to call showRegisteredScreen() after this.
        setupActivity();

        if (handleIntent() && !isRegistered() && !searchLoginInformation(true)) {
            Bundle auth = getIntent().getBundleExtra(EXTRA_SINGLE_AUTH);
            if (auth != null && auth.getBoolean("guest")) {
                // The screen did not ask for this request: it hears of it as the app's screens do.
                AppController.getInstance().postMASRequestStarted(
                        new NotificationParams(NotificationParams.NotificationType.NOTIFICATION_MAS_REQUEST));
                getRegistration().registerGuest();
            }
        }
    }

    protected abstract boolean isRegistered();

    protected abstract void showRegisteredScreen();

    protected abstract void setupActivity();

    protected abstract boolean handleIntent();

    /** The realm (application id) sent with each request. */
    public abstract String getRealm();

    /** Base URL of the accounts server, without a trailing slash. */
    public abstract String getMasServer();

    /** Result of Registration.getUserDetails. */
    public abstract void onGetUserInfo(String name, String avatar, String email, String phone,
                                       String membership, String accessProfile, String identity,
                                       boolean allowMailEvent, VolleyError error);

    public abstract void onGuestRegistrationCompleted(String userName, String password, String deviceId,
                                                      VolleyError error);

    /** The client for the accounts server, created on first use. */
    public Registration getRegistration() {
        if (mRegistration == null) {
            mRegistration = new Registration(this);
        }
        return mRegistration;
    }

    /**
     * Looks for a login that another app of the platform handed over (EXTRA_SINGLE_AUTH) and, when
     * one is found, returns true and answers later: onPlatformRegistrationComplete or
     * onPlatformAccountNotFound once the server has checked it, onPlatformCreateNewAccount for a
     * user without an account here. This build keeps no platform login in its settings, so
     * checkAppSettings changes nothing.
     */
    protected boolean searchLoginInformation(boolean checkAppSettings) {
        Bundle auth = getIntent().getBundleExtra(EXTRA_SINGLE_AUTH);
        String nick = auth == null ? null : auth.getString("nick");
        if (TextUtils.isEmpty(nick)) {
            return false;
        }
        String password = auth.getString("password");
        String deviceId = auth.getString("device_id");
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(deviceId)) {
            // Answered after the caller has seen the result, as the server's answers are.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onPlatformCreateNewAccount();
                }
            });
        } else {
            getRegistration().checkPlatformLogin(nick, password, deviceId);
        }
        return true;
    }

    /** Starts an activity of the platform family for a result. */
    public void startFamilyActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /** Result of Registration.registerPhone; a null error means the code was sent. */
    public void onRegistrationIdentify(VolleyError error) {
    }

    /** Result of Registration.confirmRegister. */
    public void onPhoneRegistrationCompleted(String userName, String password, String deviceId, VolleyError error) {
    }

    /** Result of Registration.activateUser. */
    public void onActivationRegistrationCompleted(String userName, String password, String deviceId,
                                                  VolleyError error) {
    }

    /** Result of Registration.setUserDetails and setUserDetailsComplete. */
    public void onNickSet(VolleyError error) {
    }

    public void onPlatformRegistrationComplete(String nick, String passwd, String deviceID, Object userInfo,
                                               VolleyError error) {
    }

    public void onPlatformAccountNotFound() {
    }

    public void onPlatformCreateNewAccount() {
    }
}
