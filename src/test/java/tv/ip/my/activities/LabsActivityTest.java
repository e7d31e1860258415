/*
 * Turns on the labs screen's switches, picks encoder and audio input types, and reads a fresh
 * AppSettings to check that all of it was stored. Fake AVC and HEVC codecs are registered first,
 * before sign-in and the screen; the test then checks that the boot broadcast starts the app and
 * that turning the encoder off also turns Camera2 off in the stored settings.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class LabsActivityTest {

    /**
     * Registers one codec with the shadow MediaCodec list: a 1280 by 720 video format of the given
     * MIME type, named by type and role so the encoder and decoder of a type get different names.
     */
    private static void addCodec(String mime, boolean encoder) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.test." + mime + (encoder ? ".encoder" : ".decoder"))
                .setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, 1280, 720))
                        .setIsEncoder(encoder)
                        .setColorFormats(new int[]{21})
                        .build())
                .build());
    }

    @Test
    public void switchesAreKeptAcrossARestart() throws Exception {
        // A decoder and an encoder for each type; hasDecoderH265 is asserted below with these
        // codecs in place.
        for (String mime : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC}) {
            addCodec(mime, false);
            addCodec(mime, true);
        }
        AppTestSupport.signIn("laboratorio", "pw");
        Activity labs = Robolectric.buildActivity(LabsActivity.class, new Intent()).setup().get();
        // A plain user does not get the web chat switch (WebChatSettingsActivity has it).
        assertEquals(View.GONE, labs.findViewById(R.id.switch_webchat).getVisibility());
        // Camera2 starts disabled; in the click order below the encoder switch comes before it.
        assertFalse(labs.findViewById(R.id.switch_camera2).isEnabled());

        int[] switches = {R.id.switch_hw_decoder_avc, R.id.switch_hw_decoder_hevc, R.id.switch_hw_encoder,
                R.id.switch_camera2, R.id.btn_switch_optimize_for_satellite, R.id.btn_switch_start_on_boot};
        // Each click flips a switch from its starting state to on, as the restarted settings
        // assert.
        for (int id : switches) {
            labs.findViewById(id).performClick();
        }
        ((AppCompatSpinner) labs.findViewById(R.id.spinner_encoder_type)).setSelection(1);
        ((AppCompatSpinner) labs.findViewById(R.id.spinner_audio_input)).setSelection(0);
        // Spinner choices reach the settings through the spinner's selection handling, so the test
        // waits for the stored audio type instead of reading it at once.
        AppTestSupport.waitUntil(() -> AppController.getInstance().getAppSettings().getAudioInputType()
                == AppSettings.AudioInputType.OPENSL);

        AppSettings restarted = new AppSettings(AppController.getInstance());
        assertTrue(restarted.isHwDecoderH264Enabled() && restarted.isHwDecoderH265Enabled());
        assertTrue(restarted.isHwEncoderEnabled() && restarted.isCamera2Enabled());
        assertTrue(restarted.optimizedForSatelliteNetwork() && restarted.needStartOnBoot());
        // Encoder spinner position 1 is stored as H265, and audio input position 0 as OPENSL.
        assertEquals(AppSettings.VideoCodec.H265, restarted.getHwEncoderType());
        assertEquals(AppSettings.AudioInputType.OPENSL, restarted.getAudioInputType());
        assertTrue(AppController.getInstance().hasDecoderH265());

        // with start on boot on, the device's boot starts the app from its launcher
        labs.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast to the app's receiver before the started activity is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_MAIN, MyConversationListActivityTest.started(MyInitActivity.class).getAction());

        // The encoder off turns Camera2 off with it.
        labs.findViewById(R.id.switch_hw_encoder).performClick();
        // A new AppSettings reads what the switch stored, not what the screen shows.
        assertFalse(new AppSettings(AppController.getInstance()).isCamera2Enabled());
    }
}
