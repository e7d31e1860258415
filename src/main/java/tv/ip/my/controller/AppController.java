package tv.ip.my.controller;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.BuildConfig;
import tv.ip.my.R;
import tv.ip.my.activities.MyIncomingCallActivity;
import tv.ip.my.activities.MyNotificationListActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.Invite;
import tv.ip.my.util.Logger;
import tv.ip.platform.NotificationParams;
import android.app.Activity;
import android.app.Notification;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Random;
import tv.ip.my.activities.MyInitActivity;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.model.ChannelData;
import tv.ip.my.model.ChannelUser;
import tv.ip.myheart.MyHeartCom;
import tv.ip.myheart.MyHeartEngine;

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

    /** The roles of the signed-in user; stored by name under AppSettings.GLOBAL_DB_USER_ROLE_KEY. */
    public enum UserRole {USER}

    private SponsorController mSponsorController;
    private boolean mNeedRestartSponsorController;
    private boolean mCameraEnabled = true;
    private boolean mAudioOnly;
    private String mFriend;

    /** The stored role; USER when none (or an unknown one) is stored. */
    public UserRole getUserRole() {
        String role = MyDatabaseHelper.getInstance().getConfigStringValue(AppSettings.GLOBAL_DB_USER_ROLE_KEY);
        for (UserRole value : UserRole.values()) {
            if (value.name().equalsIgnoreCase(role)) {
                return value;
            }
        }
        return UserRole.USER;
    }

    /** A display name: 1 to 40 characters, not only blanks. */
    public boolean checkUserNameValid(String name) {
        return name != null && name.trim().length() > 0 && name.length() <= 40;
    }

    /**
     * A nick: 3 to 30 characters without blanks (the sign-in lets up to 30 through; the profile's
     * filter limits what a new nick may hold).
     */
    public boolean checkUserNickValid(String nick) {
        return nick != null && nick.matches("\\S{3,30}");
    }

    /** Drops the user's avatar from Fresco's caches, so that the next load fetches it again. */
    public static void invalidateUserAvatarCache(String nick) {
        if (nick == null || !com.facebook.drawee.backends.pipeline.Fresco.hasBeenInitialized()) {
            return;
        }
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().evictFromCache(
                android.net.Uri.parse(getInstance().getAppSettings().getUserAvatarFullUri(nick)));
    }

    /** True when a location provider (GPS or network) is switched on. */
    public boolean hasSystemLocationEnabled() {
        android.location.LocationManager lm = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        try {
            return lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean sponsorControllerInitWithoutPermission() {
        return mSponsorController != null && mSponsorController.initWithoutPermission();
    }

    public void setNeedRestartSponsorController(boolean need) {
        mNeedRestartSponsorController = need;
    }

    public boolean needRestartSponsorController() {
        return mNeedRestartSponsorController;
    }

    /** Starts the sponsor controller again, so that it reads the current permission state. */
    public void restartSponsorController() {
        mNeedRestartSponsorController = false;
        if (mSponsorController != null) {
            mSponsorController.terminate();
            mSponsorController.initialize();
            mSponsorController.start();
        }
    }

    /** Asks the open channel screen to leave the channel and close. */
    public void closeVideoActivity() {
        for (AppControllerEvents delegate : mDelegates) {
            delegate.onNeedClose();
        }
    }

    /** The call mode of the next channel: camera on or off. */
    public void setCameraEnabled(boolean enabled) {
        mCameraEnabled = enabled;
    }

    public boolean isCameraEnabled() {
        return mCameraEnabled;
    }

    /** The call mode of the next channel: audio only or not. */
    public void setAudioOnly(boolean audioOnly) {
        mAudioOnly = audioOnly;
    }

    public boolean isAudioOnly() {
        return mAudioOnly;
    }

    /** Remembers who invited the user (the reference of a share/invite link). */
    public void setFriend(String ref) {
        mFriend = ref;
    }

    /** Stops the ringing of an incoming call; markRead also marks its invite as read. */
    public void closeCallNotification(boolean markRead) {
        closeCallNotification(markRead, false);
    }

    /**
     * The incoming-call screen hears CALL_CANCEL (EXTRA_CANCEL = markRead); a call that came from
     * that broadcast (fromReceiver) sends nothing more.
     */
    public void closeCallNotification(boolean markRead, boolean fromReceiver) {
        if (fromReceiver) {
            return;
        }
        android.content.Intent intent = new android.content.Intent("CALL_CANCEL");
        intent.putExtra("EXTRA_CANCEL", markRead);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private tv.ip.my.cloudStream.CloudStreamController mCloudStreamController;
    private boolean mHasDecoderH264;
    private boolean mHasDecoderH265;
    private boolean mWebChatEnabled;
    private boolean mAudioIOPaused;

    /** The cloud-stream client (library, playlist, bot), made on first use. */
    public synchronized tv.ip.my.cloudStream.CloudStreamController getCloudStreamController() {
        if (mCloudStreamController == null) {
            mCloudStreamController = new tv.ip.my.cloudStream.CloudStreamController(mMyServicesController);
        }
        return mCloudStreamController;
    }

    /** Hands an upload's progress (percent) to the screens; call on the main thread. */
    public void notifyCloudStreamUpload(tv.ip.my.model.ClsMedia media, int progress) {
        for (AppControllerEvents delegate : mDelegates) {
            delegate.onCloudStreamUpload(media, progress);
        }
    }

    /**
     * The URL to fetch stored content from. The content host is the settings' one here (see
     * getStorageServer), so the URL is kept as it is.
     */
    public String replaceStorageServerUrl(String url) {
        return url;
    }

    /** The app's audio input and output step aside while another app (a video player) plays. */
    public void pauseAudioIO() {
        mAudioIOPaused = true;
    }

    public boolean isAudioIOPaused() {
        return mAudioIOPaused;
    }

    /** Whether the video engine decodes H.264 with the device's hardware decoder. */
    public void setHasDecoderH264(boolean hasDecoder) {
        mHasDecoderH264 = hasDecoder;
    }

    public boolean hasDecoderH264() {
        return mHasDecoderH264;
    }

    /** Whether the video engine decodes H.265 with the device's hardware decoder. */
    public void setHasDecoderH265(boolean hasDecoder) {
        mHasDecoderH265 = hasDecoder;
    }

    public boolean hasDecoderH265() {
        return mHasDecoderH265;
    }

    /** Turns the web chat on or off for this run (AppSettings keeps the choice). */
    public void enableWebChat(boolean enabled) {
        mWebChatEnabled = enabled;
    }

    public boolean isWebChatEnabled() {
        return mWebChatEnabled;
    }

    // ---- Chat: private and group messages, their acks, online users, push and pending messages ----

    private static final String TAG_CHAT = "CHATLOG";
    /** A private message's text travels as STX seq STX text, so that the receiver can name it in its acks. */
    private static final char MESSAGE_SEQ_MARK = 0x02;
    /** A CTCP travels as SOH command SOH argument SOH. */
    private static final char CTCP_MARK = 0x01;
    /** A call whose push is older than this no longer rings: it is a missed call. */
    private static final long CALL_RING_MAX_AGE_MS = 60000;
    private static final String CHANNEL_ACTIVITY_NOTIFICATIONS = "activity_notifications";

    private boolean mInsideChannel;
    private String mCurrentChattingUser;
    private final Set<String> mOnlineUsers = Collections.synchronizedSet(new HashSet<String>());

    public boolean isInsideChannel() {
        return mInsideChannel;
    }

    public void setInsideChannel(boolean insideChannel) {
        mInsideChannel = insideChannel;
    }

    /** Local midnight of the day of millis. */
    public static long getStartTimeOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** True during a call (audio in communication mode): chat audio then plays on the call's stream. */
    public boolean forceCommunicationMode() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
    }

    /** The user (or group) whose conversation is open on screen; null when none is. */
    public void setCurrentChattingUser(String nick) {
        mCurrentChattingUser = nick;
    }

    public String getCurrentChattingUser() {
        return mCurrentChattingUser;
    }

    public boolean isUserOnline(String nick) {
        return nick != null && mOnlineUsers.contains(nick.toLowerCase(Locale.ENGLISH));
    }

    /** The engine's word that nick came online or went offline; the screens hear onUserISON/OFF. */
    public void setUserOnline(final String nick, final boolean online) {
        if (nick == null) {
            return;
        }
        boolean changed = online ? mOnlineUsers.add(nick.toLowerCase(Locale.ENGLISH))
                : mOnlineUsers.remove(nick.toLowerCase(Locale.ENGLISH));
        if (changed) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AppControllerEvents delegate : mDelegates) {
                        if (online) {
                            delegate.onUserISON(nick);
                        } else {
                            delegate.onUserISOFF(nick);
                        }
                    }
                }
            });
        }
    }

    private String getMyNick() {
        UserInfo userInfo = mAppSettings.getUserInfo();
        return userInfo == null ? null : userInfo.getNick();
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    private void notifyDelegates(final NotificationParams params) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onNotification(params);
                }
            }
        });
    }

    private void notifyStatusChange(final long seq, final NotificationParams.NotificationStatus status,
                                    final boolean readList) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onPrivateMessageStatusChange(seq, status, readList);
                }
            }
        });
    }

    private void notifyGroupMessageConfirm() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onGroupMessageConfirm();
                }
            }
        });
    }

    /**
     * Hands the text of a private message (or a CTCP) for target, a nick or a group id, to the
     * media engine. False when it was not taken.
     */
    public boolean sendEngineMessage(String target, String text) {
        // The engine's part of the controller sends it through MyHeartEngine.
        Log.w(TAG_CHAT, "sendEngineMessage: no engine to send to " + target);
        return false;
    }

    private boolean sendCtcp(String target, String command, long arg) {
        return sendEngineMessage(target, CTCP_MARK + command + CTCP_MARK + arg + CTCP_MARK);
    }

    /**
     * Keeps my text message to target (a nick, or a group id when isGroup) and sends it. It is
     * SENT when the engine takes it, SNDERROR when not; acks move it to DELIVERED and READ.
     */
    public ChatMessage sendPrivateMessage(String target, String text, boolean isGroup) {
        MyDatabaseHelper db = MyDatabaseHelper.getInstance();
        long seq = db.addMessage(0, target, isGroup, getMyNick(), text,
                NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_TEXT.ordinal(),
                getCurrentTimeMillis(), NotificationParams.NotificationStatus.NOTIFICATION_STATUS_NONE.ordinal(),
                true, true);
        boolean sent = sendEngineMessage(target, MESSAGE_SEQ_MARK + String.valueOf(seq) + MESSAGE_SEQ_MARK + text);
        NotificationParams.NotificationStatus status = sent ? NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SENT
                : NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SNDERROR;
        db.setMessageStatus(seq, status.ordinal());
        notifyStatusChange(seq, status, false);
        return db.getMessage(seq);
    }

    /**
     * A private (no conference id) chat message or CTCP that the engine received. A message is
     * kept and acknowledged to its sender; an ack, read ack or send error moves my message on.
     * The screens then hear onNotification.
     */
    public void handlePrivateMessage(NotificationParams params) {
        if (params.getConferenceId() != null || params.getText() == null) {
            notifyDelegates(params);
            return;
        }
        if (params.getType() == NotificationParams.NotificationType.NOTIFICATION_CHAT) {
            String text = params.getText();
            long remoteSeq = params.getSeq();
            // STX seq STX text
            if (text.length() > 2 && text.charAt(0) == MESSAGE_SEQ_MARK) {
                int end = text.indexOf(MESSAGE_SEQ_MARK, 1);
                if (end > 0) {
                    try {
                        remoteSeq = Long.parseLong(text.substring(1, end));
                    } catch (NumberFormatException e) {
                        // not a seq: the text is shown as it came
                        end = -1;
                    }
                    if (end > 0) {
                        text = text.substring(end + 1);
                    }
                }
            }
            params.setText(text);
            params.setSeq(remoteSeq);
            // My own message coming back is not one received.
            if (!params.isNotice() && params.getFrom() != null && !params.getFrom().equalsIgnoreCase(getMyNick())) {
                long ts = params.getTimestamp() > 0 ? params.getTimestamp() : getCurrentTimeMillis();
                boolean isGroup = params.isGroupMessage() && params.getGroupId() != null;
                String target = isGroup ? params.getGroupId() : params.getFrom();
                if (receivePrivateMessage(params.getFrom(), target, isGroup, remoteSeq, text, ts) < 0) {
                    // already kept (a repeated delivery): acknowledged again, not shown again
                    return;
                }
            }
        } else if (params.getType() == NotificationParams.NotificationType.NOTIFICATION_CTCP) {
            handleMessageAck(params);
        }
        notifyDelegates(params);
    }

    /**
     * Keeps a received message and acknowledges it to its sender. Returns its seq, or -1 when it
     * was kept already.
     */
    private long receivePrivateMessage(String from, String target, boolean isGroup, long remoteSeq, String text, long ts) {
        MyDatabaseHelper db = MyDatabaseHelper.getInstance();
        if (remoteSeq > 0 && from != null) {
            sendCtcp(from, mAppSettings.getCtcpPrivMsgAck(), remoteSeq);
            if (db.hasReceivedMessage(from, remoteSeq)) {
                return -1;
            }
        }
        return db.addMessage(remoteSeq, target, isGroup, from, text,
                NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_TEXT.ordinal(), ts,
                NotificationParams.NotificationStatus.NOTIFICATION_STATUS_DELIVERED.ordinal(), false, false);
    }

    /** PRIVMSGACK, PRIVMSGREADACK, PRIVMSGREADRANGEACK or PRIVMSGERROR, each with my message's seq. */
    private void handleMessageAck(NotificationParams params) {
        String text = params.getText();
        // SOH command SOH seq SOH, or command and seq apart by a space
        String[] parts = text.replace(CTCP_MARK, ' ').trim().split("\\s+");
        if (parts.length == 0) {
            return;
        }
        String command = parts[0];
        long seq = params.getSeq();
        if (parts.length > 1) {
            try {
                seq = Long.parseLong(parts[1]);
            } catch (NumberFormatException e) {
                // the seq of the params stays
            }
        }
        params.setSeq(seq);
        MyDatabaseHelper db = MyDatabaseHelper.getInstance();
        ChatMessage message = db.getMessage(seq);
        if (message == null || !message.isMyMessage()) {
            return;
        }
        long now = getCurrentTimeMillis();
        int delivered = NotificationParams.NotificationStatus.NOTIFICATION_STATUS_DELIVERED.ordinal();
        int read = NotificationParams.NotificationStatus.NOTIFICATION_STATUS_READ.ordinal();
        if (command.equalsIgnoreCase(mAppSettings.getCtcpPrivMsgAck())) {
            if (message.isGroup()) {
                db.setGroupMessageStatus(message.getTargetUser(), seq, params.getFrom(), delivered, now);
                notifyGroupMessageConfirm();
            }
            if (db.setMessageStatus(seq, delivered)) {
                notifyStatusChange(seq, NotificationParams.NotificationStatus.NOTIFICATION_STATUS_DELIVERED, false);
            }
        } else if (command.equalsIgnoreCase(mAppSettings.getCtcpPrivMsgReadAck())) {
            if (message.isGroup()) {
                db.setGroupMessageStatus(message.getTargetUser(), seq, params.getFrom(), read, now);
                notifyGroupMessageConfirm();
            }
            if (db.setMessageStatus(seq, read)) {
                notifyStatusChange(seq, NotificationParams.NotificationStatus.NOTIFICATION_STATUS_READ, false);
            }
        } else if (command.equalsIgnoreCase(mAppSettings.getCtcpPrivMsgReadRangeAck())) {
            if (message.isGroup()) {
                for (ChatMessage mine : db.getMyMessagesUpTo(seq)) {
                    db.setGroupMessageStatus(message.getTargetUser(), mine.getSeq(), params.getFrom(), read, now);
                }
                notifyGroupMessageConfirm();
            }
            if (db.setMessagesReadUpTo(seq) > 0) {
                notifyStatusChange(seq, NotificationParams.NotificationStatus.NOTIFICATION_STATUS_READ, true);
            }
        } else if (command.equalsIgnoreCase(mAppSettings.getCtcpPrivMsgError())) {
            if (db.setMessageStatus(seq, NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SNDERROR.ordinal())) {
                notifyStatusChange(seq, NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SNDERROR, false);
            }
        }
    }

    /**
     * The conversation is on screen: its received messages become read and each sender hears it,
     * by a read ack for one message or a read range ack for several.
     */
    public void markConversationRead(String target, boolean isGroup) {
        MyDatabaseHelper db = MyDatabaseHelper.getInstance();
        List<ChatMessage> unread = db.getUnreadMessages(target, isGroup);
        if (unread.isEmpty()) {
            return;
        }
        db.setMessagesRead(target, isGroup);
        // sender -> {highest seq, count}
        Map<String, long[]> bySender = new LinkedHashMap<>();
        for (ChatMessage message : unread) {
            if (message.getRemoteSeq() <= 0 || message.getFrom() == null) {
                continue;
            }
            long[] seen = bySender.get(message.getFrom());
            if (seen == null) {
                bySender.put(message.getFrom(), new long[]{message.getRemoteSeq(), 1});
            } else {
                seen[0] = Math.max(seen[0], message.getRemoteSeq());
                seen[1]++;
            }
        }
        for (Map.Entry<String, long[]> entry : bySender.entrySet()) {
            String command = entry.getValue()[1] == 1 ? mAppSettings.getCtcpPrivMsgReadAck()
                    : mAppSettings.getCtcpPrivMsgReadRangeAck();
            sendCtcp(entry.getKey(), command, entry.getValue()[0]);
        }
    }

    /** Logs a services error; an answer that the user is not signed in tells the screens so. */
    public void parseServicesErrorMessages(ResponseError error, NotificationParams.NotificationType type, Object extra) {
        Logger.log("SERVICESLOG", "error " + type + ": " + (error == null ? "null" : error.getCode() + " " + error.getMessage()));
        if (error != null && (error.getCode() == 401 || error.getCode() == 403)) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AppControllerEvents delegate : mDelegates) {
                        delegate.onMASMissingAuthentication();
                    }
                }
            });
        }
    }

    /**
     * A push (fromPush) or a pending message of the services: "call" rings the incoming call screen,
     * "cancel" stops it, "activity" (a live broadcast or a new follower) becomes a notification and
     * "message" a private message.
     */
    public void handlePushMessages(JSONObject data, boolean fromPush) {
        try {
            String type = data.getString("type");
            String id = data.optString("id", null);
            long ts = data.optLong("ts", getCurrentTimeMillis());
            JSONObject contact = data.optJSONObject("contact");
            String source = contact == null ? null : contact.optString("nick", null);
            String sourceName = contact == null ? null : contact.optString("name", null);
            JSONObject proposal = data.optJSONObject("proposal");
            MyDatabaseHelper db = MyDatabaseHelper.getInstance();

            if (type.equalsIgnoreCase("call")) {
                if (id == null || proposal == null) {
                    return;
                }
                int inviteType = "video".equalsIgnoreCase(proposal.optString("media")) ? Invite.TYPE_VIDEO_CALL
                        : Invite.TYPE_AUDIO_CALL;
                Invite invite = new Invite(id, inviteType, source, sourceName, proposal.optString("channel", ""),
                        proposal.optString("password", null), proposal.optString("topic", null),
                        data.optString("group_id", null), ts, Invite.STATUS_NEW);
                boolean isNew = db.addInvite(invite);
                if (isNew && getCurrentTimeMillis() - ts < CALL_RING_MAX_AGE_MS) {
                    Intent intent = new Intent(this, MyIncomingCallActivity.class);
                    intent.putExtra("EXTRA_INVITE_ID", id);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else if (type.equalsIgnoreCase("cancel")) {
                // The call of that id ended before it was answered.
                if (id != null && db.getInvite(id) != null && db.getInvite(id).getStatus() != Invite.STATUS_READ) {
                    db.setInviteStatus(id, Invite.STATUS_MISSED);
                }
                Intent intent = new Intent("CALL_CANCEL");
                intent.putExtra("EXTRA_CANCEL", false);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else if (type.equalsIgnoreCase("activity")) {
                if (id == null) {
                    return;
                }
                JSONObject link = data.optJSONObject("link");
                boolean live = link != null && link.has("channel");
                Invite invite = new Invite(id, live ? Invite.TYPE_LIVE : Invite.TYPE_FRIEND, source, sourceName,
                        live ? link.optString("channel") : "", live ? link.optString("password", null) : null,
                        live ? link.optString("topic", null) : null, null, ts, Invite.STATUS_NEW);
                if (db.addInvite(invite) && fromPush) {
                    showActivityNotification(invite);
                }
            } else if (type.equalsIgnoreCase("message")) {
                String from = data.optString("from", source);
                String groupId = data.optString("group_id", null);
                boolean isGroup = groupId != null && !groupId.isEmpty();
                NotificationParams params = new NotificationParams(NotificationParams.NotificationType.NOTIFICATION_CHAT);
                params.setFrom(from);
                params.setText(data.optString("text", ""));
                params.setSeq(data.optLong("seq", 0));
                params.setTimestamp(ts);
                params.setGroupMessage(isGroup);
                params.setGroupId(groupId);
                handlePrivateMessage(params);
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    /** Shows a system notification for a live broadcast or a new follower; a tap opens the list. */
    private void showActivityNotification(Invite invite) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ACTIVITY_NOTIFICATIONS,
                    getString(R.string.notifications), NotificationManager.IMPORTANCE_DEFAULT));
        }
        String who = invite.getSourceName() != null ? invite.getSourceName() : invite.getSource();
        String text = invite.getType() == Invite.TYPE_LIVE
                ? getString(R.string.notification_live_text, who)
                : getString(R.string.notification_friend_text, who);
        Intent intent = new Intent(this, MyNotificationListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, invite.getId().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ACTIVITY_NOTIFICATIONS)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(getString(R.string.notifications))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(invite.getId().hashCode(), builder.build());
    }

    /**
     * A web-control push: the web page asks this box to open a channel ({"channel", "password"?,
     * "topic"?} in "data").
     */
    public void handleWebPushMessages(JSONObject data) {
        JSONObject control = data.optJSONObject("data");
        if (control == null || control.optString("channel", "").isEmpty()) {
            Logger.log(TAG_CHAT, "handleWebPushMessages: nothing to do: " + data);
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences("MyIPTVPrefsFile", 0).edit();
        editor.putString("last_password", control.optString("password", null));
        editor.apply();
        Intent intent = new Intent(this, MyVideoActivity.class);
        intent.putExtra("EXTRA_CHANNEL", control.optString("channel"));
        intent.putExtra("EXTRA_CHANNEL_TOPIC", control.optString("topic", null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /** Fetches the messages the services server keeps for this user and handles each as a push. */
    public void loadServicesPendingMessages(final boolean fromPush) {
        if (!isRegistered()) {
            return;
        }
        setCredentials();
        mMyServicesController.getPendingMessages(new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                final JSONArray messages = ((JSONObject) response).optJSONArray("body");
                if (messages == null) {
                    return;
                }
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject message = messages.optJSONObject(i);
                            if (message != null) {
                                handlePushMessages(message, fromPush);
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(ResponseError error, Object response, NotificationParams.NotificationType type) {
                parseServicesErrorMessages(error, type, null);
            }
        });
    }

    // ---- The channel screen (MyVideoActivity and its fragments) ----

    /** Notification ids are the ordinals; 0 is no valid foreground id, so TRANSMISSION is not first. */
    public enum NotificationId {MESSAGE, TRANSMISSION}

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

    private boolean mHeadsetConnected;

    private boolean mConnecting;

    private Object mLastInviteClicked;

    private long mLastMessageSeq;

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

    public MyHeartEngine getEngine() {
        return getMyHeartEngine();
    }

    private MyHeartCom getCom() {
        MyHeartEngine engine = getMyHeartEngine();
        return engine == null ? null : engine.getComunicator();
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

    public boolean isHeadesetConnected() {
        return mHeadsetConnected;
    }

    public void setHeadsetConnected(boolean connected) {
        mHeadsetConnected = connected;
    }
}
