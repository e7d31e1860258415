/*
 * Exercises the channel bot controls on the user's own new channel. openOwnChannelWithBot opens
 * the video screen as channel creation does and waits until the record button can be used;
 * recordWithCountdown starts a recording through its countdown. The first test walks through play,
 * pause and stop, then records, checks the timer, pauses, resumes and stops. It accepts the
 * playlist offer and expects two playlist entries. The second test destroys the activity
 * mid-recording and expects the bot stopped, with an empty playlist and library. Stream controller
 * answers are read through AppTestSupport.cls.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.clsFile;
import static tv.ip.my.AppTestSupport.signIn;
import static tv.ip.my.AppTestSupport.waitUntil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.cloudStream.Playlist;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ClsMedia;

@RunWith(RobolectricTestRunner.class)
public class MyVideoActivityBotTest {

    /** Opens the user's own channel as the create-channel screen does, and waits for the bot's controls. */
    private static ActivityController<MyVideoActivity> openOwnChannelWithBot() {
        // The channel name comes from the app controller as for a new channel. The topic given
        // here reappears at the end of the recording's title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyVideoActivity.class)
                .putExtra("EXTRA_CHANNEL", AppController.getInstance().generateChannelName())
                .putExtra("EXTRA_CHANNEL_TOPIC", "Aula")
                .putExtra("EXTRA_CHANNEL_PRIVATE", false);
        ActivityController<MyVideoActivity> controller = Robolectric.buildActivity(MyVideoActivity.class, intent).setup();
        View record = controller.get().findViewById(R.id.btn_cls_record);
        // Waiting for the button to be both shown and enabled makes the helper return only once
        // the bot's controls are usable.
        waitUntil(() -> record.isShown() && record.isEnabled());
        return controller;
    }

    /** The record button's 3-2-1 countdown, then the recording. */
    private static void recordWithCountdown(MyVideoActivity activity) {
        activity.findViewById(R.id.btn_cls_record).performClick();
        // idle runs only tasks that are due now, so the countdown is still seen at its first
        // number, 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.cls_counter_view).isShown());
        assertEquals("3", ((TextView) activity.findViewById(R.id.txt_cls_counter_number)).getText().toString());
        // Four seconds of looper time covers the three-step countdown with a margin, after which
        // the record-pause button should appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        View recordPause = activity.findViewById(R.id.btn_cls_record_pause);
        waitUntil(() -> recordPause.isShown() && recordPause.isEnabled());
    }

    @Test
    public void ownerPlaysTheBotAndRecordsIntoThePlaylist() throws Exception {
        signIn("bot_ana", "pw");
        // A 60-second item is set up first. It becomes the first of the two playlist entries
        // checked at the end, the recording being the second.
        clsFile("Abertura", 60, true);
        MyVideoActivity activity = openOwnChannelWithBot().get();
        View play = activity.findViewById(R.id.btn_cls_play);
        View pause = activity.findViewById(R.id.btn_cls_pause);
        View stop = activity.findViewById(R.id.btn_cls_stop);
        View record = activity.findViewById(R.id.btn_cls_record);
        View recordPause = activity.findViewById(R.id.btn_cls_record_pause);
        TextView duration = activity.findViewById(R.id.txt_cls_duration);

        play.performClick();
        // Each transition waits on the whole set of visible and hidden buttons, so a control left
        // in the wrong state fails the wait.
        waitUntil(() -> pause.isShown() && stop.isShown() && !play.isShown() && pause.isEnabled());
        pause.performClick();
        waitUntil(() -> play.isShown() && stop.isShown() && !record.isShown() && play.isEnabled());
        stop.performClick();
        waitUntil(() -> play.isShown() && record.isShown() && !stop.isShown() && record.isEnabled());

        recordWithCountdown(activity);
        waitUntil(() -> duration.getText().length() > 0);
        String before = duration.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // Five seconds later the timer shows four or five more, as its first tick fell.
        int counted = seconds(duration.getText().toString()) - seconds(before);
        // For example, a timer reading 0:00:01 before and 0:00:06 after gives 6 - 1 = 5. A first
        // tick that falls later gives 4.
        assertTrue(String.valueOf(counted), counted == 4 || counted == 5);
        recordPause.performClick();
        waitUntil(() -> record.isShown() && !recordPause.isShown() && record.isEnabled());
        record.performClick();
        waitUntil(() -> recordPause.isShown() && recordPause.isEnabled());
        activity.findViewById(R.id.btn_cls_record_stop).performClick();
        // The offer dialog comes after the stop is handled, so its appearance is waited for rather
        // than read at once.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja adicionar a gravação à sua playlist?", shadowOf(offer).getMessage());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        CloudStreamController clsCtrl = AppController.getInstance().getCloudStreamController();
        // This waits until the controller lists two items; the new recording is at index 1, after
        // the item set up earlier.
        waitUntil(() -> AppTestSupport.<List<ClsMedia>>cls(clsCtrl::requestPlaylistFiles).size() == 2);
        ClsMedia recording = AppTestSupport.<List<ClsMedia>>cls(clsCtrl::requestPlaylistFiles).get(1);
        assertEquals(ClsMedia.MediaType.RECORDERED_VIDEO, recording.getType());
        // The title ends with a space and the topic given when the channel was opened.
        assertTrue(recording.getTitle(), recording.getTitle().endsWith(" Aula"));
        // At least five seconds of looper time ran while recording, so the stored duration is at
        // least 5.
        assertTrue(recording.getDuration() >= 5);

        activity.findViewById(R.id.btn_cls_playlist).performClick();
        assertEquals(MyPlaylistActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheChannelWhileRecordingDropsTheRecording() throws Exception {
        signIn("bot_bia", "pw");
        ActivityController<MyVideoActivity> channel = openOwnChannelWithBot();
        recordWithCountdown(channel.get());
        // Pausing, stopping and destroying the activity controller is how leaving the channel is
        // driven here.
        channel.pause().stop().destroy();

        CloudStreamController clsCtrl = AppController.getInstance().getCloudStreamController();
        waitUntil(() -> clsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_STOPPED));
        // No offer was accepted, so neither the playlist nor the library holds the recording.
        assertEquals(0, AppTestSupport.<Playlist>cls(clsCtrl::getPlaylistInfo).getSize());
        assertTrue(AppTestSupport.<List<ClsMedia>>cls(clsCtrl::requestLibraryFiles).isEmpty());
    }

    /** The seconds that the record timer's H:MM:SS text shows. */
    private static int seconds(String hms) {
        // The text must have at least three colon-separated numbers; for example, 1:02:03 gives
        // 3600 + 120 + 3 = 3723. Fewer parts, or a part that is not a number, throws.
        String[] parts = hms.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }
}
