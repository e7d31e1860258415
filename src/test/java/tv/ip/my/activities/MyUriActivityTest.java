/*
 * Opens the URI-handling activity with intents from outside and checks what it leaves behind. A
 * call link sets the controller's channel, audio-only mode and stored password and starts the init
 * screen. An invite link later pre-fills the profile's invitation code. Shared plain text is
 * stored in preferences with a flag for the main screen.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class MyUriActivityTest {

    /**
     * This returns the class name of the next activity started on the application. If nothing was
     * started, the call chain fails with a NullPointerException.
     */
    private String openFromOutside(Intent intent) {
        Robolectric.buildActivity(MyUriActivity.class, intent).setup();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void callLinkOpensThatChannelWithItsPassword() {
        AppController app = AppController.getInstance();
        // The two path segments after call are read as the channel and then the password, as the
        // asserts below check.
        String started = openFromOutside(new Intent(Intent.ACTION_VIEW, Uri.parse("cnmebox://share/call/canal9/chave")));
        assertEquals(MyInitActivity.class.getName(), started);
        assertEquals("canal9", app.getChannel());
        assertTrue(app.isAudioOnly());
        assertEquals("chave", app.getSharedPreferences(AppSettings.PREFS_NAME, 0).getString("last_password", null));
    }

    @Test
    public void inviteLinkFillsTheNewUsersInvitationCode() {
        openFromOutside(new Intent(Intent.ACTION_VIEW, Uri.parse("cnmebox://share/invite/padrinho")));
        // A profile screen built afterwards with an empty intent still shows the code, so the
        // invite is kept outside the URI activity.
        Activity profile = Robolectric.buildActivity(MyProfileActivity.class, new Intent()).setup().get();
        assertEquals("padrinho", MyProfileActivityTest.text(profile, R.id.txt_invitation_code));
    }

    @Test
    public void sharedTextIsLeftForTheMainScreen() {
        AppController app = AppController.getInstance();
        // User data is saved before sharing; the other two tests in this class open links without
        // it.
        app.getUserConf().SaveUserData("duda", "secret", "device-3", app, app.getAppSettings());
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "oi");
        openFromOutside(share);
        SharedPreferences prefs = app.getSharedPreferences(AppSettings.PREFS_NAME, 0);
        assertTrue(prefs.getBoolean("action_send", false));
        assertEquals("oi", prefs.getString("shared_text", null));
    }
}
