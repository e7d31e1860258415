package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
import tv.ip.my.controller.TestAppController;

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

    @Test
    public void sharedFilesGoToThePersonPickedAsMediaMessages() throws Exception {
        shadowApp().grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        ChatPeer.signInApp("sh_ana");
        ChatPeer caio = new ChatPeer("sh_caio");
        File jpeg = new File(app.getFilesDir(), "foto.jpg");
        try (OutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File pdf = new File(app.getFilesDir(), "nota.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes(StandardCharsets.UTF_8));

        // Each shared from another app, then sent to the person picked.
        for (String[] share : new String[][]{{"image/jpeg", jpeg.getPath()}, {"application/pdf", pdf.getPath()}}) {
            Robolectric.buildActivity(MyUriActivity.class, new Intent(Intent.ACTION_SEND).setType(share[0])
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(share[1])))).setup();
            ActivityController<MyMainActivity> controller = Robolectric.buildActivity(MyMainActivity.class).setup();
            Intent picker;
            do {
                picker = shadowApp().getNextStartedActivity();
            } while (!picker.getComponent().getClassName().equals(MyUserListActivity.class.getName()));
            shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("nick", "sh_caio"));
            assertEquals("sh_caio", shadowApp().getNextStartedActivity().getStringExtra("EXTRA_TARGET_USER"));
        }

        // Caio gets an image and a document that name the uploaded files.
        String image = caio.await("\u00051 \u00031 ");
        String document = caio.await("\u00052 \u00034 ");
        assertTrue(image.endsWith(".jpg"));
        assertEquals("cacheFile.pdf", document.split(" ")[1]);
        try (InputStream in = new URL(TestAppController.getServer().url("content") + "/" + document.split(" ")[0]).openStream()) {
            assertEquals("%PDF-1.4", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
