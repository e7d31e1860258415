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

    private static String row(ListView list, int viewId) {
        View view = list.getAdapter().getView(0, null, list).findViewById(viewId);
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
        waitUntil(() -> list.getAdapter().getCount() == 1 && "2".equals(row(list, R.id.txt_unread)));
        assertEquals("Tudo bem?", row(list, R.id.txt_last_message));

        // Opening it reads both: Bia hears one read-range ack, and nothing is unread any more.
        screen.pause();
        shadowOf(list).performItemClick(0);
        Robolectric.buildActivity(MyPrivateMessageActivity.class, started(MyPrivateMessageActivity.class)).setup().pause();
        assertEquals("2\u0001", bia.await("\u0001PRIVMSGREADRANGEACK "));
        screen.resume();
        assertEquals(null, row(list, R.id.txt_unread));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void aMessageFromANewGroupStoresItsNameAndMembers() throws Exception {
        ChatPeer.signInApp("cl_eva");
        String group = new JSONObject(ServerUser.signIn("cl_fabi", null).people("POST", "groups",
                new JSONObject().put("name", "Turma").put("members", new JSONArray().put("cl_eva")))).getString("id");
        new ChatPeer("cl_fabi").say(group, 1, "Oi turma");
        waitUntil(() -> MyDatabaseHelper.getInstance().getAllGroupUsers(group).size() == 2);
        ListView list = Robolectric.buildActivity(MyConversationListActivity.class,
                openedFromMainScreen(R.id.btn_conversations, MyConversationListActivity.class)).setup().get()
                .findViewById(R.id.list_conversations);
        assertEquals("Turma", row(list, R.id.txt_name));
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
