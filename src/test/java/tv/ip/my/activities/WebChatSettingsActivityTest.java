/*
 * Signs in, opens the web chat settings, switches web chat off, types a server address and a blank
 * code, and saves. It then checks that the screen finishes with the saved toast, that AppSettings
 * reports web chat disabled, and that the config database keeps the server but holds no last code.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.database.MyDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class WebChatSettingsActivityTest {

    @Test
    public void webChatIsSwitchedOffAndItsServersKept() throws Exception {
        AppTestSupport.signIn("webchat", "pw");
        Activity screen = Robolectric.buildActivity(WebChatSettingsActivity.class, new Intent()).setup().get();
        // After this click the test expects web chat to be off, as checked through AppSettings
        // once the screen is saved.
        screen.findViewById(R.id.switch_webchat).performClick();
        MyProfileActivityTest.type(screen, R.id.txt_webchat_webserver, "https://web.chat.example");
        // The code is a single space, and the null check on the last-code key shows that saving
        // this code stores nothing under that key.
        MyProfileActivityTest.type(screen, R.id.txt_webchat_code, " ");
        screen.findViewById(R.id.btn_save).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.webchat_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(new AppSettings(AppController.getInstance()).isWebchatEnabled());
        MyDatabaseHelper db = MyDatabaseHelper.getInstance();
        assertEquals("https://web.chat.example", db.getConfigStringValue(AppSettings.GLOBAL_DB_WEBCHAT_SAVED_WEBSERVER));
        assertNull(db.getConfigStringValue(AppSettings.GLOBAL_DB_WEBCHAT_SAVED_LASTCODE));
    }
}
