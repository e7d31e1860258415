package tv.ip.my.activities;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.cloudStream.Playlist;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.FileTransferController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.fragments.OutgoingCallFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.PrivateMessageFragment;
import tv.ip.my.fragments.VideoFragment;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.quiz.QuizController;
import tv.ip.my.util.ChannelViewPager;
import tv.ip.permission.PermissionListener;
import tv.ip.platform.NotificationParams;

/**
 * Channel screen that plays and transmits media and hosts the chat, conference and options
 * fragments. It receives proximity sensor, cloud stream, quiz and phone-state permission
 * callbacks.
 */
public class MyVideoActivity extends MyBaseActivity implements SensorEventListener,
        IClsEvents,
        CloudStreamController.ClsPlayerEvents, VideoActivityInterface,
        QuizController.QuizListener,
        PhoneStatePermissionFragment.PhoneStatePermissionListener {

    private static final String TAG = "MyVideoActivity";

    private static final int ACTION_CHOSE_USER = 1;
    private final int TAB_CHAT_ID = 0;
    private final int TAB_CONFERENCE_ID = 1;
    private final int TAB_CONFIG_ID = 2;
    public static final String CLOSE_ACTION = "close";

    private static final int MY_PERMISSIONS_REQUEST_CAPTURE = 101;


    /**
     * The activity reaches its fragments only through these narrow interfaces, so each fragment
     * field may be null until that fragment is attached.
     */
    public interface ChannelConferenceInterface {
        void updateUserView(List<ChannelUser> mediaUserList, List<ChannelUser> mediaRequestList, List<ChannelUser> userList);
        void showMediaId(boolean lock);
    }

    public interface ChannelAudienceInterface {
        void updateUserView(List<ChannelUser> userList);
    }

    public interface ChannelOptionsInterface {
        void updateSwitches();
        void onHeadsetPlugged(boolean state);
        void setSelectionTxSpinner(int index);
    }

    public interface ChannelChatInterface {
        void setMessage(NotificationParams message);
        void onLoadGetMessages(int count);
        void onOpenGraphParsed(String imageUrl, String domainName, String title, String description);
        /**
         * Carries both the id the message was sent with and the new id, so the fragment can match
         * the pending entry.
         */
        void onSendMessageReceived(long oldUniqueId, long newUniqueId);
        void onSendMessageError(long oldUniqueId, long newUniqueId);
        void onMediaDownloadCompleted(ChatMessage c);
        void setChatInputVisibility(boolean isVisible);
        void setChannelFullScreenChat(boolean isFullscreen);
        void unlockChat();
        void lockChat();
        void closeKeyboard();
        boolean isSelctionModeActive();
        void clearSelection();
        void enableAttachments(boolean videoOnly);
        void removeMessages(List<Long> uniqueIds);
        void stopMediaPlayer();
    }

    private ChannelViewPager mPager;

    private ChannelConferenceInterface conferenceFragment;

    private ChannelAudienceInterface channelBanUserList;

    private ChannelOptionsInterface optionsFragment;

    private CloudStreamController mClsCtrl;


    private ChannelChatInterface chatFragment;

    private ViewGroup topView;
    private ViewGroup overlay;
    private ViewGroup overlayFull;

    private SimpleDraweeView imgAvatarFullChat;
    private SimpleDraweeView imgAvatarPrivateMessage;

    private TextView txtNamePrivateMessage;

    private TextView txtFollowers;
    private TextView txtJoinedUsers;
    private View mChannelNameView;

    private FloatingActionButton btnInviteFollowers;
    private FloatingActionButton btnInvitePeople;
    private FloatingActionButton btnInvitePeople2;
    private View mFollowView;
    private View mLikeView;

    private int mFollowers;
    private boolean mLiked;

    private View toolBarView;

    private ImageView imgJoinedUsers;
    private TextView txtTitleFullChat;
    private ImageView imgChatBadge;
    private ImageView imgConferenceBadge;

    private ImageButton btnFollow;
    private ImageButton btnShare;
    private ImageButton btnRequestCollaboration;

    private TextView txtUserName;
    private TextView txtSubtitleFullChat;

    private ImageButton btnShareFullChat;
    private ImageButton btnConversationFullChat;
    private ImageButton btnRetractChat;
    private TextView mTitleTopicTxt;

    private ImageButton btnToggleMic;
    private ImageButton btnEditTopic;
    private View mConnectionInfo;
    private TextView mTxtConnectionInfo;

    private View mFileTransferView;
    private TextView mFileTransferTxt;

    private ProgressBar mFileTransferProgress;

    private TextView mFileTransferProgressTxt;


    private FloatingActionMenu mBtnFloatActionMenu;

    private ImageButton btnToggleFullScreen;
    private ImageButton btnSwitchCamera;

    private ImageButton btnClsPlay;
    private ImageButton btnClsStop;
    private ImageButton btnClsPause;

    private ImageButton btnClsRecord;
    private ImageButton btnClsRecordPause;
    private ImageButton btnClsRecordStop;

    private ImageButton btnClsPlaylist;

    private ImageButton btnConversation;

    private ViewGroup bottomView;

    private LinearLayout rootView;

    private View toolbarChatFull;

    private ViewGroup clsControlsView;
    private ViewGroup clsCounterView;

    private TextView txtTribuneTimer;
    private TextView txtClsCounter;
    private TextView txtClsRecDuration;
    private TextView txtClsCounterTitle;

    private ImageButton btnClsCounterCancel;

    private String mLastProfileViewedNick;

    /**
     * 30 seconds between channel info requests.
     */
    private static final int REQUEST_CHANNEL_INFO_INTERVAL_MS = 30000;


    private ImageButton btnExpandChat;

    private SensorManager mSensorManager;
    private Sensor mProximity;

    private ResponseListener mResponseListener;

    private CountDownTimer tribuneTimer = null;
    private int tribuneDuration = 0;

    private boolean isFullScreen;

    private boolean controllersIsVisible;
    private boolean controllersFullIsVisible;

    private boolean connectionLost = false;

    private View privateMessageToolbar;

    private boolean mFirstMediaStateChange = true;
    private boolean isSelectedMyCamPreview = false;

    private boolean isActivityPaused = false;
    private boolean isActivityCreated = false;

    private boolean retainChannelData = false;
    private boolean alreadyLeaveChannel = false;

    private int numOfUnreadChat = 0;
    private int numOfUnreadPrivateMessages = 0;
    private int numOfNotVisualizedRequests = 0;

    private int mCurrentMediaId = 0;

    private ChannelUser currentMediaUser = null;

    private String lastUserWithPrivateMessage;

    private Runnable overlayRunnable;
    private Runnable overlayFullRunnable;

    /**
     * A Handler built without a Looper binds to the thread that constructs the activity, so every
     * posted runnable runs there.
     */
    private Handler overlayHandler = new Handler();
    private Handler overlayFullHandler = new Handler();

    private Runnable onPauseDelayedRunnable;

    private Handler onPauseDelayedHandler = new Handler();

    private int streamCount = 0;

    private VideoFragment videoFragment;
    private PrivateMessageFragment privateMessageFragment;
    private ViewGroup privateMessageView;

    /**
     * Insertion order matters: the removal runnable stops at the first entry that has not expired,
     * so entries must be added in timestamp order. A user added out of order can be held back
     * behind a later one.
     */
    private final Map<String, Long> mUserListToRemove = Collections.synchronizedMap(new LinkedHashMap<String, Long>());

    private OutgoingCallFragment outgoingCallFragment;

    private String mCurrentChannel;
    private String mChannelTopic = "";
    private String mChannelTopicToChange = null;

    private List<ChannelUser> mUserList;
    private List<ChannelUser> mMediaUserList;
    private List<ChannelUser> mMediaRequestList;

    private TabLayout mTabsLayout;

    private boolean isPrivate = false;

    private boolean mTxEnabled = false;

    private Runnable requestChannelInfoRunnable;

    private Handler requestChannelInfoHandler = new Handler();

    private boolean actionBannerActive = false;

    private View actionBannerView;
    private TextView actionBannerText;
    private ImageButton actionBannerCloseBtn;

    private boolean mSubscribeReceived = false;

    private boolean fullScreenChat = false;

    private boolean mChannelAlreadySetup;
    private boolean requestCollaborationClicked = false;

    private Handler removeUserFromListHandler = new Handler();
    private Handler removeSelfVoiceHandler = new Handler();

    private Playlist mPlaylist = null;

    private FileTransferController fileTransferController = null;

    private QuizController quizController = null;

    private boolean isDisplayingQuizView = false;

    @Nullable
    private NotificationManager mNotificationManager = null;

    private NotificationCompat.Builder mNotificationBuilder;

    private boolean notificationStarted = false;

    // Periodically removes users whose delayed "left" time has expired (map is in insertion order)
    private Runnable removeUserFromListRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppController.DEBUG) {
                Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable");
            }
            // Reschedules itself first, every 10 s, so the loop keeps running even when the map is
            // empty or the pass returns early.
            removeUserFromListHandler.removeCallbacks(removeUserFromListRunnable);
            removeUserFromListHandler.postDelayed(removeUserFromListRunnable, 10000);
            if (mUserListToRemove.isEmpty()) {
                return;
            }
            Set<String> userIds = mUserListToRemove.keySet();
            Long timeStamp;
            List<String> userIdsToRemove = new ArrayList<>();
            // Holds the current time in milliseconds, not one second earlier.
            long nowMinusOneSecond = System.currentTimeMillis();
            for (String userId : userIds) {
                timeStamp = mUserListToRemove.get(userId);
                if (AppController.DEBUG) {
                    Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable: " + userId + " - ts: " + timeStamp);
                }
                // An entry is due only once it is older than the delayed-left time. With a 5000 ms
                // delay, an entry stamped at 1000 goes on the first pass after 6000. Earlier
                // entries are older, so the scan can stop here.
                if (timeStamp >= nowMinusOneSecond - AppSettings.CHANNEL_DELAYED_LEFT_TIME) {
                    break;
                }
                if (AppController.DEBUG) {
                    Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable: " + userId + " -> REMOVE");
                }
                userIdsToRemove.add(userId);
                removeUserFromList(userId, mUserList);
            }
            // Keys are removed in a second loop because removing them while iterating the key set
            // would break the iteration.
            if (!userIdsToRemove.isEmpty()) {
                for (String userId : userIdsToRemove) {
                    if (AppController.DEBUG) {
                        Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable: " + userId + " -> REMOVE 2");
                    }
                    if (mUserListToRemove.containsKey(userId))
                        mUserListToRemove.remove(userId);
                }

                // Sorting and the view refresh happen only when something was removed, to avoid
                // redrawing the list every 10 s.
                sortUserList();

                if (conferenceFragment != null) {
                    conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                }
            }
        }
    };
    private Runnable removeSelfVoiceRunnable = new Runnable() {
        public void run() {
            // Does nothing unless we are transmitting. It then turns off our own media by our
            // nick.
            if (mTxEnabled)
                mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), false, false);
        }
    };

    private boolean mTurnOnCameraOnProximity = false;

    /**
     * Seconds shown in the countdown before a recording starts. The recording runnable resets it
     * to 3 after each use.
     */
    protected long clsCounterTime = 3;

    protected Handler recordHandler = new Handler();

    private Runnable recordRunnable = new Runnable() {

        @SuppressLint("DefaultLocale")
        @Override
        public void run() {
            // Shows the value before decrementing, so one countdown displays 3, 2, 1, 0 and
            // recording begins about 3 s after the first run.
            txtClsCounter.setText(String.format("%d", clsCounterTime));

            if (clsCounterTime > 0) {
                recordHandler.postDelayed(this, 1000);
                clsCounterTime--;
            } else {
                // Reset before recording so the next countdown starts again from 3.
                clsCounterTime = 3;
                recordHandler.removeCallbacks(this);
                clsCounterView.setVisibility(View.GONE);
                clsRecord();
            }
        }
    };

    protected long clsRecordTimerSeconds = 0;

    protected Handler recordTimerHandler = new Handler();

    private Runnable recordTimerRunnable = new Runnable() {
        @SuppressLint("DefaultLocale")
        @Override
        public void run() {
            // Formats elapsed seconds as H:MM:SS, with hours unpadded. For example, 3725 s shows
            // as 1:02:05.
            txtClsRecDuration.setText(String.format("%d:%02d:%02d",
                    TimeUnit.SECONDS.toHours(clsRecordTimerSeconds),
                    TimeUnit.SECONDS.toMinutes(clsRecordTimerSeconds) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(clsRecordTimerSeconds)),
                    TimeUnit.SECONDS.toSeconds(clsRecordTimerSeconds) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(clsRecordTimerSeconds))));

            clsRecordTimerSeconds++;

            // The timer stops by not reposting once the bot is no longer recording. Nothing else
            // cancels it, so the count resumes from the current value unless it is cleared
            // elsewhere.
            if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING)) {
                recordTimerHandler.postDelayed(this, 1000);
            }
        }
    };

    private boolean forceLocked = false;

    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;

    PermissionListener mAudioAndVideoPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            initVideoTx();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            // Losing audio stops transmission, but a denied camera alone still lets video
            // transmission start.
            for (String s : deniedPermissions) {
                // Matches on part of the permission name, so any denied permission whose name
                // contains RECORD_AUDIO counts.
                if (s.contains("RECORD_AUDIO")) {
                    stopTx();
                    return;
                }
            }
            initVideoTx();
        }
    };

    PermissionListener mAudioPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            initTx();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            stopTx();
        }
    };

    PermissionListener permissionPhoneStateListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            // The sponsor controller restarts whether or not the phone-state permission was
            // granted.
            mAppController.restartSponsorController();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            mAppController.restartSponsorController();
        }
    };

}
