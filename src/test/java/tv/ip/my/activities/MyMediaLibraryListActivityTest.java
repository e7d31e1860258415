/*
 * Drives the media library screen end to end under Robolectric against the services server. Each
 * test signs in, seeds cloud files with clsFile and opens the library through the playlist
 * screen's menu. It then acts on the library's rows through the helpers. Results are checked on
 * screen and against the server's library and playlist fetched by server. openLibrary fills the
 * fields activity and list, so it must run before any row helper.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.clsFile;
import static tv.ip.my.AppTestSupport.signIn;
import static tv.ip.my.AppTestSupport.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ClsMedia;

@RunWith(RobolectricTestRunner.class)
public class MyMediaLibraryListActivityTest {
    /**
     * Set by openLibrary; text, shown and rowOption read rows from list, so calling them earlier
     * meets a null list.
     */
    private MyMediaLibraryListActivity activity;
    private ListView list;

    /** Opens the library from the playlist's menu, as the user does, and waits for its rows. */
    private void openLibrary(int rows) {
        // The library is reached through MyPlaylistActivity's add menu item, and the intent that
        // click starts is replayed into a new activity, so the library gets the same extras as in
        // the app.
        MyPlaylistActivity playlist = Robolectric.buildActivity(MyPlaylistActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyPlaylistActivity.class)).setup().get();
        shadowOf(playlist).clickMenuItem(R.id.btn_menu_add_playlist);
        activity = Robolectric.buildActivity(MyMediaLibraryListActivity.class,
                shadowOf(playlist).getNextStartedActivity()).setup().get();
        list = activity.findViewById(R.id.listView);
        // Rows load asynchronously, so the wait is on the exact number of visible children the
        // caller expects.
        waitUntil(() -> list.getChildCount() == rows);
    }

    /**
     * getChildAt indexes visible children, which match data positions only while the list sits at
     * its top, as it does in these short lists.
     */
    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private boolean shown(int row, int id) {
        return list.getChildAt(row).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The row's options menu: 1 rename, 2 delete. */
    private void rowOption(int row, int item) {
        // The item is looked up by menu item id through findItem, not by position, and handed
        // straight to the popup's click listener.
        list.getChildAt(row).findViewById(R.id.btn_options).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * Asks the server, through the app's own controller, for the playlist (true) or the whole
     * library (false), and returns the titles in the order of the answer; cls is given the request
     * that takes a listener and yields its media list.
     */
    private static List<String> server(boolean playlist) {
        CloudStreamController clsCtrl = AppController.getInstance().getCloudStreamController();
        List<String> titles = new ArrayList<>();
        for (ClsMedia media : AppTestSupport.<List<ClsMedia>>cls(l -> {
            if (playlist) {
                clsCtrl.requestPlaylistFiles(l);
            } else {
                clsCtrl.requestLibraryFiles(l);
            }
        })) {
            titles.add(media.getTitle());
        }
        return titles;
    }

    @Test
    public void libraryRenamesUploadsAPickedVideoAndFillsThePlaylist() throws Exception {
        signIn("lib_ana", "pw");
        // The 125-second file is expected to show 2:05 (125 = 2 × 60 + 5); false keeps it out of
        // the playlist, so tapping its unselected button is what adds it.
        clsFile("Aula 1", 125, false);
        openLibrary(1);
        assertEquals(Arrays.asList("Aula 1", "Vídeo", "2:05"),
                Arrays.asList(text(0, R.id.listText), text(0, R.id.listSubText), text(0, R.id.txt_info)));

        // Selecting adds the file to the playlist; the wait needs both the selected button on
        // screen and the server's playlist holding the file.
        list.getChildAt(0).findViewById(R.id.btn_unselected).performClick();
        waitUntil(() -> shown(0, R.id.btn_selected) && server(true).equals(Arrays.asList("Aula 1")));
        // Option 1 opens the rename dialog, whose view has the name field as its first child.
        rowOption(0, 1);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(rename).getView()).getChildAt(0)).setText("Aula inaugural");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The video the user picks in the gallery (through MyImageViewActivity's pick mode).
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // MediaStore is backed by Robolectric's fake provider, so insert and openOutputStream give
        // a content Uri with 300000 bytes behind it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        Uri video = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(video)) {
            out.write(new byte[300000]);
        }
        // The upload menu starts MyImageViewActivity for a result; the test answers it as the
        // picker would, with the video's Uri and its mime type.
        shadowOf(activity).clickMenuItem(R.id.btn_menu_upload);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MyImageViewActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(video).putExtra("mime", "video/mp4"));

        // The uploaded file is appended as row 1, titled from its display name without the
        // extension: clip.mp4 gives clip.
        waitUntil(() -> list.getChildCount() == 2 && shown(1, R.id.btn_unselected));
        assertEquals("clip", text(1, R.id.listText));
        // The server's library holds both the earlier rename and the upload, in that order.
        assertEquals(Arrays.asList("Aula inaugural", "clip"), server(false));
        // After a finished upload no ClsMedia record is left in the local database, unlike the
        // interrupted upload seeded in the last test.
        assertTrue(MyDatabaseHelper.getInstance().getAllClsMedia().isEmpty());
    }

    @Test
    public void deletingTheFileThePlayerIsOnStopsThePlayerFirst() throws Exception {
        signIn("lib_bia", "pw");
        // true puts the file straight into the playlist, so play has something to play.
        clsFile("Aula 1", 60, true);
        CloudStreamController clsCtrl = AppController.getInstance().getCloudStreamController();
        // Playback starts before the screen opens, so the file being deleted is the one the player
        // is on.
        AppTestSupport.<Void>cls(l -> clsCtrl.play(false, l));
        openLibrary(1);

        // Option 2 asks for deletion; confirming it leads to a second dialog, titled Arquivo em
        // reprodução, because the file is playing.
        rowOption(0, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Arquivo em reprodução".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Until that second dialog is confirmed, the file is still on the server.
        assertEquals(Arrays.asList("Aula 1"), server(false));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getChildCount() == 0);
        assertTrue(server(false).isEmpty());
        // Confirming both dialogs removes the file and leaves the controller in
        // CLS_STATE_BOT_STOPPED.
        assertTrue(clsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_STOPPED));
    }

    @Test
    public void uploadCutShortIsOfferedAgainAndResent() throws Exception {
        signIn("lib_caio", "pw");
        // The app was closed while this video was uploading.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "aula_1.mp4");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        // A record with status UPLOADING, whose id is the local file's absolute path, stands for
        // the upload that was cut short; the library shows it with its upload-failed button.
        ClsMedia media = new ClsMedia();
        media.setId(file.getAbsolutePath());
        media.setTitle("aula_1");
        media.setStatus(ClsMedia.Status.UPLOADING);
        MyDatabaseHelper.getInstance().setClsMedia(media);

        openLibrary(1);
        assertTrue(shown(0, R.id.btn_uploadfailed));
        // Tapping it resends the 4096-byte file; the row then becomes an ordinary unselected row,
        // and the server lists it.
        list.getChildAt(0).findViewById(R.id.btn_uploadfailed).performClick();
        waitUntil(() -> list.getChildCount() == 1 && shown(0, R.id.btn_unselected));
        assertEquals(Arrays.asList("aula_1"), server(false));
    }
}
