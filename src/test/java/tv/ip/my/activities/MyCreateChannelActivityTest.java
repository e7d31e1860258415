/*
 * Checks that a private channel created with notification on reaches the creator's followers. The
 * order matters: seg1 follows cria1 through the services and waits for the reply, then the engine
 * is terminated and cria1 signs in. cria1 creates the channel from the main screen and lands on
 * the video screen. The stub chat server must then list cria1 in "cria1-p" and refuse an outsider
 * who gives no key. Finally seg1 signs in again and loads pending service messages, and the first
 * stored invite must carry the channel name and the key that cria1's controller held.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ChatServer;
import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.Invite;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyCreateChannelActivityTest {

    /** The app's user (signed in) follows nick. */
    static void follow(String nick) {
        // A one-element array lets the anonymous listener set the flag, because a captured local
        // must be effectively final.
        boolean[] done = {false};
        AppController.getInstance().getMyServicesController().setUserFollow(nick, true, false,
                new ResponseListener() {
                    @Override
                    public void onSuccess(Object response, tv.ip.platform.NotificationParams.NotificationType type) {
                        done[0] = true;
                    }
                });
        // Blocks until the services answer, so the follow exists before the caller goes on and
        // switches accounts.
        AppTestSupport.waitUntil(() -> done[0]);
    }

    @Test
    public void startsPrivateChannelAndNotifiesFollowers() throws Exception {
        // Grants camera and microphone before any screen is built, so the test does not meet a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AppTestSupport.account("cria1", "pw");
        AppTestSupport.signIn("seg1", "pw");
        follow("cria1");
        // Ends the follower's engine session before the creator signs in on the same controller
        // singleton.
        AppController.getInstance().terminateEngine();
        AppTestSupport.signIn("cria1", "pw");

        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        main.findViewById(R.id.btn_create_channel).performClick();
        MyCreateChannelActivity create = MyVideoActivityTest.follow(MyCreateChannelActivity.class).get();
        ((EditText) create.findViewById(R.id.txt_title)).setText("Aula de hoje");
        ((AppCompatSpinner) create.findViewById(R.id.opt_visibility)).setSelection(1);
        ((SwitchCompat) create.findViewById(R.id.switch_notify)).setChecked(true);
        // Starting the channel must finish the create screen.
        create.findViewById(R.id.btn_start).performClick();
        assertTrue(create.isFinishing());

        MyVideoActivity screen = MyVideoActivityTest.follow(MyVideoActivity.class).get();
        // Membership on the stub server shows that the app actually joined the channel it created.
        AppTestSupport.waitUntil(() -> ChatServer.get().members("cria1-p").contains("cria1"));
        AppTestSupport.waitUntil(() -> "Aula de hoje".equals(((TextView) screen.findViewById(R.id.channel_name)).getText().toString()));
        // The outsider gets a no-op message handler because only its membership is checked.
        ChatServer.Session stranger = ChatServer.get().connect("estranho1", "pw", text -> { });
        // A null key is passed, so the private channel must not admit this session.
        stranger.enterChannel("cria1-p", null);
        assertFalse(ChatServer.get().members("cria1-p").contains("estranho1"));

        // the follower finds the notice among what the services keep for it
        String key = AppController.getInstance().getChannelPwd();
        // The key was read from the creator's controller before this switch back to the follower.
        AppTestSupport.signIn("seg1", "pw");
        AppController.getInstance().loadServicesPendingMessages(false);
        AppTestSupport.waitUntil(() -> !MyDatabaseHelper.getInstance().getAllInvites().isEmpty());
        // Takes the first invite, on the assumption that this follower has only the one notice.
        Invite notice = MyDatabaseHelper.getInstance().getAllInvites().get(0);
        assertEquals("cria1-p", notice.getChannel());
        // The stored password must equal the key the creator's controller held.
        assertEquals(key, notice.getPassword());
    }
}
