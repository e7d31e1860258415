package tv.ip.platform.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.VolleyError;

/**
 * Base of the screens that talk to the accounts (MAS) server. Subclasses build their views in
 * setupActivity() and receive the results of the Registration client through the callbacks below.
 */
public abstract class RegistrationActivity extends AppCompatActivity {

    private Registration mRegistration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses decide themselves whether to call showRegisteredScreen() after this.
        setupActivity();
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
     * Looks for login data left by another app of the platform. This build has none, so it
     * always returns false.
     */
    protected boolean searchLoginInformation(boolean checkAppSettings) {
        return false;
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
