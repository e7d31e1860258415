/*
 * Tests the user search screen against the stub server. A search for a shared nick prefix fills
 * the list with 30 rows, and selecting the last row loads the next page, after which the bottom
 * progress bar is gone. A second search made while that next page is still loading empties the
 * list, and the late page must not be appended, so exactly 30 rows remain. The other test only
 * types, advances the looper clock, and expects the empty-result message with the main spinner
 * hidden.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitUntil;
import static tv.ip.my.activities.MyUserListActivityTest.row;
import static tv.ip.my.activities.MyUserListActivityTest.text;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.ServerUser;

@RunWith(RobolectricTestRunner.class)
public class MySearchUserListTest {

    private static MySearchUserList open() {
        return Robolectric.buildActivity(MySearchUserList.class,
                new Intent(RuntimeEnvironment.getApplication(), MySearchUserList.class)).setup().get();
    }

    /** Runs the main thread's tasks one by one until the condition holds. */
    private static void runTasksUntil(BooleanSupplier condition) {
        // The loop stops after 100 tasks, so a condition that never holds fails the assert instead
        // of hanging. Running single tasks rather than idling lets the test stop in a middle
        // state, such as the bottom spinner being visible before its page arrives.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void searchFindsPeopleAndLoadsTheNextPage() throws Exception {
        AppTestSupport.signIn("sua", "pw");
        // 31 users give one full page of 30 plus one row on the next page. Only the first user
        // gets a display name, so its row shows that name, while the second row shows its nick.
        for (int i = 1; i <= 31; i++) {
            ServerUser.signIn(String.format("suser%02d", i), i == 1 ? "Ana Maria" : null);
        }
        MySearchUserList activity = open();
        ListView list = activity.findViewById(R.id.listView);
        EditText input = activity.findViewById(R.id.search_input);
        input.setText("suser");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> list.getAdapter().getCount() == 30);
        assertEquals("Ana Maria", text(row(list, "suser01"), R.id.listText));
        assertEquals("suser02", text(row(list, "suser02"), R.id.listText));

        // Selecting index 29, the last row of the first page, is what starts the next-page load
        // here.
        list.setSelection(29);
        waitUntil(() -> list.getAdapter().getCount() == 31);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bottom).getVisibility());

        // The same search again pages too; searching once more before that page's answer is
        // handled drops it.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Repeating the same search starts again at the first page of 30.
        waitUntil(() -> list.getAdapter().getCount() == 30);
        list.setSelection(29);
        View bottom = activity.findViewById(R.id.progress_bottom);
        runTasksUntil(() -> bottom.getVisibility() == View.VISIBLE);
        // This searches again while the bottom spinner shows, that is, while the second page is
        // still loading; the list must empty first.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        runTasksUntil(() -> list.getAdapter().getCount() == 0);
        // This counts the messages queued on the paused main looper before waiting for background
        // answers.
        ShadowPausedMessageQueue queue = (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
        int pending = queue.internalGetSize();
        // The loop sleeps, up to ten seconds of wall time, until at least two more messages are
        // queued than before. It does not run them, so nothing is handled early.
        for (long end = System.currentTimeMillis() + 10000; queue.internalGetSize() < pending + 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        // Waiting for at least 30 rows and then asserting exactly 30 shows that the dropped page
        // was not added after the new first page.
        waitUntil(() -> list.getAdapter().getCount() >= 30);
        assertEquals(30, list.getAdapter().getCount());
    }

    @Test
    public void typingSearchesAfterAPauseAndShowsWhenNothingIsFound() throws Exception {
        AppTestSupport.signIn("sub", "pw");
        MySearchUserList activity = open();
        ((EditText) activity.findViewById(R.id.search_input)).setText("nobody-here");
        // Advancing the looper clock by 2.2 seconds lets any delayed work posted after typing run,
        // with no search key pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        TextView message = activity.findViewById(R.id.txt_search_bg);
        waitUntil(() -> "Nenhuma pessoa encontrada.".equals(message.getText().toString()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_bg).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }
}
