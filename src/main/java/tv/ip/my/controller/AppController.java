package tv.ip.my.controller;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import com.facebook.drawee.backends.pipeline.Fresco;
import android.util.Log;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import tv.ip.my.BuildConfig;
import tv.ip.my.R;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.Banner;
import tv.ip.my.model.ChannelData;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.Invite;
import tv.ip.my.util.Logger;
import tv.ip.myheart.MyHeartCom;
import tv.ip.myheart.MyHeartEngine;
import tv.ip.myheart.MyHeartEngineEvents;
import tv.ip.myheart.MyHeartJni;
import tv.ip.myheart.RemoteMessage;
import tv.ip.myheart.VideoBucket;
import tv.ip.platform.NotificationParams;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import tv.ip.my.activities.MyIncomingCallActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.activities.MyInitActivity;
import tv.ip.my.cloudStream.CloudStreamController;
import android.support.v4.app.NotificationManagerCompat;
import tv.ip.my.model.FavoriteChannel;
import tv.ip.my.model.MyUser;
import tv.ip.my.model.ServerHosts;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import com.android.volley.VolleyError;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import tv.ip.my.activities.MyUriActivity;
import tv.ip.my.model.ClsMedia;

/**
 * The application: owns the settings, the stored user, the database and the controllers, and hands
 * their events to the screens that registered as delegates.
 */
public class AppController extends Application implements MyHeartEngineEvents, SponsorController.SponsorEvents {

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
        Fresco.initialize(this);
        mAppSettings = new AppSettings(this);
        mUserConf = new UserConf();
        mUserConf.updateUserInfo(this, mAppSettings);
        mMyServicesController = new MyServicesController();
        mServicesController = new ServicesController(this, mAppSettings);
        mSponsorController = new SponsorController(this, this);
        mSponsorController.initialize();
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocationReceiver, new IntentFilter("SET_LOCATION"));
        if (mAppSettings.getUserInfo().isSharingLocation()) {
            requestLocationUpdates();
        }
    }

    /** The location to share (0, 0 when sharing stops) goes to the services' nearby search. */
    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendLocation(intent.getDoubleExtra("EXTRA_LATITUDE", 0), intent.getDoubleExtra("EXTRA_LONGITUDE", 0));
        }
    };

    private void sendLocation(double latitude, double longitude) {
        mAppSettings.setLastLocation(latitude, longitude);
        mMyServicesController.setLocation(latitude, longitude, null);
    }

    /** While sharing is on, the device's location is sent whenever AppSettings finds it due. */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mAppSettings.getUserInfo().isSharingLocation()
                    && mAppSettings.needUpdateLocation(location.getLatitude(), location.getLongitude())) {
                sendLocation(location.getLatitude(), location.getLongitude());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Listens to the device's location (the last fix known first), once the permission is granted,
     * from each provider that hasSystemLocationEnabled accepts (GPS, network) and the device has.
     */
    public void requestLocationUpdates() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER}) {
                if (!lm.getAllProviders().contains(provider)) {
                    continue;
                }
                lm.requestLocationUpdates(provider, 60000, 0, mLocationListener);
                Location last = lm.getLastKnownLocation(provider);
                if (last != null) {
                    mLocationListener.onLocationChanged(last);
                }
            }
        } catch (SecurityException e) {
            Logger.logException(e);
        }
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
        mSponsorController.start();
        startEngine();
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

    /** The content server; the operator's sponsored one on mobile data where it sponsors the use. */
    public String getStorageServer(boolean chat, boolean file) {
        return mSponsorController.replaceStorageServerUrl(mAppSettings.getContentServer(), chat, file, getChannel(), isCall());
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

    /**
     * A request to the accounts server started that no screen asked for itself. Posted, so that a
     * screen still being created hears it once it is resumed.
     */
    public void postMASRequestStarted(final NotificationParams params) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onMASRequestStarted(params);
                }
            }
        });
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

    /* The engine and the channels ------------------------------------------------------------------*/

    /** Notification ids, by ordinal: 0 is not a valid id for a foreground service, so it is not used. */
    public enum NotificationId {
    UNUSED,
    TRANSMISSION,
    MESSAGE
}

    public enum UserRole {
    USER,
    ADMIN
}

    private static final String ENGINE_TAG = "AppControllerEngine";

    private static final String MAIN_NOTIFICATION_CHANNEL = "main_notification_channel";

    /** The address that MyUriActivity opens: share/channel/<name>[/<key>]. */
    private static final String SHARE_CHANNEL_URI = "cnmebox://share/channel/";

    private MyHeartEngine mEngine;

    private boolean mConnecting;

    private boolean mSignedIn;

    /** Server clock minus this device's clock, from the sign-in. */
    private long mServerTimeOffset;

    private UserRole mUserRole = UserRole.USER;

    private ChannelData mChannelData;

    /** The channel the engine is in, which may differ from mChannel (the one wanted) while switching. */
    private String mEnteredChannel;

    private String mChannelPwd;

    private boolean mChannelPrivate;

    private boolean mMulticast;

    private boolean mAudioOnly;

    private boolean mCameraEnabled = true;

    private boolean mHand;

    private String mCurrentChattingUser;

    private final List<ChannelUser> mMediaUsers = new CopyOnWriteArrayList<>();

    private final Set<String> mOnlineUsers = Collections.synchronizedSet(new HashSet<String>());

    /** Users to call once the call channel is entered, and those called. */
    private final List<String> mPendingInvites = new ArrayList<>();

    private final List<String> mInvitedUsers = new ArrayList<>();

    private Invite mLastInviteClicked;

    private final AtomicLong mMessageSeq = new AtomicLong(System.currentTimeMillis());

    private BroadcastReceiver mHeadsetReceiver;

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    public MyHeartEngine getEngine() {
        if (mEngine == null) {
            // Loads the native library where the CPU has one.
            MyHeartJni.getInstance();
            mEngine = new MyHeartEngine(this, this);
            mEngine.setLogLevel(AppSettings.LOG_LEVEL);
            registerHeadsetReceiver();
        }
        return mEngine;
    }

    /** Signs the user in to the chat server, unless signed in or on the way. */
    public void startEngine() {
        UserInfo userInfo = mAppSettings.getUserInfo();
        if (userInfo == null || !userInfo.isRegistered() || mConnecting || mSignedIn) {
            return;
        }
        mConnecting = true;
        AtomicBoolean sponsored = new AtomicBoolean(false);
        String irmServer = mSponsorController.getIrmServer(getChannel(), isCall(), !mAudioOnly, sponsored);
        int irmPort = mSponsorController.getIrmServerPort(getChannel(), isCall(), !mAudioOnly, sponsored);
        boolean started = getEngine().start(sponsored.get() ? irmServer : mAppSettings.getIrmServer(),
                sponsored.get() ? irmPort : mAppSettings.getIrmServerPort(),
                userInfo.getNick(), userInfo.getPassword(), "", 0, 0, 0, true, mAudioOnly);
        if (!started) {
            mConnecting = false;
            for (AppControllerEvents delegate : mDelegates) {
                delegate.onConnectionFailed();
            }
            return;
        }
        Intent service = new Intent(this, MyMainService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(service);
            } else {
                startService(service);
            }
        } catch (Exception e) {
            Log.e(ENGINE_TAG, "startEngine: service: " + e.getMessage());
        }
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /** Stops the engine and the service that keeps the app alive. */
    public void terminateEngine() {
        if (mEngine != null) {
            mEngine.stop();
            mEngine.terminate();
            mEngine = null;
        }
        mConnecting = false;
        mSignedIn = false;
        mEnteredChannel = null;
        mMediaUsers.clear();
        abandonAudioFocus();
        if (mHeadsetReceiver != null) {
            unregisterReceiver(mHeadsetReceiver);
            mHeadsetReceiver = null;
        }
        stopService(new Intent(this, MyMainService.class));
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NotificationId.TRANSMISSION.ordinal());
        }
    }

    /** The server's clock, as learned at sign-in. */
    public long getCurrentTimeMillis() {
        return System.currentTimeMillis() + mServerTimeOffset;
    }

    public UserRole getUserRole() {
        return mUserRole;
    }

    /**
     * The accounts server for a chat or file feature (the quiz API lives there too); the
     * operator's sponsored one on mobile data where it sponsors the use.
     */
    public String getMasServer(boolean chat, boolean file) {
        String server = mSponsorController.getMasServer(chat, file, getChannel(), isCall());
        return server == null || server.equals(mSponsorController.getDefaultMasServer()) ? mAppSettings.getMasServer() : server;
    }

    /** The notification shown while the app runs in the background without a channel. */
    public static Notification getMainNotification(Context ctx) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(MAIN_NOTIFICATION_CHANNEL,
                    ctx.getString(R.string.main_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(ctx, MyMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(ctx, MAIN_NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_logo_white_36dp)
                .setColor(getColor(ctx, R.color.mainColor))
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(ctx.getString(R.string.main_notification_text))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(contentIntent)
                .build();
    }

    /** A count as the channel screen shows it: 999, 1,2 mil, 3,4 mi. */
    public static String formatNumber(int number) {
        Locale locale = new Locale("pt", "BR");
        if (number < 1000) {
            return String.valueOf(number);
        } else if (number < 1000000) {
            return String.format(locale, "%.1f mil", number / 1000.0);
        }
        return String.format(locale, "%.1f mi", number / 1000000.0);
    }

    /* Channel ---------------------------------------------------------------------------------------*/

    public ChannelData getChannelData() {
        if (mChannelData == null) {
            mChannelData = new ChannelData();
        }
        return mChannelData;
    }

    public void requestEnterChannel(String channel) {
        requestEnterChannel(channel, null);
    }

    /**
     * Enters a channel. Before sign-in this only starts the engine: the screens enter again on
     * onUserSignedIn.
     */
    public void requestEnterChannel(String channel, String password) {
        setChannel(channel);
        if (!mSignedIn) {
            startEngine();
            return;
        }
        getEngine().getCommunicator().requestEnterChannel(channel, password, myNick());
    }

    /** True while the engine is in the channel the app wants. */
    public boolean isInsideChannel() {
        return mEnteredChannel != null && mEnteredChannel.equalsIgnoreCase(getChannel());
    }

    /** Leaves the channel the engine is in; the channel data stays when retainChannelData. */
    public void requestLeaveChannel(boolean retainChannelData) {
        if (mEnteredChannel != null && mEngine != null) {
            mEngine.getCommunicator().requestLeaveChannel();
        }
        mEnteredChannel = null;
        mMediaUsers.clear();
        mHand = false;
        if (!retainChannelData) {
            getChannelData().clear();
        }
    }

    /** As requestLeaveChannel; from outside the channel screen the app is back on the main screen. */
    public void requestLeaveChannel(boolean retainChannelData, boolean insideVideoActivity) {
        requestLeaveChannel(retainChannelData);
        if (!insideVideoActivity) {
            setCurrentState(AppState.MAIN);
        }
    }

    /** Closes the user's own channel or call for everyone in it. */
    public void requestCloseChannel() {
        if (mEnteredChannel != null && mEngine != null) {
            mEngine.getCommunicator().requestCloseChannel(mEnteredChannel, 0);
        }
        mEnteredChannel = null;
        mMediaUsers.clear();
        mHand = false;
    }

    /** Forgets the channel: its name, key, modes, media users and call invites. */
    public void resetChannelData() {
        setChannel(null);
        mChannelPwd = null;
        mChannelPrivate = false;
        mMulticast = false;
        mAudioOnly = false;
        mCameraEnabled = true;
        mHand = false;
        getChannelData().clear();
        mMediaUsers.clear();
        mPendingInvites.clear();
        mInvitedUsers.clear();
    }

    /** Closes the channel screen (answered there by leaving and finishing). */
    public void closeVideoActivity() {
        for (AppControllerEvents delegate : mDelegates) {
            delegate.onNeedClose();
        }
    }

    /** The name of the user's own channel. */
    public String generateChannelName() {
        return myNick() + mAppSettings.getUserChannelSuffix();
    }

    public void requestChannelInfo(String channel) {
        if (mSignedIn) {
            getEngine().getCommunicator().requestChannelInfo(channel);
        }
    }

    /** The channel's chat history, from the offset-th newest message back; answered by onLoadGetMessages. */
    public void requestChannelMessages(int offset) {
        if (mEnteredChannel != null) {
            sendCTCPMessage(AppSettings.CMD_GETMESSAGES + " " + mEnteredChannel + " " + offset,
                    mAppSettings.getPublicPersistentChatServiceNick(), false);
        }
    }

    public void requestChannelModes() {
        if (mSignedIn) {
            getEngine().getCommunicator().requestChannelModes();
        }
    }

    public void requestUserList() {
        if (mSignedIn) {
            getEngine().getCommunicator().requestUserList(mEnteredChannel != null ? mEnteredChannel : getChannel());
        }
    }

    public void requestMediaState() {
        if (mSignedIn) {
            getEngine().getCommunicator().requestMediaState();
        }
    }

    public void requestChannelBanList() {
        if (mEnteredChannel != null) {
            getEngine().getCommunicator().requestChannelBanList(mEnteredChannel);
        }
    }

    /** Asks the channel services whether the channel's tribune is on (TRIBUNE_STATUS). */
    public void tribuneStatus() {
        if (mEnteredChannel != null) {
            sendCTCPMessage("TRIBUNE_STATUS " + mEnteredChannel, mAppSettings.getChannelSearchServiceNick(), false);
        }
    }

    /** The owner of the channel: its "w" mode, or the nick in a personal channel or call name. */
    public String getChannelOwnerNick() {
        String owner = getChannelData().getOwner();
        String channel = getChannel();
        if (owner == null && channel != null) {
            String lower = channel.toLowerCase(Locale.ROOT);
            String userSuffix = mAppSettings.getUserChannelSuffix();
            String callSuffix = mAppSettings.getUserCallChannelSuffix();
            if (lower.endsWith(userSuffix)) {
                owner = channel.substring(0, channel.length() - userSuffix.length());
            } else if (lower.endsWith(callSuffix)) {
                owner = channel.substring(0, channel.length() - callSuffix.length());
            }
        }
        return owner;
    }

    public String getChannelPwd() {
        return mChannelPwd;
    }

    public void setChannelPwd(String password) {
        mChannelPwd = password;
    }

    /** Makes a key for a new private channel. */
    public void setChannelPwd() {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        mChannelPwd = sb.toString();
        mChannelPrivate = true;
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

    /** The owner makes the channel secret with a key (private), or open. */
    public void setChannelVisibility(boolean isPrivate) {
        if (mEnteredChannel == null) {
            return;
        }
        if (isPrivate) {
            if (mChannelPwd == null) {
                setChannelPwd();
            }
            getEngine().getCommunicator().requestSetChannelMode(mEnteredChannel, "+sk", mChannelPwd);
        } else if (getChannelData().isSecretEnabled() || getChannelData().isKeyEnabled()) {
            getEngine().getCommunicator().requestSetChannelMode(mEnteredChannel, "-sk", null);
        }
    }

    public void setChannelTopic(String topic) {
        if (mEnteredChannel != null) {
            getEngine().getCommunicator().requestSetChannelTopic(mEnteredChannel, topic);
        }
    }

    /** Sets or removes channel modes, e.g. ("+m", null) or ("+o", nick). */
    public void setChannelMode(String modes, String values) {
        if (mEnteredChannel != null) {
            getEngine().getCommunicator().requestSetChannelMode(mEnteredChannel, modes, values);
        }
    }

    public boolean isMyChannel() {
        String channel = getChannel();
        return channel != null && channel.equalsIgnoreCase(myNick() + mAppSettings.getUserChannelSuffix());
    }

    public boolean isMyCall() {
        String channel = getChannel();
        return channel != null && channel.equalsIgnoreCase(myNick() + mAppSettings.getUserCallChannelSuffix());
    }

    public boolean isMyChannelOrCall() {
        return isMyChannel() || isMyCall();
    }

    public boolean isCall() {
        String channel = getChannel();
        return channel != null && channel.toLowerCase(Locale.ROOT).endsWith(mAppSettings.getUserCallChannelSuffix());
    }

    /** A user's own channel (named after the user). */
    public boolean isPersonal() {
        String channel = getChannel();
        return channel != null && channel.toLowerCase(Locale.ROOT).endsWith(mAppSettings.getUserChannelSuffix());
    }

    public boolean isMulticast() {
        return mMulticast;
    }

    public boolean isIAmOperator() {
        return getChannelData().isOperator(myNick());
    }

    public boolean isOwner(String nick) {
        return nick != null && nick.equalsIgnoreCase(getChannelOwnerNick());
    }

    public boolean isOperator(String nick) {
        return nick != null && getChannelData().isOperator(nick);
    }

    /** A cloud-stream bot (playlist player), named after the playlist service. */
    public boolean isBot(String nick) {
        String service = mAppSettings.getPlaylistService();
        return nick != null && service != null
                && nick.toLowerCase(Locale.ROOT).startsWith(service.toLowerCase(Locale.ROOT));
    }

    /** Puts a user out of the channel; false when the user may not or the request failed. */
    public boolean requestKick(String targetNick, String targetLogin) {
        if (mEnteredChannel == null || !(isMyChannelOrCall() || isIAmOperator())) {
            return false;
        }
        return getEngine().getCommunicator().requestKick(mEnteredChannel, targetNick);
    }

    /** The user whose private conversation is open, or null. */
    public void setCurrentChattingUser(String nick) {
        mCurrentChattingUser = nick;
    }

    public String getCurrentChattingUser() {
        return mCurrentChattingUser;
    }

    /** Shares the channel's address and topic with another app. */
    public void onShareClick(Activity activity, String topic) {
        String channel = getChannel();
        if (channel == null) {
            return;
        }
        String uri = SHARE_CHANNEL_URI + Uri.encode(channel);
        if (mChannelPrivate && mChannelPwd != null) {
            uri += "/" + Uri.encode(mChannelPwd);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, (topic == null || topic.isEmpty() ? "" : topic + "\n") + uri);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_channel)));
    }

    /* Transmission and reception ---------------------------------------------------------------------*/

    /**
     * Lets a user transmit (the owner or an operator for anyone, a user alone where self voice is
     * on), or stops it; voice gives or takes the channel's voice (+v).
     */
    public void setMediaTx(String nick, boolean enable, boolean voice) {
        if (mEnteredChannel == null || nick == null) {
            return;
        }
        MyHeartCom com = getEngine().getCommunicator();
        com.requestTransmissionWithTarget(nick, enable, enable && !mAudioOnly && mCameraEnabled);
        boolean hasVoice = getChannelData().isVoiceUser(nick);
        if (enable && voice && !hasVoice) {
            com.requestSetChannelMode(mEnteredChannel, "+v", nick);
        } else if ((!enable || !voice) && hasVoice) {
            com.requestSetChannelMode(mEnteredChannel, "-v", nick);
        }
    }

    public void startTx() {
        getEngine().getTransmissor().startTx();
    }

    public void stopTx() {
        if (mEngine != null) {
            mEngine.getTransmissor().stopTx();
        }
    }

    public boolean isTxRunning() {
        return mEngine != null && mEngine.getTransmissor().isRunningTx();
    }

    /** The transmitting user who holds the voice, or null. */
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
        return user != null && nick != null && nick.equalsIgnoreCase(user.getNickname());
    }

    public boolean getHand() {
        return mHand;
    }

    /** Raises the hand to ask to transmit, or lowers it. */
    public void setHand(boolean raised) {
        if (mEnteredChannel != null && getEngine().getCommunicator().requestRaiseHand(raised)) {
            mHand = raised;
        }
    }

    public void toggleHand() {
        setHand(!mHand);
    }

    /** Receives the stream of one media id. */
    public void requestMediaIdRx(int mediaId) {
        if (mSignedIn) {
            getEngine().getReceiver().selectMediaIdRx(mediaId);
        }
    }

    /** Receives the channel's video or not; isVideoRx tells what the engine took. */
    public void setVideoRx(boolean enabled) {
        if (mEngine != null && mEngine.getReceiver().setVideoRx(enabled)) {
            mVideoRx = enabled;
        }
    }

    public void setAudioRx(boolean enabled) {
        if (mEngine != null && mEngine.getReceiver().setAudioRx(enabled)) {
            mAudioRx = enabled;
        }
    }

    public void resumeAudioIO() {
        if (mEngine != null) {
            mEngine.getAudio().resume();
        }
    }

    public void pauseAudioIO() {
        if (mEngine != null) {
            mEngine.getAudio().pause();
        }
    }

    /** Plays the channel's audio again: unmuted, and with the audio focus taken back. */
    public void resumeAudioOutput(boolean unmute, boolean requestFocus) {
        if (mEngine == null) {
            return;
        }
        if (unmute) {
            mEngine.getAudio().unmute();
        }
        if (requestFocus) {
            requestAudioFocus();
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

    public void setCameraEnabled(boolean cameraEnabled) {
        mCameraEnabled = cameraEnabled;
    }

    public boolean isHeadsetConnected() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn());
    }

    /** The channel's audio ended: the audio engine stops and the audio focus is given back. */
    public void onMyHeartAudioSessionFinish() {
        if (mEngine != null) {
            mEngine.getAudio().stop();
        }
        abandonAudioFocus();
    }

    /* Calls ------------------------------------------------------------------------------------------*/

    /** The users to call (CALL or VIDEOCALL) once the user's call channel is entered. */
    public void setPendingInvites(List<String> nicks) {
        mPendingInvites.clear();
        if (nicks != null) {
            mPendingInvites.addAll(nicks);
        }
    }

    /** Calls the pending users to the channel: "CALL|VIDEOCALL <channel> [key]". */
    public void sendPendingInvites() {
        if (mEnteredChannel == null || mPendingInvites.isEmpty()) {
            return;
        }
        String call = mAudioOnly ? mAppSettings.getCtcpCall() : mAppSettings.getCtcpVideoCall();
        String command = call + " " + mEnteredChannel + (mChannelPwd != null ? " " + mChannelPwd : "");
        for (String nick : mPendingInvites) {
            sendCTCPMessage(command, nick, false);
            if (!mInvitedUsers.contains(nick)) {
                mInvitedUsers.add(nick);
            }
        }
        mPendingInvites.clear();
    }

    public int getTotalUserInvited() {
        return mInvitedUsers.size();
    }

    /** The first user called, or to be called once the call channel is entered; null for none. */
    public String getFirstUserInvited() {
        return !mInvitedUsers.isEmpty() ? mInvitedUsers.get(0) : mPendingInvites.isEmpty() ? null : mPendingInvites.get(0);
    }

    /** Tells the called users that the call ended before they answered (USERBUSY, as a reject). */
    public void sendHangupMessageToTargets() {
        for (String nick : mInvitedUsers) {
            sendRejectCallMessage(nick);
        }
        mInvitedUsers.clear();
    }

    /** Tells a caller the user will not answer (USERBUSY). */
    public void sendRejectCallMessage(String nick) {
        sendCTCPMessage(AppSettings.CTRL_CTCP_USERBUSY, nick, false);
    }

    /** The call invite that the user accepted and is entering, or null. */
    public void setLastInviteClicked(Invite invite) {
        mLastInviteClicked = invite;
    }

    /* Messages -----------------------------------------------------------------------------------------*/

    /**
     * Sends a chat text to the channel. Returns its sequence number, which onSendMessageReceived
     * (or onSendMessageError) reports back; -1 when not in a channel.
     */
    public long sendChannelMessage(String text) {
        if (mEnteredChannel == null) {
            return -1;
        }
        long seq = mMessageSeq.incrementAndGet();
        if (!getEngine().getCommunicator().sendPublicMessage(chatText(seq, text))) {
            postSendError(seq);
        }
        return seq;
    }

    /** A control command (CTCP) to a user, or to the channel the engine is in when toChannel. */
    public void sendCTCPMessage(String message, String targetNick, boolean toChannel) {
        if (!mSignedIn || message == null) {
            return;
        }
        char ctcp = (char) mAppSettings.getCtcpPrefix();
        String text = ctcp + message + ctcp;
        if (toChannel) {
            getEngine().getCommunicator().sendPublicMessage(text);
        } else if (targetNick != null) {
            getEngine().getCommunicator().sendPrivateMessage(targetNick, text);
        }
    }

    /** Asks which of the users are signed in; isUserOnline answers from the reply. */
    public void requestCheckOnlineUsers(List<String> nicks) {
        if (mSignedIn && nicks != null && !nicks.isEmpty()) {
            for (String nick : nicks) {
                mOnlineUsers.remove(nick.toLowerCase(Locale.ROOT));
            }
            getEngine().getCommunicator().requestCheckOnlineUsers(nicks.toArray(new String[0]));
        }
    }

    /** Asks which of the followers and the users followed are online, for the badges of the user lists. */
    private void checkRelationsOnline() {
        List<String> nicks = new ArrayList<>();
        for (MyUser user : MyDatabaseHelper.getInstance().getAllFollowerUsers()) {
            nicks.add(user.getNick());
        }
        for (MyUser user : MyDatabaseHelper.getInstance().getAllFollowingUsers()) {
            nicks.add(user.getNick());
        }
        requestCheckOnlineUsers(nicks);
    }

    public boolean isUserOnline(String nick) {
        return nick != null && mOnlineUsers.contains(nick.toLowerCase(Locale.ROOT));
    }

    private String chatText(long seq, String text) {
        return (char) mAppSettings.getChatPrefix() + String.valueOf(seq) + " " + text;
    }

    private void postSendError(final long seq) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onSendMessageError(seq, 0);
                }
            }
        });
    }

    private String myNick() {
        UserInfo userInfo = mAppSettings.getUserInfo();
        return userInfo == null ? null : userInfo.getNick();
    }

    /* Audio focus and headset --------------------------------------------------------------------------*/

    private void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        if (mAudioFocusListener == null) {
            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        if (mEngine != null) {
                            mEngine.getAudio().unmute();
                        }
                        for (AppControllerEvents delegate : mDelegates) {
                            delegate.onAudioFocusGain();
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                            || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        if (mEngine != null) {
                            mEngine.getAudio().mute();
                        }
                        for (AppControllerEvents delegate : mDelegates) {
                            delegate.onAudioFocusLost();
                        }
                    }
                }
            };
        }
        audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && mAudioFocusListener != null) {
            audioManager.abandonAudioFocus(mAudioFocusListener);
        }
    }

    private void registerHeadsetReceiver() {
        if (mHeadsetReceiver != null) {
            return;
        }
        mHeadsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isInitialStickyBroadcast()) {
                    return;
                }
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onHeadsetPlugged(plugged);
                }
            }
        };
        registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    /* MyHeartEngineEvents: the engine's reports ---------------------------------------------------------*/

    @Override
    public void onMyHeartEngineConnecting() {
        mConnecting = true;
        for (AppControllerEvents delegate : mDelegates) {
            delegate.onStartingEngine();
        }
    }

    @Override
    public void onMyHeartEngineStarted() {
        if (DEBUG) {
            Log.d(ENGINE_TAG, "onMyHeartEngineStarted");
        }
    }

    @Override
    public void onMyHeartEngineStartFail(int errCode) {
        Log.e(ENGINE_TAG, "onMyHeartEngineStartFail: " + errCode);
        mConnecting = false;
        mSignedIn = false;
        for (AppControllerEvents delegate : mDelegates) {
            delegate.onConnectionFailed();
        }
    }

    /** The connection was lost: the engine tries again on its own. */
    @Override
    public void onMyHeartEngineTimeout() {
        mSignedIn = false;
        mConnecting = true;
        mEnteredChannel = null;
        for (AppControllerEvents delegate : mDelegates) {
            delegate.onOffline();
        }
    }

    @Override
    public void onMyHeartEngineMessage(final RemoteMessage message) {
        if (message == null) {
            return;
        }
        // The engine calls on its own thread: the screens get the message on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    handleEngineMessage(message);
                } catch (JSONException e) {
                    Logger.logException(e);
                }
            }
        });
    }

    @Override
    public void onMyHeartVideoData(VideoBucket bucket) {
        for (AppControllerEvents delegate : mDelegates) {
            delegate.onVideoData(bucket);
        }
    }

    /** The channel's audio starts: the audio focus is taken and the audio engine started. */
    @Override
    public void onMyHeartAudioSessionInit() {
        requestAudioFocus();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int sampleRate = 48000;
        int frames = 256;
        if (audioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sampleRate = parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE), sampleRate);
            frames = parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER), frames);
        }
        getEngine().getAudio().start(sampleRate, frames, 1, AudioManager.MODE_IN_COMMUNICATION, true, true);
    }

    @Override
    public boolean usingJavaInputAudio() {
        return mAppSettings.getAudioInputType() == AppSettings.AudioInputType.JAVA_AUDIO_INPUT;
    }

    @Override
    public boolean isAudioInitialized() {
        return mEngine != null && mEngine.getAudio().isInitialized();
    }

    @Override
    public void onAudioStarted(int sampleRate, int channelCount, boolean useJavaAudio) {
        if (useJavaAudio && mEngine != null) {
            mEngine.getAudio().startJavaInput(sampleRate, channelCount);
        }
    }

    @Override
    public void onMyHeartEngineLog(String message, int level) {
        if (level <= AppSettings.LOG_LEVEL) {
            Log.println(level <= 2 ? Log.ERROR : Log.DEBUG, ENGINE_TAG, message);
        }
    }

    @Override
    public void onMyHeartTxProfileChanged() {
        for (AppControllerEvents delegate : mDelegates) {
            delegate.onTxProfileChanged();
        }
    }

    @Override
    public void onMyHeartChannelLeft() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mEnteredChannel = null;
                mMediaUsers.clear();
            }
        });
    }

    /** The screens get the jitter buffer time and how much of it is filled, in percent. */
    @Override
    public void onMyHeartEngineNotifyRebuffer(int streamTimestampMs, int rebufferTimeMs) {
        int target = Math.abs(mAppSettings.getJitterBufferTime());
        if (target == 0) {
            target = 1000;
        }
        int percent = (int) Math.min(100L, Math.max(0L, rebufferTimeMs * 100L / target));
        for (AppControllerEvents delegate : mDelegates) {
            delegate.onMyHeartEngineNotifyRebuffer(target, percent);
        }
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /* The chat server's messages ---------------------------------------------------------------------------*/

    private void handleEngineMessage(RemoteMessage message) throws JSONException {
        JSONObject data = message.getData() != null ? message.getData() : new JSONObject();
        if (DEBUG) {
            Log.d(ENGINE_TAG, "message: " + message.getCmd() + " " + data);
        }
        switch (message.getSrvType()) {
            case REMOTE_SRV_MESSAGE_USERSIGNEDIN: {
                mConnecting = false;
                mSignedIn = true;
                long ts = data.optLong("ts", 0);
                mServerTimeOffset = ts > 0 ? ts - System.currentTimeMillis() : 0;
                mUserRole = "admin".equalsIgnoreCase(data.optString("role")) ? UserRole.ADMIN : UserRole.USER;
                mAppSettings.setHasGlassPrivileges(data.optBoolean("glass"));
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onUserSignedIn(data.optLong("uid"));
                }
                checkRelationsOnline();
                break;
            }
            case REMOTE_SRV_MESSAGE_AUTHERROR:
                mConnecting = false;
                mSignedIn = false;
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onConnectionFailed();
                }
                break;
            case REMOTE_SRV_MESSAGE_ENTERCHANNEL: {
                String channel = data.optString("channel", null);
                int result = data.optInt("result", -1);
                if (result == 0 || result == 100) {
                    if (result == 0) {
                        getChannelData().clear();
                        mMediaUsers.clear();
                    }
                    mEnteredChannel = channel;
                    mMulticast = data.optBoolean("multicast", false);
                } else {
                    mEnteredChannel = null;
                }
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onEnterChannel(channel, result, data.optInt("tx_state", 0));
                }
                break;
            }
            case REMOTE_SRV_MESSAGE_CHANNELMODES:
                handleChannelModes(data);
                break;
            case REMOTE_SRV_MESSAGE_CHANNEL_TOPIC:
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onChannelTopic(data.optString("topic", ""));
                }
                break;
            case REMOTE_SRV_MESSAGE_USERLIST: {
                List<ChannelUser> users = channelUsers(data.optJSONArray("users"));
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onUserList(new ArrayList<>(users));
                }
                break;
            }
            case REMOTE_SRV_MESSAGE_SRV_CHANNEL_BAN_LIST: {
                List<ChannelUser> users = channelUsers(data.optJSONArray("users"));
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onChannelBanList(new ArrayList<>(users));
                }
                break;
            }
            case REMOTE_SRV_MESSAGE_USERJOIN:
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onUserJoin(data.optString("nick"));
                }
                break;
            case REMOTE_SRV_MESSAGE_USERLEAVE: {
                String reason = data.optString("reason");
                NotificationParams.ChannelLeftReason leftReason = "kick".equalsIgnoreCase(reason)
                        ? NotificationParams.ChannelLeftReason.CHANNEL_LEFT_REASON_KICK
                        : "kill".equalsIgnoreCase(reason)
                        ? NotificationParams.ChannelLeftReason.CHANNEL_LEFT_REASON_KILL
                        : NotificationParams.ChannelLeftReason.CHANNEL_LEFT_REASON_PART;
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onUserLeave(data.optString("nick"), leftReason);
                }
                break;
            }
            case REMOTE_SRV_MESSAGE_KICKED:
                mEnteredChannel = null;
                mMediaUsers.clear();
                mHand = false;
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onKicked(data.optString("channel"), data.optString("by"));
                }
                break;
            case REMOTE_SRV_MESSAGE_PRIVMSG:
                handleText(data);
                break;
            case REMOTE_SRV_MESSAGE_MEDIASTATE: {
                List<ChannelUser> users = channelUsers(data.optJSONArray("users"));
                mMediaUsers.clear();
                mMediaUsers.addAll(users);
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onMediaStateChange(new ArrayList<>(users));
                }
                break;
            }
            case REMOTE_SRV_MESSAGE_TXSTATE:
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onTxStateChange(data.optBoolean("tx"), data.optBoolean("voice"));
                }
                break;
            case REMOTE_SRV_MESSAGE_MEDIAIDRX:
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onMessageMediaIdRx(data.optInt("media_id"));
                }
                break;
            case REMOTE_SRV_MESSAGE_CHANNEL_INFO:
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onChannelInfo(data.optString("channel"), data.optInt("followers"), data.optInt("users"));
                }
                break;
            case REMOTE_SRV_MESSAGE_NOTIFY_ONLINE_USERS: {
                JSONArray users = data.optJSONArray("users");
                for (int i = 0; users != null && i < users.length(); i++) {
                    setUserOnline(users.getString(i), true);
                }
                break;
            }
            case REMOTE_SRV_MESSAGE_FTP_SESSION_START:
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onFtpSessionStart(data.optInt("media_id"), data.optString("server_ip"),
                            data.optString("username"), data.optString("file_path"), data.optBoolean("overwrite"),
                            data.optString("ftp_username"), data.optInt("ftp_port"));
                }
                break;
            case REMOTE_SRV_MESSAGE_FTP_SESSION_STOP:
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onFtpSessionStop(data.optInt("media_id"));
                }
                break;
            case REMOTE_SRV_MESSAGE_TXSTATS:
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onMessageTxStats((float) data.optDouble("count", 0));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies mode changes {channel, full, modes: [{mode, add, value}]} to the channel data and
     * tells the screens one change at a time. A full list replaces the modes; the notification and
     * tribune settings, which come from elsewhere, stay.
     */
    private void handleChannelModes(JSONObject data) throws JSONException {
        ChannelData channelData = getChannelData();
        if (data.optBoolean("full")) {
            boolean notification = channelData.isNotificationEnabled();
            int period = channelData.getNotificationPeriod();
            boolean tribune = channelData.isTribuneEnabled();
            int tribuneDuration = channelData.getTribuneDuration();
            channelData.clear();
            channelData.setNotificationEnabled(notification);
            channelData.setNotificationPeriod(period);
            channelData.setTribuneEnabled(tribune);
            channelData.setTribuneDuration(tribuneDuration);
        }
        JSONArray modes = data.optJSONArray("modes");
        for (int i = 0; modes != null && i < modes.length(); i++) {
            JSONObject change = modes.getJSONObject(i);
            String mode = change.optString("mode");
            boolean add = change.optBoolean("add");
            String value = change.isNull("value") ? null : change.optString("value");
            if (add) {
                channelData.addMode(mode, value);
            } else {
                channelData.removeMode(mode, value);
            }
            for (AppControllerEvents delegate : mDelegates) {
                delegate.onChannelMode(add, !add, mode, value);
            }
        }
    }

    /**
     * A text {from, target, channel, text, id, ts[, notice][, history]}: a CTCP command, or a chat
     * text ("\u0005<seq> <text>"). The server's echo of the user's own text confirms the sending.
     */
    private void handleText(JSONObject data) {
        String from = data.optString("from");
        String target = data.optString("target");
        String text = data.optString("text");
        boolean toChannel = data.optBoolean("channel");
        boolean mine = from.equalsIgnoreCase(myNick());
        char ctcp = (char) mAppSettings.getCtcpPrefix();
        char chat = (char) mAppSettings.getChatPrefix();

        if (text.length() > 1 && text.charAt(0) == ctcp) {
            String command = text.substring(1, text.charAt(text.length() - 1) == ctcp ? text.length() - 1 : text.length());
            // the server's copy of the user's own command is not for the user
            if (!mine) {
                handleCtcp(from, toChannel ? target : null, command);
            }
            return;
        }

        long seq = 0;
        if (text.length() > 1 && text.charAt(0) == chat) {
            int space = text.indexOf(' ');
            seq = parseLong(space < 0 ? text.substring(1) : text.substring(1, space));
            text = space < 0 ? "" : text.substring(space + 1);
        }
        if (mine && !data.optBoolean("history")) {
            // the server took my text; a private one is SENT already (sendPrivateMessage)
            if (toChannel) {
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onSendMessageReceived(seq, data.optLong("id"));
                }
            }
            return;
        }
        NotificationParams params = new NotificationParams(NotificationParams.NotificationType.NOTIFICATION_CHAT);
        params.setFrom(from);
        String[] media = text.length() > 1 && text.charAt(0) == MEDIA_PREFIX ? text.substring(1).split(" ", 3) : null;
        if (media != null && media.length == 3) {
            params.setMediaType(NotificationParams.NotificationMediaType.fromInt(parseInt(media[0], 0)).ordinal());
            params.setMediaUrl(mAppSettings.getFileUri(media[1]));
            text = media[2];
        }
        params.setText(text);
        params.setConferenceId(toChannel ? target : null);
        params.setSeq(seq);
        params.setNotice(data.optBoolean("notice"));
        params.setTimestamp(data.optLong("ts"));
        params.setMyMessage(mine);
        if (!toChannel) {
            // to a group the target is the group's id, to me my nick
            boolean isGroup = !target.isEmpty() && !target.equalsIgnoreCase(myNick());
            params.setGroupMessage(isGroup);
            params.setGroupId(isGroup ? target : null);
            long ts = params.getTimestamp() > 0 ? params.getTimestamp() : getCurrentTimeMillis();
            if (!mine && !params.isNotice()
                    && receivePrivateMessage(from, isGroup ? target : from, isGroup, seq, params, ts) < 0) {
                // already kept (a repeated delivery): acknowledged again, not shown again
                return;
            }
        }
        for (AppControllerEvents delegate : mDelegates) {
            delegate.onNotification(params);
        }
    }

    /** Handles the commands meant for the app itself, then hands every command to the screens. */
    private void handleCtcp(String from, String channel, String command) {
        String[] args = command.split("[ " + CTCP_MARK + "]");
        String name = args[0];
        long seq = args.length > 1 ? parseLong(args[1]) : 0;

        if (channel == null && args.length > 1 && (name.equalsIgnoreCase(mAppSettings.getCtcpCall())
                || name.equalsIgnoreCase(mAppSettings.getCtcpVideoCall()))) {
            // a call from the engine: "CALL|VIDEOCALL <channel> [key]", handled as a call push
            try {
                JSONObject call = new JSONObject().put("type", "call").put("id", from + "-" + getCurrentTimeMillis())
                        .put("ts", getCurrentTimeMillis()).put("contact", new JSONObject().put("nick", from))
                        .put("proposal", new JSONObject().put("channel", args[1]).put("pwd", args.length > 2 ? args[2] : null)
                                .put("media", name.equalsIgnoreCase(mAppSettings.getCtcpCall()) ? "audio" : "video"));
                handlePushMessages(call, false);
            } catch (JSONException e) {
                Logger.logException(e);
            }
        } else if (channel == null && name.equalsIgnoreCase(AppSettings.CTRL_CTCP_USERBUSY)) {
            // the caller hung up before the answer
            Invite ringing = MyDatabaseHelper.getInstance().getLastNewCallInvite();
            if (ringing != null && ringing.getSource() != null && ringing.getSource().equalsIgnoreCase(from)) {
                cancelCallInvite(ringing.getId());
            }
        } else if (channel == null && (name.equalsIgnoreCase(mAppSettings.getCtcpPrivMsgAck())
                || name.equalsIgnoreCase(mAppSettings.getCtcpPrivMsgReadAck())
                || name.equalsIgnoreCase(mAppSettings.getCtcpPrivMsgReadRangeAck())
                || name.equalsIgnoreCase(mAppSettings.getCtcpPrivMsgError()))) {
            handleMessageAck(from, name, seq);
        } else if (name.equalsIgnoreCase(AppSettings.CMD_GETMESSAGES)) {
            for (AppControllerEvents delegate : mDelegates) {
                delegate.onLoadGetMessages((int) seq);
            }
        } else if (name.equalsIgnoreCase("TRIBUNE_STATUS") && args.length > 2) {
            getChannelData().setTribuneEnabled(seq == 1);
            getChannelData().setTribuneDuration((int) parseLong(args[2]));
        } else if (name.equalsIgnoreCase("TRIBUNE_PLAY")) {
            for (AppControllerEvents delegate : mDelegates) {
                delegate.onTribunePlay((int) seq);
            }
        } else if (name.equalsIgnoreCase(AppSettings.CMD_CHANNEL_BANNER) && command.indexOf(' ') > 0) {
            try {
                Banner banner = Banner.fromJson(new JSONObject(command.substring(command.indexOf(' ') + 1)));
                for (AppControllerEvents delegate : mDelegates) {
                    delegate.onReceiveBanner(banner);
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }

        NotificationParams params = new NotificationParams(NotificationParams.NotificationType.NOTIFICATION_CTCP);
        params.setFrom(from);
        params.setText(command);
        params.setConferenceId(channel);
        params.setSeq(seq);
        for (AppControllerEvents delegate : mDelegates) {
            delegate.onNotification(params);
        }
    }

    private List<ChannelUser> channelUsers(JSONArray array) throws JSONException {
        List<ChannelUser> users = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            Object item = array.get(i);
            if (item instanceof JSONObject) {
                JSONObject json = (JSONObject) item;
                ChannelUser user = new ChannelUser(json.optString("nick"));
                user.setOwner(json.optBoolean("owner"));
                user.setOperator(json.optBoolean("op"));
                user.setMediaVoice(json.optBoolean("voice"));
                user.setTxEnabled(json.optBoolean("tx"));
                user.setMediaId(json.optInt("media_id"));
                user.setAppSharingId(json.optInt("app_sharing_id"));
                user.setMediaVoiceRequest(json.optBoolean("hand"));
                users.add(user);
            } else {
                users.add(new ChannelUser(String.valueOf(item)));
            }
        }
        return users;
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private SponsorController mSponsorController;

    private boolean mNeedRestartSponsorController;

    private String mFriend;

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
        if (nick == null || !Fresco.hasBeenInitialized()) {
            return;
        }
        Fresco.getImagePipeline().evictFromCache(
                Uri.parse(getInstance().getAppSettings().getUserAvatarFullUri(nick)));
    }

    /** True when a location provider (GPS or network) is switched on. */
    public boolean hasSystemLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        try {
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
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

    /**
     * Starts the sponsor controller again, so that it reads the current permission state and asks
     * for the operator's settings. Still without the permission, it is not asked for again until
     * the user turns it on in the profile.
     */
    public void restartSponsorController() {
        mNeedRestartSponsorController = false;
        mSponsorController.terminate();
        SponsorController restarted = new SponsorController(this, this);
        restarted.initialize();
        mSponsorController = restarted;
        mSponsorController.start();
        if (mSponsorController.initWithoutPermission()) {
            MyDatabaseHelper.getInstance().setConfigValue(DISABLE_PHONE_STATE_PERMISSION, "1");
        }
    }

    /* SponsorController.SponsorEvents: sponsored (zero-rated) data on mobile networks ---------------*/

    private static final String DISABLE_PHONE_STATE_PERMISSION = "DISABLE_PHONE_STATE_PERMISSION";

    @Override
    public ServerHosts getDefaultServerHosts() {
        return new ServerHosts(mAppSettings.getIrmServer(), mAppSettings.getIrmServerPort(),
                mAppSettings.getMasServer(), mAppSettings.getContentServer());
    }

    @Override
    public void changeToSponsoredServers(String host, String mas, String content) {
        mAppSettings.setSponsoredEnabled(true);
        mSponsorController.setCurrentIrmServer(host, mSponsorController.getIrmServerPort(getChannel(), isCall(),
                !mAudioOnly, new AtomicBoolean()));
        mSponsorController.setCurrentContentServer(content);
    }

    @Override
    public void changeToDefaultServers() {
        mAppSettings.setSponsoredEnabled(false);
        mSponsorController.setCurrentIrmServer(mSponsorController.getDefaultIrmServer(), mSponsorController.getDefaultIrmServerPort());
        mSponsorController.setCurrentContentServer(mSponsorController.getDefaultContentServer());
    }

    /**
     * The operator's settings arrived: the servers follow what is sponsored now (the channel, or
     * chat and control), and on mobile data of an operator that sponsors something the screens
     * show whether this use is sponsored.
     */
    @Override
    public void updateConnection() {
        AtomicBoolean sponsored = new AtomicBoolean(false);
        String irmServer = mSponsorController.getIrmServer(getChannel(), isCall(), !mAudioOnly, sponsored);
        if (sponsored.get()) {
            changeToSponsoredServers(irmServer, mSponsorController.getMasServer(true, false, getChannel(), isCall()),
                    mSponsorController.getStorageServer(true, true, getChannel(), isCall()));
        } else {
            changeToDefaultServers();
        }
        String operator = mSponsorController.getCurrentOperatorName();
        if (isOnMobileData() && operator != null && !operator.isEmpty()) {
            mAppSettings.setEligibleForSponsor(true);
            for (AppControllerEvents delegate : mDelegates) {
                delegate.showSponsoredNotification(sponsored.get(), mSponsorController.isTrustable(), operator);
            }
        }
    }

    /**
     * The network changed. On mobile data without the phone-state permission the operator is
     * unknown: the screens ask for it (needRestartSponsor), unless the user declined it before.
     */
    @Override
    public void onNetworkChange() {
        if (isOnMobileData() && mSponsorController.initWithoutPermission()
                && MyDatabaseHelper.getInstance().getConfigStringValue(DISABLE_PHONE_STATE_PERMISSION) == null) {
            mAppSettings.setEligibleForSponsor(true);
            mNeedRestartSponsorController = true;
            for (AppControllerEvents delegate : mDelegates) {
                delegate.needRestartSponsor();
            }
        }
        updateConnection();
    }

    private boolean isOnMobileData() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Remembers who invited the user (the reference of a share/invite link). */
    public void setFriend(String ref) {
        mFriend = ref;
    }

    public String getFriend() {
        return mFriend;
    }

    /** Stops the ringing of an incoming call; markRead also marks its invite as read. */
    public void closeCallNotification(boolean markRead) {
        closeCallNotification(markRead, false);
    }

    /**
     * The call that rings stops: its notification goes, the caller hears a reject when the user
     * turned it down (markRead), and the incoming-call screen hears CALL_CANCEL (EXTRA_CANCEL =
     * markRead); a call that came from that broadcast (fromReceiver) sends nothing more.
     */
    public void closeCallNotification(boolean markRead, boolean fromReceiver) {
        Invite ringing = MyDatabaseHelper.getInstance().getInvite(mCallInviteId);
        mCallInviteId = null;
        if (ringing != null) {
            NotificationManagerCompat.from(this).cancel(ringing.getId().hashCode());
            if (markRead && !fromReceiver) {
                sendRejectCallMessage(ringing.getSource());
            }
        }
        if (fromReceiver) {
            return;
        }
        Intent intent = new Intent("CALL_CANCEL");
        intent.putExtra("EXTRA_CANCEL", markRead);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private CloudStreamController mCloudStreamController;

    private boolean mHasDecoderH264;

    private boolean mHasDecoderH265;

    private boolean mWebChatEnabled;

    /** The cloud-stream client (library, playlist, bot), made on first use. */
    public synchronized CloudStreamController getCloudStreamController() {
        if (mCloudStreamController == null) {
            mCloudStreamController = new CloudStreamController(mMyServicesController);
        }
        return mCloudStreamController;
    }

    /** Hands an upload's progress (percent) to the screens; call on the main thread. */
    public void notifyCloudStreamUpload(ClsMedia media, int progress) {
        for (AppControllerEvents delegate : mDelegates) {
            delegate.onCloudStreamUpload(media, progress);
        }
    }

    /** The URL to fetch stored content from: on the sponsored content host where that applies. */
    public String replaceStorageServerUrl(String url) {
        return url == null ? null : mSponsorController.replaceStorageServerUrl(url, true, true, getChannel(), isCall());
    }

    /** Whether the video engine decodes H.264 with the device's hardware decoder. */
    public void setHasDecoderH264(boolean hasDecoder) {
        mHasDecoderH264 = hasDecoder;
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

    private static final String TAG_CHAT = "CHATLOG";

    /** A call whose push is older than this no longer rings: it is a missed call. */
    private static final long CALL_RING_MAX_AGE_MS = 60000;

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

    /** True during a call (audio in communication mode): chat audio then plays on the call's stream. */
    public boolean forceCommunicationMode() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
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
     * Keeps my text message to target (a nick, or a group id when isGroup) and sends it as
     * "\u0005<seq> <text>", seq being its local seq, which the receivers' acks name. It is SENT
     * when the engine takes it, SNDERROR when not; acks move it to DELIVERED and READ.
     */
    public ChatMessage sendPrivateMessage(String target, String text, boolean isGroup) {
        MyDatabaseHelper db = MyDatabaseHelper.getInstance();
        long seq = db.addMessage(0, target, isGroup, myNick(), text,
                NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_TEXT.ordinal(),
                getCurrentTimeMillis(), NotificationParams.NotificationStatus.NOTIFICATION_STATUS_NONE.ordinal(),
                true, true);
        deliverPrivateMessage(seq, target, text);
        return db.getMessage(seq);
    }

    private void deliverPrivateMessage(long seq, String target, String text) {
        boolean sent = text != null && mSignedIn && getEngine().getCommunicator().sendPrivateMessage(target, chatText(seq, text));
        if (!mSignedIn) {
            startEngine();
        }
        NotificationParams.NotificationStatus status = sent ? NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SENT
                : NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SNDERROR;
        MyDatabaseHelper.getInstance().setMessageStatus(seq, status.ordinal());
        notifyStatusChange(seq, status, false);
    }

    /**
     * Keeps my message of a file (type: a NotificationMediaType ordinal) to target and uploads the
     * file; once uploaded it is sent as a text that names it (mediaText).
     */
    public ChatMessage sendPrivateFile(final String target, File file, int type, boolean isGroup) {
        MyDatabaseHelper db = MyDatabaseHelper.getInstance();
        final long seq = db.addMessage(0, target, isGroup, myNick(), file.getName(), type, getCurrentTimeMillis(),
                NotificationParams.NotificationStatus.NOTIFICATION_STATUS_NONE.ordinal(), true, true);
        db.setMessageMedia(seq, file.getAbsolutePath(), null);
        uploadChatFile(file, type, new ChatFileUpload() {
            @Override
            public void done(String mediaText) {
                deliverPrivateMessage(seq, target, mediaText);
            }
        });
        return db.getMessage(seq);
    }

    /** Sends a file to the channel as sendChannelMessage sends a text, once it is uploaded. */
    public long sendChannelFile(File file, int type) {
        if (mEnteredChannel == null) {
            return -1;
        }
        final long seq = mMessageSeq.incrementAndGet();
        uploadChatFile(file, type, new ChatFileUpload() {
            @Override
            public void done(String mediaText) {
                if (mediaText == null || !getEngine().getCommunicator().sendPublicMessage(chatText(seq, mediaText))) {
                    postSendError(seq);
                }
            }
        });
        return seq;
    }

    /** Told of an uploaded chat file: the text that names it, or null when the upload failed. */
    private interface ChatFileUpload {
        void done(String mediaText);
    }

    /** A media message's text after its seq: "\u0003<type> <file id> <file name>". */
    private static final char MEDIA_PREFIX = 3;

    private void uploadChatFile(final File file, final int type, final ChatFileUpload listener) {
        mServicesController.uploadFile(file, 0L, new tv.ip.platform.http.ResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response, int tag) throws JSONException {
                String id = response.getJSONObject("body").getString("id");
                listener.done(MEDIA_PREFIX + String.valueOf(type) + " " + id + " " + file.getName());
            }

            @Override
            public void onError(VolleyError error, Object response, int tag) {
                listener.done(null);
            }
        });
    }

    /**
     * Fetches the file of a media message from the content server into the app's downloads folder,
     * then tells the screens: onMediaDownloadCompleted, or onMediaDownloadFailed, with
     * wasDownloadFailed() when the server no longer has the file.
     */
    public void downloadMedia(final ChatMessage message) {
        final File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                Uri.parse(message.getMediaUrl()).getLastPathSegment() + "_" + new File(message.getText()).getName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                try {
                    HttpURLConnection connection = (HttpURLConnection)
                            new URL(replaceStorageServerUrl(message.getMediaUrl())).openConnection();
                    code = connection.getResponseCode();
                    if (code == 200) {
                        try (InputStream in = connection.getInputStream();
                             OutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[8192];
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                        }
                    }
                } catch (IOException e) {
                    Logger.logException(e);
                    code = 0;
                }
                final boolean downloaded = code == 200;
                final boolean gone = code == 404;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloaded) {
                            message.setMediaPath(file.getAbsolutePath());
                            if (!message.isChannelMessage()) {
                                MyDatabaseHelper.getInstance().setMessageMedia(message.getSeq(), file.getAbsolutePath(), message.getMediaUrl());
                            }
                        }
                        message.setFailedDownload(gone);
                        for (AppControllerEvents delegate : mDelegates) {
                            if (downloaded) {
                                delegate.onMediaDownloadCompleted(message);
                            } else {
                                delegate.onMediaDownloadFailed(message);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Keeps a received message and acknowledges it to its sender; a media message's file is
     * fetched where canDownloadAttachment allows. Returns its seq, or -1 when it was kept already.
     */
    private long receivePrivateMessage(String from, String target, boolean isGroup, long remoteSeq, NotificationParams params, long ts) {
        MyDatabaseHelper db = MyDatabaseHelper.getInstance();
        if (remoteSeq > 0 && from != null) {
            sendCTCPMessage(mAppSettings.getCtcpPrivMsgAck() + " " + remoteSeq, from, false);
            if (db.hasReceivedMessage(from, remoteSeq)) {
                return -1;
            }
        }
        if (isGroup && db.getGroup(target) == null) {
            storeGroupProfile(target, params);
        }
        long seq = db.addMessage(remoteSeq, target, isGroup, from, params.getText(), params.getMediaType(), ts,
                NotificationParams.NotificationStatus.NOTIFICATION_STATUS_DELIVERED.ordinal(), false, false);
        if (params.getMediaUrl() != null) {
            db.setMessageMedia(seq, null, params.getMediaUrl());
            if (mAppSettings.canDownloadAttachment(getContext(), params)) {
                downloadMedia(db.getMessage(seq));
            }
        }
        return seq;
    }

    /**
     * Stores a group's name (its conversation's too) and members, from its profile on the services,
     * then hands the message that named it (params) to the screens again, so they show the name.
     */
    private void storeGroupProfile(final String groupId, final NotificationParams params) {
        mMyServicesController.getGroupProfile(groupId, true, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                JSONObject body = ((JSONObject) response).getJSONObject("body");
                JSONArray members = body.getJSONArray("members");
                List<String> nicks = new ArrayList<>();
                for (int i = 0; i < members.length(); i++) {
                    nicks.add(members.getString(i));
                }
                MyDatabaseHelper db = MyDatabaseHelper.getInstance();
                db.setGroup(groupId, body.getString("name"), false);
                db.setGroupUsers(groupId, nicks);
                db.setConversationName(groupId, true, body.getString("name"));
                postNotification(params);
            }
        });
    }

    /** PRIVMSGACK, PRIVMSGREADACK, PRIVMSGREADRANGEACK or PRIVMSGERROR from a user, naming my message's seq. */
    private void handleMessageAck(String from, String command, long seq) {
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
                db.setGroupMessageStatus(message.getTargetUser(), seq, from, delivered, now);
                notifyGroupMessageConfirm();
            }
            if (db.setMessageStatus(seq, delivered)) {
                notifyStatusChange(seq, NotificationParams.NotificationStatus.NOTIFICATION_STATUS_DELIVERED, false);
            }
        } else if (command.equalsIgnoreCase(mAppSettings.getCtcpPrivMsgReadAck())) {
            if (message.isGroup()) {
                db.setGroupMessageStatus(message.getTargetUser(), seq, from, read, now);
                notifyGroupMessageConfirm();
            }
            if (db.setMessageStatus(seq, read)) {
                notifyStatusChange(seq, NotificationParams.NotificationStatus.NOTIFICATION_STATUS_READ, false);
            }
        } else if (command.equalsIgnoreCase(mAppSettings.getCtcpPrivMsgReadRangeAck())) {
            if (message.isGroup()) {
                for (ChatMessage mine : db.getMyMessagesUpTo(seq)) {
                    db.setGroupMessageStatus(message.getTargetUser(), mine.getSeq(), from, read, now);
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
            sendCTCPMessage(command + " " + entry.getValue()[0], entry.getKey(), false);
        }
    }

    /**
     * Logs a services error; an answer that the user is not signed in (401) tells the screens so. A
     * 403 only refuses that action (a follow of a user who blocked the user, a group not joined).
     */
    public void parseServicesErrorMessages(ResponseError error, NotificationParams.NotificationType type, Object extra) {
        Logger.log("SERVICESLOG", "error " + type + ": " + (error == null ? "null" : error.getCode() + " " + error.getMessage()));
        if (error != null && error.getCode() == 401) {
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
     * A push (fromPush) or a pending message of the services, as PeopleApi keeps them: "call" (media
     * audio or video) rings the incoming call screen, or is refused as busy while in a channel or
     * ringing; "activity" (media live) is a live invite with its notification; "cancel" ends the
     * call of that id, which is then a missed call; "follow" (the contact is the new follower) is a
     * friend notification, which opens the friend link. Each invite is kept once.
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
        // a call names its channel as a proposal, a live channel ("activity") as a link
        JSONObject proposal = data.has("proposal") ? data.optJSONObject("proposal") : data.optJSONObject("link");
        String source = optText(contact, "nick");
        if (source == null || MyDatabaseHelper.getInstance().getInvite(id) != null) {
            return;
        }
        if (type.equalsIgnoreCase("follow")) {
            Invite invite = new Invite(id, Invite.TYPE_FRIEND, source, optText(contact, "name"), "", null, null, null,
                    data.optLong("ts", getCurrentTimeMillis()), Invite.STATUS_NEW);
            MyDatabaseHelper.getInstance().addInvite(invite);
            showFriendNotification(invite);
            return;
        }
        if (proposal == null) {
            return;
        }
        String media = proposal.optString("media");
        int inviteType = media.equals("audio") ? Invite.TYPE_AUDIO_CALL
                : media.equals("video") ? Invite.TYPE_VIDEO_CALL : Invite.TYPE_LIVE;
        String sourceName = optText(contact, "name");
        Invite invite = new Invite(id, inviteType, source, sourceName, optText(proposal, "channel"),
                optText(proposal, "pwd"), optText(proposal, "topic"), optText(proposal, "group_id"),
                data.optLong("ts", getCurrentTimeMillis()), Invite.STATUS_NEW);
        if (invite.getChannel() == null) {
            return;
        }
        MyDatabaseHelper.getInstance().addInvite(invite);
        if (sourceName != null) {
            MyDatabaseHelper.getInstance().setName(source, sourceName);
        }

        // Already in a channel or ringing: busy.
        boolean busy = mChannel != null || mCallInviteId != null;
        if (inviteType == Invite.TYPE_LIVE) {
            showInviteNotification(invite);
        } else if (ringsAlready(invite)) {
            // the same call came by push and from the engine: it rings once
            MyDatabaseHelper.getInstance().setInviteStatus(id, Invite.STATUS_READ);
        } else if (busy || getCurrentTimeMillis() - invite.getTimestamp() >= CALL_RING_MAX_AGE_MS) {
            // A call refused as busy, or too old to ring, is a missed call.
            if (busy) {
                sendRejectCallMessage(source);
            }
            MyDatabaseHelper.getInstance().setInviteStatus(id, Invite.STATUS_MISSED);
            showMissedCallNotification(invite);
        } else {
            mCallInviteId = id;
            showCallInviteNotification(invite);
            Intent intent = new Intent(this, MyIncomingCallActivity.class);
            intent.putExtra("EXTRA_INVITE_ID", id);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private boolean ringsAlready(Invite invite) {
        Invite ringing = MyDatabaseHelper.getInstance().getInvite(mCallInviteId);
        return ringing != null && ringing.getChannel().equalsIgnoreCase(invite.getChannel());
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
        SharedPreferences.Editor editor = getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit();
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

    private boolean mVideoRx = true;

    private boolean mAudioRx = true;

    /** Sends a mode change of the current channel, e.g. "+m" or "-b nick!*@*" (modes, then their value). */
    public void requestSetChannelMode(String mode) {
        MyHeartCom com = getCom();
        if (com != null && getChannel() != null) {
            int space = mode.indexOf(' ');
            com.requestSetChannelMode(getChannel(), space < 0 ? mode : mode.substring(0, space),
                    space < 0 ? "" : mode.substring(space + 1));
        }
    }

    /** Lifts the ban of a nick in the current channel. */
    public void unbanUser(String nick) {
        setChannelMode("-b", nick + ChannelData.BANMASK);
    }

    /**
     * Asks the channel services to turn the tribune (timed speaking turns) on or off, with the
     * turn length in seconds; their TRIBUNE_STATUS answer updates the channel data.
     */
    public void setTribune(boolean enabled, int durationSeconds) {
        if (getChannel() != null) {
            sendCTCPMessage(String.format(Locale.ENGLISH, "TRIBUNE_SET %s %d %d", getChannel(), enabled ? 1 : 0, durationSeconds),
                    mAppSettings.getChannelSearchServiceNick(), false);
        }
    }

    /**
     * Asks for a password to sign in on a desktop: the screens hear a NOTIFICATION_REG_DESKTOP
     * request start, and complete with the nick and password.
     */
    public void requestDesktopLogin() {
        final NotificationParams params = new NotificationParams(NotificationParams.NotificationType.NOTIFICATION_REG_DESKTOP);
        for (AppControllerEvents delegate : mDelegates) {
            delegate.onMASRequestStarted(params);
        }
        mMyServicesController.requestDesktopLogin(new ResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response, NotificationParams.NotificationType type) {
                JSONObject body = response.optJSONObject("body");
                params.setNick(body.optString("nick"));
                params.setPassword(body.optString("password"));
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (AppControllerEvents delegate : mDelegates) {
                            delegate.onMASRequestCompleted(params);
                        }
                    }
                });
            }
        });
    }

    public boolean isVideoRx() {
        return mVideoRx;
    }

    public boolean isAudioRx() {
        return mAudioRx;
    }

    /** Who may do an action to the user; stored by ordinal: keep the order. */
    public enum PrivacyState {ENABLE_TO_ALL, FRIENDS_ONLY, DISABLED}

    private static final String MISSED_CALL_CHANNEL_ID = "missed_call_notification_channel";

    private static final String INVITE_CHANNEL_ID = "invite_notification_channel";

    private final List<FavoriteChannel> mFavoriteChannels = new CopyOnWriteArrayList<>();

    /** The call invite that rings (its screen and notification are up), or null. */
    private String mCallInviteId;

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
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        checkRelationsOnline();
                    }
                });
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

    /** The caller gave up: the ringing screen closes and a missed call is left. */
    private void cancelCallInvite(String inviteId) {
        Invite invite = MyDatabaseHelper.getInstance().getInvite(inviteId);
        if (invite == null || invite.getStatus() == Invite.STATUS_READ) {
            return;
        }
        MyDatabaseHelper.getInstance().setInviteStatus(inviteId, Invite.STATUS_MISSED);
        if (inviteId.equals(mCallInviteId)) {
            mCallInviteId = null;
            Intent intent = new Intent("CALL_CANCEL");
            intent.putExtra("EXTRA_CANCEL", false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        NotificationManagerCompat.from(this).cancel(inviteId.hashCode());
        showMissedCallNotification(invite);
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

    /** The notification of an invite on its channel (made if needed), opening open when tapped. */
    private NotificationCompat.Builder inviteNotification(String channelId, int channelNameResId, Invite invite,
                                                          Intent open) {
        createNotificationChannel(channelId, channelNameResId);
        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_logo_white_36dp)
                .setColor(getColor(this, R.color.mainColor))
                .setWhen(invite.getTimestamp())
                .setShowWhen(true)
                .setContentIntent(PendingIntent.getActivity(this, invite.getId().hashCode(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);
    }

    /**
     * The notification of a call or live invite: tapping it opens the channel through MyUriActivity;
     * "Ignorar" drops it.
     */
    private NotificationCompat.Builder transmissionNotification(Invite invite) {
        Uri uri = new Uri.Builder().scheme(getString(R.string.app_name_id)).authority("transmission")
                .appendQueryParameter("channel", invite.getChannel())
                .appendQueryParameter("pwd", String.valueOf(invite.getPassword())).build();
        Intent open = new Intent(Intent.ACTION_VIEW, uri, this, MyUriActivity.class);
        open.putExtra("EXTRA_INVITE_ID", invite.getId());
        Intent ignore = new Intent(Intent.ACTION_VIEW, uri, this, MyUriActivity.class);
        ignore.putExtra("EXTRA_INVITE_ID", invite.getId());
        ignore.putExtra("EXTRA_INVITE_CANCEL", true);
        return inviteNotification(INVITE_CHANNEL_ID, R.string.invite_notification_channel, invite, open)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.ignore),
                        PendingIntent.getActivity(this, ("ignore" + invite.getId()).hashCode(), ignore,
                                PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void showMissedCallNotification(Invite invite) {
        Intent intent = new Intent(this, MyInitActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        NotificationCompat.Builder builder = inviteNotification(MISSED_CALL_CHANNEL_ID,
                R.string.missed_call_notification_channel, invite, intent)
                .setContentTitle(getString(invite.getType() == Invite.TYPE_VIDEO_CALL
                        ? R.string.missed_video_call : R.string.missed_audio_call))
                .setContentText(inviteSourceName(invite));
        NotificationManagerCompat.from(this).notify(("missed" + invite.getId()).hashCode(), builder.build());
    }

    private void showFriendNotification(Invite invite) {
        Uri uri = new Uri.Builder().scheme(getString(R.string.app_name_id)).authority("friend").build();
        Intent open = new Intent(Intent.ACTION_VIEW, uri, this, MyUriActivity.class);
        NotificationCompat.Builder builder = inviteNotification(INVITE_CHANNEL_ID, R.string.invite_notification_channel,
                invite, open)
                .setContentTitle(getString(R.string.notification_friend_text, inviteSourceName(invite)));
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
        Intent intent = new Intent(this, MyInitActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /** Within a CTCP (SOH ... SOH) the command and its argument may be apart by SOH, not a space. */
    private static final char CTCP_MARK = 0x01;

    /** A call invite: tapping it enters the call through MyUriActivity; "Ignorar" drops it. */
    private void showCallInviteNotification(Invite invite) {
        NotificationCompat.Builder builder = transmissionNotification(invite)
                .setContentTitle(getString(R.string.incoming_call))
                .setContentText(getString(invite.getType() == Invite.TYPE_VIDEO_CALL
                        ? R.string.notification_video_call_text : R.string.notification_audio_call_text,
                        inviteSourceName(invite)));
        NotificationManagerCompat.from(this).notify(invite.getId().hashCode(), builder.build());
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

    private MyHeartCom getCom() {
        MyHeartEngine engine = getEngine();
        return engine == null ? null : engine.getCommunicator();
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

    private static String optText(JSONObject json, String key) {
        return json == null || json.isNull(key) ? null : json.optString(key, null);
    }

    /** A live invite: tapping it opens the channel through MyUriActivity; "Ignorar" drops it. */
    private void showInviteNotification(Invite invite) {
        NotificationCompat.Builder builder = transmissionNotification(invite)
                .setContentTitle(String.format(getString(R.string.live_invite_title), inviteSourceName(invite)))
                .setContentText(invite.getTopic());
        NotificationManagerCompat.from(this).notify(invite.getId().hashCode(), builder.build());
    }
}
