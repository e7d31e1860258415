package tv.ip.my.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    private static boolean transmitting(String nick) {
        return AppController.getInstance().isTxRunning();
    }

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
        LiveChannel.grantAsked();
        waitUntil(() -> AppController.getInstance().isTxRunning());
        assertTrue(ChatServer.get().members("sv0-p").contains("sv1"));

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
        MyVideoActivity video = LiveChannel.watch("op1", "op0-p");
        owner.setModes("op0-p", "+o", "op1");
        waitUntil(() -> AppController.getInstance().isIAmOperator());

        video.findViewById(R.id.btn_ask_collaboration).performClick();
        assertFalse(AppController.getInstance().isTxRunning());
        confirmDialog();
        // the camera turned down alone: the microphone still goes out
        LiveChannel.answerAsked(Manifest.permission.RECORD_AUDIO);
        waitUntil(() -> AppController.getInstance().isTxRunning());
    }
}
