package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class MyMainActivityTest {
    private AppController app;
    private SharedPreferences prefs;

    @Before
    public void signedIn() {
        app = AppController.getInstance();
        app.getUserConf().SaveUserData("bia", "secret", "device-2", app, app.getAppSettings());
        app.getUserConf().setUserName("Bia", app, app.getAppSettings());
        prefs = app.getSharedPreferences(AppSettings.PREFS_NAME, 0);
        prefs.edit().putBoolean("tutorial_viewed", true).apply();
    }

    private ShadowApplication shadowApp() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private String nextScreen() {
        Intent next = shadowApp().getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void eachButtonOpensItsScreen() {
        MyMainActivity main = Robolectric.setupActivity(MyMainActivity.class);
        int[] buttons = {R.id.btn_search_users, R.id.btn_nearby_users, R.id.btn_favorite_channels,
                R.id.btn_create_channel, R.id.btn_conversations, R.id.btn_notifications, R.id.btn_profile};
        Class<?>[] screens = {MySearchUserList.class, MyNearbyUserList.class, FavoriteChannelsActivity.class,
                MyCreateChannelActivity.class, MyConversationListActivity.class, MyNotificationListActivity.class,
                MyProfileActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent started = shadowApp().getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void firstStartShowsTheTutorial() {
        prefs.edit().remove("tutorial_viewed").apply();
        Robolectric.setupActivity(MyMainActivity.class);
        assertEquals(MyTutorial.class.getName(), nextScreen());
    }

    @Test
    public void privateChatLeftByANotificationOpensOnce() {
        prefs.edit().putString("open_privmsg", "caio").apply();
        Robolectric.setupActivity(MyMainActivity.class);
        Intent started = shadowApp().getNextStartedActivity();
        assertEquals(MyPrivateMessageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("caio", started.getStringExtra("EXTRA_TARGET_USER"));
        assertFalse(prefs.contains("open_privmsg"));
    }

    @Test
    public void sharedTextGoesToThePersonPicked() {
        prefs.edit().putBoolean("action_send", true).putString("mime", "text/plain")
                .putString("shared_text", "olha isto").apply();
        ActivityController<MyMainActivity> controller = Robolectric.buildActivity(MyMainActivity.class).setup();
        Intent picker = shadowApp().getNextStartedActivity();
        assertEquals(MyUserListActivity.class.getName(), picker.getComponent().getClassName());

        Intent picked = new Intent().putExtra("nick", "caio");
        shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK, picked);
        Intent chat = shadowApp().getNextStartedActivity();
        assertEquals(MyPrivateMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("caio", chat.getStringExtra("EXTRA_TARGET_USER"));
        assertEquals("olha isto", chat.getStringExtra("EXTRA_SEND_MESSAGE"));
        assertNull(prefs.getString("shared_text", null));
    }

    @Test
    public void opensTheChannelAskedFor() {
        app.setChannel("canal1");
        Robolectric.setupActivity(MyMainActivity.class);
        assertEquals(MyVideoActivity.class.getName(), nextScreen());

        app.setChannel(null);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("REQUEST_ENTER_CHANNEL").putExtra("EXTRA_CHANNEL", "canal2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyVideoActivity.class.getName(), nextScreen());
        assertEquals("canal2", app.getChannel());
    }
}
