/*
 * Drives the options tab of the channel screen through LiveChannel helpers. openOptions selects
 * tab index 2, and click and text act on views found on the screen. One test sets a moderated
 * mode, a welcome message and a tribune time as the owner. One lists banned users and lifts a ban
 * as an operator. One keeps a notification period and the video reception switch.
 */
package tv.ip.my.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.ip.my.AppTestSupport.waitUntil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.ChatServer;
import tv.ip.my.R;
import tv.ip.my.activities.LiveChannel;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.controller.AppController;

/** The channel's options tab and the panels it opens over the channel screen. */
@RunWith(RobolectricTestRunner.class)
public class ChannelOptionsFragmentTest {

    private static void openOptions(MyVideoActivity video) {
        ((TabLayout) video.findViewById(R.id.tabs)).getTabAt(2).select();
        waitUntil(() -> true);
    }

    private static void click(MyVideoActivity video, int id) {
        video.findViewById(id).performClick();
        waitUntil(() -> true);
    }

    private static String text(MyVideoActivity video, int id) {
        return ((TextView) video.findViewById(id)).getText().toString();
    }

    @Test
    public void ownerSetsAModeTheWelcomeMessageAndTheTribuneTime() throws Exception {
        MyVideoActivity video = LiveChannel.openOwnChannel("opt1");
        openOptions(video);
        assertEquals(View.VISIBLE, video.findViewById(R.id.owner_options).getVisibility());

        Switch moderated = (Switch) video.findViewById(R.id.switch_moderated);
        moderated.performClick();
        // The switch counts as on only once AppController's channel data reports moderation
        // enabled, not just when the view is toggled.
        waitUntil(() -> AppController.getInstance().getChannelData().isModeratedEnabled());
        assertTrue(moderated.isChecked());

        click(video, R.id.btn_welcome_message);
        ((EditText) video.findViewById(R.id.edit_welcome_message)).setText("Bem-vindos!");
        click(video, R.id.btn_save);
        // An empty back stack shows that saving closed the welcome-message panel.
        waitUntil(() -> video.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("Salvo", ShadowToast.getTextOfLatestToast());
        List<String> greeted = new CopyOnWriteArrayList<>();
        // A second user, opt2, entering opt1-p receives the saved welcome text in its message
        // list.
        LiveChannel.connect("opt2", greeted).enterChannel("opt1-p", null);
        assertTrue(greeted.toString().contains("Bem-vindos!"));

        click(video, R.id.btn_tribune_time);
        ((NumberPicker) video.findViewById(R.id.picker_minutes)).setValue(1);
        ((NumberPicker) video.findViewById(R.id.picker_seconds)).setValue(30);
        click(video, R.id.btn_save);
        waitUntil(() -> "1:30".equals(text(video, R.id.txt_tribune_time)));
    }

    @Test
    public void operatorListsTheBannedAndLiftsABan() throws Exception {
        ChatServer.Session owner = LiveChannel.connect("ban0");
        owner.enterChannel("ban0-p", null);
        // The ban on mask ban2!*@* is set before ban1 watches the channel.
        owner.setModes("ban0-p", "+b", "ban2!*@*");
        MyVideoActivity video = LiveChannel.watch("ban1", "ban0-p");
        // ban1 gets +o after joining, and the test waits for isIAmOperator so the options tab
        // shows the operator controls.
        owner.setModes("ban0-p", "+o", "ban1");
        waitUntil(() -> AppController.getInstance().isIAmOperator());
        openOptions(video);

        click(video, R.id.btn_ban_list);
        ListView banned = (ListView) video.findViewById(R.id.list_banned);
        waitUntil(() -> banned.getCount() == 1);
        // The ban list shows the nick taken from the mask, ban2, not the full mask.
        assertEquals("ban2", banned.getItemAtPosition(0));
        // Clicking the entry opens a confirmation dialog, and its positive button lifts the ban,
        // emptying the list. ban2 can then enter the channel.
        banned.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> banned.getCount() == 0);

        LiveChannel.connect("ban2").enterChannel("ban0-p", null);
        assertTrue(ChatServer.get().members("ban0-p").contains("ban2"));
    }

    @Test
    public void notificationsPeriodAndVideoReceptionShowWhatWasKept() throws Exception {
        MyVideoActivity video = LiveChannel.openOwnChannel("per1");
        openOptions(video);

        click(video, R.id.btn_notifications);
        click(video, R.id.radio_period_hour);
        click(video, R.id.btn_save);
        // Choosing the hour period makes the options tab describe it as at most one notification
        // per hour.
        waitUntil(() -> "No máximo uma por hora".equals(text(video, R.id.txt_notifications)));

        click(video, R.id.btn_av_settings);
        Switch videoRx = (Switch) video.findViewById(R.id.switch_video_rx);
        // Video reception starts switched on.
        assertTrue(videoRx.isChecked());
        videoRx.performClick();
        click(video, R.id.btn_panel_close);
        click(video, R.id.btn_av_settings);
        // The switch was turned off, then the panel was closed and reopened. Finding it still off
        // shows the choice was kept rather than reset when the panel was rebuilt.
        assertFalse(((Switch) video.findViewById(R.id.switch_video_rx)).isChecked());
    }
}
