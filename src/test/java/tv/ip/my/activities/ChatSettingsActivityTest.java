/*
 * Drives the chat settings screen through its four auto-download dialogs and the privacy screen's
 * secure-messages switch, then reads a fresh AppSettings to check that the choices were stored and
 * not only shown. Each pass of the loop opens one dialog, toggles a single item and confirms it,
 * so slot i ends with item i flipped.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class ChatSettingsActivityTest {

    @Test
    public void autoDownloadAndSecureMessagesSurviveARestart() throws Exception {
        AppTestSupport.signIn("baixador", "pw");
        Activity screen = Robolectric.buildActivity(ChatSettingsActivity.class, new Intent()).setup().get();
        // In AutoDownload order; each slot gets its type number i switched over.
        int[] buttons = {R.id.btn_chat_wifi, R.id.btn_chat_mobile, R.id.btn_channel_wifi, R.id.btn_channel_mobile};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            // Idling the main looper lets the click's dialog be shown before getLatestAlertDialog
            // reads it.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(dialog).clickOnItem(i);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idled again so the positive button's handler has run and stored the choice before
            // the next button opens another dialog.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The label joins the enabled types, each followed by a space, hence the trailing one; the
        // slot with nothing enabled shows the no-media text instead.
        assertEquals(screen.getString(R.string.images) + " " + screen.getString(R.string.audio) + " ",
                MyProfileActivityTest.text(screen, R.id.txt_chat_wifi));
        assertEquals(screen.getString(R.string.no_media), MyProfileActivityTest.text(screen, R.id.txt_chat_mobile));

        Activity privacy = Robolectric.buildActivity(MyPrivacySettingsActivity.class, new Intent()).setup().get();
        privacy.findViewById(R.id.btn_switch_secure_messages).performClick();

        // Built over the same application, this instance reads back whatever was stored, as the
        // app would after a restart.
        AppSettings restarted = new AppSettings(AppController.getInstance());
        // Row i belongs to AutoDownload.values()[i]; for example row 0, chat over Wi-Fi, has
        // images and audio on, which matches the label asserted above.
        boolean[][] expected = {{true, true, false, false}, {false, false, false, false},
                {true, true, true, false}, {false, false, false, true}};
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], restarted.getAutoDownloadConf(AppSettings.AutoDownload.values()[i]));
        }
        assertTrue(restarted.sendSecureMessageOnly());
    }
}
