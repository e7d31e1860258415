/*
 * Robolectric tests for the profile view, which is opened from the user search and from the
 * followers, following and blocked lists. They check that follow, block, unblock, message and call
 * actions reach the services server, the local database and the screen. Each test signs in a fresh
 * user through AppTestSupport and creates the other party with ServerUser.signIn. It seeds the
 * relation with the helpers below, then opens the profile by tapping the nick in a list. Server
 * state is read back through ServerUser.people, so assertions see what the server stored as well
 * as what the screen shows. Steps that depend on asynchronous requests wait on a condition with
 * waitUntil.
 */
package tv.ip.my.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitUntil;
import static tv.ip.my.activities.MyUserListActivityTest.row;
import static tv.ip.my.activities.MyUserListActivityTest.tap;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.ServerUser;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.MySearchUserList;
import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.platform.NotificationParams;

/**
 * Each test picks nicks of its own (pfa/pfbob, pfc/pfcarl, pfd/pfdora, pfe/pfeva, pff/pfgil), so
 * the relations one test sets up on the server are not shared with another test.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /** The user list as the profile screen opens it (0 followers, 1 following, 2 blocked), with nick's profile open. */
    private static MyUserListActivity openProfileFromList(int type, String nick) {
        // The type goes in as EXTRA_TYPE, and setup() takes the activity through create, start and
        // resume, so the list view exists before the tap.
        MyUserListActivity activity = Robolectric.buildActivity(MyUserListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyUserListActivity.class).putExtra("EXTRA_TYPE", type))
                .setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // tap, the helper shared from MyUserListActivityTest, clicks the row that shows this nick,
        // and the profile starts loading from there.
        tap(list, nick);
        // Both waits are needed before a test clicks anything. The nick shows once the profile is
        // filled, and the progress indicator going GONE is taken as the end of its loading.
        waitUntil(() -> nick.equals(text(activity, R.id.txt_nick)));
        waitUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Returns null instead of throwing when the view is absent. Conditions written as
     * "x".equals(text(...)) therefore stay false while a view is not yet, or no longer, on screen.
     */
    private static String text(FragmentActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** Sets a relation on the server as the app sends it, and in the local database. */
    private static void follow(String nick) {
        // The follow goes through the app's own services controller, and the test blocks until
        // onSuccess. Only then is it mirrored in the database, which is where the following list
        // gets its rows: the last test lists pfgone, which exists only there.
        AtomicBoolean done = new AtomicBoolean();
        AppController.getInstance().getMyServicesController().setUserFollow(nick, true, false, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) {
                done.set(true);
            }
        });
        waitUntil(done::get);
        MyDatabaseHelper.getInstance().setFollowing(nick, true);
    }

    @Test
    public void followFromTheSearchIsKeptOnTheServer() throws Exception {
        // The follow flow from search. A result appears only after the query runs, the profile of
        // a user not yet followed labels the button "Seguir", and the click turns the label into
        // "Deixar de seguir".
        AppTestSupport.signIn("pfa", "pw");
        ServerUser bob = ServerUser.signIn("pfbob", "Bob Lima");
        MySearchUserList activity = Robolectric.buildActivity(MySearchUserList.class,
                new Intent(RuntimeEnvironment.getApplication(), MySearchUserList.class)).setup().get();
        EditText input = activity.findViewById(R.id.search_input);
        input.setText("pfbob");
        // The query is fired by the IME search action, as when a user presses search on the
        // keyboard.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = activity.findViewById(R.id.listView);
        // Exactly one result is expected because no other test signs in a nick matching pfbob.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        tap(list, "pfbob");
        waitUntil(() -> "Bob Lima".equals(text(activity, R.id.txt_name)));
        assertEquals("Seguir", text(activity, R.id.btn_follow));

        activity.findViewById(R.id.btn_follow).performClick();
        waitUntil(() -> "Deixar de seguir".equals(text(activity, R.id.btn_follow)));
        // The relations are read from the server as bob. pfa as the first follower shows the
        // follow was stored on the server, not only reflected in the button label.
        JSONObject relations = new JSONObject(bob.people("GET", "relations", null));
        assertEquals("pfa", relations.getJSONArray("followers").getJSONObject(0).getString("nick"));
        assertTrue(MyDatabaseHelper.getInstance().getUser("pfbob").isFollowing());

        // Back leaves the profile. The follow button vanishing from the still-present activity
        // shows the profile's views were removed while the search screen stays.
        activity.onBackPressed();
        waitUntil(() -> activity.findViewById(R.id.btn_follow) == null);
    }

    @Test
    public void blockEndsTheFollowAndTheListDropsTheUserOnClose() throws Exception {
        // carl is followed first, so the block has an existing follow to end. Opening from list
        // type 1 (following) lets the test check that closing the profile drops carl from that
        // list.
        AppTestSupport.signIn("pfc", "pw");
        ServerUser carl = ServerUser.signIn("pfcarl", "Carl");
        follow("pfcarl");
        MyUserListActivity activity = openProfileFromList(1, "pfcarl");

        activity.findViewById(R.id.btn_block).performClick();
        // The block asks for confirmation; the positive button of the most recent dialog confirms
        // it.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait covers both the label and the progress indicator, so the block request has
        // finished before the relation text, the hidden follow button and the server state are
        // checked.
        waitUntil(() -> "Desbloquear".equals(text(activity, R.id.btn_block))
                && activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals("Você bloqueou este usuário", text(activity, R.id.txt_relation));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_follow).getVisibility());
        // An empty followers array on carl's side shows the block also removed pfc's follow on the
        // server.
        assertEquals("[]", new JSONObject(carl.people("GET", "relations", null)).getJSONArray("followers").toString());

        // btn_close returns to the following list. The list must then be empty, because the only
        // user followed, carl, is now blocked.
        activity.findViewById(R.id.btn_close).performClick();
        ListView list = activity.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertTrue(MyDatabaseHelper.getInstance().getUser("pfcarl").isBlocked());
    }

    @Test
    public void unblockFromTheBlockedListIsKeptAndTheListDropsTheUserOnClose() throws Exception {
        // dora is blocked through the services controller and then marked blocked locally, the
        // same two steps follow() takes for a follow, so that the blocked list (type 2) shows her.
        AppTestSupport.signIn("pfd", "pw");
        ServerUser dora = ServerUser.signIn("pfdora", "Dora");
        AtomicBoolean blocked = new AtomicBoolean();
        AppController.getInstance().getMyServicesController().setUserBlock("pfdora", true, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) {
                blocked.set(true);
            }
        });
        waitUntil(blocked::get);
        MyDatabaseHelper.getInstance().setBlocked("pfdora", true);
        MyUserListActivity activity = openProfileFromList(2, "pfdora");

        // On a blocked user the same button unblocks without a confirmation dialog. Its label
        // returning to "Bloquear" marks the request as done.
        activity.findViewById(R.id.btn_block).performClick();
        waitUntil(() -> "Bloquear".equals(text(activity, R.id.btn_block)));
        // This test leaves through back rather than btn_close; the list must still be refreshed
        // and drop dora.
        activity.onBackPressed();
        ListView list = activity.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter().getCount() == 0);
        // Unblocked, dora may follow again.
        dora.people("PUT", "users/pfd/follow", null);
    }

    @Test
    public void messageAndCallOpenTheirScreens() throws Exception {
        // eva is followed so she appears in the following list that the profile is opened from.
        AppTestSupport.signIn("pfe", "pw");
        ServerUser eva = ServerUser.signIn("pfeva", "Eva");
        follow("pfeva");
        MyUserListActivity activity = openProfileFromList(1, "pfeva");

        activity.findViewById(R.id.btn_message).performClick();
        // getNextStartedActivity consumes the chat intent, so the later peek only turns non-null
        // once the call screen has been started.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyPrivateMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("pfeva", chat.getStringExtra("EXTRA_TARGET_USER"));

        activity.findViewById(R.id.btn_audio_call).performClick();
        // The call screen may be started later than the click, so the test waits for an intent
        // before reading it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyVideoActivity.class.getName(), call.getComponent().getClassName());
        // The call channel is built from the caller's nick, pfe, plus the configured call suffix,
        // not from the callee's nick.
        assertEquals("pfe" + AppController.getInstance().getAppSettings().getUserCallChannelSuffix(),
                call.getStringExtra("EXTRA_CHANNEL"));
        // after the notice of the follow, the call
        JSONArray pending = new JSONArray(eva.people("GET", "pending", null));
        // The last pending item is read because follow() already queued a notice for eva. The call
        // invite must come after it, with type "call" and audio media.
        JSONObject invite = pending.getJSONObject(pending.length() - 1);
        assertEquals("call", invite.getString("type"));
        assertEquals("audio", invite.getJSONObject("proposal").getString("media"));
    }

    @Test
    public void anUnknownUserAndARefusedFollowAreTold() throws Exception {
        // pfgone is written only to the local database and never signed in on the server, so
        // opening it must end in the toast "Perfil indisponível.".
        AppTestSupport.signIn("pff", "pw");
        ServerUser gil = ServerUser.signIn("pfgil", "Gil");
        MyDatabaseHelper.getInstance().setFollowing("pfgone", true);
        // pfgil is also put in the local following list, so the second open finds its row.
        MyDatabaseHelper.getInstance().setFollowing("pfgil", true);
        MyUserListActivity activity = openProfileFromList(1, "pfgone");
        waitUntil(() -> "Perfil indisponível.".equals(ShadowToast.getTextOfLatestToast()));
        activity.onBackPressed();

        // gil blocks pff on the server before pff tries to follow. The refused request must show
        // the error toast, keep the "Seguir" label and leave the activity open.
        gil.people("PUT", "users/pff/block", null);
        MyUserListActivity again = openProfileFromList(1, "pfgil");
        again.findViewById(R.id.btn_follow).performClick();
        waitUntil(() -> "Não foi possível concluir a ação. Tente novamente.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Seguir", text(again, R.id.btn_follow));
        assertTrue(!again.isFinishing());
    }
}
