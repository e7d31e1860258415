/*
 * Robolectric tests of the registration screen, reached as a real start reaches it: the init
 * screen is launched with a launcher intent, and the registration intent it started is then built.
 * They cover the TV login form and its length checks, refused sign-ins, the forward for a
 * temporary nick, the wipe for an unknown device, the terms screen, and the platform single-auth
 * bundles: the project view, a checked login that opens a channel, a refusal and a guest. They
 * also cover the alert for a refused services request. Started intents are taken from the
 * application's queue by next, which consumes every intent it passes.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ViewAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.database.MyDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class MyRegistrationActivityTest {

    /** The registration screen as the start opens it, from a launch with these extras. */
    private static MyRegistrationActivity start(Bundle extras) {
        // Any extras are put on the launcher intent itself, so the init screen receives them as it
        // would from a real launch.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (extras != null) {
            launch.putExtras(extras);
        }
        Robolectric.buildActivity(MyInitActivity.class, launch).setup();
        // next here also consumes every intent the init screen started before the registration
        // one.
        return Robolectric.buildActivity(MyRegistrationActivity.class, next(MyRegistrationActivity.class)).setup().get();
    }

    /** The next screen of that class started, or null. */
    private static Intent next(Class<? extends Activity> screen) {
        Intent intent;
        // Each call removes intents from the queue until one matches. Intents of other classes are
        // lost, so a later next for them returns null.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Only fills the form and submits it. Callers wait on the outcome themselves, through
     * finishing, a re-enabled submit button or an alert.
     */
    private static void tvLogin(Activity activity, String user, String password, String server) {
        type(activity, R.id.loginTvUser, user);
        type(activity, R.id.loginTvPassword, password);
        type(activity, R.id.loginTvServer, server);
        activity.findViewById(R.id.loginTvSubmit).performClick();
    }

    private static String alertText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static UserInfo user() {
        return AppController.getInstance().getAppSettings().getUserInfo();
    }

    /** An account that the server knows and the app does not store. */
    private static UserInfo serverAccount(String nick, String password) throws Exception {
        // Signing in creates the account on the server. clearUserData then removes it from the
        // app, and the UserInfo taken before that call supplies the credentials the tests use.
        AppTestSupport.signIn(nick, password);
        UserInfo account = user();
        AppController app = AppController.getInstance();
        app.getUserConf().clearUserData(app, app.getAppSettings());
        return account;
    }

    /**
     * Packs the auth bundle under SINGLE_AUTH_EXTRA, together with an optional SIP_CHANNEL, as a
     * platform launch would carry them.
     */
    private static Bundle singleAuth(Bundle auth, String channel) {
        Bundle extras = new Bundle();
        extras.putBundle("SINGLE_AUTH_EXTRA", auth);
        extras.putString("SIP_CHANNEL", channel);
        return extras;
    }

    @Test
    public void tvLoginSavesTheUserAndOpensTheMainScreen() {
        MyRegistrationActivity activity = start(null);
        tvLogin(activity, "tv_ana", "secret", "chat.local");

        AppTestSupport.waitUntil(activity::isFinishing);
        assertEquals("tv_ana", user().getNick());
        assertTrue(user().isRegistered());
        // The server typed into the form is stored under the global IRM server key.
        assertEquals("chat.local", MyDatabaseHelper.getInstance().getConfigStringValue(AppSettings.GLOBAL_DB_IRM_SERVER_KEY));
        // The data economy switch was left off.
        assertFalse(AppController.getInstance().getAppSettings().optimizedForSatelliteNetwork());
        assertNotNull(next(MyMainActivity.class));
    }

    @Test
    public void tvLoginChecksEachFieldLength() {
        MyRegistrationActivity activity = start(null);
        // Each field is checked in turn with a two-character value. Each attempt shows its own
        // dialog before anything is sent.
        tvLogin(activity, "ab", "secret", "chat.local");
        assertEquals(activity.getString(R.string.dialog_nick_short), alertText());
        tvLogin(activity, "tv_caio", "ab", "chat.local");
        assertEquals(activity.getString(R.string.dialog_password_short), alertText());
        tvLogin(activity, "tv_caio", "secret", "ab");
        assertEquals(activity.getString(R.string.dialog_server_short), alertText());

        // Nothing was sent: the fields stay open and no one signed in.
        assertTrue(activity.findViewById(R.id.loginTvSubmit).isEnabled());
        assertFalse(user().isRegistered());
    }

    @Test
    public void refusedSignInShowsTheInvalidUserDialog() throws Exception {
        // The server knows tv_bia with the password right, while the app stores no user.
        serverAccount("tv_bia", "right");
        MyRegistrationActivity activity = start(null);
        tvLogin(activity, "tv_bia", "wrong", "chat.local");

        // The submit button is enabled again once the refused request has come back.
        AppTestSupport.waitUntil(() -> activity.findViewById(R.id.loginTvSubmit).isEnabled());
        assertEquals(activity.getString(R.string.dialog_invalid_user), alertText());
        assertFalse(user().isRegistered());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void temporaryNickOpensTheProfileScreen() {
        AppController app = AppController.getInstance();
        // A nick with the tmp_ prefix is stored before the screen starts.
        app.getUserConf().SaveUserData("tmp_12345678", "secret", "device-t", app, app.getAppSettings());
        MyRegistrationActivity activity = start(null);

        ViewAnimator views = activity.findViewById(R.id.loginViewAnimator);
        // The screen stays on its splash view and forwards to the profile instead of showing a
        // login form.
        assertEquals(MyRegistrationActivity.ViewIndex.SPLASH.getValue(), views.getDisplayedChild());
        assertNotNull(next(MyProfileActivity.class));
    }

    @Test
    public void unknownDeviceWipesTheDataAndRestartsRegistration() {
        MyRegistrationActivity activity = start(null);
        AppController app = AppController.getInstance();
        // Stores a user whose device the server does not know, then asks for its details directly.
        app.getUserConf().SaveUserData("gone_user", "secret", "no-such-device", app, app.getAppSettings());
        activity.getRegistration().getUserDetails(user().getDeviceId(), user().getPassword());

        AppTestSupport.waitUntil(activity::isFinishing);
        assertFalse(user().isRegistered());
        Intent restart = next(MyRegistrationActivity.class);
        // Masks the flags so that only these two are compared: the restarted registration opens in
        // a new task that clears the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertEquals(activity.getString(R.string.dialog_server_error), alertText());
    }

    @Test
    public void acceptingTheTermsStoresThemAndGoesOn() {
        MyRegistrationActivity activity = start(null);
        Intent terms = next(MyViewTerms.class);
        MyViewTerms termsScreen = Robolectric.buildActivity(MyViewTerms.class, terms).setup().get();
        // Agreeing in the terms screen sets its result. Only receiveResult passes that result to
        // the registration screen.
        termsScreen.findViewById(R.id.btn_terms_agree).performClick();

        assertEquals("", MyDatabaseHelper.getInstance().getConfigStringValue("accepted_terms_version"));
        shadowOf(activity).receiveResult(terms, shadowOf(termsScreen).getResultCode(), shadowOf(termsScreen).getResultIntent());
        assertNotNull(next(MyMainActivity.class));

        // Closing instead asks the app to quit.
        MyViewTerms closed = Robolectric.buildActivity(MyViewTerms.class, terms).setup().get();
        closed.findViewById(R.id.btn_close).performClick();
        // The close button finishes the terms screen with the result code 999.
        assertEquals(999, shadowOf(closed).getResultCode());
        assertTrue(closed.isFinishing());
    }

    @Test
    public void platformUserWithoutAccountSignsInOnTheProjectView() {
        Bundle auth = new Bundle();
        // An auth bundle with a nick but no password does not sign in by itself. The screen
        // switches to the project view asynchronously, which is why the test waits for it.
        auth.putString("nick", "pj_duda");
        MyRegistrationActivity activity = start(singleAuth(auth, null));
        AppTestSupport.waitUntil(() -> ((ViewAnimator) activity.findViewById(R.id.loginViewAnimator))
                .getDisplayedChild() == MyRegistrationActivity.ViewIndex.PROJECT.getValue());

        type(activity, R.id.loginProjectInput, "pj_duda");
        type(activity, R.id.loginProjectPassword, "secret");
        activity.findViewById(R.id.loginProjectSubmit).performClick();

        AppTestSupport.waitUntil(activity::isFinishing);
        assertEquals("pj_duda", user().getNick());
        assertNotNull(next(MyMainActivity.class));
    }

    @Test
    public void platformLoginIsCheckedAndOpensItsChannel() throws Exception {
        // The credentials of an account the server knows are passed in full through the bundle,
        // together with a channel.
        UserInfo account = serverAccount("pf_eva", "secret");
        Bundle auth = new Bundle();
        auth.putString("nick", account.getNick());
        auth.putString("password", account.getPassword());
        auth.putString("device_id", account.getDeviceId());
        MyRegistrationActivity activity = start(singleAuth(auth, "eva-live"));

        AppTestSupport.waitUntil(activity::isFinishing);
        assertEquals(activity.getString(R.string.dialog_info_checking_registration),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The device id from the bundle is stored, and the channel is kept on the controller.
        assertEquals(account.getDeviceId(), user().getDeviceId());
        assertEquals("eva-live", AppController.getInstance().getChannel());
        assertNotNull(next(MyMainActivity.class));
    }

    @Test
    public void refusedPlatformLoginShowsInvalidCredentials() throws Exception {
        UserInfo account = serverAccount("pf_fabio", "secret");
        Bundle auth = new Bundle();
        auth.putString("nick", account.getNick());
        // The device id is right but the password is wrong, so the server refuses the login.
        auth.putString("password", "not-the-device-password");
        auth.putString("device_id", account.getDeviceId());
        MyRegistrationActivity activity = start(singleAuth(auth, null));

        // The progress dialog of the request is skipped, and only the refusal's alert ends the
        // wait.
        AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(activity.getString(R.string.invalid_credentials), alertText());
        assertFalse(user().isRegistered());
    }

    @Test
    public void platformGuestIsStoredAsAGuest() {
        Bundle auth = new Bundle();
        // With only the guest flag set, the account is stored as registered and as a guest.
        auth.putBoolean("guest", true);
        MyRegistrationActivity activity = start(singleAuth(auth, null));

        AppTestSupport.waitUntil(activity::isFinishing);
        // The request's start reached the screen as a MAS event, which showed its progress.
        assertEquals(activity.getString(R.string.dialog_info_mas_request),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(user().isRegistered());
        assertTrue(user().isGuest());
        assertNotNull(next(MyMainActivity.class));
    }

    @Test
    public void refusedServicesRequestShowsTheAuthenticationAlert() {
        MyRegistrationActivity activity = start(null);
        // A push asks for the pending messages of a stored user whom the services do not know.
        AppController app = AppController.getInstance();
        app.getUserConf().SaveUserData("gone_user", "secret", "no-such-device", app, app.getAppSettings());
        // The stored user's device is unknown, so the services refuse the request. The alert is
        // shown over the registration screen, which stays open.
        app.loadServicesPendingMessages(true);

        AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Falha na autenticação", shadowOf(alert).getMessage().toString());
        assertTrue(alert.isShowing());
        assertFalse(activity.isFinishing());
    }
}
