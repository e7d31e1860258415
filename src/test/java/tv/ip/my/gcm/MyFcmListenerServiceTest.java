/*
 * Robolectric tests that feed FCM data messages straight into MyFcmListenerService and check what
 * each push type leads to. A call leads to a ringing screen and a stored invite, a cancel to a
 * missed status, a live invite to a notification, and web-control to an opened channel. Another
 * type leads to pending invites being fetched from the services server. push builds messages in
 * the shape the services send, and call wraps it as a video call from fcm_bia. Each test signs in
 * a user before delivering messages.
 */
package tv.ip.my.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitUntil;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import tv.ip.my.AppTestSupport;
import tv.ip.my.activities.MyIncomingCallActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.controller.TestAppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.Invite;
import tv.ip.platform.NotificationParams;

@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {
    /**
     * Rebuilt before each test by startService, so no object state carries over between tests.
     */
    private MyFcmListenerService service;

    @Before
    public void startService() {
        // setupService creates the service and runs its onCreate, as the system would before
        // delivering messages.
        service = Robolectric.setupService(MyFcmListenerService.class);
    }

    /** A data message as the services send it through Firebase: nested values as JSON strings. */
    public static RemoteMessage push(String type, String id, String... fields) throws JSONException {
        JSONObject header = new JSONObject().put("type", type).put("id", id)
                .put("ts", AppController.getInstance().getCurrentTimeMillis());
        RemoteMessage.Builder builder = new RemoteMessage.Builder("services@fcm.googleapis.com")
                .addData("push", header.toString());
        for (int i = 0; i < fields.length; i += 2) {
            builder.addData(fields[i], fields[i + 1]);
        }
        return builder.build();
    }

    private static RemoteMessage call(String id) throws JSONException {
        // pwd is a JSON null and media is "video". The first test expects the stored invite to be
        // of type TYPE_VIDEO_CALL.
        return push("call", id, "contact", "{\"nick\":\"fcm_bia\",\"name\":\"Bia\"}",
                "proposal", "{\"channel\":\"fcm_bia-c\",\"pwd\":null,\"media\":\"video\"}");
    }

    private static Intent nextStarted() {
        // The service has no activity of its own, so started activities are read from the
        // application's shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aNewTokenIsSentAndKeptAndACallRings() throws Exception {
        AppTestSupport.signIn("fcm_ana", "pw");
        // A new token must end up in two places: the app settings, which are polled, and the
        // server's record for the signed-in nick.
        service.onNewToken("token-1");
        waitUntil(() -> "token-1".equals(AppController.getInstance().getAppSettings().getPushToken()));
        assertEquals("token-1", TestAppController.getServer().people().pushToken("fcm_ana"));

        service.onMessageReceived(call("c1"));
        // The ringing screen receives the invite id as an extra, and the invite stored under that
        // id must be the video call.
        Intent ringing = nextStarted();
        assertEquals(MyIncomingCallActivity.class.getName(), ringing.getComponent().getClassName());
        assertEquals(Invite.TYPE_VIDEO_CALL, MyDatabaseHelper.getInstance().getInvite(ringing.getStringExtra("EXTRA_INVITE_ID")).getType());
    }

    @Test
    public void aCancelledCallIsMissedAndALiveInviteIsNotified() throws Exception {
        AppTestSupport.signIn("fcm_caio", "pw");
        // The cancel carries the same id, c2, as the call, which ties it to the invite that must
        // turn missed.
        service.onMessageReceived(call("c2"));
        service.onMessageReceived(push("cancel", "c2"));
        assertEquals(Invite.STATUS_MISSED, MyDatabaseHelper.getInstance().getInvite("c2").getStatus());

        // The invite's password comes from pwd in the proposal, "k" here.
        service.onMessageReceived(push("activity", "a1", "contact", "{\"nick\":\"fcm_bia\"}",
                "proposal", "{\"channel\":\"fcm_bia-p\",\"pwd\":\"k\",\"topic\":\"Show\",\"media\":\"live\"}"));
        assertEquals("k", MyDatabaseHelper.getInstance().getInvite("a1").getPassword());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // the missed call and the live invite
        assertEquals(2, shadowOf(manager).size());
    }

    @Test
    public void webControlOpensTheChannelAndOtherPushesFetchThePendingOnes() throws Exception {
        AppTestSupport.signIn("fcm_dora", "pw");
        // A web-control push carries its channel and password under "data", and the screen it
        // starts gets the channel as EXTRA_CHANNEL.
        service.onMessageReceived(push("web-control", "w1", "data", "{\"channel\":\"tv-p\",\"password\":\"x\"}"));
        assertEquals("tv-p", nextStarted().getStringExtra("EXTRA_CHANNEL"));

        // Edu invites Dora to his live channel: the invite waits on the services server.
        AppTestSupport.signIn("fcm_edu", "pw");
        // A one-element array lets the anonymous listener set the flag, since a captured local
        // must be effectively final.
        boolean[] sent = {false};
        AppController.getInstance().getMyServicesController().inviteUsersToChannel(Collections.singletonList("fcm_dora"),
                "fcm_edu-p", null, "Show", 0, new ResponseListener() {
                    @Override
                    public void onSuccess(Object response, NotificationParams.NotificationType type) {
                        sent[0] = true;
                    }

                    @Override
                    public void onError(ResponseError error, Object response, NotificationParams.NotificationType type) {
                    }
                });
        waitUntil(() -> sent[0]);
        // Signing back in as dora makes the fetched invites hers. The "follow" push carries no
        // invite data, so the single invite in the database can only come from the server fetch.
        AppTestSupport.signIn("fcm_dora", "pw");
        service.onMessageReceived(push("follow", "f1"));
        waitUntil(() -> MyDatabaseHelper.getInstance().getAllInvites().size() == 1);
        assertEquals("fcm_edu-p", MyDatabaseHelper.getInstance().getAllInvites().get(0).getChannel());
    }
}
