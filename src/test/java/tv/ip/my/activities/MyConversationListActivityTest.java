package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

import tv.ip.my.R;
import tv.ip.my.ServerUser;
import tv.ip.my.database.MyDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class MyConversationListActivityTest {

    /** The screen that a main screen button opens, started with the main screen's own Intent. */
    static Intent openedFromMainScreen(int buttonId, Class<?> screen) {
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        main.findViewById(buttonId).performClick();
        return started(screen);
    }

    /** The last activity of that class started (others, like the tutorial, are passed over). */
    static Intent started(Class<?> screen) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(screen.getName()));
        return intent;
    }

    private static String row(ListView list, int position, int viewId) {
        View view = list.getAdapter().getView(position, null, list).findViewById(viewId);
        return view.getVisibility() != View.VISIBLE ? null : ((TextView) view).getText().toString();
    }

    @Test
    public void showsUnreadConversationsThenReadsAndDeletesThem() throws Exception {
        ChatPeer.signInApp("cl_ana");
        ChatPeer bia = new ChatPeer("cl_bia");
        ActivityController<MyConversationListActivity> screen = Robolectric.buildActivity(MyConversationListActivity.class,
                openedFromMainScreen(R.id.btn_conversations, MyConversationListActivity.class)).setup();
        ListView list = screen.get().findViewById(R.id.list_conversations);

        bia.say("cl_ana", 1, "Oi");
        bia.say("cl_ana", 2, "Tudo bem?");
        waitUntil(() -> list.getAdapter().getCount() == 1 && "2".equals(row(list, 0, R.id.txt_unread)));
        assertEquals("Tudo bem?", row(list, 0, R.id.txt_last_message));

        // Opening it reads both: Bia hears one read-range ack, and nothing is unread any more.
        screen.pause();
        shadowOf(list).performItemClick(0);
        Robolectric.buildActivity(MyPrivateMessageActivity.class, started(MyPrivateMessageActivity.class)).setup().pause();
        assertEquals("2\u0001", bia.await("\u0001PRIVMSGREADRANGEACK "));
        screen.resume();
        assertEquals(null, row(list, 0, R.id.txt_unread));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void messagesFromNewGroupsShowTheirNamesOnTheOpenList() throws Exception {
        ChatPeer.signInApp("cl_eva");
        ListView list = Robolectric.buildActivity(MyConversationListActivity.class,
                openedFromMainScreen(R.id.btn_conversations, MyConversationListActivity.class)).setup().get()
                .findViewById(R.id.list_conversations);
        ServerUser fabi = ServerUser.signIn("cl_fabi", null);
        ChatPeer fabiChat = new ChatPeer("cl_fabi");
        String group = null;
        String[] names = {"Turma", "Trabalho"};
        for (int i = 0; i < names.length; i++) {
            group = new JSONObject(fabi.people("POST", "groups",
                    new JSONObject().put("name", names[i]).put("members", new JSONArray().put("cl_eva")))).getString("id");
            fabiChat.say(group, i + 1, "Oi");
        }
        waitUntil(() -> list.getAdapter().getCount() == 2 && new HashSet<>(Arrays.asList(row(list, 0, R.id.txt_name),
                row(list, 1, R.id.txt_name))).equals(new HashSet<>(Arrays.asList(names))));
        assertEquals(2, MyDatabaseHelper.getInstance().getAllGroupUsers(group).size());
    }

    @Test
    public void newConversationWithTheUserPicked() throws Exception {
        ChatPeer.signInApp("cl_caio");
        MyConversationListActivity activity = Robolectric.buildActivity(MyConversationListActivity.class).setup().get();
        activity.findViewById(R.id.btn_new_conversation).performClick();
        Intent picker = started(MyUserListActivity.class);
        assertEquals(true, picker.getBooleanExtra("ACTION_CHOSE", false));

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("nick", "cl_dora"));
        assertEquals("cl_dora", started(MyPrivateMessageActivity.class).getStringExtra("EXTRA_TARGET_USER"));
    }
}
