package tv.ip.myheart;

/**
 * What MyHeartEngine reports to its owner. Connection, audio session and tx profile events come
 * on the main thread; messages, video frames and logs come on the engine's own thread.
 */
public interface MyHeartEngineEvents {

    void onMyHeartEngineConnecting();

    void onMyHeartEngineStarted();

    void onMyHeartEngineStartFail(int errCode);

    void onMyHeartEngineTimeout();

    /** A server control message, as RemoteMessageParser read it. */
    void onMyHeartEngineMessage(RemoteMessage message);

    void onMyHeartVideoData(VideoBucket bucket);

    void onMyHeartAudioSessionInit();

    boolean usingJavaInputAudio();

    boolean isAudioInitialized();

    void onAudioStarted(int sampleRate, int channelCount, boolean useJavaAudio);

    void onMyHeartEngineLog(String message, int level);

    void onMyHeartTxProfileChanged();

    void onMyHeartChannelLeft();

    void onMyHeartEngineNotifyRebuffer(int streamTimestampMs, int rebufferTimeMs);
}
