/*
 * Robolectric tests that drive the profile screen against the stub chat and services servers: a
 * temporary-nick account completing its profile, live nick and invitation-code hints, refused
 * registrations, editing an existing profile, the links to other screens, changing the chat
 * server, the lives count and location sharing. Each test first signs an account in through
 * AppTestSupport or ChatPeer so that the AppController singleton holds a user before any screen is
 * built. The helpers share the main looper: type idles it after each edit, and answer or waitUntil
 * poll until an asynchronous server reply has landed. So a test's steps must run in the order
 * written.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ChatServer;
import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.ServerUser;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.MyServicesController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.controller.TestAppController;
import tv.ip.my.controller.UserConf;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.platform.NotificationParams;

@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        // Advances the main looper by a second of virtual time. Work that the text change posts
        // with up to that delay has then run before the test reads a hint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String text(Activity activity, int id) {
        // The cast fails if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The profile as the main screen opens it. */
    static Activity openFromMainScreen() {
        // commit writes synchronously, so the flag is stored before the main screen below is
        // created.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("tutorial_viewed", true).commit();
        Activity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        main.findViewById(R.id.btn_profile).performClick();
        // The profile is built from the intent the main screen really started, so it gets whatever
        // extras that screen put in.
        return Robolectric.buildActivity(MyProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** A new account (temporary nick) completes its profile; returns the screen, closed or showing an alert. */
    private static Activity register(String tmpNick, String nick, String code, String password) throws Exception {
        // The temporary nick signs in first. The profile is then opened with an empty intent, as
        // for a new account.
        AppTestSupport.signIn(tmpNick, "pw");
        Activity activity = Robolectric.buildActivity(MyProfileActivity.class, new Intent()).setup().get();
        type(activity, R.id.txt_profile_name, "Nome de " + nick);
        type(activity, R.id.txt_profile_nickname, nick);
        type(activity, R.id.txt_invitation_code, code);
        type(activity, R.id.txt_profile_password, password);
        // Without this reset, an alert from an earlier step would satisfy the wait below at once.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.btn_register).performClick();
        // the answer's alert, not the progress dialog of the request
        AppTestSupport.waitUntil(() -> activity.isFinishing() || (ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)));
        // The caller tells the outcome apart: finishing means accepted, an open alert means
        // refused.
        return activity;
    }

    private static String alertMessage() {
        // Throws a NullPointerException if no alert has been shown since the last reset.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void registrationCompletesTheProfile() throws Exception {
        // Signing the inviter in makes its nick exist on the server, so it can serve as a valid
        // invitation code below.
        AppTestSupport.signIn("reginviter", "pw");
        AppTestSupport.signIn("tmp_70000001", "pw");
        // Resets the accepted terms version in the database before the registration screen reads
        // it.
        MyDatabaseHelper.getInstance().setConfigValue("accepted_terms_version", "");
        Activity registration = Robolectric.buildActivity(MyRegistrationActivity.class).setup().get();
        // With a temporary nick signed in, the registration screen forwards to the profile. The
        // test takes that intent so the result can be routed back later.
        Intent profileIntent = shadowOf(registration).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(MyProfileActivity.class, profileIntent).setup().get();

        type(activity, R.id.txt_profile_name, "Regina");
        type(activity, R.id.txt_profile_nickname, "regina_1");
        // The nick check is answered by the server asynchronously, so the hint text stays empty
        // until the reply arrives.
        AppTestSupport.waitUntil(() -> text(activity, R.id.error_profile_nickname).length() > 0);
        assertEquals(activity.getString(R.string.nick_hint_available), text(activity, R.id.error_profile_nickname));
        type(activity, R.id.txt_invitation_code, "reginviter");
        AppTestSupport.waitUntil(() -> text(activity, R.id.error_profile_invitation).length() > 0);
        assertEquals(activity.getString(R.string.invitation_hint_available), text(activity, R.id.error_profile_invitation));
        type(activity, R.id.txt_profile_password, "segredo");

        activity.findViewById(R.id.btn_register).performClick();
        AppTestSupport.waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        UserInfo user = AppController.getInstance().getAppSettings().getUserInfo();
        assertEquals("regina_1", user.getNick());
        assertEquals("Regina", user.getUserName());
        // Feeding the profile's result back to the registration screen is what makes it move on to
        // the main screen.
        shadowOf(registration).receiveResult(profileIntent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertEquals(MyMainActivity.class.getName(),
                shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nickHintsAndRefusedRegistrations() throws Exception {
        // This sign-in makes takenick an existing nick, and so an unavailable one.
        AppTestSupport.signIn("takenick", "pw");
        AppTestSupport.signIn("tmp_70000002", "pw");
        Activity activity = Robolectric.buildActivity(MyProfileActivity.class, new Intent()).setup().get();
        type(activity, R.id.txt_profile_nickname, "tak");
        // Three characters give the too-short hint with no wait, so this check runs without a
        // server round trip.
        assertEquals(activity.getString(R.string.nick_hint_too_short), text(activity, R.id.error_profile_nickname));
        type(activity, R.id.txt_profile_nickname, "takenick");
        AppTestSupport.waitUntil(() -> text(activity, R.id.error_profile_nickname)
                .equals(activity.getString(R.string.nick_hint_unavailable)));
        type(activity, R.id.txt_invitation_code, "nobody_here");
        AppTestSupport.waitUntil(() -> text(activity, R.id.error_profile_invitation)
                .equals(activity.getString(R.string.invitation_hint_unavailable)));

        // Each register call signs in a fresh temporary nick, so the three refusals do not affect
        // one another.
        Activity shortPassword = register("tmp_70000003", "curta_1", "", "abc");
        assertEquals(activity.getString(R.string.invalid_password_message), alertMessage());
        // A nick that differs from an existing one only in letter case still gets the duplicate
        // message.
        Activity duplicate = register("tmp_70000004", "TakeNick", "", "segredo");
        assertEquals(activity.getString(R.string.nick_duplicate_message), alertMessage());
        Activity unknownCode = register("tmp_70000005", "convidado_1", "nobody_here", "segredo");
        assertEquals(activity.getString(R.string.invitation_code_not_exist_message), alertMessage());
        // After an unknown invitation code is refused, the code field is emptied.
        assertEquals("", text(unknownCode, R.id.txt_invitation_code));
        assertFalse(shortPassword.isFinishing() || duplicate.isFinishing() || unknownCode.isFinishing());
        // The last sign-in was the temporary nick of the third refusal, and no refusal replaced
        // it.
        assertTrue(AppController.getInstance().isCurrentNickTemporary());
    }

    /** A nick check's answer always reaches the listener: a free nick's 404, a taken nick whose body it cannot read. */
    @Test
    public void nickCheckFailuresReachAListenerOfJsonObjects() throws Exception {
        AppTestSupport.signIn("jsonnick", "pw");
        AtomicReference<ResponseError> failed = new AtomicReference<>();
        // onSuccess always throws a JSONException, because the body has no such field. The test
        // expects that failure to come back through onError.
        ResponseListener<JSONObject> listener = new ResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response, NotificationParams.NotificationType type) throws JSONException {
                response.getJSONObject("body").getString("no_such_field");
            }

            @Override
            public void onError(ResponseError error, JSONObject response, NotificationParams.NotificationType type) {
                failed.set(error);
            }
        };
        services().verifyNick("free_nick", listener);
        AppTestSupport.waitUntil(() -> failed.get() != null);
        // A free nick comes back as a 404 through onError, not through onSuccess.
        assertEquals(404, failed.get().getCode());
        // Cleared so that the next wait sees only the second call's answer.
        failed.set(null);
        services().verifyNick("jsonnick", listener);
        AppTestSupport.waitUntil(() -> failed.get() != null);
        // A taken nick's 200 reply reaches onError when onSuccess throws, carrying the original
        // status code.
        assertEquals(200, failed.get().getCode());
    }

    @Test
    public void editFromTheMainScreenAndViewThePublicProfile() throws Exception {
        AppTestSupport.signIn("edite", "pw");
        Activity profile = openFromMainScreen();
        assertEquals("edite", text(profile, R.id.txt_profile_nickname));
        // When an existing account edits its profile, the nick field is disabled.
        assertFalse(profile.findViewById(R.id.txt_profile_nickname).isEnabled());
        type(profile, R.id.txt_profile_name, "Edite Silva");
        type(profile, R.id.txt_profile_email, "edite@example.com");
        // Saving is done from the options menu item with id btn_send, not from a button in the
        // layout.
        shadowOf(profile).clickMenuItem(R.id.btn_send);
        AppTestSupport.waitUntil(profile::isFinishing);
        // After the screen finishes, the stored user info holds the new email.
        assertEquals("edite@example.com", AppController.getInstance().getAppSettings().getUserInfo().getUserEmail());

        Activity again = openFromMainScreen();
        again.findViewById(R.id.btn_view_public_profile).performClick();
        // The null check comes first because txt_name is only found after the public profile
        // content has been loaded into the screen.
        AppTestSupport.waitUntil(() -> again.findViewById(R.id.txt_name) != null
                && text(again, R.id.txt_name).equals("Edite Silva"));
        assertEquals("edite", text(again, R.id.txt_nick));
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        // the chat server tells at sign-in that the account may open glass sessions
        ChatServer.get().grantGlass("ligado");
        ChatPeer.signInApp("ligado");
        Activity profile = openFromMainScreen();
        // buttons and screens are parallel arrays: button i must start screen i. The three
        // user-list buttons share one class.
        int[] buttons = {R.id.btn_followers, R.id.btn_following, R.id.btn_blocked, R.id.btn_chat_settings, R.id.btn_labs,
                R.id.btn_webchat, R.id.btn_privacy, R.id.btn_about, R.id.btn_create_glass_user};
        Class<?>[] screens = {MyUserListActivity.class, MyUserListActivity.class, MyUserListActivity.class,
                ChatSettingsActivity.class, LabsActivity.class, WebChatSettingsActivity.class,
                MyPrivacySettingsActivity.class, AboutActivity.class, CreateGlassSessionActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            profile.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(profile).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Each started screen is also built, and the test checks that it does not finish
            // itself when it starts.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
            assertFalse(screens[i].getSimpleName(), screen.isFinishing());
        }
    }

    /** The body of a services answer (or the error), waiting for it. */
    static Object answer(Consumer<ResponseListener> call) {
        // Either callback makes the reference non-null, which ends the wait. A caller that casts
        // the result to JSONArray gets a ClassCastException if a ResponseError arrived instead.
        AtomicReference<Object> body = new AtomicReference<>();
        call.accept(new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                // Only the body field of the reply is kept. This is a JSONArray for the nearby
                // query.
                body.set(((JSONObject) response).get("body"));
            }

            @Override
            public void onError(ResponseError error, Object response, NotificationParams.NotificationType type) {
                body.set(error);
            }
        });
        AppTestSupport.waitUntil(() -> body.get() != null);
        return body.get();
    }

    static MyServicesController services() {
        return AppController.getInstance().getMyServicesController();
    }

    @Test
    public void chatServerLocationAndLives() throws Exception {
        AppTestSupport.signIn("vidas", "pw");
        // Both registrations use vidas as their invitation code, which is what gives vidas the
        // lives count of 2 checked below.
        register("tmp_70000006", "convidado_2", "vidas", "segredo");
        register("tmp_70000007", "convidado_3", "vidas", "segredo");
        // This location is set for the account of the last registration, which is still signed in.
        answer(l -> services().setLocation(-23.55, -46.63, l));
        // Signs vidas in again so that the profile, the location and the nearby searches below
        // belong to vidas.
        AppTestSupport.signIn("vidas", "pw");
        answer(l -> services().setLocation(-23.56, -46.64, l));
        AppController app = AppController.getInstance();
        app.getUserConf().setSharingLocation(true, app, app.getAppSettings());
        Activity profile = openFromMainScreen();
        AppTestSupport.waitUntil(() -> text(profile, R.id.life_count_txt).equals("2"));

        profile.findViewById(R.id.btn_change_server).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).setText("chat.local.example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handler run before the stored server is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A new AppSettings reads the value that was persisted, not a cached copy.
        assertEquals("chat.local.example", new AppSettings(app).getIrmServer());

        // From vidas, with sharing on, the nearby search finds exactly one user within 30.
        assertEquals(1, ((JSONArray) answer(l -> services().getNearbyUserQuery(30, 0, l))).length());
        profile.findViewById(R.id.btn_switch_location).performClick();
        // The switch turns sharing off in the stored user info at once, while the server side is
        // waited for below.
        assertFalse(app.getAppSettings().getUserInfo().isSharingLocation());
        AppTestSupport.waitUntil(() -> ((JSONArray) answer(l -> services().getNearbyUserQuery(30, 0, l))).length() == 0);
        // The permissions are granted before sharing is switched back on, so that the app can read
        // the last known GPS fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // with a GPS fix, sharing on sends it: the nearby search has the user again
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.56);
        fix.setLongitude(-46.64);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        profile.findViewById(R.id.btn_switch_location).performClick();
        assertTrue(app.getAppSettings().getUserInfo().isSharingLocation());
        AppTestSupport.waitUntil(() -> ((JSONArray) answer(l -> services().getNearbyUserQuery(30, 0, l))).length() == 1);
    }

    /** A box whose only location provider is the network's, with sharing on when the app starts. */
    public static class NetworkOnlyBox extends TestAppController {
        /**
         * Everything here runs before super.onCreate, so the app starts with only the network
         * provider enabled, the permissions granted and sharing already on.
         */
        @Override
        public void onCreate() {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).removeProvider(LocationManager.GPS_PROVIDER);
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            shadowOf(this).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION);
            new UserConf().setSharingLocation(true, this, new AppSettings(this));
            super.onCreate();
        }
    }

    @Test
    @Config(application = NetworkOnlyBox.class)
    public void sharingOnAtStartSendsTheNetworkProvidersFix() throws Exception {
        AppTestSupport.signIn("rede", "pw");
        // A second account puts its location through the services API, so that the nearby search
        // from rede has someone to find.
        ServerUser.signIn("vizinho", null).people("PUT", "location",
                new JSONObject().put("latitude", -23.55).put("longitude", -46.63));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-23.56);
        fix.setLongitude(-46.64);
        // simulateLocation hands the network fix to the app's registered listeners. The nearby
        // search then finds the neighbour only once that fix has reached the server.
        shadowOf((LocationManager) AppController.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppTestSupport.waitUntil(() -> ((JSONArray) answer(l -> services().getNearbyUserQuery(30, 0, l))).length() == 1);
    }
}
