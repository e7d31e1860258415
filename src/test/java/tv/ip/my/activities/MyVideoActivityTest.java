package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.widget.RadioButton;
import android.os.Looper;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import java.io.File;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.ChatServer;
import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.MyMainService;
import tv.ip.my.database.MyDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class MyVideoActivityTest {
    private final List<String> inbox = new ArrayList<>();

    /** A user of the chat server other than the app's, whose messages land in inbox. */
    private ChatServer.Session peer(String nick) {
        return ChatServer.get().connect(nick, "pw", inbox::add);
    }

    private boolean heard(String text) {
        for (String message : new ArrayList<>(inbox)) {
            if (message.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Builds each screen the app starts until one of the class wanted is up. */
    public static <T extends Activity> ActivityController<T> follow(Class<T> wanted) throws Exception {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, next).setup();
            if (screen == wanted) {
                return (ActivityController<T>) controller;
            }
        }
        throw new AssertionError(wanted.getSimpleName() + " not started");
    }

    /** The channel screen opened as the main screen opens it, once the app's user is in. */
    private ActivityController<MyVideoActivity> enter(String channel) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyVideoActivity.class).putExtra("EXTRA_CHANNEL", channel);
        ActivityController<MyVideoActivity> controller = Robolectric.buildActivity(MyVideoActivity.class, intent).setup();
        AppTestSupport.waitUntil(() -> AppController.getInstance().isInsideChannel());
        return controller;
    }

    /** The texts of a list's rows. */
    public static List<String> rows(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i))).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void watchesChannelFromLinkAndLeaves() throws Exception {
        AppTestSupport.account("dono1", "pw");
        AppTestSupport.signIn("ve1", "pw");
        MyCreateChannelActivityTest.follow("dono1");
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        MyMainService main = Robolectric.buildService(MyMainService.class, service).create().startCommand(0, 1).get();
        assertEquals(AppController.NotificationId.TRANSMISSION.ordinal(), shadowOf(main).getLastForegroundNotificationId());
        ChatServer.Session owner = peer("dono1");
        owner.enterChannel("dono1-p", null);
        owner.setTopic("dono1-p", "Show de hoje");
        owner.setModes("dono1-p", "+sk", "chave");

        Robolectric.buildActivity(MyUriActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("cnmebox://share/channel/dono1-p/chave"))).setup();
        ActivityController<MyVideoActivity> controller = follow(MyVideoActivity.class);
        MyVideoActivity screen = controller.get();
        AppTestSupport.waitUntil(() -> ChatServer.get().members("dono1-p").contains("ve1"));
        AppTestSupport.waitUntil(() -> "Show de hoje".equals(((TextView) screen.findViewById(R.id.channel_name)).getText().toString()));
        AppTestSupport.waitUntil(() -> "1".equals(((TextView) screen.findViewById(R.id.txt_followers)).getText().toString()));
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(AppController.NotificationId.TRANSMISSION.ordinal());
        assertEquals("Show de hoje", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("CNME Box - Assistindo", shown.extras.getString(Notification.EXTRA_TITLE));

        // a lost connection shows in the banner; signed in again, the channel is entered again
        ChatServer.get().drop("ve1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Offline", ((TextView) screen.findViewById(R.id.connecting_info_txt)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppTestSupport.waitUntil(() -> ChatServer.get().members("dono1-p").contains("ve1"));
        assertEquals(View.GONE, screen.findViewById(R.id.connecting_info).getVisibility());

        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        AppTestSupport.waitUntil(() -> !ChatServer.get().members("dono1-p").contains("ve1"));
    }

    @Test
    public void chatsInChannel() throws Exception {
        AppTestSupport.signIn("ve2", "pw");
        ChatServer.Session owner = peer("dono2");
        owner.enterChannel("dono2-p", null);
        owner.publicMessage("\u00051 oi antes");
        MyVideoActivity screen = enter("dono2-p").get();
        AppTestSupport.waitUntil(() -> rows(screen, R.id.list_messages).contains("dono2 oi antes"));

        ((EditText) screen.findViewById(R.id.edit_message)).setText("ola a todos");
        screen.findViewById(R.id.btn_send).performClick();
        AppTestSupport.waitUntil(() -> heard("ola a todos"));

        TabLayout tabs = screen.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        owner.publicMessage("\u00052 tudo bem?");
        AppTestSupport.waitUntil(() -> rows(screen, R.id.list_messages).contains("dono2 tudo bem?"));
        assertEquals(View.VISIBLE, tabs.getTabAt(0).getCustomView().findViewById(R.id.tabBadge).getVisibility());

        screen.findViewById(R.id.btn_expand_chat).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.toolbar_chat_full).getVisibility());
        assertFalse(AppController.getInstance().isVideoRx());
        screen.findViewById(R.id.btn_retract_chat).performClick();
        assertTrue(AppController.getInstance().isVideoRx());

        owner.setModes("dono2-p", "+m", null);
        AppTestSupport.waitUntil(() -> screen.findViewById(R.id.chat_input_bar).getVisibility() == View.GONE);
        owner.setModes("dono2-p", "+o", "ve2");
        AppTestSupport.waitUntil(() -> screen.findViewById(R.id.chat_input_bar).getVisibility() == View.VISIBLE);
    }

    @Test
    public void managesParticipants() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AppTestSupport.signIn("dono5", "pw");
        MyVideoActivity screen = enter("dono5-p").get();
        ChatServer.Session bia = peer("bia5");
        bia.enterChannel("dono5-p", null);
        peer("caio5").enterChannel("dono5-p", null);
        AppTestSupport.waitUntil(() -> rows(screen, R.id.list_users).contains("caio5"));
        List<String> rows = rows(screen, R.id.list_users);
        int start = rows.indexOf("Participantes (3)");
        assertEquals(Arrays.asList("dono5 (dono)", "bia5", "caio5"), rows.subList(start + 1, start + 4));

        bia.raiseHand(true);
        AppTestSupport.waitUntil(() -> rows(screen, R.id.list_users).contains("bia5 - pede para falar"));
        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, tabs.getTabAt(1).getCustomView().findViewById(R.id.tabBadge).getVisibility());
        ListView list = screen.findViewById(R.id.list_users);
        list.performItemClick(null, rows(screen, R.id.list_users).indexOf("bia5 - pede para falar"), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil(() -> rows(screen, R.id.list_users).contains("bia5 - vídeo"));
        list.performItemClick(null, rows(screen, R.id.list_users).indexOf("bia5 - vídeo"), 0);
        AppTestSupport.waitUntil(() -> rows(screen, R.id.list_users).contains("bia5 - vídeo - assistindo"));

        list.performItemClick(null, rows(screen, R.id.list_users).lastIndexOf("caio5"), 0);
        InputMethodManager keyboard = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(screen.findViewById(R.id.edit_message), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("caio5", ((TextView) screen.findViewById(R.id.txt_nick)).getText().toString());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        screen.onBackPressed();
        list.performItemClick(null, rows(screen, R.id.list_users).lastIndexOf("caio5"), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppTestSupport.waitUntil(() -> !ChatServer.get().members("dono5-p").contains("caio5"));
        AppTestSupport.waitUntil(() -> !rows(screen, R.id.list_users).contains("caio5"));

        // a plain leave is shown only after CHANNEL_DELAYED_LEFT_TIME (by the wall clock)
        bia.leaveChannel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(rows(screen, R.id.list_users).contains("bia5"));
    }

    @Test
    public void talksPrivatelyWithSomeoneInChannel() throws Exception {
        AppTestSupport.signIn("ze6", "pw");
        ChatServer.Session owner = peer("dono6");
        owner.enterChannel("dono6-p", null);
        MyVideoActivity screen = enter("dono6-p").get();
        AppTestSupport.waitUntil(() -> rows(screen, R.id.list_users).contains("dono6 (dono)"));
        ListView users = screen.findViewById(R.id.list_users);
        users.performItemClick(null, rows(screen, R.id.list_users).indexOf("dono6 (dono)"), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View panel = screen.findViewById(R.id.private_message_fragment);
        ((EditText) panel.findViewById(R.id.txt_message)).setText("oi dono");
        panel.findViewById(R.id.btn_send).performClick();
        AppTestSupport.waitUntil(() -> heard("oi dono"));

        owner.privateMessage("ze6", "\u00057 oi ze");
        AppTestSupport.waitUntil(() -> texts(panel.findViewById(R.id.list_messages)).contains("oi ze"));
    }

    @Test
    public void ownerInvitesPeopleAndFollowersEditsTopicAndShares() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AppTestSupport.account("dono7", "pw");
        AppTestSupport.account("convidado7", "pw");
        AppTestSupport.signIn("seguidor7", "pw");
        MyCreateChannelActivityTest.follow("dono7");
        AppController.getInstance().terminateEngine();
        AppTestSupport.signIn("dono7", "pw");
        MyVideoActivity screen = enter("dono7-p").get();
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select();
        screen.findViewById(R.id.btn_invite_people2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MyUserListActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("users", "[\"convidado7\"]"));
        screen.findViewById(R.id.btn_invite_followers).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        screen.findViewById(R.id.btn_edit_topic).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).setText("Novo tema");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil(() -> "Novo tema".equals(((TextView) screen.findViewById(R.id.channel_name)).getText().toString()));

        screen.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Novo tema\ncnmebox://share/channel/dono7-p", share.getStringExtra(Intent.EXTRA_TEXT));

        // the invitee and the follower find the invites among what the services keep for them
        for (String nick : new String[]{"convidado7", "seguidor7"}) {
            MyDatabaseHelper.getInstance().clearDb(null, false);
            AppTestSupport.signIn(nick, "pw");
            AppController.getInstance().loadServicesPendingMessages(false);
            AppTestSupport.waitUntil(() -> !MyDatabaseHelper.getInstance().getAllInvites().isEmpty());
            assertEquals("dono7-p", MyDatabaseHelper.getInstance().getAllInvites().get(0).getChannel());
        }
    }

    @Test
    public void viewerFollowsOwnerAndChoosesNotifications() throws Exception {
        AppTestSupport.account("dono8", "pw");
        AppTestSupport.signIn("fa8", "pw");
        peer("dono8").enterChannel("dono8-p", null);
        MyVideoActivity screen = enter("dono8-p").get();
        screen.findViewById(R.id.btn_follow).performClick();
        AppTestSupport.waitUntil(() -> MyDatabaseHelper.getInstance().getUser("dono8") != null
                && MyDatabaseHelper.getInstance().getUser("dono8").isFollowing());
        screen.findViewById(R.id.btn_follow).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil(() -> !MyDatabaseHelper.getInstance().getUser("dono8").isFollowing());

        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(2).select();
        screen.findViewById(R.id.btn_notifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) screen.findViewById(R.id.radio_period_hour)).setChecked(true);
        screen.findViewById(R.id.btn_save).performClick();
        AppTestSupport.waitUntil(() -> "No máximo uma por hora".equals(((TextView) screen.findViewById(R.id.txt_notifications)).getText().toString()));
    }

    @Test
    public void nearTheEarInACallBlanksTheScreenAndPausesVideo() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);
        AppTestSupport.signIn("fala9", "pw");
        peer("chama9").enterChannel("chama9-c", null);
        MyVideoActivity screen = enter("chama9-c").get();
        assertTrue(shadowOf(sensors).hasListener(screen, proximity));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        assertFalse(AppController.getInstance().isVideoRx());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        assertTrue(AppController.getInstance().isVideoRx());
    }

    // Rules of entering and leaving

    @Test
    public void aWrongKeyClosesTheScreenAndAKickForgetsTheKey() throws Exception {
        AppTestSupport.signIn("ve10", "pw");
        ChatServer.Session owner = peer("dono10");
        owner.enterChannel("dono10-p", null);
        owner.setModes("dono10-p", "+sk", "chave");
        RuntimeEnvironment.getApplication().getSharedPreferences("MyIPTVPrefsFile", 0).edit().putString("last_password", "outra").apply();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyVideoActivity.class).putExtra("EXTRA_CHANNEL", "dono10-p");
        MyVideoActivity refused = Robolectric.buildActivity(MyVideoActivity.class, intent).setup().get();
        AppTestSupport.waitUntil(refused::isFinishing);
        assertEquals("Não foi possível entrar no canal.", ShadowToast.getTextOfLatestToast());

        RuntimeEnvironment.getApplication().getSharedPreferences("MyIPTVPrefsFile", 0).edit().putString("last_password", "chave").apply();
        MyVideoActivity screen = enter("dono10-p").get();
        owner.kick("dono10-p", "ve10");
        AppTestSupport.waitUntil(screen::isFinishing);
        assertEquals("Você foi removido do canal.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, screen.getSharedPreferences("MyIPTVPrefsFile", 0).getString("last_password", null));
    }

    @Test
    public void backClosesThePrivatePanelFirstAndTheNotificationLeaves() throws Exception {
        AppTestSupport.signIn("ve11", "pw");
        peer("dono11").enterChannel("dono11-p", null);
        ActivityController<MyMainActivity> main = Robolectric.buildActivity(MyMainActivity.class).setup().pause();
        ActivityController<MyVideoActivity> controller = enter("dono11-p");
        MyVideoActivity screen = controller.get();
        AppTestSupport.waitUntil(() -> rows(screen, R.id.list_users).contains("dono11 (dono)"));
        screen.showPrivateMessage("dono11", false);
        shadowOf(Looper.getMainLooper()).idle();
        screen.onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.private_message_root).getVisibility());
        assertFalse(screen.isFinishing());

        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(AppController.NotificationId.TRANSMISSION.ordinal());
        controller.newIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        assertTrue(screen.isFinishing());
        // the main screen comes back before the channel screen is gone, and stays
        shadowOf(main.get()).clearNextStartedActivities();
        main.resume();
        assertEquals(null, shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void aCloseRequestWithOnlyTheForceFlagKeepsTheChannel() throws Exception {
        AppTestSupport.signIn("ve15", "pw");
        peer("dono15").enterChannel("dono15-p", null);
        ActivityController<MyVideoActivity> controller = enter("dono15-p");
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MyVideoActivity.class)
                .setAction(MyVideoActivity.CLOSE_ACTION).putExtra("FORCE", true));
        assertTrue(controller.get().isFinishing());
        assertEquals("dono15-p", AppController.getInstance().getChannel());
    }

    @Test
    public void aLinkToAnotherChannelSwitchesThroughTheMainScreen() throws Exception {
        AppTestSupport.signIn("ve12", "pw");
        peer("dono12").enterChannel("dono12-p", null);
        peer("outro12").enterChannel("outro12-p", null);
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        ActivityController<MyVideoActivity> controller = enter("dono12-p");

        Robolectric.buildActivity(MyUriActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("cnmebox://share/channel/outro12-p"))).setup();
        assertTrue(controller.get().isFinishing());
        shadowOf(main).clearNextStartedActivities();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("outro12-p", shadowOf(main).getNextStartedActivity().getStringExtra("EXTRA_CHANNEL"));
    }

    @Test
    public void sendsAndFetchesFilesInTheChannelChat() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppTestSupport.signIn("ve14", "pw");
        ChatServer.Session owner = peer("dono14");
        owner.enterChannel("dono14-p", null);
        MyVideoActivity screen = enter("dono14-p").get();
        File photo = new File(screen.getFilesDir(), "foto.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});

        // The attachment button: an image, picked in the viewer, goes to the channel named by its upload.
        screen.findViewById(R.id.btn_attach).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getStringExtra("mime"));
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)).putExtra("mime", "image/jpeg"));
        AppTestSupport.waitUntil(() -> heard("foto.jpg"));
        Matcher sent = Pattern.compile("u00031 (\\w+) foto.jpg").matcher(String.join("", inbox));
        assertTrue(sent.find());

        // The owner's video (that file) is fetched on a tap and opened; a file gone from the server fails.
        owner.publicMessage("\u00057 \u00033 " + sent.group(1) + " aula.mp4");
        owner.publicMessage("\u00058 \u00034 sumiu doc.pdf");
        ListView list = screen.findViewById(R.id.list_messages);
        AppTestSupport.waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("dono14 Vídeo: aula.mp4\ntoque para baixar", rows(screen, R.id.list_messages).get(1));
        list.performItemClick(null, 1, 0);
        AppTestSupport.waitUntil(() -> rows(screen, R.id.list_messages).get(1).endsWith("(arquivo recebido)"));
        list.performItemClick(null, 1, 0);
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("video/*", viewer.getStringExtra("mime"));
        list.performItemClick(null, 2, 0);
        AppTestSupport.waitUntil(() -> rows(screen, R.id.list_messages).get(2).endsWith("(falha ao baixar o arquivo)"));
        assertEquals("Documento indisponível", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A text-only channel offers no attachments.
        owner.setModes("dono14-p", "+T", null);
        AppTestSupport.waitUntil(() -> screen.findViewById(R.id.btn_attach).getVisibility() == View.GONE);
    }
}
