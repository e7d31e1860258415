package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.app.Notification;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import stubserver.ChatServer;
import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.gcm.MyFcmListenerService;
import tv.ip.my.model.Invite;

@RunWith(RobolectricTestRunner.class)
public class MyIncomingCallActivityTest {
    private final List<String> inbox = new ArrayList<>();

    /** nick, a user of the chat server in its private call channel, calls the app's user. */
    private MyIncomingCallActivity calledBy(String nick, String me) throws Exception {
        AppTestSupport.signIn(me, "pw");
        ChatServer.Session caller = ChatServer.get().connect(nick, "pw", inbox::add);
        caller.enterChannel(nick + "-c", null);
        caller.setModes(nick + "-c", "+sk", "chave");
        AppTestSupport.waitUntil(() -> ChatServer.get().isOnline(me));
        caller.privateMessage(me, "\u0001VIDEOCALL " + nick + "-c chave\u0001");
        AppTestSupport.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return MyVideoActivityTest.follow(MyIncomingCallActivity.class).get();
    }

    @Test
    public void answersACallFromTheEngine() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MyIncomingCallActivity screen = calledBy("chama1", "atende1");
        assertEquals("chama1", ((TextView) screen.findViewById(R.id.txt_name)).getText().toString());
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.STREAM_RING, shadowOf(audio).getLastAudioFocusRequest().streamType);

        screen.findViewById(R.id.btn_answer_call).performClick();
        assertTrue(screen.isFinishing());
        MyVideoActivityTest.follow(MyVideoActivity.class);
        AppTestSupport.waitUntil(() -> ChatServer.get().members("chama1-c").contains("atende1"));
    }

    @Test
    public void theRingTimeoutRejectsNoCallWhoseAnswerAsksForPermissions() throws Exception {
        MyIncomingCallActivity screen = calledBy("chama8", "atende8");
        screen.findViewById(R.id.btn_answer_call).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        LiveChannel.grantAsked();
        MyVideoActivityTest.follow(MyVideoActivity.class);
        AppTestSupport.waitUntil(() -> ChatServer.get().members("chama8-c").contains("atende8"));
        assertFalse(inbox.toString().contains("USERBUSY"));
    }

    /** A call push of the services server, as Firebase hands it to the app. */
    private void pushCall(String id, String nick, String key) throws Exception {
        pushCall(id, nick, key, System.currentTimeMillis());
    }

    private void pushCall(String id, String nick, String key, long ts) throws Exception {
        AppTestSupport.account(nick, "pw");
        ChatServer.Session caller = ChatServer.get().connect(nick, "pw", inbox::add);
        caller.enterChannel(nick + "-c", null);
        caller.setModes(nick + "-c", "+sk", key);
        Map<String, String> data = new HashMap<>();
        data.put("push", new JSONObject().put("type", "call").put("id", id).put("ts", ts).toString());
        data.put("contact", new JSONObject().put("nick", nick).toString());
        data.put("proposal", new JSONObject().put("channel", nick + "-c").put("pwd", key).put("media", "audio").toString());
        new MyFcmListenerService().onMessageReceived(new RemoteMessage.Builder("services").setData(data).build());
    }

    @Test
    public void rejectsAPushedCall() throws Exception {
        AppTestSupport.signIn("atende2", "pw");
        pushCall("c2", "chama2", "chave");
        MyIncomingCallActivity screen = MyVideoActivityTest.follow(MyIncomingCallActivity.class).get();
        assertEquals(View.GONE, screen.findViewById(R.id.btn_answer_call).getVisibility());

        screen.findViewById(R.id.btn_reject_call).performClick();
        assertTrue(screen.isFinishing());
        AppTestSupport.waitUntil(() -> inbox.toString().contains("USERBUSY"));
        assertEquals(Invite.STATUS_READ, MyDatabaseHelper.getInstance().getInvite("c2").getStatus());
    }

    @Test
    public void aCancelledCallClosesAndLeavesAMissedCall() throws Exception {
        MyIncomingCallActivity screen = calledBy("chama3", "atende3");
        ChatServer.get().connect("chama3", "pw", inbox::add).privateMessage("atende3", "\u0001USERBUSY\u0001");
        AppTestSupport.waitUntil(screen::isFinishing);
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Chamada de vídeo perdida", shadowOf(notifications).getAllNotifications().get(0)
                .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void entersOrIgnoresACallFromItsNotification() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppTestSupport.signIn("atende4", "pw");
        AppTestSupport.waitUntil(() -> ChatServer.get().isOnline("atende4"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        pushCall("c4", "chama4", "chave4");
        Notification ignored = shadowOf(notifications).getNotification("c4".hashCode());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Robolectric.buildActivity(MyUriActivity.class, shadowOf(ignored.actions[0].actionIntent).getSavedIntent()).setup();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Invite.STATUS_READ, MyDatabaseHelper.getInstance().getInvite("c4").getStatus());
        AppTestSupport.waitUntil(() -> inbox.toString().contains("USERBUSY"));

        inbox.clear();
        pushCall("c5", "chama5", "chave5");
        Notification call = shadowOf(notifications).getNotification("c5".hashCode());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Robolectric.buildActivity(MyUriActivity.class, shadowOf(call.contentIntent).getSavedIntent()).setup();
        MyVideoActivityTest.follow(MyVideoActivity.class);
        AppTestSupport.waitUntil(() -> ChatServer.get().members("chama5-c").contains("atende4"));
        assertTrue(AppController.getInstance().isAudioOnly());
        assertFalse(inbox.toString().contains("USERBUSY"));
    }

    @Test
    public void aCallRingsOnceAndAnOldOneNot() throws Exception {
        calledBy("chama6", "atende6");
        pushCall("c6", "chama6", "chave");
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        pushCall("c7", "chama7", "chave", System.currentTimeMillis() - 120000);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Invite.STATUS_MISSED, MyDatabaseHelper.getInstance().getInvite("c7").getStatus());
    }
}
