/*
 * Exercises the playlist screen with cloud files seeded by clsFile, where true places a file in
 * the playlist. The tests cover the play, next and stop buttons, drag-to-reorder, rename and
 * removal. Each is checked against both the rows on screen and the server's playlist. drag feeds
 * raw touch events to the DynamicListView, and renumbered tells when the screen has applied new
 * order values. A second CloudStreamController changes the playlist behind the screen, to check
 * that clashing reorders ask for or force a refresh.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.clsFile;
import static tv.ip.my.AppTestSupport.signIn;
import static tv.ip.my.AppTestSupport.waitUntil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ClsMedia;
import tv.ip.my.util.DynamicListView;

@RunWith(RobolectricTestRunner.class)
public class MyPlaylistActivityTest {
    /**
     * Set by openPlaylist; rows, renumbered, drag and rowMenu all read list.
     */
    private MyPlaylistActivity activity;
    private DynamicListView list;

    /** Opens the playlist as the channel's playlist button does (no extras), and waits for its rows. */
    private void openPlaylist(int rows) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPlaylistActivity.class);
        activity = Robolectric.buildActivity(MyPlaylistActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.listView);
        // Waits for the exact count; files added with false are not in the playlist and so not
        // counted.
        waitUntil(() -> list.getChildCount() == rows);
    }

    /**
     * Titles of the visible rows from top to bottom; only children on screen are read, which
     * covers the short lists used here.
     */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_title)).getText().toString());
        }
        return titles;
    }

    /** The playlist as the server keeps it, through the app's next call. */
    private static List<String> serverPlaylist() {
        List<String> titles = new ArrayList<>();
        for (ClsMedia media : AppTestSupport.<List<ClsMedia>>cls(l ->
                AppController.getInstance().getCloudStreamController().requestPlaylistFiles(l))) {
            titles.add(media.getTitle());
        }
        return titles;
    }

    /** Whether the screen has renumbered its rows in order, as it does on the server's answer to a move. */
    private boolean renumbered() {
        // Orders must rise strictly from each row to the next; an empty list or a one-row list
        // counts as renumbered.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            if (((ClsMedia) list.getAdapter().getItem(i)).getOrder() <= ((ClsMedia) list.getAdapter().getItem(i - 1)).getOrder()) {
                return false;
            }
        }
        return true;
    }

    /** Drags a row by its handle onto another row. */
    private void drag(int from, int to) {
        View handle = list.getChildAt(from).findViewById(R.id.drag_handle);
        // x is half the handle's width and y the handle's middle on the dragged row, both in the
        // list's coordinates.
        float x = handle.getWidth() / 2f;
        float y = list.getChildAt(from).getTop() + handle.getHeight() / 2f;
        float toY = list.getChildAt(to).getTop() + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // One move at the halfway point and one on the target row, 10 ms apart, then the release
        // on the target.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, (y + toY) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /** Long-press menu of a row: 0 "Renomear", 1 "Remover da playlist". */
    private void rowMenu(int row, int item) {
        // The long-press menu opens as a dialog whose items are picked by position.
        list.showContextMenuForChild(list.getChildAt(row));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    @Test
    public void playlistPlaysReordersRenamesAndRemoves() throws Exception {
        signIn("pl_ana", "pw");
        clsFile("Abertura", 60, true);
        clsFile("Bloco 2", 60, true);
        clsFile("Encerramento", 60, true);
        openPlaylist(3);
        assertEquals(Arrays.asList("Abertura", "Bloco 2", "Encerramento"), rows());

        View play = activity.findViewById(R.id.btn_cls_playlist_play);
        View stop = activity.findViewById(R.id.btn_cls_playlist_stop);
        View next = activity.findViewById(R.id.btn_cls_playlist_next);
        // Play gives way to stop and enables next; after stop, play is back and enabled and next
        // is disabled.
        play.performClick();
        waitUntil(() -> stop.isShown() && !play.isShown() && next.isEnabled());
        next.performClick();
        waitUntil(next::isEnabled);
        stop.performClick();
        waitUntil(() -> play.isShown() && play.isEnabled() && !next.isEnabled());

        // drag(2, 0) moves Encerramento to the top and drag(0, 2) puts it back; each wait also
        // needs the server to agree.
        drag(2, 0);
        waitUntil(() -> renumbered() && serverPlaylist().equals(Arrays.asList("Encerramento", "Abertura", "Bloco 2")));
        drag(0, 2);
        waitUntil(() -> renumbered() && serverPlaylist().equals(Arrays.asList("Abertura", "Bloco 2", "Encerramento")));

        // Renames row 1 (Bloco 2) to Bloco final, then removes row 0 (Abertura).
        rowMenu(1, 0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) ((LinearLayout) shadowOf(rename).getView()).getChildAt(0);
        name.setText("Bloco final");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rowMenu(0, 1);
        List<String> renamedAndRemoved = Arrays.asList("Bloco final", "Encerramento");
        waitUntil(() -> rows().equals(renamedAndRemoved) && serverPlaylist().equals(renamedAndRemoved));
    }

    @Test
    public void reorderOfAPlaylistChangedElsewhereAsksForARefresh() throws Exception {
        signIn("pl_bia", "pw");
        clsFile("Abertura", 60, true);
        // second and added keep the ids clsFile returns, for the other device to use; Extra is
        // outside the playlist, so only 2 rows show.
        String second = clsFile("Bloco 2", 60, true);
        String added = clsFile("Extra", 60, false);
        openPlaylist(2);
        // Another device of the user appends a file meanwhile.
        CloudStreamController otherDevice = new CloudStreamController(AppController.getInstance().getMyServicesController());
        AppTestSupport.<ClsMedia>cls(l -> otherDevice.addPlaylistFile(added, l));

        // The screen's rows no longer match the server's three-file playlist, so the move is
        // refused with the Playlist desatualizada dialog and the server keeps its order.
        drag(1, 0);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Playlist desatualizada", shadowOf(dialog).getTitle());
        assertEquals(Arrays.asList("Abertura", "Bloco 2", "Extra"), serverPlaylist());
        // Confirming reloads the list, and Extra appears.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows().equals(Arrays.asList("Abertura", "Bloco 2", "Extra")));

        // A removal leaves the others' orders: the next reorder goes through.
        rowMenu(0, 1);
        waitUntil(() -> list.getChildCount() == 2);
        drag(1, 0);
        waitUntil(() -> serverPlaylist().equals(Arrays.asList("Extra", "Bloco 2")));

        // The other device removes a file: moving it fails, and the screen shows the server's list again.
        AppTestSupport.<Void>cls(l -> otherDevice.removePlaylistFile(second, l));
        // Bloco 2 is already gone on the server, so moving it fails and the screen falls back to
        // the server's one-file list.
        drag(1, 0);
        waitUntil(() -> rows().equals(Collections.singletonList("Extra")));
    }

    @Test
    public void aDragBeforeTheLastOneIsRenumberedRenumbersEachFromItsOwnStart() throws Exception {
        signIn("pl_caio", "pw");
        for (String title : Arrays.asList("Abertura", "Bloco 2", "Bloco 3", "Encerramento")) {
            clsFile(title, 60, true);
        }
        openPlaylist(4);
        // drag(1, 0) gives Bloco 2, Abertura, Bloco 3, Encerramento.
        drag(1, 0);
        // The next drag starts once the server's answer waits on the main thread, before the screen handles it.
        ShadowPausedMessageQueue queue = (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
        // Polls the main looper's queue every 5 ms until its size moves away from pending, that
        // is, until the answer to the first move has been posted; after 10 s it goes on anyway.
        int pending = queue.internalGetSize();
        for (long end = System.currentTimeMillis() + 10000; queue.internalGetSize() == pending && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        // The second drag swaps the last two rows while the first answer is still unhandled, so
        // each renumbering must start from its own move; the result is checked on screen and on
        // the server.
        drag(3, 2);
        List<String> moved = Arrays.asList("Bloco 2", "Abertura", "Encerramento", "Bloco 3");
        waitUntil(() -> renumbered() && rows().equals(moved) && serverPlaylist().equals(moved));
    }
}
