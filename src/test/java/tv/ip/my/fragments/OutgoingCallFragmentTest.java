package tv.ip.my.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.ChatServer;
import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.MyVideoActivityTest;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallFragmentTest {
    private final List<String> inbox = new ArrayList<>();

    /** The app's user calls nick (a user of the chat server) from nick's profile. */
    private ActivityController<MyVideoActivity> call(String me, String nick) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AppTestSupport.account(nick, "pw");
        AppTestSupport.signIn(me, "pw");
        ChatServer.get().connect(nick, "pw", inbox::add);
        MyUserListActivity list = Robolectric.buildActivity(MyUserListActivity.class).setup().get();
        list.showProfile(nick);
        AppTestSupport.waitUntil(() -> list.findViewById(R.id.btn_video_call) != null
                && list.findViewById(R.id.btn_video_call).isEnabled());
        list.findViewById(R.id.btn_video_call).performClick();
        AppTestSupport.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<MyVideoActivity> controller = MyVideoActivityTest.follow(MyVideoActivity.class);
        AppTestSupport.waitUntil(() -> inbox.toString().contains("VIDEOCALL " + me + "-c"));
        return controller;
    }

    private static String state(MyVideoActivity screen) {
        return ((TextView) screen.findViewById(R.id.txt_call_state)).getText().toString();
    }

    @Test
    public void ringsUntilTheCalleeJoins() throws Exception {
        MyVideoActivity screen = call("liga1", "recebe1").get();
        AppTestSupport.waitUntil(() -> "Tocando…".equals(state(screen)));
        Matcher invite = Pattern.compile("VIDEOCALL liga1-c ([a-z0-9]+)").matcher(inbox.toString());
        assertTrue(invite.find());
        String key = invite.group(1);

        ChatServer.get().connect("recebe1", "pw", inbox::add).enterChannel("liga1-c", key);
        AppTestSupport.waitUntil(() -> screen.findViewById(R.id.txt_call_state) == null);
        assertTrue(ChatServer.get().members("liga1-c").contains("recebe1"));
    }

    @Test
    public void showsBusyAndHangsUpWithBack() throws Exception {
        ActivityController<MyVideoActivity> controller = call("liga2", "recebe2");
        MyVideoActivity screen = controller.get();
        // busy only from the one user called
        ChatServer.get().connect("outro2", "pw", inbox::add).privateMessage("liga2", "\u0001USERBUSY\u0001");
        AppTestSupport.waitUntil(() -> "Tocando…".equals(state(screen)));
        ChatServer.get().connect("recebe2", "pw", inbox::add).privateMessage("liga2", "\u0001USERBUSY\u0001");
        AppTestSupport.waitUntil(() -> "Ocupado".equals(state(screen)));

        inbox.clear();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(inbox.toString().contains("USERBUSY"));
        controller.pause().stop().destroy();
        AppTestSupport.waitUntil(() -> ChatServer.get().members("liga2-c").isEmpty());
    }
}
