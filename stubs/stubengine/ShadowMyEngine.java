// Stand-in for the native media engine under Robolectric: a shadow of tv.ip.myheart.core.MyEngine
// (applied by src/test/resources/robolectric.properties). start() signs the user in to the
// in-process chat server (stubserver.ChatServer); the channel, mode, topic, kick, message and
// transmission requests go to that server; its control texts come back through MyHeartEngine's own
// native-callback methods (onEngineDataRcvParse, then onMyHeartEngineMessage), run on the main
// looper, which plays the engine's thread here. A connection the server drops is reported
// (onMyHeartEngineTimeout) and tried again after RETRY_MS. No audio or video is sent or received.
package stubengine;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import stubserver.ChatServer;
import tv.ip.myheart.MyHeartEngine;
import tv.ip.myheart.core.MyEngine;

/**
 * Everything runs in order on the main-looper handler. start() moves state from stopped to
 * connecting, and its posted task opens the chat session and then sets started. From then until
 * stop() or a dropped connection clears it, the session field gates every request and receive
 * method. Server texts and channel-left events reach MyHeartEngine's private callbacks by
 * reflection through call(). After a drop, a retry is posted RETRY_MS later, and it only runs if
 * stop() has not cleared retrying first.
 */
@Implements(MyEngine.class)
public class ShadowMyEngine {

    /** The engine states, as MyEngineState reads them. */
    private static final int STATE_STOPPED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_STARTED = 2;
    private static final long RETRY_MS = 1000;

    /** The transmission profiles: width, height, frames per second, kbit/s. */
    private final int[][] profiles = {
            {320, 180, 15, 300},
            {640, 360, 25, 800},
            {1280, 720, 30, 1800}
    };

    private MyHeartEngine parent;
    private Handler handler;
    private ChatServer.Session session;
    private int state = STATE_STOPPED;
    private int selectedProfile = 1;
    private boolean txRunning;
    /** Set while a dropped connection waits to be tried again; stop() ends the wait. */
    private boolean retrying;
    private boolean audioInitialized;
    private int maxPktSize = 1400;
    private int logLevel;

    @Implementation
    protected void initialize(MyHeartEngine engine) {
        parent = engine;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Signs in with the user's nick (third argument) and password (fourth), as MyHeartEngine.start
     * names them (userId, loginToken), and enters the channel given fifth when there is one.
     */
    @Implementation
    protected boolean start(String address, int port, final String userId, final String loginToken,
                            final String channelId, int version, int prot, int bitrate, boolean audio, boolean video) {
        if (state != STATE_STOPPED) {
            return true;
        }
        state = STATE_CONNECTING;
        call("onMyHeartEngineConnecting", new Class<?>[0]);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != STATE_CONNECTING) {
                    return;
                }
                session = ChatServer.get().connect(userId, loginToken, new ChatServer.Connection() {
                    @Override
                    public void deliver(String controlText) {
                        receive(controlText);
                    }

                    @Override
                    public void lost() {
                        connectionLost(userId, loginToken);
                    }
                });
                if (session == null) {
                    state = STATE_STOPPED;
                    return;
                }
                state = STATE_STARTED;
                call("onMyHeartEngineStarted", new Class<?>[0]);
                if (channelId != null && !channelId.isEmpty()) {
                    session.enterChannel(channelId, null);
                }
            }
        });
        return true;
    }

    @Implementation
    protected int stop() {
        retrying = false;
        if (session != null) {
            session.disconnect();
            session = null;
        }
        state = STATE_STOPPED;
        txRunning = false;
        return 0;
    }

    @Implementation
    protected void terminate() {
        stop();
        audioInitialized = false;
    }

    @Implementation
    protected String stats() {
        return String.format(Locale.ENGLISH, "state:%d profile:%d tx:%b", state, selectedProfile, txRunning);
    }

    /* Profiles ------------------------------------------------------------------------------------*/

    @Implementation
    protected boolean profileExist(int index) {
        return index >= 0 && index < profiles.length;
    }

    @Implementation
    protected int profileBitrate(int profile) {
        return profileExist(profile) ? profiles[profile][3] : 0;
    }

    @Implementation
    protected int profileVideoWidth(int profile) {
        return profileExist(profile) ? profiles[profile][0] : 0;
    }

    @Implementation
    protected int profileVideoHeight(int profile) {
        return profileExist(profile) ? profiles[profile][1] : 0;
    }

    @Implementation
    protected int profileVideoFps(int profile) {
        return profileExist(profile) ? profiles[profile][2] : 0;
    }

    @Implementation
    protected boolean selectProfile(int profile) {
        if (!profileExist(profile)) {
            return false;
        }
        selectedProfile = profile;
        return true;
    }

    @Implementation
    protected void configVideoProfile(int profile, int width, int height, int fps) {
        if (profileExist(profile)) {
            profiles[profile][0] = width;
            profiles[profile][1] = height;
            profiles[profile][2] = fps;
        }
    }

    @Implementation
    protected int selectedProfile() {
        return selectedProfile;
    }

    /** No network to adapt to: the profile sent is the one selected. */
    @Implementation
    protected int currentProfile() {
        return selectedProfile;
    }

    /* Video: nothing is drawn, decoded or sent ------------------------------------------------------*/

    @Implementation
    protected int setVideoDisplay(Object videoDisplay) {
        return 0;
    }

    @Implementation
    protected boolean setVideoCodecH264(boolean compatible) {
        return true;
    }

    @Implementation
    protected boolean setVideoCodecVP8(boolean enabled) {
        return true;
    }

    @Implementation
    protected boolean setVideoCodecVP9(boolean enabled) {
        return true;
    }

    @Implementation
    protected void startTx() {
        txRunning = true;
    }

    @Implementation
    protected void stopTx() {
        txRunning = false;
    }

    @Implementation
    protected boolean isRunningTx() {
        return txRunning;
    }

    @Implementation
    protected int getState() {
        return state;
    }

    @Implementation
    protected void setMaxPktSize(int size) {
        maxPktSize = size;
    }

    @Implementation
    protected int getMaxPktSize() {
        return maxPktSize;
    }

    @Implementation
    protected int setLogLevel(int level) {
        logLevel = level;
        return logLevel;
    }

    @Implementation
    protected boolean onAudioCaptured(byte[] buffer, int offset, int size, int audioTSLow, int audioTSHigh) {
        return session != null;
    }

    @Implementation
    protected boolean onVideoTxCaptured(byte[] buffer, int size, int width, int height, int rotation, int offset, int arrayLength) {
        return txRunning;
    }

    @Implementation
    protected boolean onVideoTxCapturedH264(byte[] buffer, int size, boolean keyFrame) {
        return txRunning;
    }

    @Implementation
    protected boolean onVideoTxCapturedH265(byte[] buffer, int size, boolean keyFrame) {
        return txRunning;
    }

    /* Requests to the chat server -------------------------------------------------------------------*/

    @Implementation
    protected boolean requestEnterChannel(String channel, String password, String nickname) {
        if (session == null) {
            return false;
        }
        session.enterChannel(channel, password);
        return true;
    }

    @Implementation
    protected boolean requestLeaveChannel() {
        if (session == null) {
            return false;
        }
        session.leaveChannel();
        channelLeft();
        return true;
    }

    @Implementation
    protected boolean requestCloseChannel(String channel, String timeout) {
        if (session == null || !session.closeChannel(channel)) {
            return false;
        }
        channelLeft();
        return true;
    }

    @Implementation
    protected boolean requestUserList(String channel) {
        if (session == null) {
            return false;
        }
        session.userList(channel);
        return true;
    }

    @Implementation
    protected boolean requestChannelModes() {
        if (session == null) {
            return false;
        }
        session.channelModes();
        return true;
    }

    @Implementation
    protected boolean requestChannelInfo(String channel) {
        if (session == null) {
            return false;
        }
        session.channelInfo(channel);
        return true;
    }

    @Implementation
    protected boolean requestChannelBanList(String channel) {
        if (session == null) {
            return false;
        }
        session.banList(channel);
        return true;
    }

    @Implementation
    protected boolean requestKick(String channel, String nick) {
        return session != null && session.kick(channel, nick);
    }

    /** (channel, modes, values): e.g. ("nick-p", "+sk", "key"). */
    @Implementation
    protected boolean requestSetChannelMode(String channel, String modes, String values) {
        return session != null && session.setModes(channel, modes, values);
    }

    @Implementation
    protected boolean requestSetChannelTopic(String channel, String topic) {
        return session != null && session.setTopic(channel, topic);
    }

    @Implementation
    protected boolean requestMediaState() {
        if (session == null) {
            return false;
        }
        session.mediaState();
        return true;
    }

    @Implementation
    protected boolean requestRaiseHand(boolean raised) {
        if (session == null) {
            return false;
        }
        session.raiseHand(raised);
        return true;
    }

    @Implementation
    protected boolean requestTransmissionWithTarget(String nick, boolean audio, boolean video) {
        return session != null && session.transmission(nick, audio, video);
    }

    @Implementation
    protected boolean requestCheckOnlineUsers(String[] nicks) {
        if (session == null) {
            return false;
        }
        session.checkOnline(nicks);
        return true;
    }

    @Implementation
    protected boolean sendPublicMessage(byte[] buffer, int length) {
        return session != null && session.publicMessage(new String(buffer, 0, length, StandardCharsets.UTF_8));
    }

    @Implementation
    protected boolean sendPrivateMessage(byte[] buffer, String channel, int length) {
        return session != null && session.privateMessage(channel, new String(buffer, 0, length, StandardCharsets.UTF_8));
    }

    /** Lost bytes of a file being received: the file's sender is asked for them again. */
    @Implementation
    protected boolean requestFileTransferPkts(int id, int offset, int limit) {
        return session != null && session.filePackets(id, offset, limit);
    }

    /** No cloud-stream bot server here. */
    @Implementation
    protected boolean requestCloudstream(String server, String prefix, String nick, String pass, String ch, String modes) {
        return false;
    }

    /* What is received: accepted while signed in, nothing flows -------------------------------------*/

    @Implementation
    protected boolean requestSetAudioRx(boolean enabled) {
        return session != null;
    }

    @Implementation
    protected boolean requestSetVideoRx(boolean enabled) {
        return session != null;
    }

    @Implementation
    protected boolean requestSelectMediaIdRx(int mediaId) {
        return session != null;
    }

    @Implementation
    protected boolean requestSelectMediaIdRxSet(int[] array) {
        return session != null;
    }

    @Implementation
    protected boolean requestSelectMediaIdRxAll() {
        return session != null;
    }

    @Implementation
    protected boolean requestMediaMute(int mediaId, boolean mute) {
        return session != null;
    }

    @Implementation
    protected boolean requestRxQuality(int quality) {
        return session != null;
    }

    /* Audio engine: its state only ------------------------------------------------------------------*/

    @Implementation
    protected boolean startAudioEngine(int sampleRate, int bufferSize, int ch, int mode, int ecEnabled, boolean enabled) {
        audioInitialized = true;
        return true;
    }

    @Implementation
    protected boolean stopAudioEngine() {
        audioInitialized = false;
        return true;
    }

    @Implementation
    protected boolean pauseAudioEngine() {
        return audioInitialized;
    }

    @Implementation
    protected boolean resumeAudioEngine() {
        return audioInitialized;
    }

    @Implementation
    protected boolean muteAudioEngine() {
        return audioInitialized;
    }

    @Implementation
    protected boolean unmuteAudioEngine() {
        return audioInitialized;
    }

    @Implementation
    protected boolean setAudioEnginePlaybackVolume(float volume) {
        return audioInitialized;
    }

    @Implementation
    protected boolean isAudioEngineInitialized() {
        return audioInitialized;
    }

    /* Delivery to MyHeartEngine ---------------------------------------------------------------------*/

    /** A control text from the server: parsed by MyHeartEngine, then handed to its owner. */
    private void receive(final String controlText) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                byte[] data = controlText.getBytes(StandardCharsets.UTF_8);
                Object type = call("onEngineDataRcvParse", new Class<?>[]{byte[].class, int.class}, data, data.length);
                if (type instanceof Integer && (Integer) type != 0) {
                    call("onMyHeartEngineMessage", new Class<?>[0]);
                }
            }
        });
    }

    /** Reports the lost connection, then signs in again, as the engine does on its own. */
    private void connectionLost(final String userId, final String loginToken) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                session = null;
                state = STATE_STOPPED;
                txRunning = false;
                retrying = true;
                call("onMyHeartEngineTimeout", new Class<?>[0]);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (retrying) {
                    retrying = false;
                    start(null, 0, userId, loginToken, null, 0, 0, 0, true, true);
                }
            }
        }, RETRY_MS);
    }

    private void channelLeft() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                call("onMyHeartChannelLeft", new Class<?>[0]);
            }
        });
    }

    /** Calls one of MyHeartEngine's private native-callback methods. */
    private Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method method = MyHeartEngine.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(parent, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
