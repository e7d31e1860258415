/*
 * Declares the Java side of a native media and messaging engine; every method except the
 * constructor is native. The methods cover session start and stop, encoding profiles, video codecs
 * and external decoders, transmit setup, network tuning, requests sent to the server, an audio
 * engine, and entry points that feed captured audio and video in. Each call resolves to a function
 * in a loaded native library, and calling one before that library is loaded throws
 * UnsatisfiedLinkError. The constructor hands the owning MyHeartEngine to native code through
 * initialize, so that step comes before any other call on the object.
 */
package tv.ip.myheart.core;

import tv.ip.myheart.MyHeartEngine;

public class MyEngine {

    /**
     * Because this calls native initialize, even constructing the object requires the native
     * library to be loaded already.
     */
    public MyEngine(MyHeartEngine parent) {
        initialize(parent);
    }

    /*** start ***/
    public native boolean start(String remote_address, int port, String channel, String nickname, String password, int version, int prot, int bitrate, boolean audio, boolean video);

    public native int stop();

    public native void terminate();

    public native String stats();

    /*** profiles ***/
    public native boolean profileExist(int index);

    public native int profileBitrate(int profile);

    public native int profileVideoWidth(int profile);

    public native int profileVideoHeight(int profile);

    public native int profileVideoFps(int profile);

    public native boolean selectProfile(int profile);

    public native void configVideoProfile(int profile, int width, int height, int fps);

    public native int selectedProfile();

    public native int currentProfile();

    /*** video display ***/
    public native int setVideoDisplay(Object videoDisplay);
    /**
     * The three encoder codec setters report a boolean result, whereas the external decoder
     * setters below return nothing.
     */
    public native boolean setVideoCodecH264(boolean compatible);
    public native boolean setVideoCodecVP8(boolean enabled);
    public native boolean setVideoCodecVP9(boolean enabled);

    public native void setExternalDecoderH265(boolean enabled);

    public native void setExternalDecoderH264(boolean enabled);

    public native void setExternalDecoderVP9(boolean enabled);

    /**
     * Video and audio transmit settings are separate calls from startTx and stopTx, which take no
     * arguments.
     */
    public native void configVideoTx(int millis, int width, int height, int prot);

    public native void startTx();
    public native void stopTx();
    public native void configAudioTx(int prot);

    /*** networking ***/
    public native void setRealtimeMode(boolean onoff);

    public native void setRealtimeModeAuto();

    public native void setJitterAuto();

    public native void setMaxPktSize(int size);

    public native void notifyNetworkChanged();

    public native void setAutoProfileReduction(boolean onoff, double value);

    public native void setBluetoothModeOn(boolean value);

    public native boolean isRunningTx();

    public native int getState();

    public native boolean requestCloudstream(String server, String prefix, String nick, String pass, String ch, String modes);

    public native boolean requestNextStream();

    public native boolean requestPreviousStream();

    public native boolean requestTransmissionWithTarget(String nick, boolean audio, boolean video);

    public native boolean requestEnterChannel(String channel, String password, String nickname);

    public native boolean requestLeaveChannel();

    public native boolean requestChannelList(String prefix);

    public native boolean requestUserList(String channel);

    public native boolean requestChannelModes();

    public native boolean setMaskVoicePreset(int value);

    public native boolean setVolume(double volume, int type);

    /**
     * The buffer comes with offset and size, so a slice of a larger array can be passed; the
     * timestamp travels as two ints, audioTSLow and audioTSHigh.
     */
    public native boolean onAudioCaptured(byte[] buffer, int offset, int size, int audioTSLow, int audioTSHigh);

    public native boolean onVideoTxCapturedH265(byte[] buffer, int size, boolean keyFrame);

    public native boolean onVideoTxCapturedH264(byte[] buffer, int size, boolean keyFrame);

    /**
     * Unlike the H.264 and H.265 entry points, which take a key-frame flag, this one takes width,
     * height, rotation, offset and array length along with the buffer.
     */
    public native boolean onVideoTxCaptured(byte[] buffer, int size, int width, int height, int rotation, int offset, int arrayLength);

    public native boolean requestFileTransferPkts(int id, int offset, int limit);

    public native boolean requestChannelBanList(String channel);

    public native boolean requestKick(String channel, String nick);

    public native boolean requestCloseChannel(String channel, String timeout);

    public native boolean requestAddImUser(String nick);

    public native boolean requestChannelInfo(String channel);

    public native boolean requestDelImUser(String nick);

    public native boolean requestFileTransferRcv(boolean audio);

    public native boolean requestMediaState();

    /**
     * All nicks to check go as one array in a single call.
     */
    public native boolean requestCheckOnlineUsers(String[] nicks);

    public native boolean requestSetUserMode(String mode);

    public native boolean requestSetChannelMode(String channel, String topic, String pubNote);

    public native boolean requestUserModes(String nick);

    public native boolean requestSetChannelTopic(String channel, String topic);

    public native boolean requestRaiseHand(boolean raised);

    public native boolean sendPublicMessage(byte[] buffer, int length);

    public native boolean requestSetAudioRx(boolean enabled);

    public native boolean requestSetVideoRx(boolean enabled);

    public native boolean requestSelectMediaIdRx(int mediaId);

    /**
     * Takes several media ids in one int array, where requestSelectMediaIdRx takes one id and
     * requestSelectMediaIdRxAll takes none.
     */
    public native boolean requestSelectMediaIdRxSet(int[] array);

    public native boolean requestMediaMute(int mediaId, boolean mute);

    public native boolean requestRxQuality(int quality);

    public native boolean requestSelectMediaIdRxAll();

    /**
     * Argument order differs from sendPublicMessage: here the channel sits between the buffer and
     * the length.
     */
    public native boolean sendPrivateMessage(byte[] buffer, String channel, int length);

    public native boolean pauseAudioEngine();

    public native boolean stopAudioEngine();

    public native boolean resumeAudioEngine();

    /**
     * Audio engine parameters, including the echo-cancel flag, are passed as ints except the final
     * enabled flag.
     */
    public native boolean startAudioEngine(int sampleRate, int bufferSize, int ch, int mode, int ecEnabled, boolean enabled);

    public native boolean setAudioEnginePlaybackVolume(float volume);

    public native boolean muteAudioEngine();

    public native boolean unmuteAudioEngine();

    public native boolean isAudioEngineInitialized();

    public native void setAudioFormat(int bitsPerSample, int channelCount);

    public native int getMaxPktSize();

    /**
     * Receives the owning engine and is called first by the constructor; being public, it can also
     * be called directly.
     */
    public native void initialize(MyHeartEngine engine);

    public native int setLogLevel(int level);
}
