/*
 * Wraps a native MyEngine for the Java side. The constructor builds one engine and hands that same
 * instance to the communicator, transmissor, receiver and audio helpers. Public methods forward
 * start, stop, network changes, state and display settings to the engine. The @Keep private
 * methods are entered from outside Java and relay engine events to the MyHeartEngineEvents
 * delegate: lifecycle and audio-init events are posted to the main looper, while message, video
 * and most audio callbacks reach the delegate on the calling thread. The onEngineDataRcv methods
 * answer field lookups against the communicator's last received message.
 */
package tv.ip.myheart;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Keep;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

import tv.ip.myheart.core.MyEngine;

public class MyHeartEngine {

    /* Fields -------------------------------------------------------------------------------------*/
    private static final String TAG = "MyHeartEngine";

    /**
     * Callbacks that relay events use this without a null check, so a null delegate makes the
     * first such callback throw.
     */
    private MyHeartEngineEvents delegate;

    private MyEngine engine;

    private MyHeartCom communicator;
    private MyHeartTransmissor transmissor;
    private MyHeartReceiver receiver;

    private MyAudioEngine audio;

    /**
     * Used only to reach the main looper when posting delegate callbacks.
     */
    private Context ctx;

    /* Methods ------------------------------------------------------------------------------------*/
    public MyHeartEngine(Context context, MyHeartEngineEvents delegate) {
        Log.d(TAG, "constructor");
        this.delegate = delegate;
        // One engine is shared by all four helpers created next; none of them gets its own.
        this.engine = new MyEngine(this);
        this.communicator = new MyHeartCom(this.engine);
        this.transmissor = new MyHeartTransmissor(this.engine);
        this.receiver = new MyHeartReceiver(this.engine);
        this.audio = new MyAudioEngine(this.engine);
        this.ctx = context;
    }

    public void terminate() {
        Log.d(TAG, "terminate");
        this.engine.terminate();
    }

    public boolean start(String srvUrl, int srvPort, String userId, String loginToken, String channelId, int txLiveProfile,
                         int txProfile, int txMode, boolean isRxAVOn, boolean isRxAudioOnly) {
        boolean ret;
        // Returns the engine's result unchanged; the log records server, port and result, while
        // userId and loginToken are passed on but not logged.
        ret = this.engine.start(srvUrl, srvPort, userId, loginToken,
                channelId, txLiveProfile, txProfile, txMode, isRxAVOn, isRxAudioOnly);
        Log.d(TAG, String.format("%s:%d, ret:%b", srvUrl, srvPort, ret));
        return ret;
    }

    public void stop() {
        int ret;
        // The engine's int result is only logged, so callers get no failure signal from stop.
        ret = this.engine.stop();
        Log.d(TAG, "stop: " + ret);
    }

    public void notifyNetworkChanged() {
        Log.d(TAG, "notifyNetworkChanged");
        this.engine.notifyNetworkChanged();
    }

    public MyEngineState getState() {
        int res;
        MyEngineState state;
        res = this.engine.getState();
        Log.d(TAG, "getState: " + res);
        // Engine values above the number of MyEngineState constants fall back to
        // MY_ENGINE_STOPPED; for example, with five constants, 9 yields STOPPED and 3 goes to
        // fromInt.
        if (res <= MyEngineState.values().length) {
            state = MyEngineState.fromInt(res);
        } else {
            state = MyEngineState.MY_ENGINE_STOPPED;
        }
        return state;
    }

    public MyHeartCom getCommunicator() {
        return this.communicator;
    }
    public MyHeartTransmissor getTransmissor() {
        return this.transmissor;
    }
    public MyAudioEngine getAudio() {
        return  this.audio;
    }
    public MyHeartReceiver getReceiver() {
        return this.receiver;
    }

    public void setLogLevel(int logLevel) { this.engine.setLogLevel(logLevel); }
    public int setVideoDisplay(Object videoDisplay) { return this.engine.setVideoDisplay(videoDisplay); }

    /* Native calls methods -----------------------------------------------------------------------*/
    @Keep
    private void testCallback(String msg) {
        // Only logs the text at info level; nothing reaches the delegate.
        Log.i(TAG, "Native Msg: " + msg);
    }

    @Keep
    private void onMyHeartEngineConnecting() {
        Log.d(TAG, "onMyHeartEngineConnecting");

        Handler mainHandler = new Handler(this.ctx.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                delegate.onMyHeartEngineConnecting();
            }
        };
        mainHandler.post(myRunnable);
    }

    @Keep
    private void onMyHeartEngineStarted() {
        Log.d(TAG, "onMyHeartEngineStarted");

        Handler mainHandler = new Handler(this.ctx.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                delegate.onMyHeartEngineStarted();
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * errCode is final so the anonymous Runnable can capture it; it reaches the delegate
     * unchanged.
     */
    @Keep
    private void onMyHeartEngineStartFail(final int errCode) {
        Log.d(TAG, "onMyHeartEngineStartFail: " + errCode);

        Handler mainHandler = new Handler(this.ctx.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                delegate.onMyHeartEngineStartFail(errCode);
            }
        };
        mainHandler.post(myRunnable);
    }

    @Keep
    private void onMyHeartEngineTimeout() {
        Log.d(TAG, "onMyHeartEngineTimeout");

        Handler mainHandler = new Handler(this.ctx.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                delegate.onMyHeartEngineTimeout();
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Returns 1 for true and 0 for false. It returns -1 when there is no last message, the field
     * is absent, or the read throws JSONException; a field set to true gives 1.
     */
    @Keep
    private int onEngineDataRcvBoolean(String fieldName) {
        boolean val = false;
        int ret = -1;
        RemoteMessage message;

        // extract the information
        message = this.communicator.lastMessageRcv();

        if (message != null && message.paramExist(fieldName)) {
            try {
                val = message.getParamBoolean(fieldName);
                ret = val ? 1 : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Returns null both for a missing field and for a failed read, so null does not tell those
     * cases apart.
     */
    @Keep
    private String onEngineDataRcvString(String fieldName) {
        String val = null;
        RemoteMessage message;

        // extract the information
        message = this.communicator.lastMessageRcv();

        if (message != null && message.paramExist(fieldName)) {
            try {
                val = message.getParamString(fieldName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    /**
     * NaN marks a missing or unreadable field; test it with Double.isNaN, since NaN == NaN is
     * false.
     */
    @Keep
    private double onEngineDataRcvDouble(String fieldName) {
        double val = Double.NaN;
        RemoteMessage message;

        // extract the information
        message = this.communicator.lastMessageRcv();

        if (message != null && message.paramExist(fieldName)) {
            try {
                val = message.getParamDouble(fieldName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    /**
     * lvl is ignored; only the text is logged at debug level.
     */
    @Keep
    private void onMyHeartEngineLog(String log, int lvl) {
        Log.d(TAG, "onMyHeartEngineLog: " + log);
    }

    /**
     * Unlike the lifecycle callbacks, this calls the delegate directly on the calling thread with
     * whatever popMessage returns.
     */
    @Keep
    private void onMyHeartEngineMessage() {
        // need to pop next message and notify
        this.delegate.onMyHeartEngineMessage(this.communicator.popMessage());
    }

    /**
     * Decodes the whole array as UTF-8, while len goes separately to parseMessage. It returns the
     * ordinal of the parsed message's server type, or of REMOTE_SRV_MESSAGE_NONE when parsing
     * gives null, so the enum order in RemoteMessageParser is part of what the caller receives.
     */
    @Keep
    private int onEngineDataRcvParse(byte[] data, int len) {
        String msg;
        RemoteMessage message;

        try {
            msg = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return 0;
        }

        message = this.communicator.parseMessage(msg, len);
        if (message != null) {
            return message.getSrvType().ordinal();
        }
        return RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_NONE.ordinal();
    }

    /**
     * A new VideoBucket is built per frame, tagged BGRA, and handed to the delegate on the calling
     * thread.
     */
    @Keep
    private void onEngineVideoData(byte[] data, int offset, int width, int height, int stride, long timestamp, long captureTimestamp) {
        VideoBucket bucket = new VideoBucket();
        bucket.init(data, offset, width, height, stride, timestamp, captureTimestamp, false);
        bucket.setType(VideoBucket.Type.BGRA);
        this.delegate.onMyHeartVideoData(bucket);
    }

    /**
     * The H264, H265 and VP9 variants differ only in the type tag. They set timestamp separately
     * because this init overload takes only captureTimestamp.
     */
    @Keep
    private void onEngineVideoDataH264(byte[] data, int offset, int length, long timestamp, long captureTimestamp) {
        VideoBucket bucket = new VideoBucket();
        bucket.init(data, offset, length, captureTimestamp);
        bucket.setType(VideoBucket.Type.H264);
        bucket.setTimestamp(timestamp);
        this.delegate.onMyHeartVideoData(bucket);
    }

    @Keep
    private void onEngineVideoDataH265(byte[] data, int offset, int length, long timestamp, long captureTimestamp) {
        VideoBucket bucket = new VideoBucket();
        bucket.init(data, offset, length, captureTimestamp);
        bucket.setType(VideoBucket.Type.H265);
        bucket.setTimestamp(timestamp);
        this.delegate.onMyHeartVideoData(bucket);
    }

    @Keep
    private void onEngineVideoDataVP9(byte[] data, int offset, int length, long timestamp, long captureTimestamp) {
        VideoBucket bucket = new VideoBucket();
        bucket.init(data, offset, length, captureTimestamp);
        bucket.setType(VideoBucket.Type.VP9);
        bucket.setTimestamp(timestamp);
        this.delegate.onMyHeartVideoData(bucket);
    }

    /**
     * Returns 0 at once, while the delegate's onMyHeartAudioSessionInit runs later on the main
     * thread, so the session may not be set up when this returns.
     */
    @Keep
    private int onEngineAudioInitialize() {
        Log.d(TAG, "onEngineAudioInitialize");

        Handler mainHandler = new Handler(this.ctx.getMainLooper());
        Runnable myRunnable;

        myRunnable = new Runnable() {
            @Override
            public void run() {
                delegate.onMyHeartAudioSessionInit();
            }
        };
        mainHandler.post(myRunnable);

        return 0;
    }

    /**
     * Returns 1 and notifies no one, unlike onEngineAudioInitialize, which returns 0 and posts to
     * the delegate.
     */
    @Keep
    private int onEngineAudioTerminate() {
        Log.d(TAG, "onEngineAudioTerminate");
        return 1;
    }

    /* Delegator to the myHeart SDK java layer ----------------------------------------------------*/
    @Keep
    private boolean usingJavaInputAudio(){
        // These delegators call the delegate directly on the calling thread.
        return this.delegate.usingJavaInputAudio();
    }
    @Keep
    private int isAudioInitialized(){
        // The delegate's boolean is returned as int 1 or 0.
        return this.delegate.isAudioInitialized() ? 1 : 0;
    }
    @Keep
    private void onAudioStarted(int sampleRate, int channelCount, boolean useJavaAudio){
        this.delegate.onAudioStarted(sampleRate, channelCount, useJavaAudio);
    }
    @Keep
    private void onEngineLog(int log_level, String log_message){
        // Argument order is swapped: the delegate takes the message first and the level second.
        delegate.onMyHeartEngineLog(log_message, log_level);
    }
    @Keep
    private void onMyHeartTxProfileChanged(){
        delegate.onMyHeartTxProfileChanged();
    }
    @Keep
    private void onMyHeartChannelLeft(){
        delegate.onMyHeartChannelLeft();
    }

    @Keep
    private void onMyHeartEngineNotifyRebuffer(int streamTimestampMs, int rebufferTimeMs) {
        delegate.onMyHeartEngineNotifyRebuffer(streamTimestampMs, rebufferTimeMs);
    }
}
