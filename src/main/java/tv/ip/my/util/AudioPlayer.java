/*
 * Plays a chat message's downloaded audio file. The constructor prepares the MediaPlayer
 * synchronously, seeks to the position kept on the message and starts, so each instance serves one
 * message. Play state and position are written back into the ChatMessage, so a list row rebuilt
 * later shows the same state. A main-thread Handler refreshes the seek bar and time left every 200
 * ms while playing. pause and resume reuse the same player, stop releases it, and clear, run on
 * completion or a failed start, also marks the message idle and calls the listener; any of the
 * three views may be null.
 */
package tv.ip.my.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import tv.ip.my.R;
import tv.ip.my.model.ChatMessage;

/**
 * Plays the audio file of one chat message on the given stream, from the message's kept position,
 * and shows the play state, the progress and the time left on the bubble's views.
 */
public class AudioPlayer {

    /** Told when the playback ended, by itself or by clear(). */
    public interface AudioPlayerInterface {
        void onStopMediaPlayer();
    }

    /**
     * Values stored on the message with setMediaPlayerState; the chat row compares against
     * STATE_PLAYING to choose its icon.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;
    private static final int PROGRESS_INTERVAL_MS = 200;

    /**
     * Public because the chat compares it by identity to tell whether this player belongs to a
     * tapped message.
     */
    public ChatMessage chatMessage;

    private final AudioPlayerInterface listener;
    private final SeekBar progress;
    private final ImageButton btnPlay;
    private final TextView duration;
    /**
     * Bound to the main looper, so progress updates run on the UI thread wherever the player was
     * created.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself only while a player exists and the message is playing; pause, stop
            // and clear also remove pending posts, so the loop ends.
            if (mediaPlayer != null && chatMessage.getMediaPlayerState() == STATE_PLAYING) {
                showProgress();
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public AudioPlayer(Context context, AudioPlayerInterface listener, int streamType, ChatMessage message,
                       SeekBar progress, ImageButton btnPlay, TextView duration) {
        this.listener = listener;
        this.chatMessage = message;
        this.progress = progress;
        this.btnPlay = btnPlay;
        this.duration = duration;

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(streamType);
            // setDataSource and prepare throw for a missing or unreadable path; the catch below
            // turns that into clear().
            mediaPlayer.setDataSource(message.getMediaPath());
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The kept position goes back to 0 before clear(), so the seek bar resets and
                    // the next start plays from the beginning.
                    chatMessage.setMediaPlayerProgress(0);
                    clear();
                }
            });
            // prepare() blocks until the file is ready; getDuration is valid only after it, which
            // is why the seek bar's max is set here.
            mediaPlayer.prepare();
            if (progress != null) {
                progress.setMax(mediaPlayer.getDuration());
                progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        // Only user drags seek; updates from showProgress and clear arrive with
                        // fromUser false and do not loop back into seekTo.
                        if (fromUser && mediaPlayer != null) {
                            mediaPlayer.seekTo(value);
                            chatMessage.setMediaPlayerProgress(value);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }
            // A position kept from an earlier pause or drag resumes playback there; 0 starts at
            // the beginning.
            if (message.getMediaPlayerProgress() > 0) {
                mediaPlayer.seekTo(message.getMediaPlayerProgress());
            }
            mediaPlayer.start();
            chatMessage.setMediaPlayerState(STATE_PLAYING);
            showState();
            handler.post(progressRunnable);
        } catch (Exception e) {
            // A missing or unreadable file: nothing plays.
            Logger.logException(e);
            clear();
        }
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // The position is saved on the message, so a new player built for it after this one is
            // released continues from here.
            chatMessage.setMediaPlayerProgress(mediaPlayer.getCurrentPosition());
        }
        chatMessage.setMediaPlayerState(STATE_PAUSED);
        handler.removeCallbacks(progressRunnable);
        showState();
    }

    public void resume() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            chatMessage.setMediaPlayerState(STATE_PLAYING);
            showState();
            handler.post(progressRunnable);
        }
    }

    /** Stops and releases the player; the message keeps its state and position. */
    public void stop() {
        // Pending progress posts are removed first so none runs against a released player.
        handler.removeCallbacks(progressRunnable);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // never started
            }
            // A released player cannot be reused; nulling it makes pause, resume and the progress
            // loop skip it.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** Stops, shows the bubble as idle and tells the listener. */
    public void clear() {
        // Runs on completion and from the constructor's catch, so the listener hears of both a
        // finished and a failed playback.
        stop();
        chatMessage.setMediaPlayerState(STATE_IDLE);
        showState();
        if (progress != null) {
            // The seek bar shows the kept position: 0 after completion, otherwise where playback
            // stopped.
            progress.setProgress(chatMessage.getMediaPlayerProgress());
        }
        if (listener != null) {
            listener.onStopMediaPlayer();
        }
    }

    private void showProgress() {
        int position = mediaPlayer.getCurrentPosition();
        chatMessage.setMediaPlayerProgress(position);
        if (progress != null) {
            progress.setProgress(position);
        }
        if (duration != null) {
            // Shows time left; e.g. a duration of 65,000 ms at position 3,500 shows 1:01.
            duration.setText(formatTime(mediaPlayer.getDuration() - position));
        }
    }

    private void showState() {
        if (btnPlay != null) {
            btnPlay.setImageResource(chatMessage.getMediaPlayerState() == STATE_PLAYING
                    ? R.drawable.chat_btn_pause : R.drawable.chat_btn_play);
        }
    }

    /** m:ss */
    public static String formatTime(int millis) {
        // Negative values count as 0 and seconds are truncated; e.g. 59,999 ms gives 0:59 and
        // 125,000 gives 2:05.
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }
}
