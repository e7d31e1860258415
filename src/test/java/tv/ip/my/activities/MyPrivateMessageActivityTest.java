package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitUntil;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubserver.ChatServer;
import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.fragments.PrivateMessageFragment;
import tv.ip.platform.NotificationParams;

@RunWith(RobolectricTestRunner.class)
public class MyPrivateMessageActivityTest {

    private MyPrivateMessageActivity open(String target) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPrivateMessageActivity.class)
                .putExtra("EXTRA_TARGET_USER", target);
        return Robolectric.buildActivity(MyPrivateMessageActivity.class, intent).setup().get();
    }

    private static String send(MyPrivateMessageActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.txt_message)).setText(text);
        activity.findViewById(R.id.btn_send).performClick();
        return text;
    }

    /** A text of the bubble at position (e.g. R.id.txt_status, its delivery state). */
    static String bubble(ListView list, int position, int viewId) {
        if (position >= list.getAdapter().getCount()) {
            return null;
        }
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    @Test
    public void sendsAndReceivesWithDeliveredAndReadStates() throws Exception {
        ChatPeer.signInApp("pm_ana");
        ChatPeer bia = new ChatPeer("pm_bia");
        MyPrivateMessageActivity activity = open("pm_bia");
        assertEquals("pm_bia", ((Toolbar) activity.findViewById(R.id.app_bar)).getTitle().toString());
        ListView list = activity.findViewById(R.id.list_messages);

        send(activity, "Oi Bia");
        String seq = bia.await("\u0005").replace(" Oi Bia", "");
        assertEquals("Enviada", bubble(list, 0, R.id.txt_status));
        bia.ctcp("pm_ana", "PRIVMSGACK " + seq);
        waitUntil(() -> "Entregue".equals(bubble(list, 0, R.id.txt_status)));

        // Bia's answer is shown, acknowledged and, being on screen, read.
        bia.say("pm_ana", 7, "Oi Ana");
        waitUntil(() -> "Oi Ana".equals(bubble(list, 1, R.id.txt_text)));
        assertEquals("7\u0001", bia.await("\u0001PRIVMSGACK "));
        assertEquals("7\u0001", bia.await("\u0001PRIVMSGREADACK "));

        bia.ctcp("pm_ana", "PRIVMSGREADACK " + seq);
        waitUntil(() -> "Lida".equals(bubble(list, 0, R.id.txt_status)));
    }

    @Test
    public void statesOnlyMoveForwardAndATextToNobodyFails() throws Exception {
        ChatPeer.signInApp("pm_caio");
        ChatPeer dora = new ChatPeer("pm_dora");
        MyPrivateMessageActivity activity = open("pm_dora");
        ListView list = activity.findViewById(R.id.list_messages);
        send(activity, "um");
        send(activity, "dois");
        long first = Long.parseLong(dora.await("\u0005").replace(" um", ""));

        // One read-range ack reads both; a late delivery ack or an error takes nothing back.
        dora.ctcp("pm_caio", "PRIVMSGREADRANGEACK " + (first + 1));
        dora.ctcp("pm_caio", "PRIVMSGACK " + first);
        dora.ctcp("pm_caio", "PRIVMSGERROR " + (first + 1));
        // A repeated delivery is acknowledged again but kept once.
        dora.say("pm_caio", 3, "oi");
        dora.say("pm_caio", 3, "oi");
        waitUntil(() -> dora.received.size() >= 5);
        dora.session.disconnect();

        send(activity, "tem alguém?");
        waitUntil(() -> "Falha no envio".equals(bubble(list, 3, R.id.txt_status)));
        assertEquals("Lida", bubble(list, 0, R.id.txt_status));
        assertEquals("Lida", bubble(list, 1, R.id.txt_status));
        assertEquals("oi", bubble(list, 2, R.id.txt_text));
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void groupTextsReachEveryMemberAndNameTheirWriter() throws Exception {
        ChatPeer.signInApp("pm_edu");
        ChatPeer fabi = new ChatPeer("pm_fabi");
        ChatPeer gil = new ChatPeer("pm_gil");
        ChatServer.get().setGroup("pm_group", Arrays.asList("pm_edu", "pm_fabi", "pm_gil"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPrivateMessageActivity.class)
                .putExtra("EXTRA_TARGET_USER", "pm_group").putExtra("EXTRA_IS_GROUP", true);
        MyPrivateMessageActivity activity = Robolectric.buildActivity(MyPrivateMessageActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_messages);

        send(activity, "Oi grupo");
        gil.await("\u0005");
        assertEquals("pm_group", fabi.received.get(0).getString("target"));

        fabi.say("pm_group", 9, "Oi Edu");
        waitUntil(() -> "pm_fabi".equals(bubble(list, 1, R.id.txt_from)));
        // the writer, not the group, hears that it was received and read
        assertEquals("9\u0001", fabi.await("\u0001PRIVMSGREADACK "));
        for (JSONObject data : gil.received) {
            assertEquals("pm_group", data.getString("target"));
        }
    }

    @Test
    public void mediaMessagesAreFetchedByThemselvesOrOnATapAndOpen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ChatPeer.signInApp("pm_hugo");
        ChatPeer iris = new ChatPeer("pm_iris");
        AppController app = AppController.getInstance();
        // images are fetched by themselves, the other kinds on a tap
        for (AppSettings.AutoDownload network : AppSettings.AutoDownload.values()) {
            app.getAppSettings().setAutoDownloadConf(network, new boolean[]{true, false, false, false});
        }
        File photo = new File(app.getFilesDir(), "foto.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        app.sendPrivateFile("pm_iris", photo, NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_IMAGE.ordinal(), false);
        String id = iris.await("\u00051 \u00031 ").split(" ")[0];

        iris.say("pm_hugo", 1, "\u00031 " + id + " praia.jpg");
        iris.say("pm_hugo", 2, "\u00032 " + id + " voz.mp3");
        iris.say("pm_hugo", 3, "\u00034 sumiu doc.pdf");
        MyPrivateMessageActivity activity = open("pm_iris");
        ListView list = activity.findViewById(R.id.list_messages);
        waitUntil(() -> "Imagem: praia.jpg".equals(bubble(list, 1, R.id.txt_text)));
        assertEquals("Áudio: voz.mp3\ntoque para baixar", bubble(list, 2, R.id.txt_text));

        tap(list, 1);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(new File(viewer.getStringExtra("IMAGE_FILE_URI")).exists());

        // The audio, fetched on a tap, plays in its bubble.
        tap(list, 2);
        waitUntil(() -> list.getAdapter().getView(2, null, list).findViewById(R.id.audio_box).getVisibility() == View.VISIBLE);
        list.getAdapter().getView(2, null, list).findViewById(R.id.btn_play).performClick();
        PrivateMessageFragment chat = (PrivateMessageFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertEquals(1, chat.getAudioPlayer().chatMessage.getMediaPlayerState());

        tap(list, 3);
        waitUntil(() -> "falha ao baixar o arquivo".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    private static void tap(ListView list, int position) {
        list.getAdapter().getView(position, null, list).findViewById(R.id.bubble).performClick();
    }
}
