package tv.ip.my.controller;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.ip.my.BuildConfig;
import tv.ip.my.R;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.FavoriteChannel;
import tv.ip.my.model.Invite;
import tv.ip.my.model.MyUser;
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

    // People: relations, online users, privacy, calls and invites, channel setup

    /** Who may do an action to the user; stored by ordinal: keep the order. */
    public enum PrivacyState {ENABLE_TO_ALL, FRIENDS_ONLY, DISABLED}

    private static final String MISSED_CALL_CHANNEL_ID = "missed_call_notification_channel";
    private static final String INVITE_CHANNEL_ID = "invite_notification_channel";

    private final Set<String> mOnlineUsers = Collections.synchronizedSet(new HashSet<String>());
    private final List<FavoriteChannel> mFavoriteChannels = new CopyOnWriteArrayList<>();
    private boolean mInsideChannel;
    private boolean mAudioOnly;
    private boolean mCameraEnabled = true;
    private String mChannelPwd;
    /** The call invite whose incoming call screen is up, or null. */
    private String mCallInviteId;

    public boolean isInsideChannel() {
        return mInsideChannel;
    }

    public void setInsideChannel(boolean insideChannel) {
        mInsideChannel = insideChannel;
    }

    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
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

    public void setCameraEnabled(boolean cameraEnabled) {
        mCameraEnabled = cameraEnabled;
    }

    /** The password of the channel to enter or entered; null when it has none. */
    public String getChannelPwd() {
        return mChannelPwd;
    }

    /** Makes a new random password for the user's channel. */
    public void setChannelPwd() {
        StringBuilder pwd = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 8; i++) {
            pwd.append(Integer.toHexString(random.nextInt(16)));
        }
        mChannelPwd = pwd.toString();
    }

    public void setChannelPwd(String pwd) {
        mChannelPwd = pwd;
    }

    /** The user's own channel: the nick with the user channel suffix. */
    public String generateChannelName() {
        return mAppSettings.getUserInfo().getNick() + mAppSettings.getUserChannelSuffix();
    }

    public boolean isUserOnline(String nick) {
        return nick != null && mOnlineUsers.contains(nick.toLowerCase(Locale.ROOT));
    }

    /** Keeps a user's presence, as the chat server reports it, and tells the screens. */
    public void setUserOnline(final String nick, final boolean online) {
        if (nick == null) {
            return;
        }
        if (online) {
            mOnlineUsers.add(nick.toLowerCase(Locale.ROOT));
        } else {
            mOnlineUsers.remove(nick.toLowerCase(Locale.ROOT));
        }
        mHandler.post(new Runnable() {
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

    /** Hands a notification to the screens, on the main thread. */
    private void postNotification(final NotificationParams params) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onNotification(params);
                }
            }
        });
    }

    /**
     * Acts on a failed services request: a refused token asks the screens for a new sign-in, and a
     * user the services do not know (404 for a MyUser) is kept as a chat server user.
     */
    public void parseServicesErrorMessages(ResponseError error, NotificationParams.NotificationType type, Object extra) {
        if (error == null) {
            return;
        }
        Log.e("SERVICESLOG", "parseServicesErrorMessages: " + type + " " + error.getCode() + " " + error.getMessage());
        if (error.getCode() == 401) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AppControllerEvents delegate : mDelegates) {
                        delegate.onMASMissingAuthentication();
                    }
                }
            });
        } else if (error.getCode() == 404 && extra instanceof MyUser) {
            MyUser user = (MyUser) extra;
            user.setIrmUser(true);
            MyDatabaseHelper.getInstance().setIrmUser(user.getNick(), true);
        }
    }

    private static List<MyUser> readUsers(JSONArray array) {
        List<MyUser> users = new ArrayList<>();
        if (array == null) {
            return users;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null || json.isNull("nick")) {
                continue;
            }
            MyUser user = new MyUser(json.optString("nick"));
            user.setName(json.isNull("name") ? null : json.optString("name"));
            user.setAvatarId(json.isNull("avatar_id") ? null : json.optString("avatar_id"));
            users.add(user);
        }
        return users;
    }

    /**
     * Loads the followers, the users followed and the users blocked from the services into the
     * database, then posts NOTIFICATION_GET_USER_RELATIONS_FROM.
     */
    public void getUserRelations() {
        mMyServicesController.getUserRelations(new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                JSONObject body = ((JSONObject) response).getJSONObject("body");
                MyDatabaseHelper.getInstance().setRelations(readUsers(body.optJSONArray("followers")),
                        readUsers(body.optJSONArray("following")), readUsers(body.optJSONArray("blocked")));
                MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_LAST_UPDATE_RELATIONS_KEY,
                        getCurrentTimeMillis());
                postNotification(new NotificationParams(NotificationParams.NotificationType.NOTIFICATION_GET_USER_RELATIONS_FROM));
            }

            @Override
            public void onError(ResponseError error, Object response, NotificationParams.NotificationType type) {
                parseServicesErrorMessages(error, type, null);
            }
        });
    }

    public List<FavoriteChannel> getFavoriteChannels() {
        return new ArrayList<>(mFavoriteChannels);
    }

    /** Loads the favourite channels from the services; onFavoriteChannelList tells when done. */
    public void requestFavoriteChannelList() {
        mMyServicesController.getFavoriteChannels(new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                JSONArray body = ((JSONObject) response).getJSONArray("body");
                List<FavoriteChannel> channels = new ArrayList<>();
                for (int i = 0; i < body.length(); i++) {
                    JSONObject json = body.getJSONObject(i);
                    channels.add(new FavoriteChannel(json.getString("channel"), json.getString("nick"),
                            json.isNull("name") ? null : json.optString("name"),
                            json.isNull("avatar_id") ? null : json.optString("avatar_id")));
                }
                mFavoriteChannels.clear();
                mFavoriteChannels.addAll(channels);
                postFavoriteChannelList(true);
            }

            @Override
            public void onError(ResponseError error, Object response, NotificationParams.NotificationType type) {
                parseServicesErrorMessages(error, type, null);
                postFavoriteChannelList(false);
            }
        });
    }

    private void postFavoriteChannelList(final boolean success) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onFavoriteChannelList(success);
                }
            }
        });
    }

    public boolean isAppearOnline() {
        Boolean appearOnline = MyDatabaseHelper.getInstance().getConfigBooleanValue(AppSettings.GLOBAL_DB_PRIVACY_APPEAR_ONLINE_KEY);
        return appearOnline == null || appearOnline;
    }

    /** Keeps whether the others see the user online, and sends it to the services. */
    public void updateAppearOnline(boolean appearOnline) {
        MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_PRIVACY_APPEAR_ONLINE_KEY, appearOnline);
        mMyServicesController.setAppearOnline(appearOnline, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) {
            }

            @Override
            public void onError(ResponseError error, Object response, NotificationParams.NotificationType type) {
                parseServicesErrorMessages(error, type, null);
            }
        });
    }

    /** Tells a caller that the call is refused: the busy control message. */
    public void sendRejectCallMessage(String nick) {
        sendCTCPMessage(AppSettings.CTRL_CTCP_USERBUSY, nick, false);
    }

    private static String optText(JSONObject json, String key) {
        return json == null || json.isNull(key) ? null : json.optString(key, null);
    }

    /**
     * Handles an invite or a cancel that the services pushed (or that loadServicesPendingMessages
     * fetched): {id, type: call|cancel|activity, ts, contact: {nick, name}, proposal: {channel,
     * pwd, topic, media: audio|video|live, group_id}}. A call opens the incoming call screen, or
     * is refused as busy while a channel is open; a live invite leaves a notification.
     */
    public void handlePushMessages(JSONObject data, boolean fromPush) {
        String type = data.optString("type");
        String id = optText(data, "id");
        if (id == null) {
            return;
        }
        if (type.equalsIgnoreCase("cancel")) {
            cancelCallInvite(id);
            return;
        }
        JSONObject contact = data.optJSONObject("contact");
        JSONObject proposal = data.optJSONObject("proposal");
        String source = optText(contact, "nick");
        if (source == null || proposal == null || MyDatabaseHelper.getInstance().getInvite(id) != null) {
            return;
        }
        String media = proposal.optString("media");
        int inviteType = media.equals("audio") ? Invite.TYPE_AUDIO_CALL
                : media.equals("video") ? Invite.TYPE_VIDEO_CALL : Invite.TYPE_LIVE;
        String sourceName = optText(contact, "name");
        Invite invite = new Invite(id, inviteType, source, sourceName, optText(proposal, "channel"),
                optText(proposal, "pwd"), optText(proposal, "topic"), optText(proposal, "group_id"),
                data.optLong("ts", getCurrentTimeMillis()), Invite.STATUS_NEW, false);
        if (invite.getChannel() == null) {
            return;
        }
        MyDatabaseHelper.getInstance().addInvite(invite);
        if (sourceName != null) {
            MyDatabaseHelper.getInstance().setName(source, sourceName);
        }

        if (inviteType == Invite.TYPE_LIVE) {
            showInviteNotification(invite);
        } else if (mChannel != null || mCallInviteId != null) {
            // Already in a channel or ringing: busy.
            sendRejectCallMessage(source);
            showMissedCallNotification(invite);
        } else {
            mCallInviteId = id;
            Intent intent = new Intent(this, tv.ip.my.activities.MyIncomingCallActivity.class);
            intent.putExtra("EXTRA_INVITE_ID", id);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /** The caller gave up: the ringing screen closes, or a missed call is left when none is up. */
    private void cancelCallInvite(String inviteId) {
        Invite invite = MyDatabaseHelper.getInstance().getInvite(inviteId);
        if (invite == null || invite.getStatus() == Invite.STATUS_READ) {
            return;
        }
        if (inviteId.equals(mCallInviteId)) {
            Intent intent = new Intent("CALL_CANCEL");
            intent.putExtra("EXTRA_CANCEL", false);
            if (LocalBroadcastManager.getInstance(this).sendBroadcast(intent)) {
                return;
            }
            mCallInviteId = null;
        }
        NotificationManagerCompat.from(this).cancel(inviteId.hashCode());
        showMissedCallNotification(invite);
    }

    /** Fetches the invites and cancels that no push brought, and handles each. */
    public void loadServicesPendingMessages(boolean fromPush) {
        mMyServicesController.getPendingMessages(new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                JSONArray body = ((JSONObject) response).getJSONArray("body");
                for (int i = 0; i < body.length(); i++) {
                    handlePushMessages(body.getJSONObject(i), false);
                }
            }

            @Override
            public void onError(ResponseError error, Object response, NotificationParams.NotificationType type) {
                parseServicesErrorMessages(error, type, null);
            }
        });
    }

    /**
     * The incoming call is done with (answered, or refused from its notification with cancel):
     * its notification goes, and a refusal is sent to the caller and closes the ringing screen.
     */
    public void closeCallNotification(boolean cancel) {
        Invite invite = mCallInviteId == null ? null : MyDatabaseHelper.getInstance().getInvite(mCallInviteId);
        mCallInviteId = null;
        if (invite == null) {
            return;
        }
        NotificationManagerCompat.from(this).cancel(invite.getId().hashCode());
        if (cancel) {
            sendRejectCallMessage(invite.getSource());
            Intent intent = new Intent("CALL_CANCEL");
            intent.putExtra("EXTRA_CANCEL", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * The ringing screen closed without an answer. Rejected on the screen (markRead, not
     * fromReceiver): the caller is told. Not marked read (time out, caller gave up): a missed call
     * notification is left.
     */
    public void closeCallNotification(boolean markRead, boolean fromReceiver) {
        // A ringing screen not opened by handlePushMessages rings for the newest open call invite.
        Invite invite = mCallInviteId != null ? MyDatabaseHelper.getInstance().getInvite(mCallInviteId)
                : MyDatabaseHelper.getInstance().getLastNewCallInvite();
        mCallInviteId = null;
        if (invite == null) {
            return;
        }
        NotificationManagerCompat.from(this).cancel(invite.getId().hashCode());
        if (markRead && !fromReceiver) {
            sendRejectCallMessage(invite.getSource());
        } else if (!markRead) {
            showMissedCallNotification(invite);
        }
    }

    private static String inviteSourceName(Invite invite) {
        return invite.getSourceName() != null ? invite.getSourceName() : invite.getSource();
    }

    private void createNotificationChannel(String id, int nameResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(id, getString(nameResId),
                    NotificationManager.IMPORTANCE_HIGH));
        }
    }

    private void showMissedCallNotification(Invite invite) {
        createNotificationChannel(MISSED_CALL_CHANNEL_ID, R.string.missed_call_notification_channel);
        Intent intent = new Intent(this, tv.ip.my.activities.MyInitActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent open = PendingIntent.getActivity(this, invite.getId().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MISSED_CALL_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo_white_36dp)
                .setColor(getColor(this, R.color.mainColor))
                .setContentTitle(getString(invite.getType() == Invite.TYPE_VIDEO_CALL
                        ? R.string.missed_video_call : R.string.missed_audio_call))
                .setContentText(inviteSourceName(invite))
                .setWhen(invite.getTimestamp())
                .setShowWhen(true)
                .setContentIntent(open)
                .setAutoCancel(true);
        NotificationManagerCompat.from(this).notify(("missed" + invite.getId()).hashCode(), builder.build());
    }

    /** A live invite: tapping it opens the channel through MyUriActivity; "Ignorar" drops it. */
    private void showInviteNotification(Invite invite) {
        createNotificationChannel(INVITE_CHANNEL_ID, R.string.invite_notification_channel);
        Uri uri = new Uri.Builder().scheme(getString(R.string.app_name_id)).authority("transmission")
                .appendQueryParameter("channel", invite.getChannel())
                .appendQueryParameter("pwd", String.valueOf(invite.getPassword())).build();
        Intent open = new Intent(Intent.ACTION_VIEW, uri, this, tv.ip.my.activities.MyUriActivity.class);
        open.putExtra("EXTRA_INVITE_ID", invite.getId());
        Intent ignore = new Intent(Intent.ACTION_VIEW, uri, this, tv.ip.my.activities.MyUriActivity.class);
        ignore.putExtra("EXTRA_INVITE_ID", invite.getId());
        ignore.putExtra("EXTRA_INVITE_CANCEL", true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, INVITE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo_white_36dp)
                .setColor(getColor(this, R.color.mainColor))
                .setContentTitle(String.format(getString(R.string.live_invite_title), inviteSourceName(invite)))
                .setContentText(invite.getTopic())
                .setWhen(invite.getTimestamp())
                .setShowWhen(true)
                .setContentIntent(PendingIntent.getActivity(this, invite.getId().hashCode(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.ignore),
                        PendingIntent.getActivity(this, ("ignore" + invite.getId()).hashCode(), ignore,
                                PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);
        NotificationManagerCompat.from(this).notify(invite.getId().hashCode(), builder.build());
    }

    /**
     * The services signed the device out: the user and the local data are forgotten (clearAll:
     * the settings too) and the app starts over at its first screen.
     */
    public void onUnregistered(boolean clearAll) {
        MyDatabaseHelper.getInstance().clearDb(null, clearAll);
        mUserConf.clearUserData(this, mAppSettings);
        clearDatabase(this);
        setCredentials();
        mChannel = null;
        mOnlineUsers.clear();
        mFavoriteChannels.clear();
        Intent intent = new Intent(this, tv.ip.my.activities.MyInitActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
