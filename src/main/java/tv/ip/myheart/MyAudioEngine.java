/*
 * Forwards start, stop, pause, mute and volume calls to the native audio engine in MyEngine.
 * Optionally, a Java thread reads the microphone through AudioRecord and pushes each buffer into
 * the engine. The volatile inputRunning flag is shared between the caller and that thread, and
 * stop clears it before stopping the engine.
 */
package tv.ip.myheart;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import tv.ip.myheart.core.MyEngine;

/**
 * The engine's audio: playback and capture run in the native audio engine; with the Java input
 * the microphone is read here and handed to the engine.
 */
public class MyAudioEngine {
    private static final String TAG = "MyAudioEngine";

    private final MyEngine engine;
    private Thread inputThread;
    private volatile boolean inputRunning;

    public MyAudioEngine(MyEngine engine) {
        this.engine = engine;
    }

    public boolean start(int sampleRate, int bufferSize, int channels, int mode, boolean echoCancel, boolean enabled) {
        // The echo-cancel switch is passed to the engine as the int 1 or 0.
        return engine.startAudioEngine(sampleRate, bufferSize, channels, mode, echoCancel ? 1 : 0, enabled);
    }

    public boolean stop() {
        // Only clears the capture flag; the thread stops handing buffers to the engine after its
        // current read returns.
        stopJavaInput();
        return engine.stopAudioEngine();
    }

    public boolean pause() {
        return engine.pauseAudioEngine();
    }

    public boolean resume() {
        return engine.resumeAudioEngine();
    }

    public boolean mute() {
        return engine.muteAudioEngine();
    }

    public boolean unmute() {
        return engine.unmuteAudioEngine();
    }

    public boolean setPlaybackVolume(float volume) {
        return engine.setAudioEnginePlaybackVolume(volume);
    }

    public boolean isInitialized() {
        return engine.isAudioEngineInitialized();
    }

    /** Reads 16-bit PCM from the microphone and hands it to the engine until stopJavaInput. */
    public synchronized void startJavaInput(final int sampleRate, final int channels) {
        // A call while capture is running does nothing, and the running sample rate and channels
        // are kept.
        if (inputRunning) {
            return;
        }
        // A channel count of 2 selects stereo; any other value selects mono.
        final int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        final int minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize answers a negative error code for a rate or channel layout the device
        // cannot record.
        if (minSize <= 0) {
            Log.e(TAG, "startJavaInput: unsupported format " + sampleRate + "/" + channels);
            return;
        }
        // The engine is told the sample width and channel count before any buffer reaches it.
        engine.setAudioFormat(16, channels);
        // Set before the thread starts so that its loop runs; the thread clears the flag itself if
        // the recorder cannot be created or started.
        inputRunning = true;
        inputThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioRecord recorder;
                try {
                    recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
                            channelConfig, AudioFormat.ENCODING_PCM_16BIT, minSize * 2);
                    recorder.startRecording();
                } catch (Exception e) {
                    Log.e(TAG, "startJavaInput: " + e.getMessage());
                    inputRunning = false;
                    return;
                }
                byte[] buffer = new byte[minSize];
                while (inputRunning) {
                    int read = recorder.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        long ts = System.currentTimeMillis();
                        // The millisecond time is split into its low and high 32 bits, because the
                        // engine takes them as two ints.
                        engine.onAudioCaptured(buffer, 0, read, (int) ts, (int) (ts >>> 32));
                    } else if (read < 0) {
                        // A negative result is a recorder error; the loop ends, and the recorder
                        // is still stopped and released.
                        break;
                    }
                }
                recorder.stop();
                recorder.release();
            }
        }, "MyAudioEngineInput");
        inputThread.start();
    }

    public synchronized void stopJavaInput() {
        // Does not wait for the thread; the thread sees the flag after its current read returns
        // and then releases the recorder.
        inputRunning = false;
        inputThread = null;
    }
}
