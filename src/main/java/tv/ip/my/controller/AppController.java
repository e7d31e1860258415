package tv.ip.my.controller;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.ip.my.BuildConfig;
import tv.ip.my.R;
import tv.ip.my.database.MyDatabaseHelper;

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

    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
