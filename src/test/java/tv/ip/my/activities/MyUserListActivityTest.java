/*
 * Tests the user list screen in the modes its intent extras select. These are followers loaded
 * from the stub server with online badges and pull-to-refresh, and a following list from the local
 * database whose missing names are fetched and saved and whose filter highlights the match. It
 * also covers picking one or several users for a result intent. The static helpers are also used
 * by the search test, which imports row and text, so changing them affects those tests as well.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ChatServer;
import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.ServerUser;
import tv.ip.my.database.MyDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class MyUserListActivityTest {

    /**
     * This sets the component on the caller's own intent, so tests can pass a bare Intent with
     * extras; the intent passed in is changed and reused.
     */
    static MyUserListActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), MyUserListActivity.class);
        return Robolectric.buildActivity(MyUserListActivity.class, intent).setup().get();
    }

    /**
     * Pulls the list down: the spinner's release animation, which calls the screen's refresh
     * listener, is not drawn under Robolectric, so the listener is called as it would.
     */
    public static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // The private listener field is read by reflection, so a support library without this
        // field name fails with NoSuchFieldException. The spinner is set refreshing before the
        // listener runs, as it would be after a real pull.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** The row on screen that shows the nick. */
    public static View row(ListView list, String nick) {
        // Idling one second of looper time first lets pending list updates and layout run. Only
        // rows currently laid out as children are searched, so a row scrolled off screen counts as
        // missing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nickView = list.getChildAt(i).findViewById(R.id.listSubText);
            if (nickView != null && nick.equals(nickView.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Failing with the nick in the message names the missing row in the test report.
        throw new AssertionError("no row for " + nick);
    }

    /** Taps the row that shows the nick. */
    public static void tap(ListView list, String nick) {
        View row = row(list, nick);
        // The row's adapter position is passed so the item click listener gets the same position
        // as a real tap; the id passed is 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void followersComeFromTheServerOnOpenAndRefreshWithOnlineBadges() throws Exception {
        AppTestSupport.signIn("ula", "pw");
        ServerUser bob = ServerUser.signIn("ulbob", "Bob Silva");
        // The new user follows the signed-in user, which makes it a follower. It is then connected
        // to the chat server so the badge has an online user to show.
        bob.people("PUT", "users/ula/follow", null);
        ChatServer.get().connect("ulbob", "pw", text -> { });

        // EXTRA_TYPE 0 shows the followers title checked below.
        MyUserListActivity activity = open(new Intent().putExtra("EXTRA_TYPE", 0));
        ListView list = activity.findViewById(R.id.listView);
        assertEquals("Seguidores", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        waitUntil(() -> list.getAdapter().getCount() == 1);
        View row = row(list, "ulbob");
        assertEquals("Bob Silva", text(row, R.id.listText));
        // The row is looked up again on each check, so a row rebuilt after the first lookup is
        // still found.
        waitUntil(() -> row(list, "ulbob").findViewById(R.id.img_online_badge).getVisibility() == View.VISIBLE);

        // A second follower is added on the server after the first load, so only the refresh can
        // bring the count to 2.
        ServerUser.signIn("ulcid", "Cid Lima").people("PUT", "users/ula/follow", null);
        pullToRefresh((SwipeRefreshLayout) activity.findViewById(R.id.swipeContainer));
        waitUntil(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void missingNamesAreFetchedAndStoredAndTheFilterHighlights() throws Exception {
        AppTestSupport.signIn("ulc", "pw");
        ServerUser.signIn("ulcarl", "Carl Souza");
        MyDatabaseHelper db = MyDatabaseHelper.getInstance();
        // Two followed users exist only in the local database. One has no stored name, which the
        // screen has to fetch from the server; the other already has a name and avatar.
        db.setFollowing("ulcarl", true);
        db.setFollowing("uldora", true);
        db.setBasicInfo("uldora", "Dora", "avatar-1");

        MyUserListActivity activity = open(new Intent().putExtra("EXTRA_TYPE", 1));
        ListView list = activity.findViewById(R.id.listView);
        // Waiting on the database rather than the screen shows that the fetched name was also
        // stored.
        waitUntil(() -> "Carl Souza".equals(db.getUser("ulcarl").getName()));
        assertEquals("Carl Souza", text(row(list, "ulcarl"), R.id.listText));

        activity.findViewById(R.id.btn_open_search).performClick();
        ((EditText) activity.findViewById(R.id.search_input)).setText("souz");
        waitUntil(() -> list.getAdapter().getCount() == 1);
        CharSequence name = ((TextView) row(list, "ulcarl").findViewById(R.id.listText)).getText();
        ForegroundColorSpan[] spans = ((Spanned) name).getSpans(0, name.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals("Souz", name.subSequence(((Spanned) name).getSpanStart(spans[0]), ((Spanned) name).getSpanEnd(spans[0])).toString());
    }

    @Test
    public void pickOneReturnsTheUser() throws Exception {
        AppTestSupport.signIn("ule", "pw");
        ServerUser.signIn("ulfred", "Fred").people("PUT", "users/ule/follow", null);
        MyDatabaseHelper.getInstance().setBasicInfo("ulfred", "Fred", "avatar-2");

        // ACTION_CHOSE without a type still lists the followed user, and a tap ends the screen
        // with that user as the result.
        MyUserListActivity activity = open(new Intent().putExtra("ACTION_CHOSE", true));
        ListView list = activity.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        tap(list, "ulfred");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("ulfred", result.getStringExtra("nick"));
        assertEquals("Fred", result.getStringExtra("name"));
        // The default passed is true, so reading false shows the extra was set to false.
        assertEquals(false, result.getBooleanExtra("IS_GROUP", true));
    }

    /** Several users, as the channel's invite asks: groups count as their members. */
    @Test
    public void pickSeveralNeedsOneAndReturnsGroupsAsTheirMembers() throws Exception {
        AppTestSupport.signIn("ulg", "pw");
        MyDatabaseHelper db = MyDatabaseHelper.getInstance();
        db.setFollowing("ulhana", true);
        db.setBasicInfo("ulhana", "Hana", "avatar-3");
        // Three entries are set up: a group with two members, a message and a conversation name, a
        // followed user with name and avatar, and a followed user with a conversation message.
        // Type 5 shows each as a row.
        db.setGroup("g-ul", "Turma", false);
        db.setGroupUsers("g-ul", Arrays.asList("ulivo", "uljoao"));
        db.addMessage(1, "g-ul", true, "ulivo", "oi", 0, 1000, 0, false, true);
        db.setConversationName("g-ul", true, "Turma");
        db.setFollowing("ulnina", true);
        db.addMessage(2, "ulnina", false, "ulnina", "oi", 0, 500, 0, false, true);

        MyUserListActivity activity = open(new Intent().putExtra("EXTRA_TYPE", 5)
                .putExtra("ACTION_CHOSE_MULTIPLE", true).putExtra("EXTRA_TITLE", "Convidar"));
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        // Pressing OK with nothing ticked shows a dialog and leaves the screen open.
        activity.findViewById(R.id.btn_ok).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Selecione pelo menos um contato.", shadowOf(dialog).getMessage().toString());
        assertTrue(!activity.isFinishing());
        dialog.dismiss();

        row(list, "ulhana").findViewById(R.id.btn_mediarequest).performClick();
        // The group is taken as the first child on screen and identified by its conversation name.
        View group = list.getChildAt(0);
        assertEquals("Turma", text(group, R.id.listText));
        group.findViewById(R.id.btn_mediarequest).performClick();
        activity.findViewById(R.id.btn_ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONArray users = new JSONArray(shadowOf(activity).getResultIntent().getStringExtra("users"));
        // The group is returned as its two members in stored order, ahead of the single user even
        // though the user was ticked first.
        assertEquals("[\"ulivo\",\"uljoao\",\"ulhana\"]", users.toString());
    }

    @Test
    public void pickSeveralStopsAtTheLimitWithItsMessage() throws Exception {
        AppTestSupport.signIn("ulk", "pw");
        MyDatabaseHelper db = MyDatabaseHelper.getInstance();
        db.setFollowing("ullia", true);
        db.setFollowing("ulmia", true);

        // With a limit of 1 and a custom message, ticking a second user shows that message, and
        // only the first pick is kept.
        MyUserListActivity activity = open(new Intent().putExtra("EXTRA_TYPE", 1).putExtra("ACTION_CHOSE_MULTIPLE", true)
                .putExtra("ACTION_CHOSE_MULTIPLE_LIMIT", 1)
                .putExtra("ACTION_CHOSE_MULTIPLE_LIMIT_REACHED_MESSAGE", "Apenas um contato."));
        ListView list = activity.findViewById(R.id.listView);
        row(list, "ullia").findViewById(R.id.btn_mediarequest).performClick();
        row(list, "ulmia").findViewById(R.id.btn_mediarequest).performClick();
        assertEquals("Apenas um contato.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The second OK button also returns the picks: the one user ticked before the limit.
        activity.findViewById(R.id.btn_ok2).performClick();
        assertEquals("[\"ullia\"]", shadowOf(activity).getResultIntent().getStringExtra("users"));
    }
}
