package tv.ip.my.controller;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.ip.my.BuildConfig;
import tv.ip.my.R;
import tv.ip.my.activities.MyInitActivity;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ChannelData;
import tv.ip.my.model.ChannelUser;
import tv.ip.myheart.MyHeartCom;
import tv.ip.myheart.MyHeartEngine;
import tv.ip.platform.NotificationParams;

/**
 * The application: owns the settings, the stored user, the database and the controllers, and hands
 * their events to the screens that registered as delegates.
 */
public class AppController extends Application {
    public static final boolean DEBUG = BuildConfig.DEBUG;

    /** The prefix of the nick that the accounts server gives until the user picks one. */
    private static final String TEMPORARY_NICK_PREFIX = "tmp_";
    private static final long ACTIVITY_TRANSITION_MAX_MS = 2000;

    /** Stored by ordinal in the config table: keep the order. */
    public enum ServerType {AUTOMATIC, SPONSORED, USER_DEFINED}

    public enum AppState {UNKNOW, MAIN, TRANSMISSION, EXIT_TRANSMISSION}

    private static AppController sInstance;

    private AppSettings mAppSettings;
    private UserConf mUserConf;
    private MyServicesController mMyServicesController;
    private ServicesController mServicesController;
    private AppState mCurrentState = AppState.UNKNOW;
    private String mChannel;
    private final List<AppControllerEvents> mDelegates = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mInBackground;
    private final Runnable mActivityTransitionRunnable = new Runnable() {
        @Override
        public void run() {
            mInBackground = true;
            for (AppControllerEvents delegate : mDelegates) {
                delegate.onAppInBackground();
            }
        }
    };

    public AppController() {
        sInstance = this;
    }

    public static AppController getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAppSettings = new AppSettings(this);
        mUserConf = new UserConf();
        mUserConf.updateUserInfo(this, mAppSettings);
        mMyServicesController = new MyServicesController();
        mServicesController = new ServicesController(this, mAppSettings);
    }

    public Context getContext() {
        return getApplicationContext();
    }

    public static int getColor(Context ctx, int colorResId) {
        return ContextCompat.getColor(ctx, colorResId);
    }

    /** The gradient behind the bottom of the full-screen layouts. */
    public static Drawable getGradient(Context ctx) {
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{getColor(ctx, R.color.mainColor), Color.TRANSPARENT});
    }

    public AppSettings getAppSettings() {
        return mAppSettings;
    }

    public UserConf getUserConf() {
        return mUserConf;
    }

    public AppState getCurrentState() {
        return mCurrentState;
    }

    public void setCurrentState(AppState state) {
        mCurrentState = state;
    }

    public String getChannel() {
        return mChannel;
    }

    public void setChannel(String channel) {
        mChannel = channel;
    }

    public boolean isRegistered() {
        UserInfo userInfo = mAppSettings.getUserInfo();
        return userInfo != null && userInfo.isRegistered();
    }

    public boolean isGuest() {
        UserInfo userInfo = mAppSettings.getUserInfo();
        return userInfo != null && userInfo.isGuest();
    }

    public boolean isCurrentNickTemporary() {
        UserInfo userInfo = mAppSettings.getUserInfo();
        return userInfo != null && userInfo.getNick() != null && userInfo.getNick().startsWith(TEMPORARY_NICK_PREFIX);
    }

    /** Loads the stored credentials for the controllers that sign in with them. */
    public void setCredentials() {
        mUserConf.updateUserInfo(this, mAppSettings);
        mMyServicesController.setCredentials(mAppSettings.getUserInfo());
        mServicesController.setCredentials(mAppSettings.getUserInfo());
    }

    public MyServicesController getMyServicesController() {
        return mMyServicesController;
    }

    public ServicesController getServicesController() {
        return mServicesController;
    }

    public String getCurrentMasServer() {
        return mAppSettings.getMasServer();
    }

    public String getStorageServer(boolean chat, boolean file) {
        return mAppSettings.getContentServer();
    }

    /** The server that the user chose; the settings' current one when none is stored. */
    public String getDefaultIrmServer() {
        String server = MyDatabaseHelper.getInstance().getConfigStringValue(AppSettings.GLOBAL_DB_IRM_SERVER_KEY);
        return (server == null || server.isEmpty()) ? mAppSettings.getIrmServer() : server;
    }

    public int getDefaultIrmServerPort() {
        Integer port = MyDatabaseHelper.getInstance().getConfigIntValue(AppSettings.GLOBAL_DB_IRM_SERVER_PORT_KEY);
        return port == null ? AppSettings.SERVERPORT : port;
    }

    /**
     * Stores the chat server, its port (0 keeps the stored one) and how it was chosen, and reloads
     * the settings, which read them.
     */
    public void changeIrmServer(String server, int port, ServerType type) {
        MyDatabaseHelper db = MyDatabaseHelper.getInstance();
        if (server != null && !server.isEmpty()) {
            db.setConfigValue(AppSettings.GLOBAL_DB_IRM_SERVER_KEY, server);
        }
        if (port > 0) {
            db.setConfigValue(AppSettings.GLOBAL_DB_IRM_SERVER_PORT_KEY, port);
        }
        db.setConfigValue(AppSettings.GLOBAL_DB_SERVER_TYPE_KEY, (long) type.ordinal());
        mAppSettings = new AppSettings(this);
        mUserConf.updateUserInfo(this, mAppSettings);
    }

    /** Forgets the local account data: the preferences and the user that the settings hold. */
    public void clearDatabase(Context context) {
        context.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        mUserConf.updateUserInfo(context, mAppSettings);
    }

    public void addDelegate(AppControllerEvents delegate) {
        if (delegate != null && !mDelegates.contains(delegate)) {
            mDelegates.add(delegate);
        }
    }

    public void removeDelegate(AppControllerEvents delegate) {
        mDelegates.remove(delegate);
    }

    /** A screen paused: unless another resumes soon, the app went to the background. */
    public void startActivityTransitionTimer() {
        mHandler.postDelayed(mActivityTransitionRunnable, ACTIVITY_TRANSITION_MAX_MS);
    }

    public void stopActivityTransitionTimer() {
        mHandler.removeCallbacks(mActivityTransitionRunnable);
        if (mInBackground) {
            mInBackground = false;
            for (AppControllerEvents delegate : mDelegates) {
                delegate.onAppInForeground();
            }
        }
    }

    // ---- The channel screen (MyVideoActivity and its fragments) ----

    /** Notification ids are the ordinals; 0 is no valid foreground id, so TRANSMISSION is not first. */
    public enum NotificationId {MESSAGE, TRANSMISSION}

    /** The roles of the signed-in user; stored by name under AppSettings.GLOBAL_DB_USER_ROLE_KEY. */
    public enum UserRole {USER}

    private static final String MAIN_NOTIFICATION_CHANNEL = "main_notification_channel";
    /** CTCP that tells the invited users that the caller hung up. */
    private static final String CTCP_HANGUP = "HANGUP";

    private final ChannelData mChannelData = new ChannelData();
    private final List<String> mPendingInvites = new CopyOnWriteArrayList<>();
    private final List<String> mInvitedUsers = new CopyOnWriteArrayList<>();
    /** The channel's media users, as the last media state listed them. */
    private final List<ChannelUser> mMediaUsers = new CopyOnWriteArrayList<>();
    private String mChannelPwd;
    private boolean mChannelPrivate;
    private boolean mHand;
    private boolean mVideoRx = true;
    private boolean mAudioRx = true;
    private boolean mCameraEnabled = true;
    private boolean mAudioOnly;
    private boolean mHeadsetConnected;
    private boolean mConnecting;
    private boolean mNeedRestartSponsorController;
    private String mCurrentChattingUser;
    private Object mLastInviteClicked;
    private long mLastMessageSeq;
    private CloudStreamController mCloudStreamController;

    /** A count as the screens show it, with the Brazilian thousands separator: 12345 -> "12.345". */
    public static String formatNumber(int number) {
        return NumberFormat.getIntegerInstance(new Locale("pt", "BR")).format(number);
    }

    /** The app's ongoing notification; tapping it opens the app. */
    public static Notification getMainNotification(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(MAIN_NOTIFICATION_CHANNEL,
                        ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
            }
        }
        Intent intent = new Intent(ctx, MyInitActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        return new NotificationCompat.Builder(ctx, MAIN_NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_logo_white_36dp)
                .setColor(getColor(ctx, R.color.mainColor))
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(ctx, 0, intent, 0))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build();
    }

    public UserRole getUserRole() {
        String role = MyDatabaseHelper.getInstance().getConfigStringValue(AppSettings.GLOBAL_DB_USER_ROLE_KEY);
        for (UserRole value : UserRole.values()) {
            if (value.name().equalsIgnoreCase(role)) {
                return value;
            }
        }
        return UserRole.USER;
    }

    public MyHeartEngine getEngine() {
        return getMyHeartEngine();
    }

    private MyHeartCom getCom() {
        MyHeartEngine engine = getMyHeartEngine();
        return engine == null ? null : engine.getComunicator();
    }

    private String getMyNick() {
        UserInfo userInfo = mAppSettings.getUserInfo();
        return userInfo == null ? null : userInfo.getNick();
    }

    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public ChannelData getChannelData() {
        return mChannelData;
    }

    public String getMasServer(boolean chat, boolean file) {
        return mAppSettings.getMasServer();
    }

    /** Offers the channel to other apps (a text with its name and topic). */
    public void onShareClick(Activity activity, String topic) {
        String channel = getChannel();
        String text = (topic == null || topic.isEmpty()) ? channel : topic + " - " + channel;
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
                .putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_channel)));
    }

    // Channel, password and kind of channel

    public void requestEnterChannel(String channel) {
        requestEnterChannel(channel, null);
    }

    public void requestEnterChannel(String channel, String password) {
        setChannel(channel);
        mChannelData.clear();
        mMediaUsers.clear();
        MyHeartCom com = getCom();
        if (com != null) {
            com.requestEnterChannel(channel, password == null ? "" : password, getMyNick());
        }
    }

    public void requestLeaveChannel(boolean retainChannelData) {
        requestLeaveChannel(retainChannelData, true);
    }

    /** Leaves the channel; without retainChannelData the channel's data is dropped too. */
    public void requestLeaveChannel(boolean retainChannelData, boolean insideVideoActivity) {
        MyHeartCom com = getCom();
        if (com != null) {
            com.requestLeaveChannel();
        }
        mHand = false;
        if (!retainChannelData) {
            resetChannelData();
        }
    }

    /** The owner of a call ends it for everyone. */
    public void requestCloseChannel() {
        MyHeartCom com = getCom();
        if (com != null && getChannel() != null) {
            com.requestCloseChannel(getChannel(), "0");
        }
        resetChannelData();
    }

    public void resetChannelData() {
        setChannel(null);
        mChannelPwd = null;
        mChannelPrivate = false;
        mHand = false;
        mChannelData.clear();
        mMediaUsers.clear();
        mPendingInvites.clear();
        mInvitedUsers.clear();
    }

    /** The engine is connecting to the chat server (the engine's events keep this). */
    public boolean isConnecting() {
        return mConnecting;
    }

    public String getChannelPwd() {
        return mChannelPwd;
    }

    public void setChannelPwd(String channelPwd) {
        mChannelPwd = channelPwd;
    }

    public void clearChannelPwd() {
        mChannelPwd = null;
    }

    public boolean isChannelPrivate() {
        return mChannelPrivate;
    }

    public void setChannelPrivate(boolean channelPrivate) {
        mChannelPrivate = channelPrivate;
    }

    /** The owner makes the channel secret with a key (the stored password), or public again. */
    public void setChannelVisibility(boolean isPrivate) {
        setChannelPrivate(isPrivate);
        if (isPrivate) {
            if (mChannelPwd == null || mChannelPwd.isEmpty()) {
                mChannelPwd = Long.toHexString(new Random().nextLong());
            }
            requestSetChannelMode("+sk " + mChannelPwd);
        } else {
            requestSetChannelMode("-sk");
        }
    }

    public void setChannelTopic(String topic) {
        MyHeartCom com = getCom();
        if (com != null && getChannel() != null) {
            com.requestSetChannelTopic(getChannel(), topic);
        }
    }

    /** Sends a mode change of the current channel, e.g. "+m" or "-b nick!*@*". */
    public void requestSetChannelMode(String mode) {
        MyHeartCom com = getCom();
        if (com != null && getChannel() != null) {
            com.requestSetChannelMode(getChannel(), mode, "");
        }
    }

    /** Lifts the ban of a nick in the current channel. */
    public void unbanUser(String nick) {
        requestSetChannelMode("-b " + nick + ChannelData.BANMASK);
    }

    public void requestChannelBanList() {
        MyHeartCom com = getCom();
        if (com != null && getChannel() != null) {
            com.requestChannelBanList(getChannel());
        }
    }

    public void requestChannelInfo(String channel) {
        MyHeartCom com = getCom();
        if (com != null) {
            com.requestChannelInfo(channel);
        }
    }

    /** Asks for the channel's stored messages from the given offset (0: the newest ones). */
    public void requestChannelMessages(int offset) {
        MyHeartCom com = getCom();
        if (com != null && getChannel() != null) {
            com.requestChannelMessages(getChannel(), offset);
        }
    }

    public void requestChannelModes() {
        MyHeartCom com = getCom();
        if (com != null) {
            com.requestChannelModes();
        }
    }

    public void requestUserList() {
        MyHeartCom com = getCom();
        if (com != null && getChannel() != null) {
            com.requestUserList(getChannel());
        }
    }

    public void requestMediaState() {
        MyHeartCom com = getCom();
        if (com != null) {
            com.requestMediaState();
        }
    }

    /** Asks for the tribune state; the answer comes as a TRIBUNE_ CTCP. */
    public void tribuneStatus() {
        if (getChannel() != null) {
            sendCTCPMessage("TRIBUNE_STATUS", getChannel(), true);
        }
    }

    /** Turns the tribune (timed speaking turns) on or off, with the turn length in seconds. */
    public void setTribune(boolean enabled, int durationSeconds) {
        mChannelData.setTribuneEnabled(enabled);
        mChannelData.setTribuneDuration(durationSeconds);
        if (getChannel() != null) {
            sendCTCPMessage(String.format(Locale.ENGLISH, "TRIBUNE_SET %d %d", enabled ? 1 : 0, durationSeconds),
                    getChannel(), true);
        }
    }

    public boolean isMyChannel() {
        String nick = getMyNick();
        return getChannel() != null && nick != null
                && getChannel().equalsIgnoreCase(nick + mAppSettings.getUserChannelSuffix());
    }

    public boolean isMyCall() {
        String nick = getMyNick();
        return getChannel() != null && nick != null
                && getChannel().equalsIgnoreCase(nick + mAppSettings.getUserCallChannelSuffix());
    }

    public boolean isMyChannelOrCall() {
        return isMyChannel() || isMyCall();
    }

    public boolean isCall() {
        return getChannel() != null && getChannel().endsWith(mAppSettings.getUserCallChannelSuffix());
    }

    /** A user's own channel (nick plus the user-channel suffix). */
    public boolean isPersonal() {
        return getChannel() != null && getChannel().endsWith(mAppSettings.getUserChannelSuffix());
    }

    /** This build receives every channel over its own connection (no multicast groups). */
    public boolean isMulticast() {
        return false;
    }

    /** The owner of a user channel or call is the nick before the suffix; otherwise the +w user. */
    public String getChannelOwnerNick() {
        String channel = getChannel();
        if (channel == null) {
            return null;
        }
        String[] suffixes = {mAppSettings.getUserChannelSuffix(), mAppSettings.getUserCallChannelSuffix()};
        for (String suffix : suffixes) {
            if (suffix != null && !suffix.isEmpty() && channel.endsWith(suffix)) {
                return channel.substring(0, channel.length() - suffix.length());
            }
        }
        return mChannelData.getOwner();
    }

    public boolean isOwner(String nick) {
        return nick != null && nick.equalsIgnoreCase(getChannelOwnerNick());
    }

    public boolean isOperator(String nick) {
        return nick != null && mChannelData.isOperator(nick);
    }

    public boolean isIAmOperator() {
        return isOperator(getMyNick());
    }

    /** The cloud-stream bot (the playlist service) plays and records in the channel. */
    public boolean isBot(String nick) {
        return nick != null && nick.equalsIgnoreCase(mAppSettings.getPlaylistService());
    }

    /** Kicks a user from the current channel; true when the request was sent. */
    public boolean requestKick(String targetNick, String targetLogin) {
        MyHeartCom com = getCom();
        return com != null && getChannel() != null && com.requestKick(getChannel(), targetNick);
    }

    /** The user whose private conversation is open on screen (null: none). */
    public void setCurrentChattingUser(String nick) {
        mCurrentChattingUser = nick;
    }

    public String getCurrentChattingUser() {
        return mCurrentChattingUser;
    }

    // Messages

    /** Sends a text to the current channel; returns the sequence number the answer will carry. */
    public long sendChannelMessage(String text) {
        long seq = ++mLastMessageSeq;
        MyHeartCom com = getCom();
        if (com != null && getChannel() != null) {
            com.sendPublicMessage(seq, text);
        }
        return seq;
    }

    /** Sends a CTCP (a control text between \u0001 marks) to a user, or to the channel. */
    public void sendCTCPMessage(String message, String target, boolean toChannel) {
        MyHeartCom com = getCom();
        if (com == null) {
            return;
        }
        String ctcp = "\u0001" + message + "\u0001";
        if (toChannel) {
            com.sendPublicMessage(++mLastMessageSeq, ctcp);
        } else {
            com.sendPrivateMessage(++mLastMessageSeq, target, ctcp);
        }
    }

    // Calls and invites

    /** The users to invite once the call channel is entered. */
    public void setPendingInvites(List<String> nicks) {
        mPendingInvites.clear();
        mPendingInvites.addAll(nicks);
    }

    /** Invites the pending users to the current call. */
    public void sendPendingInvites() {
        if (mPendingInvites.isEmpty() || getChannel() == null) {
            return;
        }
        List<String> nicks = new ArrayList<>(mPendingInvites);
        mPendingInvites.clear();
        mInvitedUsers.addAll(nicks);
        mMyServicesController.inviteUsersToCall(nicks, false, Math.abs(new Random().nextInt()), getChannel(),
                isChannelPrivate() ? mChannelPwd : null, null, mAudioOnly, getCurrentTimeMillis(),
                new ResponseListener() {
                    @Override
                    public void onSuccess(Object response, NotificationParams.NotificationType type) {
                    }
                });
    }

    public int getTotalUserInvited() {
        return mInvitedUsers.size();
    }

    public String getFirstUserInvited() {
        return mInvitedUsers.isEmpty() ? "" : mInvitedUsers.get(0);
    }

    /** Tells the invited users that the caller hung up. */
    public void sendHangupMessageToTargets() {
        for (String nick : mInvitedUsers) {
            sendCTCPMessage(CTCP_HANGUP, nick, false);
        }
        mInvitedUsers.clear();
    }

    public void setLastInviteClicked(Object invite) {
        mLastInviteClicked = invite;
    }

    // Media

    /** Turns the transmission of a user on or off (voice: the user also takes the channel's voice). */
    public void setMediaTx(String nick, boolean enable, boolean voice) {
        MyHeartCom com = getCom();
        if (com != null && getChannel() != null) {
            com.requestSetUserMode(String.format("%s%s %s", enable ? "+" : "-", voice ? "v" : "t", nick));
        }
    }

    public void startTx() {
        MyHeartEngine engine = getMyHeartEngine();
        if (engine != null) {
            engine.getTransmissor().startTx();
        }
    }

    public void stopTx() {
        MyHeartEngine engine = getMyHeartEngine();
        if (engine != null) {
            engine.getTransmissor().stopTx();
        }
    }

    public boolean isTxRunning() {
        MyHeartEngine engine = getMyHeartEngine();
        return engine != null && engine.getTransmissor().isRunningTx();
    }

    /** The media users of the channel, as the last media state listed them. */
    public void setMediaUsers(List<ChannelUser> users) {
        mMediaUsers.clear();
        mMediaUsers.addAll(users);
    }

    public ChannelUser getMediaVoiceUser() {
        for (ChannelUser user : mMediaUsers) {
            if (user.isMediaVoice()) {
                return user;
            }
        }
        return null;
    }

    public boolean hasMediaVoiceUser() {
        return getMediaVoiceUser() != null;
    }

    public boolean isMediaVoiceUser(String nick) {
        ChannelUser user = getMediaVoiceUser();
        return user != null && user.getNickname().equalsIgnoreCase(nick);
    }

    /** Asks the server to send the given media (a user's stream) to this user. */
    public void requestSelectMediaIdRx(int mediaId) {
        MyHeartCom com = getCom();
        if (com != null) {
            com.requestSelectMediaIdRx(mediaId);
        }
    }

    public boolean getHand() {
        return mHand;
    }

    /** Raises or lowers the hand (a request to speak) in the channel. */
    public void setHand(boolean hand) {
        mHand = hand;
        MyHeartCom com = getCom();
        if (com != null) {
            com.requestRaiseHand(hand);
        }
    }

    public void toggleHand() {
        setHand(!mHand);
    }

    public void setVideoRx(boolean enabled) {
        mVideoRx = enabled;
        MyHeartCom com = getCom();
        if (com != null) {
            com.requestSetVideoRx(enabled);
        }
    }

    public boolean isVideoRx() {
        return mVideoRx;
    }

    public void setAudioRx(boolean enabled) {
        mAudioRx = enabled;
        MyHeartCom com = getCom();
        if (com != null) {
            com.requestSetAudioRx(enabled);
        }
    }

    public boolean isAudioRx() {
        return mAudioRx;
    }

    public void resumeAudioIO() {
        MyHeartEngine engine = getMyHeartEngine();
        if (engine != null) {
            engine.getAudio().resumeAudioEngine();
        }
    }

    /** Turns the received audio on again; speaker: through the loudspeaker. */
    public void resumeAudioOutput(boolean audioRx, boolean speaker) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(speaker && !mHeadsetConnected);
        }
        setAudioRx(audioRx);
    }

    public void onMyHeartAudioSessionFinish() {
        MyHeartEngine engine = getMyHeartEngine();
        if (engine != null) {
            engine.getAudio().stopAudioEngine();
        }
    }

    public void terminateEngine() {
        MyHeartEngine engine = getMyHeartEngine();
        if (engine != null) {
            engine.terminate();
        }
    }

    public boolean isAudioOnly() {
        return mAudioOnly;
    }

    public void setAudioOnly(boolean audioOnly) {
        mAudioOnly = audioOnly;
    }

    public boolean isCameraEnabled() {
        return mCameraEnabled;
    }

    public void setCameraEnabled(boolean enabled) {
        mCameraEnabled = enabled;
    }

    public boolean isHeadesetConnected() {
        return mHeadsetConnected;
    }

    public void setHeadsetConnected(boolean connected) {
        mHeadsetConnected = connected;
    }

    public CloudStreamController getCloudStreamController() {
        if (mCloudStreamController == null) {
            mCloudStreamController = new CloudStreamController(mMyServicesController);
        }
        return mCloudStreamController;
    }

    public boolean needRestartSponsorController() {
        return mNeedRestartSponsorController;
    }

    public void setNeedRestartSponsorController(boolean need) {
        mNeedRestartSponsorController = need;
    }

    public void restartSponsorController() {
        mNeedRestartSponsorController = false;
    }
}
