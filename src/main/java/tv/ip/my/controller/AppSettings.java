/*
 * Central settings object for the app. It holds fixed protocol tokens, storage-key names, server
 * defaults and limits. One instance is built from an Application: its constructor reads persisted
 * values from the MyDatabaseHelper config store and falls back to defaults for anything absent.
 * Most setters update the in-memory field and write through to that store, while a few change
 * memory only. Other methods build media addresses against AppController's storage server, map a
 * position in the environment picker to server choices, and decide whether an attachment may be
 * auto-downloaded from permission, media type, network type and the four per-context tables. The
 * constructor needs MyDatabaseHelper.getInstance() to be usable first; any exception during
 * loading is printed and stops loading at that point.
 */
package tv.ip.my.controller;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tv.ip.my.R;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.util.Logger;
import tv.ip.permission.Permission;
import tv.ip.platform.NotificationParams;

/**
 * Static members are shared constants and switches. Instance fields are the loaded settings, so a
 * maintainer changing a default must check both the field initializer and the constructor's
 * fallback branch.
 */
public class AppSettings {
	public static final int MEDIA_CLASS_CONFERENCE = 8;
	public static final int MEDIA_CLASS_APP_SHARING = 9;

	/**
	 * Default service nicks. The constructor replaces them with non-empty stored values, and the
	 * setters can override them again in memory.
	 */
	public static final String NICK_CHANNEL_SERVICES = "css";
	public static final String NICK_CHAT_SERVICES    = "ppcs";

    /**
     * 25 * 1024 * 1024 = 26,214,400 bytes.
     */
    public static final int CHANNEL_VIDEO_ATTACHMENT_MAX_SIZE_BYTES        = (25*1024*1024);
	/**
	 * 3 * 60 = 180 seconds.
	 */
	public static final int CHANNEL_VIDEO_ATTACHMENT_MAX_DURATION_SECONDS = (3 * 60);
    /**
     * Starting value of groupMembersLimit only; setGroupMembersLimit can change the instance value
     * without persisting it.
     */
    private static final int GROUP_MEMBERS_LIMIT = 256;
    public static final int GROUP_MEMBERS_LIMIT_ON_CREATE = 50;
    public static final long CHANNEL_ACTIVITY_DEFAULT_PERIOD = (-1);
	/**
	 * TimeUnit conversions: 5 s = 5,000 ms. The lines below give 5 min = 300,000 ms, 20 s = 20,000
	 * ms, 30 s = 30,000 ms and 7 days = 604,800,000 ms.
	 */
	public static final long CHANNEL_MAX_IDLE_TIME_MS    = TimeUnit.SECONDS.toMillis(5);
	public static final long CHANNEL_DELAYED_LEFT_TIME   = TimeUnit.MINUTES.toMillis(5);
	public static final long PING_TIMEOUT_MS             = TimeUnit.SECONDS.toMillis(20);
	public static final long CONNECTION_TIMEOUT_MS       = TimeUnit.SECONDS.toMillis(30);
	public static final long CONTACTS_UPDATE_INTERVAL_MS = TimeUnit.DAYS.toMillis(7);
	public static final String LINK_PATTERN = "(?:https?:\\/\\/|www\\.)[^\\/$.?#\\r\\n\\s][^\\r\\n\\s]*[.][^\\r\\n\\s]+";
    /**
     * The TV variant allows a higher loss percentage (3.0) than the default (1.4).
     */
    public static final double AUTO_REDUCTION_TX_MAX_LOSS_PERC = 1.4;
    public static final double AUTO_REDUCTION_TX_MAX_LOSS_PERC_TV = 3.0;

    /**
     * Both ends of a reply marker use the same non-printing character with code 2. Code that
     * strips a reply must look for the same character on each side.
     */
    public static final char REPLY_MESSAGE_PREFIX = 2;
    public static final char REPLY_MESSAGE_SUFFIX = 2;

	/**
	 * Format template that takes a string and then an integer, in that order.
	 */
	public static final String DOMINO_URL = "http://games.example/game/%s_%d";

	/**
	 * Keys in the MyDatabaseHelper config store. The stored text of a key is what matters.
	 * Changing a key's string leaves earlier values under the old key unread, and the constructor
	 * then takes its default branch.
	 */
	public static final String GLOBAL_DB_HW_ENCODER_KEY = "hw_encoder_v4_key";
	public static final String GLOBAL_DB_HW_ENCODER_TYPE_KEY = "hw_encoder_type_v2_key";
	public static final String GLOBAL_DB_HW_DECODER_H264_KEY = "hw_decoder_avc_v3_key";
	public static final String GLOBAL_DB_HW_DECODER_H265_KEY = "hw_decoder_hevc_v3_key";
    public static final String GLOBAL_DB_CAMERA_2_KEY = "camera_2_key";
	public static final String GLOBAL_DB_CHAT_ID_OFFSET_KEY = "chat_id_offset";
	public static final String GLOBAL_DB_DEFAULT_TOPIC_KEY = "default_topic";
	public static final String GLOBAL_DB_LAST_CH_CAT_KEY = "last_ch_cat_key";
	public static final String GLOBAL_DB_LAST_UPDATE_CONTACTS_KEY = "last_update_contacts";
	public static final String GLOBAL_DB_LAST_UPDATE_RELATIONS_KEY = "last_update_relations";
	public static final String GLOBAL_DB_CHANNELS_CATEGORY_KEY = "channels_category_key";
	public static final String GLOBAL_DB_USER_ROLE_KEY = "user_role";
	public static final String GLOBAL_DB_LAST_CHANNELS_VISITED = "last_channels_visited";
    public static final String GLOBAL_DB_RESET_CLS_DATABASE_KEY = "reset_cls_db_key";
	public static final String GLOBAL_DB_INVITE_TOKEN_KEY = "invite_token";
	public static final String GLOBAL_DB_CSS_NICK_KEY = "css_nick_key";
    public static final String GLOBAL_DB_PPCS_NICK_KEY = "ppcs_nick_key";
	public static final String GLOBAL_DB_NO_ACCOUNT_PASSWORD_KEY = "no_account_password";
	public static final String GLOBAL_DB_SEND_HELLO_TO_CONTACTS = "send_hello_to_contacts_key";
	public static final String GLOBAL_DB_RECEIVED_BYE_FROM_SERVER_KEY = "received_bye_from_server";
	public static final String GLOBAL_DB_ACCEPTED_TERMS_VERSION_KEY = "accepted_terms_version";
	public static final String GLOBAL_DB_DEFAULT_TX_PROFILE_IDX_KEY = "default_tx_profile_isx_key";
    public static final String GLOBAL_DB_START_ON_BOOT_KEY = "start_on_boot_key";
	public static final String GLOBAL_DB_OPTIMIZE_FOR_SAT_KEY = "optimize_for_sat_key";
	public static final String GLOBAL_DB_MAX_PKT_SIZE_KEY = "max_pkt_size_key";
	public static final String GLOBAL_DB_AUDIO_INPUT_TYPE_KEY = "audio_input_type_key";
	public static final String GLOBAL_DB_WEBCHAT_ENABLED_KEY = "webchat_enabled_v2_key";
	public static final String GLOBAL_DB_WEBCHAT_SAVED_LASTCODE = "webchat_saved_lastcode_key";
	public static final String GLOBAL_DB_WEBCHAT_SAVED_WEBSERVER = "webchat_saved_webserver_key";
	public static final String GLOBAL_DB_WEBCHAT_SAVED_WEBSOCKET = "webchat_saved_websocket_key";
	public static final String GLOBAL_DB_AUTO_DOWNLOAD_CHAT_WIFI_KEY = "auto_download_chat_wifi_key";
	public static final String GLOBAL_DB_AUTO_DOWNLOAD_CHAT_MOBILE_KEY = "auto_download_chat_mobile_key";
	public static final String GLOBAL_DB_AUTO_DOWNLOAD_CHANNEL_WIFI_KEY = "auto_download_channel_wifi_v3_key";
	public static final String GLOBAL_DB_AUTO_DOWNLOAD_CHANNEL_MOBILE_KEY = "auto_download_channel_mobile_v2_key";
	public static final String GLOBAL_DB_SEND_SECURE_MESSAGE_ONLY_KEY = "send_secure_message_only_key";
	public static final String GLOBAL_DB_LIVES_KEY = "lives_key";
	public static final String GLOBAL_DB_LAST_LOCATION_TIME_KEY = "last_location_time_key";
	public static final String GLOBAL_DB_PUSH_TOKEN_KEY = "push_token_key";
	public static final String GLOBAL_DB_SERVER_TYPE_KEY = "server_type_key";
	/**
	 * The constructor and the provider methods read this key together with the production key
	 * below. In automatic mode the production value wins over this one.
	 */
	public static final String GLOBAL_DB_IRM_SERVER_KEY = "sip_server";
	public static final String GLOBAL_DB_IRM_SERVER_PORT_KEY = "irm_server_port_key";
	public static final String GLOBAL_DB_IRM_PRODUCTION_SERVER_KEY = "sip_production_server_key";
	public static final String GLOBAL_DB_IRM_PRODUCTION_SERVER_PORT_KEY = "sip_production_server+_port_key";
	public static final String GLOBAL_DB_MAS_SERVER_KEY = "mas_server";
	public static final String GLOBAL_DB_CONTENT_SERVER_KEY = "content_server_key";
	public static final String GLOBAL_DB_CONTENT_PRODUCTION_BASE_URL_KEY = "content_production_base_url_key";
	public static final String GLOBAL_DB_PRIVACY_APPEAR_ONLINE_KEY = "privacy_appear_online_key";
	public static final String GLOBAL_DB_PRIVACY_AUDIO_CALL_KEY = "privacy_audio_call_key";
	public static final String GLOBAL_DB_PRIVACY_CHANNEL_INVITE_KEY = "privacy_channel_invite_key";
	public static final String GLOBAL_DB_PRIVACY_GROUP_ADD_KEY = "privacy_group_add_key";
	public static final String GLOBAL_DB_PRIVACY_PRIVATE_CHAT_KEY = "privacy_private_chat_key";
	public static final String GLOBAL_DB_PRIVACY_VIDEO_CALL_KEY = "privacy_video_call_key";

    public static final String MPS_DB_TOKEN_KEY = "mymps_token_key";
    public static final String MPS_URL = "panel.example";

	public static final String PREFS_NAME = "MyIPTVPrefsFile";

    public static final int CHANNEL_SELFVOICE_INFINITE = (60 * 60);

    public static final String CONTACTS_PERMISSION_DENIED_KEY = "contacts_permission_denied_key";

    /**
     * Private defaults copied into instance fields by the constructor and exposed through getters.
     */
    private static final String CTRL_MSG_PREFIX = "^-!";
    private static final String USER_CHANNEL_SUFFIX = "-p";
    private static final String USER_CALL_CHANNEL_SUFFIX = "-c";

    /**
     * Reachable only through the getCtcp... getters, because the constructor copies each one into
     * an instance field.
     */
    private static final String CTRL_CTCP_PRIVMSGACK = "PRIVMSGACK";
    private static final String CTRL_CTCP_PRIVMSGREADACK = "PRIVMSGREADACK";
    private static final String CTRL_CTCP_PRIVMSGREADRANGEACK = "PRIVMSGREADRANGEACK";
    private static final String CTRL_CTCP_PRIVMSGERROR = "PRIVMSGERROR";
    private static final String CTRL_CTCP_CALL = "CALL";
    private static final String CTRL_CTCP_VIDEOCALL = "VIDEOCALL";

    /**
     * Unlike the tokens above, these are public and used directly by callers.
     */
    public static final String CTRL_CTCP_TYPING    = "TYPING";
    public static final String CTRL_CTCP_RECORDING = "RECORDING";
    public static final String CTRL_CTCP_USERBUSY = "USERBUSY";

    /**
     * ARGB colour values; the leading 0xFF is full opacity.
     */
    public static final int NOTICE_ROOT_BACKGROUND_COLOR = 0xFFE5E5E5;
    public static final int NOTICE_BACKGROUND_COLOR = 0xFFD1DFE5;

	/**
	 * Fallback endpoints. The constructor uses them when the store has nothing, and the provider
	 * methods use them for non-manual positions.
	 */
	public static final String IRM_SERVER_DEFAULT = "chat-server.example";
	public static final String MAS_SERVER_DEFAULT = "https://accounts.example";
	public static final String CONTENT_SERVER_DEFAULT = "https://s3.amazonaws.com/media-bucket-example";

	/**
	 * Appends a slash to the storage server; getFileUri then appends the file id after it.
	 */
	private static final String FILE_BASE_URI = "%s/";
	/**
	 * Each avatar template takes two %s values in order: the storage server base, then the id or
	 * file name.
	 */
	private static final String USER_AVATAR_THUMB_URI = "%s/avatars/user/%s/thumb.jpeg";
	private static final String USER_AVATAR_FULL_URI = "%s/avatars/user/%s/full.jpeg";
	private static final String CHANNEL_AVATAR_THUMB_URI = "%s/avatars/channel/%s/thumb.jpeg";
	private static final String CHANNEL_AVATAR_FULL_URI = "%s/avatars/channel/%s/full.jpeg";
	private static final String CHANNEL_FEATURED_URI = "%s/featured/channel/%s/full.jpeg";
    private static final String GROUP_AVATAR_THUMB_URI = "%s/avatars/group/%s/thumb.jpeg";
    private static final String GROUP_AVATAR_FULL_URI = "%s/avatars/group/%s/full.jpeg";
    private static final String AVATAR_THUMB_URI = "%s/avatar/%s/thumb.jpeg";
	private static final String AVATAR_FULL_URI = "%s/avatar/%s/full.jpeg";

	/**
	 * The constructor picks the debug nick when the stored account-server value contains "-dev".
	 */
	public static final String ACS_NICK_RELEASE = "ACS";
	public static final String ACS_NICK_DEBUG = "ACS-Dev";

    public static final String CMD_PLAYLIST_SERVICE  = "PLSRV";
    public static final String CMD_GETMESSAGES = "GETMESSAGES";
    public static final String CMD_DELMESSAGES = "DELMESSAGES";
    public static final String CMD_DELALLMESSAGES = "DELALLMESSAGES";
    public static final String CMD_SENDMESSAGE = "SENDMSG";
    public static final String CMD_CHANNEL_BANNER = "BANNER";
    public static final String CMD_TRIBUNE_PREFIX = "TRIBUNE_";
    public static final String CMD_BASE64 = "BASE64";
	public static final String CMD_GET_ACTIVITY_CHANNELS = "ACTIVITY_CHANNELS";
	public static final String CMD_GET_USER_VERSION = "USER_VERSION";
	public static final String CMD_GET_REALM_CHANNELS = "REALM_CHANNELS";
	public static final String CMD_GET_FEATURED_CHANNELS = "FEATURED_CHANNELS";
	public static final String PLAYLIST_SERVICE = "playlistsrv";

    public static final int DEFAULT_VOLUME = 80;

    /**
     * Mutable static. The constructor copies it into mIrmServerPort once, so later changes reach
     * getIrmServerPortProvider but not an already-built instance's getIrmServerPort.
     */
    public static int SERVERPORT = 15000;

	public static int LOG_LEVEL = 5;
	public static int CONNECT_ATTEMPTS_MAX = 10;
	public static int CONNECT_ATTEMPTS_INTERVAL_SEC = 3;

	public static final int MAX_IRC_MESSAGE_SIZE      = 440;
	public static final int MAX_IMAGE_SIZE_HEIGHT     = 1280;
    public static final int MAX_IMAGE_SIZE_WIDTH      = 1280;

	public static final boolean ENABLE_CSS_HTTP       = true;
	public static final boolean ENABLE_CSS_CACHE      = true;

	public static final boolean ENABLE_DEFAULT_CSS_CACHE = false;
	public static final String WEBVIEW_INTERFACE_NAME = "myiptvAppInterface";

    /**
     * Set to true by the constructor only when the stored server type is SPONSORED.
     * setSponsoredEnabled changes it in memory without writing to the store.
     */
    private boolean mSponsoredEnabled = false;
	private String mAppVersion;
	private String mAppName;
	private String mAcsNick;
	private String mMasServer;
	private String mContentServer;
	private String mPlaylistService;
	private String mIrmServer;
	private int mIrmServerPort;
	private String mCtrlMsgPrefix;
	private String mUserChannelSuffix;
	private String mUserCallChannelSuffix;
	private UserInfo mUserInfo;
	private String mChannelSearchServiceNick;
	private String mPublicPersistentChatServiceNick;
	private String mUserAgent;
	/**
	 * Initial value until setJitterBufferTime replaces it; it is neither loaded from nor saved to
	 * the store.
	 */
	private int mJitterBuffer = -1000;
	/**
	 * Neither prefix value is changed anywhere in this class; both are exposed only by getters.
	 */
	private int chatPrefix = 5;
	private int ctcpPrefix = 1;
	private String ctcpPrivMsgAck;
	private String ctcpPrivMsgReadAck;
	private String ctcpPrivMsgReadRangeAck;
	private String ctcpPrivMsgError;
	private String ctcpCall;
	private String ctcpVideoCall;
	private List<String> mAlwaysVisibleChannels;
	private boolean hasGlassPrivileges = false;
	private boolean optimizeForSat = false;
	private boolean startOnBoot = false;
	private boolean hwDecoderH264 = false;
	private boolean hwDecoderH265 = false;
	private boolean hwEncoder = false;
    private boolean cam2Enabled = false;
	private boolean webchatEnabled = false;
	/**
	 * Each table has four slots indexed by AttachmentType ordinal: IMAGES 0, AUDIO 1, VIDEO 2,
	 * DOCUMENTS 3. setAutoDownloadConf replaces the array reference with the caller's array.
	 */
	private boolean autoDownloadChatWifi[] = new boolean[]{false, false, false, false};
	private boolean autoDownloadChatMobile[] = new boolean[]{false, false, false, false};
	private boolean autoDownloadChannelWifi[] = new boolean[]{false, false, false, false};
	private boolean autoDownloadChannelMobile[] = new boolean[]{false, false, false, false};
	private boolean sendSecureMessageOnly = false;

    public enum AudioInputType {OPENSL, JAVA_AUDIO_INPUT}

    /**
     * Overwritten by the constructor from the store, or by the isTv-based default.
     */
    private AudioInputType audioInputType = AudioInputType.OPENSL;

	private AppSettings.VideoCodec hwEncoderType = AppSettings.VideoCodec.H264;
	/**
	 * 0 is the value when nothing is stored; setMaxPktSize persists any other value.
	 */
	private int maxPktSize = 0;

	/**
	 * The order of these constants fixes the table indexes and the word order in the stored
	 * auto-download strings. Reordering them changes what previously saved strings mean.
	 */
	public enum AttachmentType {IMAGES, AUDIO, VIDEO, DOCUMENTS}
	public enum AutoDownload {CHAT_WIFI, CHAT_MOBILE, CHANNEL_WIFI, CHANNEL_MOBILE}

	/**
	 * isTv is filled from IsTv() and isGlass from IsGlass() in the constructor; neither is
	 * persisted.
	 */
	private boolean isTv = false;
	private boolean isGlass = false;
	private boolean isEligibleForSponsor = false;

	private int lives = 0;

	/**
	 * Coordinates live only in memory, while mLastLocationTime is also persisted. After a restart
	 * the time comes back but both coordinates start at 0, which steers needUpdateLocation.
	 */
	private double mLastLatitude = 0;
	private double mLastLongitude = 0;
	private long mLastLocationTime = 0;
	private String mPushToken = "";
    private int groupMembersLimit = GROUP_MEMBERS_LIMIT;

    /**
     * Filled by the constructor with two labels. The provider methods treat position size() - 1 as
     * the manual choice.
     */
    private ArrayList<String> environmentList = new ArrayList<>();

	/**
	 * Loads every setting in a fixed order inside one try block. If any call throws, the rest of
	 * the block is skipped: later fields keep their initializer values, and fields without one
	 * stay null.
	 */
	public AppSettings(Application application) {
        try {
            PackageInfo pinfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);

            String cliVersion = pinfo.versionName;
            String cliVersionCode = String.valueOf(pinfo.versionCode);
            // For example, versionName "1.2" with versionCode 34 gives "1.2+34-irmmobile".
            mAppVersion = cliVersion + "+" + cliVersionCode + "-irmmobile";
            mAppName = application.getString(R.string.app_name_id);
            mMasServer = MAS_SERVER_DEFAULT;
            mContentServer = CONTENT_SERVER_DEFAULT;
            mPlaylistService = PLAYLIST_SERVICE;
            mAcsNick = ACS_NICK_RELEASE;
			mIrmServer = IRM_SERVER_DEFAULT;
			mIrmServerPort = SERVERPORT;
            mCtrlMsgPrefix = CTRL_MSG_PREFIX;
            mUserChannelSuffix = USER_CHANNEL_SUFFIX;
            mUserCallChannelSuffix = USER_CALL_CHANNEL_SUFFIX;
            mChannelSearchServiceNick = NICK_CHANNEL_SERVICES;
            mPublicPersistentChatServiceNick = NICK_CHAT_SERVICES;
            // For example, app name "App", the version above, model "M" and release "13" give
            // "iptv-mobile(App/1.2+34-irmmobile)-android/M/13".
            mUserAgent = String.format("iptv-mobile(%s/%s)-android/%s", mAppName, mAppVersion, Build.MODEL + "/" + Build.VERSION.RELEASE);
            ctcpPrivMsgAck = CTRL_CTCP_PRIVMSGACK;
            ctcpPrivMsgReadAck = CTRL_CTCP_PRIVMSGREADACK;
            ctcpPrivMsgReadRangeAck = CTRL_CTCP_PRIVMSGREADRANGEACK;
            ctcpPrivMsgError = CTRL_CTCP_PRIVMSGERROR;
            ctcpCall = CTRL_CTCP_CALL;
            ctcpVideoCall = CTRL_CTCP_VIDEOCALL;

			// The production base URL overrides the default content server. A non-empty
			// GLOBAL_DB_CONTENT_SERVER_KEY value read below overrides both, giving precedence
			// content-server key, then production base URL, then default.
			String content_production_base_url = MyDatabaseHelper.getInstance().getConfigStringValue(GLOBAL_DB_CONTENT_PRODUCTION_BASE_URL_KEY);
			if (content_production_base_url != null && !content_production_base_url.isEmpty()) {
				mContentServer = content_production_base_url;
			}

            // All raw values are read before any decision so both branches below can pick from the
            // same snapshot.
            String sipServer = MyDatabaseHelper.getInstance().getConfigStringValue(GLOBAL_DB_IRM_SERVER_KEY);
	        Integer currentIrmServerPort = MyDatabaseHelper.getInstance().getConfigIntValue(GLOBAL_DB_IRM_SERVER_PORT_KEY);
            String servers = MyDatabaseHelper.getInstance().getConfigStringValue(GLOBAL_DB_MAS_SERVER_KEY);
            String content_server = MyDatabaseHelper.getInstance().getConfigStringValue(GLOBAL_DB_CONTENT_SERVER_KEY);
            String css_nick = MyDatabaseHelper.getInstance().getConfigStringValue(GLOBAL_DB_CSS_NICK_KEY);
            String ppcs_nick = MyDatabaseHelper.getInstance().getConfigStringValue(GLOBAL_DB_PPCS_NICK_KEY);

            Long serverType = MyDatabaseHelper.getInstance().getConfigLongValue(GLOBAL_DB_SERVER_TYPE_KEY);

            String sipProductionServer = MyDatabaseHelper.getInstance().getConfigStringValue(GLOBAL_DB_IRM_PRODUCTION_SERVER_KEY);
            Integer sipProductionServerPort = MyDatabaseHelper.getInstance().getConfigIntValue(GLOBAL_DB_IRM_PRODUCTION_SERVER_PORT_KEY);

            // A null server type is handled as automatic. Any other type, including SPONSORED and
            // user-defined, makes the plain stored server and port win, and the defaults remain
            // when those are absent.
            if (serverType != null && serverType.intValue() != AppController.ServerType.AUTOMATIC.ordinal()) {
                if (sipServer != null && !sipServer.isEmpty()) {
                    mIrmServer = sipServer;
                }

                if (currentIrmServerPort != null) {
                    mIrmServerPort = currentIrmServerPort;
                }

                // Sponsored mode is the only server type that turns on mSponsoredEnabled here.
                if (serverType.intValue() == AppController.ServerType.SPONSORED.ordinal()) {
                    mSponsoredEnabled = true;
                }

            } else {
                // Automatic mode tries the production server first, then the plain stored server,
                // then IRM_SERVER_DEFAULT.
                if (sipProductionServer != null && !sipProductionServer.isEmpty()) {
                    mIrmServer = sipProductionServer;
                } else {
                    if (sipServer != null && !sipServer.isEmpty()) {
                        mIrmServer = sipServer;
                    }
                }

                // The port follows the same order: production port, then stored port, then the
                // SERVERPORT value copied earlier.
                if (sipProductionServerPort != null) {
                    mIrmServerPort = sipProductionServerPort;
                } else {
                    if (currentIrmServerPort != null) {
                        mIrmServerPort = currentIrmServerPort;
                    }
                }
            }

            // The "-dev" check is a case-sensitive substring test on the stored account-server
            // value. The ACS nick is recomputed only when such a value exists, otherwise it stays
            // ACS_NICK_RELEASE.
            if (servers != null && !servers.isEmpty()) {
                mMasServer = servers;
                if (mMasServer.contains("-dev")) {
                    mAcsNick = ACS_NICK_DEBUG;
                } else {
                    mAcsNick = ACS_NICK_RELEASE;
                }
            }
            if (content_server != null && !content_server.isEmpty()) {
                mContentServer = content_server;
            }
            if (css_nick != null && !css_nick.isEmpty()) {
                mChannelSearchServiceNick = css_nick;
            }
            if (ppcs_nick != null && !ppcs_nick.isEmpty()) {
                mPublicPersistentChatServiceNick = ppcs_nick;
            }

			mAlwaysVisibleChannels = new ArrayList<>();
			mAlwaysVisibleChannels.add("suporte");

            // Position 0 is the automatic choice and position 1, the last one, is the manual
            // choice. Inserting another entry would change which index the provider methods treat
            // as manual.
            environmentList.add("Autom\u00e1tico");
            environmentList.add("Escolher manualmente");

			// IsTv() always returns true, so isTv is true and the audio-input fallback below takes
			// the JAVA_AUDIO_INPUT branch.
			isGlass = IsGlass();
			isTv = IsTv();

			// Absent values reset to false explicitly. The hardware decoder and encoder flags
			// below have no else branch and keep their false initializer; the isHw...Undefined
			// methods tell "absent" apart from a stored false.
			Boolean value = MyDatabaseHelper.getInstance().getConfigBooleanValue(GLOBAL_DB_OPTIMIZE_FOR_SAT_KEY);
			if ( value != null ) {
				optimizeForSat = value.booleanValue();
			} else {
				optimizeForSat = false;
			}

            value = MyDatabaseHelper.getInstance().getConfigBooleanValue(GLOBAL_DB_START_ON_BOOT_KEY);
            if ( value != null ) {
                startOnBoot = value.booleanValue();
            } else {
                startOnBoot = false;
            }

			value = MyDatabaseHelper.getInstance().getConfigBooleanValue(GLOBAL_DB_HW_DECODER_H264_KEY);
			if ( value != null ) {
				hwDecoderH264 = value.booleanValue();
			}

			value = MyDatabaseHelper.getInstance().getConfigBooleanValue(GLOBAL_DB_HW_DECODER_H265_KEY);
			if ( value != null ) {
				hwDecoderH265 = value.booleanValue();
			}

			value = MyDatabaseHelper.getInstance().getConfigBooleanValue(GLOBAL_DB_HW_ENCODER_KEY);
			if ( value != null ) {
				hwEncoder = value.booleanValue();
			}

            value = MyDatabaseHelper.getInstance().getConfigBooleanValue(GLOBAL_DB_CAMERA_2_KEY);
            if ( value != null ) {
                cam2Enabled = value.booleanValue();
            } else {
                cam2Enabled = false;
            }

			// A stored size of 0 and an absent key both yield 0.
			Integer intValue = MyDatabaseHelper.getInstance().getConfigIntValue(GLOBAL_DB_MAX_PKT_SIZE_KEY);
			if ( intValue != null ) {
				maxPktSize = intValue;
			} else {
				maxPktSize = 0;
			}

            intValue = MyDatabaseHelper.getInstance().getConfigIntValue(GLOBAL_DB_AUDIO_INPUT_TYPE_KEY);
            // The stored ordinal is only checked against the upper bound. For example, a stored 1
            // gives JAVA_AUDIO_INPUT, while a stored 5 falls through to the device-based default.
            if ( intValue != null && intValue < AudioInputType.values().length) {
                audioInputType = AudioInputType.values()[intValue];
            } else {
                if(isTv) {
	                audioInputType = AudioInputType.JAVA_AUDIO_INPUT;
                } else {
	                audioInputType = AudioInputType.OPENSL;
                }
            }

			// The same ordinal mapping applies: 0 is H264, 1 is H265, and anything at or beyond
			// values().length falls back to H264.
			intValue = MyDatabaseHelper.getInstance().getConfigIntValue(GLOBAL_DB_HW_ENCODER_TYPE_KEY);
			if ( intValue != null && intValue < AppSettings.VideoCodec.values().length) {
				hwEncoderType = AppSettings.VideoCodec.values()[intValue];
			} else {
				hwEncoderType = AppSettings.VideoCodec.H264;
			}

			// Webchat defaults to enabled when nothing is stored, unlike the other boolean
			// switches here.
			value = MyDatabaseHelper.getInstance().getConfigBooleanValue(GLOBAL_DB_WEBCHAT_ENABLED_KEY);
			if ( value != null ) {
				webchatEnabled = value.booleanValue();
			} else {
				webchatEnabled = true;
			}

			// The stored form is the space-separated text written by setAutoDownloadConf. For
			// example, "true true false false" fills slots 0 to 3 with T, T, F, F.
			// Boolean.parseBoolean yields false for anything other than a case-insensitive "true",
			// and slots beyond the number of words keep false.
			String auto_download = MyDatabaseHelper.getInstance().getConfigStringValue(GLOBAL_DB_AUTO_DOWNLOAD_CHANNEL_WIFI_KEY);
			if ( auto_download != null ) {
				String[] values = auto_download.split(" ");
				for ( int i = 0; i < values.length; i++ ) {
                    boolean v = false;
					try {
                        v = Boolean.parseBoolean(values[i]);
					} catch (Exception e) {
					}

                    autoDownloadChannelWifi[i] = v;
				}
			} else {
				// Channel-on-wifi default with nothing stored: images and audio on, video and
				// documents off.
				autoDownloadChannelWifi[AttachmentType.IMAGES.ordinal()] = true;
				autoDownloadChannelWifi[AttachmentType.AUDIO.ordinal()] = true;
				autoDownloadChannelWifi[AttachmentType.VIDEO.ordinal()] = false;
				autoDownloadChannelWifi[AttachmentType.DOCUMENTS.ordinal()] = false;
			}

			auto_download = MyDatabaseHelper.getInstance().getConfigStringValue(GLOBAL_DB_AUTO_DOWNLOAD_CHANNEL_MOBILE_KEY);
			if ( auto_download != null ) {
				String[] values = auto_download.split(" ");
				for ( int i = 0; i < values.length; i++ ) {
                    boolean v = false;
					try {
                        v = Boolean.parseBoolean(values[i]);
					} catch (Exception e) {
					}

                    autoDownloadChannelMobile[i] = v;
				}
			} else {
				// Channel-on-mobile default: every type off.
				autoDownloadChannelMobile[AttachmentType.IMAGES.ordinal()] = false;
				autoDownloadChannelMobile[AttachmentType.AUDIO.ordinal()] = false;
				autoDownloadChannelMobile[AttachmentType.VIDEO.ordinal()] = false;
				autoDownloadChannelMobile[AttachmentType.DOCUMENTS.ordinal()] = false;
			}

			auto_download = MyDatabaseHelper.getInstance().getConfigStringValue(GLOBAL_DB_AUTO_DOWNLOAD_CHAT_WIFI_KEY);
			if ( auto_download != null ) {
				String[] values = auto_download.split(" ");
				for ( int i = 0; i < values.length; i++ ) {
                    boolean v = false;
					try {
                        v = Boolean.parseBoolean(values[i]);
					} catch (Exception e) {
					}

                    autoDownloadChatWifi[i] = v;
				}
			} else {
				// Chat-on-wifi default: audio only.
				autoDownloadChatWifi[AttachmentType.IMAGES.ordinal()] = false;
				autoDownloadChatWifi[AttachmentType.AUDIO.ordinal()] = true;
				autoDownloadChatWifi[AttachmentType.VIDEO.ordinal()] = false;
				autoDownloadChatWifi[AttachmentType.DOCUMENTS.ordinal()] = false;
			}

			auto_download = MyDatabaseHelper.getInstance().getConfigStringValue(GLOBAL_DB_AUTO_DOWNLOAD_CHAT_MOBILE_KEY);
			if ( auto_download != null ) {
				String[] values = auto_download.split(" ");
				for ( int i = 0; i < values.length; i++ ) {
                    boolean v = false;
					try {
                        v = Boolean.parseBoolean(values[i]);
					} catch (Exception e) {
					}

                    autoDownloadChatMobile[i] = v;
				}
			} else {
				// Chat-on-mobile default: audio only, the same as chat on wifi.
				autoDownloadChatMobile[AttachmentType.IMAGES.ordinal()] = false;
				autoDownloadChatMobile[AttachmentType.AUDIO.ordinal()] = true;
				autoDownloadChatMobile[AttachmentType.VIDEO.ordinal()] = false;
				autoDownloadChatMobile[AttachmentType.DOCUMENTS.ordinal()] = false;
			}

			value = MyDatabaseHelper.getInstance().getConfigBooleanValue(GLOBAL_DB_SEND_SECURE_MESSAGE_ONLY_KEY);
			if ( value != null ) {
				sendSecureMessageOnly = value.booleanValue();
			} else {
				sendSecureMessageOnly = false;
			}

			// Lives are loaded only when stored, otherwise they stay 0.
			Integer liveNumber = MyDatabaseHelper.getInstance().getConfigIntValue(GLOBAL_DB_LIVES_KEY);
			if(liveNumber != null) {
				Log.d("LIVESLOG", "GLOBAL_DB_LIVES_KEY: " + liveNumber);
				lives = liveNumber;
			}

			// Only the time of the last location is restored. See the note on mLastLatitude for
			// how this interacts with needUpdateLocation.
			Long last_location_time = MyDatabaseHelper.getInstance().getConfigLongValue(GLOBAL_DB_LAST_LOCATION_TIME_KEY);
			if(last_location_time != null) {
				mLastLocationTime = last_location_time;
			}

			// The push token stays the empty string when nothing is stored.
			String push_token = MyDatabaseHelper.getInstance().getConfigStringValue(GLOBAL_DB_PUSH_TOKEN_KEY);
			if ( push_token != null ) {
				mPushToken = push_token;
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * The prefixes and CTCP tokens are set once (field initializer or constructor) and only read
	 * afterwards.
	 */
	public int getCtcpPrefix() {
		return ctcpPrefix;
	}

	public String getCtcpPrivMsgAck() {
		return ctcpPrivMsgAck;
	}

	public String getCtcpPrivMsgReadAck() {
		return ctcpPrivMsgReadAck;
	}
	
	public String getCtcpPrivMsgReadRangeAck() {
		return ctcpPrivMsgReadRangeAck;
	}

	public String getCtcpPrivMsgError() {
		return ctcpPrivMsgError;
	}

	public String getCtcpCall() {
		return ctcpCall;
	}

	public String getCtcpVideoCall() {
		return ctcpVideoCall;
	}

	public int getChatPrefix() {
		return chatPrefix;
	}

    public String getUserAgent() {
        return mUserAgent;
    }

	public String getAppName() {
		return mAppName;
	}

	public String getAppVersion() {
		return mAppVersion;
	}

	public String getAcsNick() {
		return mAcsNick;
	}

	public String getMasServer() {
		return mMasServer;
	}

	public String getChannelSearchServiceNick() {
        return mChannelSearchServiceNick;
    }

	public String getPublicPersistentChatServiceNick() {
		return mPublicPersistentChatServiceNick;
	}

	public String getContentServer() {
		return mContentServer;
	}

	/**
	 * Persists under the production base URL key, not GLOBAL_DB_CONTENT_SERVER_KEY. On the next
	 * construction, a non-empty value under the latter key still takes precedence over what is set
	 * here.
	 */
	public void setContentServer(String contentServer) {
		MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_CONTENT_PRODUCTION_BASE_URL_KEY, contentServer);
		mContentServer = contentServer;
	}

	public String getPlaylistService() {
		return mPlaylistService;
	}

	/**
	 * Memory only; a new instance starts again from PLAYLIST_SERVICE.
	 */
	public void setPlaylistService(String plnick) {
		mPlaylistService = plnick;
	}

	/** The address of an uploaded file (a chat attachment) on the content server. */
	public String getFileUri(String fileId) {
		// Passes true for both storage-server flags, while the avatar methods pass false as the
		// second. For example, server "S" and id "abc" give "S/abc".
		return String.format(FILE_BASE_URI, AppController.getInstance().getStorageServer(true, true)) + fileId;
	}

	/**
	 * The file name is used exactly as given, with no lowercasing, unlike the user and channel
	 * variants.
	 */
	public String getAvatarThumbUri(String filename) {
		return String.format(AVATAR_THUMB_URI,
			AppController.getInstance().getStorageServer(true, false), filename);
	}

	public String getAvatarFullUri(String fileName) {
		return String.format(AVATAR_FULL_URI,
			AppController.getInstance().getStorageServer(true, false), fileName);
	}

    /**
     *
     * @param userId the avatar's owner id, used in lowercase.
     */
	public String getUserAvatarThumbUri(String userId) {
        // The id is lowercased with the default locale. A null id is passed through, and
        // String.format renders it as the text "null".
        String userIdLc = userId;
        if (userId != null) {
            userIdLc = userId.toLowerCase();
        }
        return String.format(USER_AVATAR_THUMB_URI,
                AppController.getInstance().getStorageServer(true, false), userIdLc);
	}

    /**
     * @param userId the avatar's owner id, used in lowercase.
     */
    public String getUserAvatarFullUri(String userId) {
        String userIdLc = userId;
        if (userId != null) {
            userIdLc = userId.toLowerCase();
        }
        return String.format(USER_AVATAR_FULL_URI,
			AppController.getInstance().getStorageServer(true, false), userIdLc);
	}

    /**
     * Group ids are inserted as given, without the lowercasing applied to user and channel ids.
     */
    public String getGroupAvatarThumbUri(String groupId) {
        return String.format(GROUP_AVATAR_THUMB_URI,
                AppController.getInstance().getStorageServer(true, false), groupId);
    }

    public String getGroupAvatarFullUri(String groupId) {
        return String.format(GROUP_AVATAR_FULL_URI,
                AppController.getInstance().getStorageServer(true, false), groupId);
    }

	public String getChannelAvatarThumbUri(String channelId) {
		String channelIdLc = channelId;
		if (channelId != null) {
			channelIdLc = channelId.toLowerCase();
		}
		return String.format(CHANNEL_AVATAR_THUMB_URI,
			AppController.getInstance().getStorageServer(true, false), channelIdLc);
	}

	/**
	 * Same lowercasing as the thumbnail variant, so both sizes of one channel's avatar share the
	 * same id segment.
	 */
	public String getChannelAvatarFullUri(String channelId) {
		String channelIdLc = channelId;
		if (channelId != null) {
			channelIdLc = channelId.toLowerCase();
		}
		return String.format(CHANNEL_AVATAR_FULL_URI,
			AppController.getInstance().getStorageServer(true, false), channelIdLc);
	}

	/**
	 * Uses the featured path rather than the avatar path, with the same lowercasing rule.
	 */
	public String getFeaturedChannelUri(String channelId) {
		String channelIdLc = channelId;
		if (channelId != null) {
			channelIdLc = channelId.toLowerCase();
		}
		return String.format(CHANNEL_FEATURED_URI,
			AppController.getInstance().getStorageServer(true, false), channelIdLc);
	}

	public String getUserChannelSuffix() {
		return mUserChannelSuffix;
	}

	public String getUserCallChannelSuffix() {
		return mUserCallChannelSuffix;
	}

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.mUserInfo = userInfo;
    }

	public String getIrmServer() {
		return mIrmServer;
	}

	public int getIrmServerPort() {
		return mIrmServerPort;
	}

	public void setChannelSearchServiceNick(String nick) {
		mChannelSearchServiceNick = nick;
	}

	public void setPublicPersistentChatServiceNick(String nick) {
		mPublicPersistentChatServiceNick = nick;
	}

	public int getJitterBufferTime() {
		return mJitterBuffer;
	}

	/**
	 * Memory only; nothing is written to the store.
	 */
	public void setJitterBufferTime(int jitterTime) {
		mJitterBuffer = jitterTime;
	}

	public boolean isSponsoredEnabled() {
		return mSponsoredEnabled;
	}

	public void setSponsoredEnabled(boolean mSponsoredEnabled) {
		this.mSponsoredEnabled = mSponsoredEnabled;
	}

    /**
     * Returns the live list, not a copy. Adding or removing entries changes the size() - 1
     * position that every provider method compares against.
     */
    public List<String> getEnvironmentList() {
        return environmentList;
    }

    /**
     * Reads the server type from the store on each call rather than from memory. Only USER_DEFINED
     * maps to the last position (1 with the two entries); SPONSORED, automatic and an absent type
     * all map to 0.
     */
    public int getSelectedEnvironmentPosition() {
        Long serverType = MyDatabaseHelper.getInstance().getConfigLongValue(AppSettings.GLOBAL_DB_SERVER_TYPE_KEY);

        if (serverType != null && serverType.intValue() != AppController.ServerType.AUTOMATIC.ordinal()) {
            if (serverType.intValue() == AppController.ServerType.USER_DEFINED.ordinal()) {
                return environmentList.size() -1;
            }
        }

        return 0;
    }

    /**
     * The manual branch needs both the last position and a stored USER_DEFINED type; otherwise the
     * automatic lookup runs. That lookup returns the stored production server, or
     * IRM_SERVER_DEFAULT when it is absent or empty, and does not consult mIrmServer.
     */
    public String getIrmServerProvider(int position) {
        String irmServer = "";

        Long serverType = MyDatabaseHelper.getInstance().getConfigLongValue(AppSettings.GLOBAL_DB_SERVER_TYPE_KEY);

        if (position == environmentList.size() - 1 && (serverType != null && serverType.intValue() == AppController.ServerType.USER_DEFINED.ordinal())) {
            irmServer = AppController.getInstance().getDefaultIrmServer();
        } else {
            // return a property for automatic mode
            irmServer = MyDatabaseHelper.getInstance().getConfigStringValue(AppSettings.GLOBAL_DB_IRM_PRODUCTION_SERVER_KEY);

            if (irmServer == null || irmServer.isEmpty()) {
                irmServer = AppSettings.IRM_SERVER_DEFAULT;
            }
        }

        return irmServer;
    }

    /**
     * Mirrors getIrmServerProvider for ports. The automatic fallback reads SERVERPORT at call
     * time.
     */
    public int getIrmServerPortProvider(int position) {
		int irmServerPort;

		Long serverType = MyDatabaseHelper.getInstance().getConfigLongValue(AppSettings.GLOBAL_DB_SERVER_TYPE_KEY);

		if (position == environmentList.size() - 1 && (serverType != null && serverType.intValue() == AppController.ServerType.USER_DEFINED.ordinal())) {
			irmServerPort = AppController.getInstance().getDefaultIrmServerPort();
		} else {
			// return a property for automatic mode
			Integer irmProductionServerPort = MyDatabaseHelper.getInstance().getConfigIntValue(AppSettings.GLOBAL_DB_IRM_PRODUCTION_SERVER_PORT_KEY);
            if (irmProductionServerPort != null) {
                irmServerPort = irmProductionServerPort;
            } else {
                irmServerPort = AppSettings.SERVERPORT;
            }
		}

		return irmServerPort;
    }

    /**
     * Unlike the IRM methods, this one checks only the position. The last position returns the
     * current mMasServer, which may be the stored value; any other position returns the default.
     */
    public String getMasServerProvider(int position) {
		String masServer = "";

		if (position == environmentList.size() - 1) {
			masServer = mMasServer;
		} else {
			masServer = AppSettings.MAS_SERVER_DEFAULT;
		}

        return masServer;
    }

	/**
	 * Position-only rule: the last position gives the loaded content server, any other gives
	 * CONTENT_SERVER_DEFAULT.
	 */
	public String getContentServerProvider(int position) {
		String contentServer = "";

		if (position == environmentList.size() - 1) {
			contentServer = mContentServer;
		} else {
			contentServer = AppSettings.CONTENT_SERVER_DEFAULT;
		}

        return contentServer;
    }

	/**
	 * For the last position returns the current nick, which the constructor or setter may have
	 * changed; otherwise returns the constant default.
	 */
	public String getChannelSearchServiceNick(int position) {
		String css;

		if (position == environmentList.size() - 1) {
			css = mChannelSearchServiceNick;
		} else {
			css = NICK_CHANNEL_SERVICES;
		}

		return css;
	}

	/**
	 * Same position rule as the channel search nick above.
	 */
	public String getPublicPersistentChatServiceNick(int position) {
		String ppcs = "";

		if (position == environmentList.size() - 1) {
			ppcs = mPublicPersistentChatServiceNick;
		} else {
			ppcs = NICK_CHAT_SERVICES;
		}

		return ppcs;
	}

	public boolean hasGlassPrivileges() {
		return hasGlassPrivileges;
	}

	/**
	 * Memory only.
	 */
	public void setHasGlassPrivileges(boolean glass) {
		hasGlassPrivileges = glass;
	}

	public boolean optimizedForSatelliteNetwork() {
		return optimizeForSat;
	}

	/**
	 * Each switch setter from here on updates the field first, then writes the same value through
	 * to the store.
	 */
	public void optimizeForSatelliteNetwork(boolean value) {
		optimizeForSat = value;
		MyDatabaseHelper.getInstance().setConfigValue(GLOBAL_DB_OPTIMIZE_FOR_SAT_KEY, optimizeForSat);
	}

	public boolean needStartOnBoot() {
		return startOnBoot;
	}

	public void setStartOnBoot(boolean value) {
		startOnBoot = value;
		MyDatabaseHelper.getInstance().setConfigValue(GLOBAL_DB_START_ON_BOOT_KEY, startOnBoot);
	}

	public boolean isHwDecoderH264Enabled() {
		return hwDecoderH264;
	}

	/**
	 * Reads the store on every call. isHwDecoderH264Enabled cannot distinguish "never set" from
	 * "set to false", since both leave the field false.
	 */
	public boolean isHwDecoderH264Undefined() {
		Boolean value = MyDatabaseHelper.getInstance().getConfigBooleanValue(GLOBAL_DB_HW_DECODER_H264_KEY);
		return value == null;
	}

	public boolean isHwDecoderH265Enabled() {
		return hwDecoderH265;
	}

	public boolean isHwDecoderH265Undefined() {
		Boolean value = MyDatabaseHelper.getInstance().getConfigBooleanValue(GLOBAL_DB_HW_DECODER_H265_KEY);
		return value == null;
	}

	/**
	 * Any codec other than H264 is handled by the H265 branch.
	 */
	public void setHwDecoderEnabled(AppSettings.VideoCodec codecType, boolean enabled) {
		if (codecType == VideoCodec.H264) {
			hwDecoderH264 = enabled;
			MyDatabaseHelper.getInstance().setConfigValue(GLOBAL_DB_HW_DECODER_H264_KEY, enabled);
		} else {
			hwDecoderH265 = enabled;
			MyDatabaseHelper.getInstance().setConfigValue(GLOBAL_DB_HW_DECODER_H265_KEY, enabled);
		}
	}

	public boolean isHwEncoderEnabled() {
		return hwEncoder;
	}

	public boolean isHwEncoderUndefined() {
		Boolean value = MyDatabaseHelper.getInstance().getConfigBooleanValue(GLOBAL_DB_HW_ENCODER_KEY);
		return value == null;
	}

	/**
	 * Disabling the encoder also disables and persists the Camera2 switch. Enabling the encoder
	 * leaves Camera2 unchanged.
	 */
	public void setHwEncoderEnabled(boolean enabled) {
		hwEncoder = enabled;
		MyDatabaseHelper.getInstance().setConfigValue(GLOBAL_DB_HW_ENCODER_KEY, enabled);

        if (!enabled) {
            setCamera2Enabled(false);
        }
	}

    public boolean isCamera2Enabled() {
        return cam2Enabled;
    }

    public void setCamera2Enabled(boolean enabled) {
        cam2Enabled = enabled;
        MyDatabaseHelper.getInstance().setConfigValue(GLOBAL_DB_CAMERA_2_KEY, enabled);
    }

	public AppSettings.VideoCodec getHwEncoderType() {
		return hwEncoderType;
	}

	/**
	 * Stores the ordinal, which the constructor maps back through VideoCodec.values(). Changing
	 * the enum order changes what stored numbers mean.
	 */
	public void setHwEncoderType(AppSettings.VideoCodec codecType) {
		hwEncoderType = codecType;
		MyDatabaseHelper.getInstance().setConfigValue(GLOBAL_DB_HW_ENCODER_TYPE_KEY, hwEncoderType.ordinal());
	}

    public AudioInputType getAudioInputType() {
        return audioInputType;
    }

    /**
     * Stored as an ordinal, as with the encoder type.
     */
    public void setAudioInputType(AudioInputType inputType) {
        audioInputType = inputType;
        MyDatabaseHelper.getInstance().setConfigValue(GLOBAL_DB_AUDIO_INPUT_TYPE_KEY, audioInputType.ordinal());
    }

	public int getMaxPktSize() {
		return maxPktSize;
	}

	/**
	 * The new size is persisted.
	 */
	public void setMaxPktSize(int size) {
		maxPktSize = size;
		MyDatabaseHelper.getInstance().setConfigValue(GLOBAL_DB_MAX_PKT_SIZE_KEY, maxPktSize);
	}

	public boolean isWebchatEnabled() {
		return webchatEnabled;
	}

	public void setWebchatEnabled(boolean enabled) {
		webchatEnabled = enabled;
		MyDatabaseHelper.getInstance().setConfigValue(GLOBAL_DB_WEBCHAT_ENABLED_KEY, webchatEnabled);
	}

	public boolean sendSecureMessageOnly() {
		return sendSecureMessageOnly;
	}

	public void setSendSecureMessageOnly(boolean enabled) {
		sendSecureMessageOnly = enabled;
		MyDatabaseHelper.getInstance().setConfigValue(GLOBAL_DB_SEND_SECURE_MESSAGE_ONLY_KEY, sendSecureMessageOnly);
	}

	/**
	 * Returns the internal array itself, so a caller that edits it changes the in-memory setting
	 * without persisting it. Every AutoDownload value has a case, so the freshly built array is
	 * replaced for any non-null type.
	 */
	public boolean[] getAutoDownloadConf(AutoDownload type) {
        boolean[] checked = new boolean[]{false, false, false, false};
		switch (type) {
			case CHAT_WIFI:
				checked = autoDownloadChatWifi;
				break;
			case CHAT_MOBILE:
				checked = autoDownloadChatMobile;
				break;
			case CHANNEL_WIFI:
				checked = autoDownloadChannelWifi;
				break;
			case CHANNEL_MOBILE:
				checked = autoDownloadChannelMobile;
				break;
		}
		return checked;
	}

	/**
	 * Keeps the caller's array by reference, then writes it as text. For example, {true, false,
	 * true, false} becomes "true false true false " and is trimmed to "true false true false",
	 * which the constructor parses back slot by slot.
	 */
	public void setAutoDownloadConf(AutoDownload type, boolean[] checked) {
		String key = "";
		switch (type) {
			case CHAT_WIFI:
				autoDownloadChatWifi = checked;
				key = GLOBAL_DB_AUTO_DOWNLOAD_CHAT_WIFI_KEY;
				break;
			case CHAT_MOBILE:
				autoDownloadChatMobile = checked;
				key = GLOBAL_DB_AUTO_DOWNLOAD_CHAT_MOBILE_KEY;
				break;
			case CHANNEL_WIFI:
				autoDownloadChannelWifi = checked;
				key = GLOBAL_DB_AUTO_DOWNLOAD_CHANNEL_WIFI_KEY;
				break;
			case CHANNEL_MOBILE:
				autoDownloadChannelMobile = checked;
				key = GLOBAL_DB_AUTO_DOWNLOAD_CHANNEL_MOBILE_KEY;
				break;
		}

		// The key stays empty only if no case matched, and then nothing is written.
		if ( !key.isEmpty() ) {
			String values = "";
			for ( boolean val : checked ) {
				values = values.concat(String.format(Locale.ENGLISH, "%b ", val));
			}
			values = values.trim();

			MyDatabaseHelper.getInstance().setConfigValue(key, values);
		}
	}

	/**
	 * Checks run in order: storage-write permission, then own channel messages, then media type,
	 * then network, then the matching table. For example, an image in someone else's channel
	 * message on mobile reads autoDownloadChannelMobile[0], which defaults to false.
	 */
	public boolean canDownloadAttachment(Context context, ChatMessage item) {
        if (!Permission.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return  false;
        }

		// The user's own channel messages pass as soon as the permission check succeeds,
		// regardless of type or network.
		if ( item.isChannelMessage() && item.isMyMessage() ) {
			return true;
		}

        NotificationParams.NotificationMediaType type = NotificationParams.NotificationMediaType.fromInt(item.getType());
        // Stays -1 for any media type other than image, audio, video or file, which makes the
        // method return false.
        int type_index = -1;

        switch (type) {
            case NOTIFICATION_MEDIA_TYPE_IMAGE:
                type_index = AttachmentType.IMAGES.ordinal();
                break;

            case NOTIFICATION_MEDIA_TYPE_AUDIO:
                type_index = AttachmentType.AUDIO.ordinal();
                break;

            case NOTIFICATION_MEDIA_TYPE_VIDEO:
                type_index = AttachmentType.VIDEO.ordinal();
                break;

            case NOTIFICATION_MEDIA_TYPE_FILE:
                type_index = AttachmentType.DOCUMENTS.ordinal();
                break;
        }

		if ( type_index < 0 ) {
			return false;
		}

        // wired (ethernet) connections count as wifi
        boolean wifi = false;
        // Any failure here leaves wifi false, so the mobile tables apply. This includes
        // getActiveNetworkInfo returning null when no network is active.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            wifi = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
            wifi = wifi || (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
        } catch (Exception e) {
        }

		// The four branches cover every combination of network and message kind, so exactly one
		// table is read. An exception from indexing is swallowed and the method returns false.
		try {
            if ( !wifi && item.isChannelMessage() ) {
                return autoDownloadChannelMobile[type_index];
            } else if ( !wifi && !item.isChannelMessage() ) {
                return autoDownloadChatMobile[type_index];
            } else if ( wifi && item.isChannelMessage() ) {
                return autoDownloadChannelWifi[type_index];
            } else if ( wifi && !item.isChannelMessage() ) {
                return autoDownloadChatWifi[type_index];
            }
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Builds a ChatMessage from the notification parameters and applies the same rules as the
	 * overload above.
	 */
	public boolean canDownloadAttachment(Context context, NotificationParams params) {
		ChatMessage item = new ChatMessage(params);
		return canDownloadAttachment(context, item);
	}

	/**
	 * Always returns true; the constructor copies it into the isTv field.
	 */
	public static boolean IsTv() {
		return true;
	}

	public boolean isTv() {
		return isTv;
	}

	public static boolean IsGlass() {
		return false;
	}

    public static boolean IsMobileModeEnabled() {
        return false;
    }

    public int getGroupMembersLimit() {
        return groupMembersLimit;
    }

    public void setGroupMembersLimit(int groupMembersLimit) {
        this.groupMembersLimit = groupMembersLimit;
    }

    /**
     * Case-insensitive comparison; a null flavor returns false.
     */
    public static boolean IsFlavor(String flavor) {
        return "cnmeBox".equalsIgnoreCase(flavor);
    }

	/**
	 * KITKAT is API level 19.
	 */
	public static boolean ApiVersionSupportEncoder() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Returns false on API levels below KITKAT. Otherwise it lists all codecs, with the newer
	 * MediaCodecList API from LOLLIPOP on, and logs each name and type. It returns true at the
	 * first codec of the requested direction that supports mimeType (compared case-insensitively)
	 * and whose name is not on that direction's exclusion list.
	 */
	public static boolean checkCodecAvailable(String mimeType, boolean encoder) {
        if (!ApiVersionSupportEncoder()) {
            return false;
        }

        // One encoder name is excluded, so a device whose only match for the requested type is
        // that encoder reports false. The decoder exclusion list is empty.
        List<String> encoderExclusionList = new ArrayList<>();
        encoderExclusionList.add("OMX.rk.video_encoder.hevc");
        List<String> decoderExclusionList = new ArrayList<>();

        MediaCodecInfo[] codecInfos;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            codecInfos = mediaCodecList.getCodecInfos();
        } else {
            codecInfos = new MediaCodecInfo[MediaCodecList.getCodecCount()];
            for (int i = 0; i < codecInfos.length; i++) {
                codecInfos[i] = MediaCodecList.getCodecInfoAt(i);
            }
        }

        for (int i = 0; i < codecInfos.length; i++) {
            try {
                // If Logger.log throws, the same text goes to Log.d instead.
                Logger.log("MediaCodecDecoder", codecInfos[i].getName());
            } catch (Exception e) {
                Log.d("MediaCodecDecoder", codecInfos[i].getName());
            }

            for (String type : codecInfos[i].getSupportedTypes()) {
                try {
                    Logger.log("MediaCodecDecoder", "  ==> type: " + type);
                } catch (Exception e) {
                    Log.d("MediaCodecDecoder", "  ==> type: " + type);
                }

                if (encoder) {
                    if (codecInfos[i].isEncoder()) {
                        if (type.equalsIgnoreCase(mimeType)) {
                            if (!encoderExclusionList.contains(codecInfos[i].getName())) {
                                return true;
                            }
                        }
                    }
                } else {
                    if (!codecInfos[i].isEncoder()) {
                        if (type.equalsIgnoreCase(mimeType)) {
                            if (!decoderExclusionList.contains(codecInfos[i].getName())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

	public void setEligibleForSponsor(boolean value) {
		isEligibleForSponsor = value;
    }

	public boolean isEligibleForSponsor() {
    	return isEligibleForSponsor;
    }

	public int getLivesCount() {
		// Every read is logged as well as returned.
		Log.d("LIVESLOG", "getLivesCount: " + lives);
		return lives;
	}

	/**
	 * Each change is logged and persisted.
	 */
	public void setLivesCount(int lives) {
		Log.d("LIVESLOG", "setLivesCount: " + lives);
		this.lives = lives;
		MyDatabaseHelper.getInstance().setConfigValue(GLOBAL_DB_LIVES_KEY, this.lives);
	}

	/**
	 * Only the timestamp is persisted; the coordinates stay in memory.
	 */
	public void setLastLocation(double lat, double lon) {
		mLastLatitude = lat;
		mLastLongitude = lon;
		mLastLocationTime = System.currentTimeMillis();

		MyDatabaseHelper.getInstance().setConfigValue(GLOBAL_DB_LAST_LOCATION_TIME_KEY, mLastLocationTime);
	}

	/**
	 * Clears only the in-memory time; the stored time is left as it was.
	 */
	public void resetLocationTime() {
		mLastLocationTime = 0;
	}

	/**
	 * Three cases return true; everything else returns false. Case one: new coordinates (0,0)
	 * while both last coordinates are non-zero. Case two: new coordinates are non-zero while the
	 * last ones are (0,0) and the time is 0, as on a fresh start. Case three: more than 60 minutes
	 * since the last fix and a distance over 1000 m.
	 */
	public boolean needUpdateLocation(double lat, double lon) {
		if ( lat == 0.0 && lon == 0.0 && (mLastLatitude != 0.0 && mLastLongitude != 0.0) ) {
			return true;
		} else if ( !(lat == 0.0 && lon == 0.0)
			 && (mLastLatitude == 0.0 && mLastLongitude == 0.0)
			 && (mLastLocationTime == 0) ) {
			return true;
		} else if ( System.currentTimeMillis() > (mLastLocationTime + TimeUnit.MINUTES.toMillis(60)) ) {
			Location location = new Location("new location");
			location.setLatitude(lat);
			location.setLongitude(lon);

			Location prev_location = new Location("cur location");
			prev_location.setLatitude(mLastLatitude);
			prev_location.setLongitude(mLastLongitude);

			float distance = location.distanceTo(prev_location);
			// distanceTo returns metres, so the threshold is 1 km.
			if ( distance > 1000.0f ) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The token is persisted; an empty token is the loaded value when none was stored.
	 */
	public void setPushToken(String token) {
		mPushToken = token;
		MyDatabaseHelper.getInstance().setConfigValue(GLOBAL_DB_PUSH_TOKEN_KEY, mPushToken);
	}

	public String getPushToken() {
		return mPushToken;
	}

	/**
	 * Ordinals 0 and 1 are what the hardware encoder type setting stores.
	 */
	public enum VideoCodec {H264, H265}

	public enum AdsFrequency {
		LOW,
		MEDIUM,
		HIGH
	}
}
