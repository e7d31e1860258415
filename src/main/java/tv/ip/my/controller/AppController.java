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

    // Media, playlist and labs screens -------------------------------------------------------

    /** Stored by ordinal under AppSettings.GLOBAL_DB_USER_ROLE_KEY: keep the order. */
    public enum UserRole {USER, ADMIN}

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

    /** The stored role; USER when none is stored. */
    public UserRole getUserRole() {
        Integer role = MyDatabaseHelper.getInstance().getConfigIntValue(AppSettings.GLOBAL_DB_USER_ROLE_KEY);
        return role == null || role < 0 || role >= UserRole.values().length ? UserRole.USER : UserRole.values()[role];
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
