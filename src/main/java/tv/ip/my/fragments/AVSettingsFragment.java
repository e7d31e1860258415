/*
 * Builds a panel of four switches that show and change the channel's audio and video state. The
 * receive-video, receive-audio and camera switches read and write AppController, while the speaker
 * switch reads and writes the system AudioManager's speakerphone flag. Every switch is set from
 * current state before its listener is attached, so filling the panel triggers no change. The
 * camera switch also tells the hosting activity, captured in onAttach, to pause or resume sending
 * video.
 */
package tv.ip.my.fragments;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import tv.ip.my.R;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;

/**
 * Audio and video of the channel: receive video, receive audio, send the camera, and the
 * loudspeaker.
 */
public class AVSettingsFragment extends Fragment {
    private VideoActivityInterface host;

    public static AVSettingsFragment newInstance() {
        return new AVSettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement VideoActivityInterface, or this cast throws
        // ClassCastException on attach; the camera listener depends on this reference.
        host = (VideoActivityInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_av_settings, container, false);
        final AppController app = AppController.getInstance();
        final AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        Switch switchVideoRx = view.findViewById(R.id.switch_video_rx);
        Switch switchAudioRx = view.findViewById(R.id.switch_audio_rx);
        Switch switchCamera = view.findViewById(R.id.switch_camera);
        Switch switchSpeaker = view.findViewById(R.id.switch_speaker);
        switchVideoRx.setChecked(app.isVideoRx());
        switchAudioRx.setChecked(app.isAudioRx());
        // In audio-only mode the camera shows off and cannot be toggled, whatever the stored flag
        // says: camera enabled plus audio-only gives an unchecked, disabled switch.
        switchCamera.setChecked(app.isCameraEnabled() && !app.isAudioOnly());
        switchCamera.setEnabled(!app.isAudioOnly());
        // Speaker state is read from the system rather than AppController, so it reflects changes
        // made anywhere.
        switchSpeaker.setChecked(audioManager.isSpeakerphoneOn());

        // Listeners are attached only after the initial setChecked calls; attaching them first
        // would echo the current state back into AppController and the host.
        switchVideoRx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setVideoRx(isChecked);
            }
        });
        switchAudioRx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setAudioRx(isChecked);
            }
        });
        // While transmitting, the camera pauses or goes on at once.
        switchCamera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored flag is updated first, then sending is paused or resumed to match it.
                app.setCameraEnabled(isChecked);
                if (isChecked) {
                    host.resumeVideoTx();
                } else {
                    host.pauseVideoTx();
                }
            }
        });
        switchSpeaker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                audioManager.setSpeakerphoneOn(isChecked);
            }
        });
        view.findViewById(R.id.btn_panel_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing pops the top back-stack entry, which removes this panel only if it was
                // shown through a back-stack transaction.
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }
}
