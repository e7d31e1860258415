package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.ChatServer;
import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.TestAppController;
import tv.ip.permission.PermissionActivity;

/** The channel screen reached as the user reaches it, and the people around it on the chat server. */
public final class LiveChannel {
    /** The channel screen opened last, for what the system does to it (a rotation). */
    public static ActivityController<MyVideoActivity> screen;

    private LiveChannel() {
    }

    /** The screen started last (the others started before it are passed over). */
    public static Intent lastStarted() {
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return last;
    }

    /** The user's own channel: the main screen, "create channel", then start. */
    public static MyVideoActivity openOwnChannel(String nick) throws Exception {
        AppTestSupport.signIn(nick, "pw");
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        main.findViewById(R.id.btn_create_channel).performClick();
        Intent create = lastStarted();
        assertEquals(MyCreateChannelActivity.class.getName(), create.getComponent().getClassName());
        Robolectric.buildActivity(MyCreateChannelActivity.class, create).setup().get()
                .findViewById(R.id.btn_start).performClick();
        return enter(lastStarted());
    }

    /** Someone else's channel, opened as the channel lists open it (MyBaseActivity.requestEnterChannel). */
    public static MyVideoActivity watch(String nick, String channel) throws Exception {
        AppTestSupport.signIn(nick, "pw");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyVideoActivity.class)
                .putExtra("EXTRA_CHANNEL", channel).putExtra("EXTRA_CHANNEL_TOPIC", "Ao vivo");
        return enter(intent);
    }

    private static MyVideoActivity enter(Intent intent) {
        screen = Robolectric.buildActivity(MyVideoActivity.class, intent).setup();
        MyVideoActivity video = screen.get();
        AppTestSupport.waitUntil(() -> AppController.getInstance().isInsideChannel());
        AppTestSupport.waitUntil(() -> true);
        return video;
    }

    /** Signs in on the accounts server as a TV or desktop login does; answers the HTTP status. */
    public static int activate(String nick, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                TestAppController.getServer().url("mas") + "/users/activate").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(new JSONObject().put("user", nick).put("password", password)
                .put("realm", "cnmebox").toString().getBytes("UTF-8"));
        return connection.getResponseCode();
    }

    /** Another user on the chat server, whose control texts are kept in received. */
    public static ChatServer.Session connect(String nick, List<String> received) {
        return ChatServer.get().connect(nick, "pw", received::add);
    }

    public static ChatServer.Session connect(String nick) {
        return connect(nick, new CopyOnWriteArrayList<>());
    }

    /** The permission screen the app started last: its permissions are granted and it runs. */
    public static String[] grantAsked() {
        return answerAsked((String[]) null);
    }

    /**
     * The permission screen the app started last, answered: the user grants only these (all, with
     * null) and turns the others down. Returns the permissions asked for.
     */
    public static String[] answerAsked(String... granted) {
        Intent asked = lastStarted();
        assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());
        String[] permissions = asked.getStringArrayExtra(PermissionActivity.EXTRA_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted == null ? permissions : granted);
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, asked).setup().get();
        if (!screen.isFinishing()) {
            // the system's request ends without an answer for the others: they stay denied
            screen.onRequestPermissionsResult(PermissionActivity.REQ_CODE_PERMISSION_REQUEST, new String[0], new int[0]);
        }
        AppTestSupport.waitUntil(() -> true);
        return permissions;
    }
}
