/*
 * Shows the outgoing-call cover while the callee has not answered: the callee's name and avatar, a
 * state line with a matching tone, the loudspeaker state and a hang-up button. The host activity,
 * taken from the attaching context, drives it through changeState, onSpeakerModeChange and
 * closeOutgoingCallView. changeState may run before the views exist, in which case it only records
 * the state, and onCreateView applies it later. startTone is reached only from changeState, right
 * after stopTone, so at most one ToneGenerator is alive at a time, and it is released when the
 * cover closes or the view is destroyed.
 */
package tv.ip.my.fragments;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.ip.my.R;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;

/**
 * Covers the call screen while the called user has not answered: who is called, the call's state
 * with its tone (ringing, busy), the loudspeaker state and a button to hang up.
 */
public class OutgoingCallFragment extends Fragment {

    /**
     * The states shown before an answer; only RINGING and BUSY play a tone.
     */
    public enum StateCall {CALLING, RINGING, BUSY}

    private VideoActivityInterface host;
    private View rootView;
    private TextView txtState;
    private TextView txtSpeaker;
    private ToneGenerator toneGenerator;
    /**
     * Last requested state, kept so a change made before onCreateView is applied once the views
     * exist.
     */
    private StateCall state = StateCall.CALLING;

    public static OutgoingCallFragment newInstance() {
        return new OutgoingCallFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement VideoActivityInterface, or this cast throws ClassCastException
        // on attach.
        host = (VideoActivityInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_outgoing_call, container, false);
        txtState = rootView.findViewById(R.id.txt_call_state);
        txtSpeaker = rootView.findViewById(R.id.txt_call_speaker);
        TextView txtCallee = rootView.findViewById(R.id.txt_callee);
        SimpleDraweeView imgAvatar = rootView.findViewById(R.id.img_callee_avatar);

        AppController app = AppController.getInstance();
        String callee = app.getFirstUserInvited();
        txtCallee.setText(callee);
        // With no invited user the avatar is left as it is.
        if (callee != null && !callee.isEmpty()) {
            imgAvatar.setImageURI(Uri.parse(app.getAppSettings().getUserAvatarThumbUri(callee)));
        }
        rootView.findViewById(R.id.btn_hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tone is stopped and the cover hidden before the hang-up goes out and the
                // activity closes.
                closeOutgoingCallView();
                AppController.getInstance().sendHangupMessageToTargets();
                host.closeActivity(true);
            }
        });
        // Replays a state set before the view existed, so a RINGING set earlier starts its tone
        // now.
        changeState(state);
        onSpeakerModeChange();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        stopTone();
        super.onDestroyView();
    }

    public void changeState(StateCall newState) {
        state = newState;
        // Before onCreateView only the state is recorded; no tone starts without a view.
        if (txtState == null) {
            return;
        }
        // Stops the current tone first, so moving from RINGING to BUSY does not leave the ringing
        // generator running.
        stopTone();
        switch (newState) {
            case RINGING:
                txtState.setText(R.string.call_ringing);
                startTone(ToneGenerator.TONE_SUP_RINGTONE);
                break;
            case BUSY:
                txtState.setText(R.string.call_busy);
                startTone(ToneGenerator.TONE_SUP_BUSY);
                break;
            default:
                txtState.setText(R.string.call_calling);
                break;
        }
    }

    /** The call was answered or ended: the tone stops and the cover goes away. */
    public void closeOutgoingCallView() {
        stopTone();
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    public void onSpeakerModeChange() {
        if (txtSpeaker == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) txtSpeaker.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Reads the speakerphone state from the system each time instead of keeping a flag, so the
        // host calls this after toggling it.
        txtSpeaker.setText(audioManager.isSpeakerphoneOn() ? R.string.call_speaker_on : R.string.call_speaker_off);
    }

    private void startTone(int tone) {
        try {
            // The volume is 80 on ToneGenerator's 0 to 100 scale, on the voice-call stream.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            toneGenerator.startTone(tone);
        } catch (RuntimeException e) {
            // If the generator cannot be created or started, no tone plays and stopTone later
            // finds null.
            toneGenerator = null;
        }
    }

    private void stopTone() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            // Clearing the field makes repeat calls do nothing, for example onDestroyView after
            // closeOutgoingCallView.
            toneGenerator = null;
        }
    }
}
