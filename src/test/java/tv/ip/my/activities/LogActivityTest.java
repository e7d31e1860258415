/*
 * Writes a log line, opens the log screen from the main screen, and checks that the text is shown
 * HTML-escaped, that the send action shares the log file and that clearing empties both the view
 * and the stored log.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.util.Logger;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    @Test
    public void logIsShownSharedAndCleared() throws Exception {
        AppTestSupport.signIn("registro", "pw");
        Logger.log("Teste", "canal <aberto>");
        Activity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity(); // the tutorial, on the first start
        main.findViewById(R.id.btn_log).performClick();
        Activity log = Robolectric.buildActivity(LogActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The angle brackets come back as HTML entities, so the view shows the log as escaped HTML
        // text.
        assertTrue(MyProfileActivityTest.text(log, R.id.logTxtView).contains("Teste: canal &lt;aberto&gt;"));

        shadowOf(log).clickMenuItem(R.id.action_send_log);
        // The started Intent is a chooser; the actual send Intent sits inside it under
        // EXTRA_INTENT.
        Intent send = shadowOf(log).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://tv.ip.cnmebox.fileprovider/external/cnmeBox/log.html", files.get(0).toString());
        // The read grant lets the receiving app open the file provider's URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        shadowOf(log).clickMenuItem(R.id.action_clear_log);
        assertEquals("", MyProfileActivityTest.text(log, R.id.logTxtView));
        assertEquals("", Logger.getFileContent());
    }
}
