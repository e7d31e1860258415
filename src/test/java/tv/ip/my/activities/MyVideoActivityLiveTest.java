package tv.ip.my.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubserver.ChatServer;
import tv.ip.my.R;
import tv.ip.my.controller.AppController;

import static tv.ip.my.AppTestSupport.waitUntil;

/** The live channel screen: transmitting, and what the channel shows around the video. */
@RunWith(RobolectricTestRunner.class)
public class MyVideoActivityLiveTest {

    private static void confirmDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
    }

    @Test
    public void ownerTransmitsAtOnceSwitchesCameraAndStops() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        MyVideoActivity video = LiveChannel.openOwnChannel("tx1");
        ((TextureView) video.findViewById(R.id.local_view)).setSurfaceTexture(new SurfaceTexture(0));

        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                LiveChannel.grantAsked());
        waitUntil(() -> AppController.getInstance().isTxRunning());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        View switchCamera = video.findViewById(R.id.btn_switch_camera);
        assertEquals(View.VISIBLE, switchCamera.getVisibility());
        switchCamera.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        video.findViewById(R.id.btn_ask_collaboration).performClick();
        waitUntil(() -> !AppController.getInstance().isTxRunning());
        assertEquals(View.GONE, switchCamera.getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.local_view).getVisibility());
    }

    @Test
    public void viewerWithSelfVoiceTransmitsUntilItsTimeRunsOut() throws Exception {
        ChatServer.Session owner = LiveChannel.connect("sv0");
        owner.enterChannel("sv0-p", null);
        owner.setModes("sv0-p", "+Mf", "30");
        MyVideoActivity video = LiveChannel.watch("sv1", "sv0-p");

        video.findViewById(R.id.btn_ask_collaboration).performClick();
        confirmDialog();
        // the camera turned down alone: the microphone still goes out
        LiveChannel.answerAsked(Manifest.permission.RECORD_AUDIO);
        waitUntil(() -> AppController.getInstance().isTxRunning());

        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        waitUntil(() -> !AppController.getInstance().isTxRunning());
    }

    @Test
    public void viewerWithoutSelfVoiceRaisesAndLowersTheHand() throws Exception {
        List<String> toOwner = new CopyOnWriteArrayList<>();
        ChatServer.Session owner = LiveChannel.connect("hd0", toOwner);
        owner.enterChannel("hd0-p", null);
        owner.setModes("hd0-p", "+M", null);
        MyVideoActivity video = LiveChannel.watch("hd1", "hd0-p");
        View ask = video.findViewById(R.id.btn_ask_collaboration);

        ask.performClick();
        confirmDialog();
        waitUntil(() -> toOwner.toString().contains("MEDIAVOICEREQUEST"));
        assertTrue(AppController.getInstance().getHand());

        // with the hand raised no dialog asks again
        ask.performClick();
        waitUntil(() -> toOwner.toString().contains("MEDIAVOICECANCEL"));
        assertFalse(AppController.getInstance().getHand());
        assertFalse(AppController.getInstance().isTxRunning());
    }

    @Test
    public void operatorTransmitsAfterTheConfirmDialogAndAudioOnlyLosingTheMicrophoneStops() throws Exception {
        ChatServer.Session owner = LiveChannel.connect("op0");
        owner.enterChannel("op0-p", null);
        owner.setModes("op0-p", "+z", null);
        MyVideoActivity video = LiveChannel.watch("op1", "op0-p");
        owner.setModes("op0-p", "+o", "op1");
        waitUntil(() -> AppController.getInstance().isIAmOperator());

        video.findViewById(R.id.btn_ask_collaboration).performClick();
        assertFalse(AppController.getInstance().isMediaVoiceUser("op1"));
        confirmDialog();
        waitUntil(() -> AppController.getInstance().isMediaVoiceUser("op1"));
        // an audio conference asks for the microphone alone; without it nothing goes out
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, LiveChannel.answerAsked());
        assertFalse(AppController.getInstance().isTxRunning());
        assertEquals(View.GONE, video.findViewById(R.id.btn_switch_camera).getVisibility());
    }

    private static String text(MyVideoActivity video, int id) {
        return ((TextView) video.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        return shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void ownersBannerShowsOnTheChatTabOpensItsLinkAndCloses() throws Exception {
        MyVideoActivity video = LiveChannel.openOwnChannel("bn1");
        TabLayout tabs = (TabLayout) video.findViewById(R.id.tabs);
        tabs.getTabAt(2).select();
        video.findViewById(R.id.btn_banner).performClick();
        waitUntil(() -> true);
        ((EditText) video.findViewById(R.id.edit_banner_text)).setText("Conheça o curso");
        video.findViewById(R.id.radio_banner_link).performClick();
        ((EditText) video.findViewById(R.id.edit_banner_action_body)).setText("https://exemplo.com.br/curso");
        video.findViewById(R.id.btn_save).performClick();
        waitUntil(() -> "Conheça o curso".equals(text(video, R.id.banner_txt)));
        View banner = video.findViewById(R.id.banner_view);
        assertEquals(View.GONE, banner.getVisibility());

        tabs.getTabAt(0).select();
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        Intent opened = LiveChannel.lastStarted();
        assertEquals(MyWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://exemplo.com.br/curso", opened.getStringExtra("href"));
        assertFalse(AppController.getInstance().isAudioRx());
        video.findViewById(R.id.btn_banner_close).performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void bannerWithAMessageOpensThePrivateChatWithIt() throws Exception {
        ChatServer.get().setBanner("bm0-p", "{\"target_type\":\"Channel\",\"target\":\"bm0-p\",\"body\":\"Fale comigo\","
                + "\"action\":{\"type\":\"message\",\"target\":\"bm0\",\"body\":\"Quero saber mais\"}}");
        LiveChannel.connect("bm0").enterChannel("bm0-p", null);
        MyVideoActivity video = LiveChannel.watch("bm1", "bm0-p");

        waitUntil(() -> video.findViewById(R.id.banner_view).getVisibility() == View.VISIBLE);
        video.findViewById(R.id.banner_view).performClick();
        Intent opened = LiveChannel.lastStarted();
        assertEquals(MyPrivateMessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("bm0", opened.getStringExtra("EXTRA_TARGET_USER"));
        assertEquals("Quero saber mais", opened.getStringExtra("EXTRA_SEND_MESSAGE"));
    }

    @Test
    public void tribuneTurnShowsItsTimerUntilTheServerEndsIt() throws Exception {
        ChatServer.Session owner = LiveChannel.connect("tb0");
        owner.enterChannel("tb0-p", null);
        owner.setModes("tb0-p", "+Mf", "3600");
        owner.privateMessage("css", "\u0001TRIBUNE_SET tb0-p 1 2\u0001");
        MyVideoActivity video = LiveChannel.watch("tb1", "tb0-p");

        video.findViewById(R.id.btn_ask_collaboration).performClick();
        confirmDialog();
        LiveChannel.grantAsked();
        View timer = video.findViewById(R.id.txt_tribune_timer);
        waitUntil(() -> timer.getVisibility() == View.VISIBLE);
        assertTrue(text(video, R.id.txt_tribune_timer).matches("0:0[12]"));
        waitUntil(() -> timer.getVisibility() == View.GONE);
        assertFalse(AppController.getInstance().isTxRunning());
    }

    @Test
    public void desktopLoginShowsCredentialsThatSignIn() throws Exception {
        MyVideoActivity video = LiveChannel.openOwnChannel("dk1");
        video.findViewById(R.id.btn_desktop_login).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null && dialogMessage().contains("Senha: "));
        String message = dialogMessage();
        assertTrue(message.contains("Usuário: dk1"));
        String password = message.substring(message.indexOf("Senha: ") + 7).trim();

        assertEquals(200, LiveChannel.activate("dk1", password));
    }

    @Test
    public void fullScreenVideoAndTheLayoutOfEachOrientation() throws Exception {
        MyVideoActivity video = LiveChannel.openOwnChannel("ly1");
        View bottom = video.findViewById(R.id.chat_root_frame);
        View toggle = video.findViewById(R.id.btn_close_bottom_view);
        toggle.performClick();
        assertEquals(0f, ((LinearLayout.LayoutParams) bottom.getLayoutParams()).weight, 0f);
        assertTrue(video.isFullScreen());
        toggle.performClick();
        assertEquals(4f, ((LinearLayout.LayoutParams) bottom.getLayoutParams()).weight, 0f);

        // landscape: side by side, the video alone at first and its overlays fading out
        RuntimeEnvironment.setQualifiers("+land");
        LiveChannel.screen.configurationChange(new Configuration(video.getResources().getConfiguration()));
        LinearLayout root = (LinearLayout) video.findViewById(R.id.root_view);
        assertEquals(LinearLayout.HORIZONTAL, root.getOrientation());
        assertTrue(video.isFullScreen());
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, video.findViewById(R.id.overlay).getVisibility());
        toggle.performClick();
        assertEquals(5f, ((LinearLayout.LayoutParams) bottom.getLayoutParams()).weight, 0f);

        RuntimeEnvironment.setQualifiers("+port");
        LiveChannel.screen.configurationChange(new Configuration(video.getResources().getConfiguration()));
        assertEquals(LinearLayout.VERTICAL, root.getOrientation());
        assertEquals(2.2f, ((LinearLayout.LayoutParams) video.findViewById(R.id.video_root_frame).getLayoutParams()).weight, 0f);
        assertTrue(AppController.getInstance().isInsideChannel());
    }
}
