/*
 * Launches MyInitActivity with a launcher intent and reads which screen it starts first. The
 * signIn helper saves stored credentials and can also set a display name. Without credentials the
 * app goes to registration. With credentials and a name it goes to the main screen. With
 * credentials but no name it goes back to registration.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.ip.my.controller.AppController;

@RunWith(RobolectricTestRunner.class)
public class MyInitActivityTest {

    private String startFromLauncher() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(MyInitActivity.class, launch).setup();
        // Takes the first started activity, the screen the init activity routes to.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    private void signIn(String name) {
        AppController app = AppController.getInstance();
        // Stores the user, secret and device id, so the app counts as registered whatever name is
        // passed.
        app.getUserConf().SaveUserData("ana", "secret", "device-1", app, app.getAppSettings());
        // A null name skips this step and leaves a registered user with no display name.
        if (name != null) {
            app.getUserConf().setUserName(name, app, app.getAppSettings());
        }
    }

    @Test
    public void newUserGoesToRegistration() {
        assertEquals(MyRegistrationActivity.class.getName(), startFromLauncher());
    }

    @Test
    public void registeredUserWithNameGoesToMainScreen() {
        signIn("Ana");
        assertEquals(MyMainActivity.class.getName(), startFromLauncher());
    }

    @Test
    public void registeredUserWithoutNameGoesBackToRegistration() {
        signIn(null);
        assertEquals(MyRegistrationActivity.class.getName(), startFromLauncher());
    }
}
