package tv.ip.my.activities;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.cloudStream.CloudStreamError;
import tv.ip.my.cloudStream.Playlist;
import tv.ip.my.cloudStream.SimpleResponseListener;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.FileTransferController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.AVSettingsFragment;
import tv.ip.my.fragments.ChangeBannerFragment;
import tv.ip.my.fragments.ChangeWelcomeMessageFragment;
import tv.ip.my.fragments.ChannelBanUserListFragment;
import tv.ip.my.fragments.ChannelChatFragment;
import tv.ip.my.fragments.ChannelConferenceFragment;
import tv.ip.my.fragments.ChannelOptionsFragment;
import tv.ip.my.fragments.OutgoingCallFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.PrivateMessageFragment;
import tv.ip.my.fragments.ProfileFragment;
import tv.ip.my.fragments.SelectChannelActivityPeriodFragment;
import tv.ip.my.fragments.TimePickerFragment;
import tv.ip.my.fragments.VideoFragment;
import tv.ip.my.model.Banner;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.ClsMedia;
import tv.ip.my.model.MyUser;
import tv.ip.my.quiz.QuizBaseFragment;
import tv.ip.my.quiz.QuizController;
import tv.ip.my.util.ChannelViewPager;
import tv.ip.my.util.Logger;
import tv.ip.myheart.MyHeartTransmissor;
import tv.ip.myheart.VideoBucket;
import tv.ip.permission.PermissionListener;
import tv.ip.platform.NotificationParams;
import tv.ip.platform.view.DialogInfo;

/**
 * Besides its activity role, it listens to the proximity sensor (registered during calls without a
 * headset) and to cloud-stream player state changes between onResume and onPause. It also serves
 * quiz controller requests for views and dialogs, and reacts when the phone-state explanation
 * fragment closes.
 */
public class MyVideoActivity extends MyBaseActivity implements SensorEventListener,
        IClsEvents,
        CloudStreamController.ClsPlayerEvents, VideoActivityInterface,
        QuizController.QuizListener,
        PhoneStatePermissionFragment.PhoneStatePermissionListener {

    private static final String TAG = "MyVideoActivity";

    /**
     * Request code that showUserListToResult passes to startActivityForResult; onActivityResult
     * acts on a result only when this code comes back.
     */
    private static final int ACTION_CHOSE_USER = 1;
    /**
     * Tab positions, shared by the pager adapter, the tab icon array in setupTabs and the badge
     * logic; the three must stay in the same order or a tab would show another page's icon and
     * badge.
     */
    private final int TAB_CHAT_ID = 0;
    private final int TAB_CONFERENCE_ID = 1;
    private final int TAB_CONFIG_ID = 2;
    /**
     * Action of the close button on the ongoing notification; the notification intents carry
     * SINGLE_TOP and CLEAR_TOP, so the running screen receives it in onNewIntent, which calls
     * closeActivity.
     */
    public static final String CLOSE_ACTION = "close";

    private static final int MY_PERMISSIONS_REQUEST_CAPTURE = 101;


    /**
     * Contract for the conference tab: each change to the audience, media-user or voice-request
     * list ends with updateUserView receiving all three lists, and showMediaIdOnConferenceList
     * forwards showMediaId.
     */
    public interface ChannelConferenceInterface {
        void updateUserView(List<ChannelUser> mediaUserList, List<ChannelUser> mediaRequestList, List<ChannelUser> userList);
        void showMediaId(boolean lock);
    }

    /**
     * Contract for the ban-list screen. It is registered in onChannelBanUserListFragmentAttach,
     * cleared on detach and fed by the onChannelBanList event. While it is registered, showProfile
     * stacks a profile above it instead of popping it.
     */
    public interface ChannelAudienceInterface {
        void updateUserView(List<ChannelUser> userList);
    }

    /**
     * Contract for the options tab. updateSwitches is called after nearly every mode, transmission
     * or profile change. onHeadsetPlugged also receives true while the proximity sensor reads
     * near, so the tab reacts as if a headset were in.
     */
    public interface ChannelOptionsInterface {
        void updateSwitches();
        void onHeadsetPlugged(boolean state);
        void setSelectionTxSpinner(int index);
    }

    /**
     * Contract for the chat tab. The activity routes channel messages, send acknowledgements and
     * errors, media download results and the lock state to it, and asks it about selection mode
     * when back is pressed.
     */
    public interface ChannelChatInterface {
        void setMessage(NotificationParams message);
        void onLoadGetMessages(int count);
        void onOpenGraphParsed(String imageUrl, String domainName, String title, String description);
        void onSendMessageReceived(long oldUniqueId, long newUniqueId);
        void onSendMessageError(long oldUniqueId, long newUniqueId);
        void onMediaDownloadCompleted(ChatMessage message);
        void setChatInputVisibility(boolean isVisible);
        void setChannelFullScreenChat(boolean isFullscreen);
        void unlockChat();
        void lockChat();
        void closeKeyboard();
        boolean isSelectionModeActive();
        void clearSelection();
        void enableAttachments(boolean videoOnly);
        void removeMessages(List<Long> uniqueIds);
        void stopMediaPlayer();
    }

    /**
     * Pager holding the three tabs; its paging is switched off while the toolbar is hidden or the
     * chat is expanded over the video.
     */
    private ChannelViewPager mPager;

    /**
     * The fragment references below stay null until the fragment registers itself through its
     * attach callback, so each call made through them is guarded.
     */
    private ChannelConferenceInterface conferenceFragment;

    private ChannelAudienceInterface channelBanUserList;

    private ChannelOptionsInterface optionsFragment;

    /**
     * Cloud-stream controller obtained from the app controller; its current state is what
     * setupClsControls reads to choose which playback and recording buttons to show.
     */
    private CloudStreamController mClsCtrl;


    private ChannelChatInterface chatFragment;

    /**
     * Video area above the tabs; it is hidden while the chat is expanded and resized by layout
     * weight on orientation changes.
     */
    private ViewGroup topView;
    /**
     * First, auto-hiding control overlay; its fade and timer are driven by showOverlay and
     * hideOverlay.
     */
    private ViewGroup overlay;
    /**
     * Second overlay, which stays visible until hidden when showOverlayFull gets a non-positive
     * delay.
     */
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

    /**
     * Follower count parsed from a CHLIKES command and shown in txtFollowers; it keeps its last
     * value when parsing fails.
     */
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

    /**
     * Nick passed to the last showProfile call; onProfileClose reads it to copy the refreshed name
     * and avatar into the lists and to recolor the follow button.
     */
    private String mLastProfileViewedNick;

    /**
     * 30 seconds from entering a channel to the first channel info request; later requests
     * follow every 10 seconds.
     */
    private static final int REQUEST_CHANNEL_INFO_INTERVAL_MS = 30000;


    private ImageButton btnExpandChat;

    /**
     * The listener is registered only during calls without a headset (setupActivity,
     * onHeadsetPlugged, onAppInForeground). It is unregistered when a headset is plugged, when the
     * app goes to the background and in onDestroy. getDefaultSensor gives null on devices with no
     * proximity sensor.
     */
    private SensorManager mSensorManager;
    private Sensor mProximity;

    /**
     * Shared callback for service requests made from this screen. Follow changes, channel profile
     * replies and channel setup replies are handled on the UI thread; other tags are ignored.
     */
    private ResponseListener mResponseListener;

    /**
     * Countdown shown while a tribune plays; tribuneDuration holds the total length in seconds and
     * decides whether updateTribuneTimerInfo prints hours.
     */
    private CountDownTimer tribuneTimer = null;
    private int tribuneDuration = 0;

    /**
     * True while the tabs area is collapsed; hideBottomView and showBottomView use it to ignore
     * repeated calls.
     */
    private boolean isFullScreen;

    /**
     * Set at the end of the fade animations, not when they start, so a toggle during a fade still
     * sees the previous state.
     */
    private boolean controllersIsVisible;
    private boolean controllersFullIsVisible;

    /**
     * Set by onOffline and cleared on a successful channel entry; while true, setupClsControls
     * leaves the cloud-stream buttons disabled.
     */
    private boolean connectionLost = false;

    private View privateMessageToolbar;

    private boolean mFirstMediaStateChange = true;
    private boolean isSelectedMyCamPreview = false;

    /**
     * isActivityCreated makes setupActivity run once, on the first onResume, so later resumes do
     * not enter the channel again or add a second video fragment.
     */
    private boolean isActivityPaused = false;
    private boolean isActivityCreated = false;

    /**
     * Both flags steer onDestroy. alreadyLeaveChannel skips the leave or close request when one
     * was sent earlier. retainChannelData keeps the channel data and makes onDestroy broadcast a
     * request to enter the channel that getChannel then names.
     */
    private boolean retainChannelData = false;
    private boolean alreadyLeaveChannel = false;

    /**
     * Badge counters. The chat and request counters are capped at 99, and refreshBadges zeroes a
     * counter once its badge is hidden.
     */
    private int numOfUnreadChat = 0;
    private int numOfUnreadPrivateMessages = 0;
    private int numOfNotVisualizedRequests = 0;

    /**
     * Media id shown in the video area; -1 marks the user's own camera preview, as
     * updateMediaUsersView reads it.
     */
    private int mCurrentMediaId = 0;

    /**
     * User behind the media currently displayed; updateMediaUsersView fills it, or
     * updateMediaUserDetails puts the channel owner there when nothing was chosen yet.
     */
    private ChannelUser currentMediaUser = null;

    /**
     * Nick whose private conversation is open inside this screen; incoming private messages from
     * this nick go straight to privateMessageFragment.
     */
    private String lastUserWithPrivateMessage;

    private Runnable overlayRunnable;
    private Runnable overlayFullRunnable;

    private Handler overlayHandler = new Handler();
    private Handler overlayFullHandler = new Handler();

    /**
     * Stops video reception 15 seconds after onPause; onResume cancels it, so a quick return keeps
     * video flowing.
     */
    private Runnable onPauseDelayedRunnable;

    private Handler onPauseDelayedHandler = new Handler();

    private int streamCount = 0;

    /**
     * Video area fragment, created once in setupActivity and added to the video frame; the
     * fragment reference for an open in-screen conversation sits beside it.
     */
    private VideoFragment videoFragment;
    private PrivateMessageFragment privateMessageFragment;
    private ViewGroup privateMessageView;

    /**
     * Users who left normally, keyed by nick with the time they left. removeUserFromListRunnable
     * drops them from mUserList once the delay has passed, onUserJoin cancels the entry of a
     * returning nick, and a full user list clears the whole map.
     */
    private final Map<String, Long> mUserListToRemove = Collections.synchronizedMap(new LinkedHashMap<String, Long>());

    /**
     * Calling view shown while the user's own call rings; it is removed when another user joins,
     * when someone else gets voice, or when the user list grows beyond one.
     */
    private OutgoingCallFragment outgoingCallFragment;

    /**
     * Channel this screen was set up for, recorded in setupMyChannel; onNewIntent and onResume
     * compare it with the controller's channel to detect a switch.
     */
    private String mCurrentChannel;
    /**
     * mChannelTopicToChange holds a topic that came with the launch intent; setupMyChannel sends
     * it to the server when the channel is the user's own.
     */
    private String mChannelTopic = "";
    private String mChannelTopicToChange = null;

    /**
     * Wrapped with synchronizedList. mUserList is the audience, mMediaUserList the users with
     * media, and mMediaRequestList the pending voice requests.
     */
    private List<ChannelUser> mUserList;
    private List<ChannelUser> mMediaUserList;
    private List<ChannelUser> mMediaRequestList;

    private TabLayout mTabsLayout;

    /**
     * Visibility flag from the launch intent, applied with setChannelVisibility when the user sets
     * up their own channel or call.
     */
    private boolean isPrivate = false;

    /**
     * Last transmission state reported by onTxStateChange (onEnterChannel also clears it for
     * viewers); the collaboration button and removeSelfVoiceRunnable read it.
     */
    private boolean mTxEnabled = false;

    /**
     * Periodic channel info request, first scheduled by onEnterChannel and cancelled in onDestroy.
     */
    private Runnable requestChannelInfoRunnable;

    private Handler requestChannelInfoHandler = new Handler();

    /**
     * True from the moment a channel banner is shown until its close button is pressed. Later
     * banners are ignored meanwhile, and tab or toolbar changes hide and re-show the banner view
     * while it is set.
     */
    private boolean actionBannerActive = false;

    private View actionBannerView;
    private TextView actionBannerText;
    private ImageButton actionBannerCloseBtn;

    /**
     * Set once the channel profile reply arrives; the QUIZ handler waits for it before deciding
     * whether to follow the owner automatically.
     */
    private boolean mSubscribeReceived = false;

    /**
     * True while the chat is expanded over the video; onConfigurationChanged skips its relayout
     * while set, and the retract button does that relayout instead.
     */
    private boolean fullScreenChat = false;

    /**
     * Cleared on sign-in so the next onEnterChannel redoes the owner setup; setupMyChannel sets it
     * for the user's own channel or call.
     */
    private boolean mChannelAlreadySetup;
    /**
     * Set when the user asked to transmit from this device; startTx then skips the confirmation
     * dialog it shows for transmissions granted by others.
     */
    private boolean requestCollaborationClicked = false;

    private Handler removeUserFromListHandler = new Handler();
    private Handler removeSelfVoiceHandler = new Handler();

    /**
     * Playlist loaded from the cloud stream; an empty one hides the play button.
     */
    private Playlist mPlaylist = null;

    private FileTransferController fileTransferController = null;

    /**
     * Created on the first QUIZ command and finished in onDestroy or finishQuiz.
     */
    private QuizController quizController = null;

    /**
     * True while a quiz view or a too-late dialog is shown; it blocks the delayed orientation
     * unlock posted in setupActivity.
     */
    private boolean isDisplayingQuizView = false;

    @Nullable
    private NotificationManager mNotificationManager = null;

    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * Set by the first showNotification, so setupMyChannel posts the ongoing notification once;
     * later updates come from onChannelTopic and setupClsControls.
     */
    private boolean notificationStarted = false;

    // Periodically removes users whose delayed "left" time has expired (map is in insertion order)
    private Runnable removeUserFromListRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppController.DEBUG) {
                Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable");
            }
            // The runnable reschedules itself before any other step, so the 10-second pruning loop
            // keeps running even while the map is empty.
            removeUserFromListHandler.removeCallbacks(removeUserFromListRunnable);
            removeUserFromListHandler.postDelayed(removeUserFromListRunnable, 10000);
            if (mUserListToRemove.isEmpty()) {
                return;
            }
            Set<String> userIds = mUserListToRemove.keySet();
            Long timeStamp;
            List<String> userIdsToRemove = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (String userId : userIds) {
                timeStamp = mUserListToRemove.get(userId);
                if (AppController.DEBUG) {
                    Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable: " + userId + " - ts: " + timeStamp);
                }
                // An entry is due only once it is older than the delayed-left time. With a 5000 ms
                // delay, an entry stamped at 1000 goes on the first pass after 6000. Later
                // entries are newer, so the scan stops at the first one not yet due.
                if (timeStamp >= now - AppSettings.CHANNEL_DELAYED_LEFT_TIME) {
                    break;
                }
                if (AppController.DEBUG) {
                    Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable: " + userId + " -> REMOVE");
                }
                // mUserList changes right away, but map keys are collected and removed after the
                // loop, so the key set being iterated is not modified.
                userIdsToRemove.add(userId);
                removeUserFromList(userId, mUserList);
            }
            if (!userIdsToRemove.isEmpty()) {
                for (String userId : userIdsToRemove) {
                    if (AppController.DEBUG) {
                        Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable: " + userId + " -> REMOVE 2");
                    }
                    if (mUserListToRemove.containsKey(userId))
                        mUserListToRemove.remove(userId);
                }

                // The list is resorted and redrawn only when something was removed.
                sortUserList();

                if (conferenceFragment != null) {
                    conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                }
            }
        }
    };
    /**
     * Posted by requestMediaTx for the channel's self-voice duration. If the user is still
     * transmitting when it fires, it asks the controller to stop the user's own transmission.
     */
    private Runnable removeSelfVoiceRunnable = new Runnable() {
        public void run() {
            if (mTxEnabled)
                mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), false, false);
        }
    };

    /**
     * Set when the proximity sensor reads near and video was paused; the next far reading resumes
     * video only if it is set.
     */
    private boolean mTurnOnCameraOnProximity = false;

    /**
     * Countdown before a recording starts, in seconds; it is reset to 3 when it completes and when
     * it is cancelled.
     */
    protected long clsCounterTime = 3;

    protected Handler recordHandler = new Handler();

    /**
     * Tick of the pre-recording countdown. It shows the current value, then either schedules
     * itself a second later and decrements, or at zero hides the counter and starts recording.
     * From 3 it shows 3, 2, 1 and 0, so recording starts about three seconds after the first tick.
     */
    private Runnable recordRunnable = new Runnable() {

        @SuppressLint("DefaultLocale")
        @Override
        public void run() {
            txtClsCounter.setText(String.format("%d", clsCounterTime));

            if (clsCounterTime > 0) {
                recordHandler.postDelayed(this, 1000);
                clsCounterTime--;
            } else {
                clsCounterTime = 3;
                recordHandler.removeCallbacks(this);
                clsCounterView.setVisibility(View.GONE);
                clsRecord();
            }
        }
    };

    /**
     * Elapsed recording time in seconds; a paused recording keeps it, and stop or cancel reset it
     * to 0 after use.
     */
    protected long clsRecordTimerSeconds = 0;

    protected Handler recordTimerHandler = new Handler();

    /**
     * Once a second it prints clsRecordTimerSeconds as h:mm:ss, then increments it, so the first
     * display is 0:00:00. For 3725 seconds: hours 1, minutes 62 - 60 = 2, seconds 3725 - 3720 = 5,
     * giving 1:02:05. It stops rescheduling once the cloud-stream state leaves recording.
     */
    private Runnable recordTimerRunnable = new Runnable() {
        @SuppressLint("DefaultLocale")
        @Override
        public void run() {
            txtClsRecDuration.setText(String.format("%d:%02d:%02d",
                    TimeUnit.SECONDS.toHours(clsRecordTimerSeconds),
                    TimeUnit.SECONDS.toMinutes(clsRecordTimerSeconds) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(clsRecordTimerSeconds)),
                    TimeUnit.SECONDS.toSeconds(clsRecordTimerSeconds) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(clsRecordTimerSeconds))));

            clsRecordTimerSeconds++;

            if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING)) {
                recordTimerHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Sticky lock set by lockClsControls(true). While it is set, unlockClsControls() without force
     * leaves the buttons disabled, and only unlockClsControls(true) clears it.
     */
    private boolean forceLocked = false;

    /**
     * The wake lock is a proximity screen-off lock acquired during calls without a headset on
     * Lollipop and later; it is released when a headset is plugged during a call and in onDestroy.
     */
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;

    /**
     * Result of the camera-and-microphone request. A denied microphone stops transmission; when
     * only the camera was denied, video transmission is still initialised.
     */
    PermissionListener mAudioAndVideoPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            initVideoTx();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            for (String s : deniedPermissions) {
                if (s.contains("RECORD_AUDIO")) {
                    stopTx();
                    return;
                }
            }
            initVideoTx();
        }
    };

    /**
     * Result of the microphone-only request used in audio-only mode: granted starts transmission,
     * denied stops it.
     */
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

    /**
     * The sponsor controller is restarted whether the phone-state permission is granted or denied.
     */
    PermissionListener permissionPhoneStateListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            mAppController.restartSponsorController();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            mAppController.restartSponsorController();
        }
    };


    /**
     * Creates the three tab pages by position; the default branch returns a plain Fragment, which
     * a getCount of 3 keeps from being requested.
     */
    private class MyIPTVPagerAdapter extends FragmentPagerAdapter {
        Context ctx;

        public MyIPTVPagerAdapter(Context ctx, FragmentManager fm) {

            super(fm);
            this.ctx = ctx;

        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = new Fragment();


            switch (position) {
                case TAB_CHAT_ID:
                    fragment = new ChannelChatFragment();
                    break;
                case TAB_CONFERENCE_ID:
                    fragment = new ChannelConferenceFragment();
                    break;
                case TAB_CONFIG_ID:
                    fragment = new ChannelOptionsFragment();
                    break;
                default:
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

    }


    /**
     * Builds the view references, tab pager, overlays, runnables and response listener, applies
     * the layout for the starting orientation, and starts the removal pruning loop. Entering the
     * channel waits for the first onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppController.DEBUG)
            Log.d(TAG, "onCreate: " + (savedInstanceState != null ? savedInstanceState.toString() : ""));

        mKeepAppEventsOnBackground = true;

        // Passing null instead of the saved state keeps fragments from being restored from an
        // earlier instance; setupActivity adds the video fragment anew.
        super.onCreate(null);

        mClsCtrl = mAppController.getCloudStreamController();
        setContentView(R.layout.activity_video);

        // Keeps the screen on and lets this screen show over the lock screen, dismissing the
        // keyguard and turning the display on.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.BLACK);
        }



        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);


        mPager = findViewById(R.id.pager);
        // An offscreen limit of 3 keeps all three pages alive at once, so updates pushed to tabs
        // that are not on screen still reach them.
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(new MyIPTVPagerAdapter(this, getSupportFragmentManager()));
        mTabsLayout = findViewById(R.id.tabs);
        // Creates one tab per adapter page; setupTabs then reads these tabs by index, so it must
        // run after this call.
        mTabsLayout.setupWithViewPager(mPager);

        btnInvitePeople = findViewById(R.id.btn_invite_people);
        mBtnFloatActionMenu = findViewById(R.id.btn_floating_action_menu);
        btnInvitePeople2 = findViewById(R.id.btn_invite_people2);
        btnInviteFollowers = findViewById(R.id.btn_invite_followers);

        setupTabs();

        topView = findViewById(R.id.video_root_frame);
        bottomView = findViewById(R.id.chat_root_frame);
        overlay = findViewById(R.id.overlay);
        overlayFull = findViewById(R.id.overlay_full);
        rootView = findViewById(R.id.root_view);
        privateMessageView = findViewById(R.id.private_message_root);
        privateMessageToolbar = findViewById(R.id.private_message_toolbar);
        privateMessageView.setVisibility(View.GONE);


        mConnectionInfo = findViewById(R.id.connecting_info);
        mTxtConnectionInfo = findViewById(R.id.connecting_info_txt);

        mTitleTopicTxt = findViewById(R.id.channel_name);
        mChannelNameView = findViewById(R.id.channel_name_view);
        mFileTransferView = findViewById(R.id.file_transfer_view);
        mFileTransferTxt = findViewById(R.id.file_transfer_txt);
        mFileTransferProgressTxt = findViewById(R.id.file_transfer_progress_txt);
        mFileTransferProgress = findViewById(R.id.file_transfer_progress);


        btnEditTopic = findViewById(R.id.btn_edit_topic);
        btnExpandChat = findViewById(R.id.btn_expand_chat);
        btnRetractChat = findViewById(R.id.btn_retract_chat);
        toolBarView = findViewById(R.id.tool_bar);
        toolbarChatFull = findViewById(R.id.toolbar_chat_full);
        imgAvatarFullChat = findViewById(R.id.img_avatar_full_chat);
        txtTitleFullChat = findViewById(R.id.txt_title_full_chat);
        txtSubtitleFullChat = findViewById(R.id.txt_subtitle_full_chat);
        btnShareFullChat = findViewById(R.id.btn_share_2);

        txtUserName = findViewById(R.id.user_name);
        txtUserName.setText("");

        mLikeView = findViewById(R.id.like_view);
        mFollowView = findViewById(R.id.follow_view);

        mLikeView.setVisibility(View.GONE);
        mFollowView.setVisibility(View.GONE);

        txtFollowers = findViewById(R.id.txt_followers);
        txtJoinedUsers = findViewById(R.id.txt_joined_users);
        imgJoinedUsers = findViewById(R.id.img_joined_users);
        txtNamePrivateMessage = findViewById(R.id.txt_name_private_message);
        imgAvatarPrivateMessage = findViewById(R.id.img_avatar_private_message);

        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity(false);
            }
        });

        // isFullScreen starts false, so this call returns at its first check and the tabs area
        // keeps its layout weights.
        showBottomView(false);
        // While the floating menu is open, its background is made clickable and closes the menu on
        // a tap; when closed it stops taking clicks.
        mBtnFloatActionMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (opened) {
                    mBtnFloatActionMenu.setClickable(true);
                    mBtnFloatActionMenu.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            mBtnFloatActionMenu.close(true);
                        }

                    });
                } else {
                    mBtnFloatActionMenu.setClickable(false);
                }
            }
        });
        btnToggleFullScreen = findViewById(R.id.btn_close_bottom_view);
        btnInvitePeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserListToResult();
            }
        });
        btnInvitePeople2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnFloatActionMenu.close(false);
                // The user picker opens 300 ms after the menu starts closing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showUserListToResult();
                    }
                }, 300);
            }
        });
        btnInviteFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteFollowers();
                mBtnFloatActionMenu.close(false);
            }
        });


        ImageButton btnClosePrivateMessage = findViewById(R.id.btn_close_private_message);
        btnClosePrivateMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePrivateMessage();
            }
        });

        btnFollow = findViewById(R.id.btn_follow);
        btnConversation = findViewById(R.id.btn_conversation);
        btnConversationFullChat = findViewById(R.id.btn_conversation_2);
        btnSwitchCamera = findViewById(R.id.btn_switch_camera);
        btnToggleMic = findViewById(R.id.btn_toggle_mic);
        btnRequestCollaboration = findViewById(R.id.btn_ask_collaboration);
        btnShare = findViewById(R.id.btn_share);


        // The three lists are created here, before any tab fragment is attached and given them.
        mUserList = Collections.synchronizedList(new ArrayList<ChannelUser>());
        mMediaUserList = Collections.synchronizedList(new ArrayList<ChannelUser>());
        mMediaRequestList = Collections.synchronizedList(new ArrayList<ChannelUser>());


        // Hides the first overlay when its auto-hide delay runs out; showOverlay schedules it.
        overlayRunnable = new Runnable() {
            public void run() {
                hideOverlay();
                overlayHandler.removeCallbacks(overlayRunnable);
            }
        };

        // Same auto-hide for the second overlay, scheduled by showOverlayFull only for positive
        // delays.
        overlayFullRunnable = new Runnable() {
            public void run() {
                hideOverlayFull();
                overlayFullHandler.removeCallbacks(overlayFullRunnable);
            }
        };

        onPauseDelayedRunnable = new Runnable() {
            public void run() {

                mAppController.setVideoRx(false);
                onPauseDelayedHandler.removeCallbacks(onPauseDelayedRunnable);
            }
        };

        // Requests the channel info and schedules itself again every 10 seconds
        requestChannelInfoRunnable = new Runnable() {
            public void run() {
                if (mAppController.getChannel() != null) {
                    mAppController.requestChannelInfo(mAppController.getChannel());
                }
                // Removing before posting keeps a single pending request, even though
                // onEnterChannel also schedules this runnable.
                requestChannelInfoHandler.removeCallbacks(requestChannelInfoRunnable);
                requestChannelInfoHandler.postDelayed(requestChannelInfoRunnable, 10000);
            }
        };

        actionBannerCloseBtn = findViewById(R.id.btn_banner_close);
        actionBannerText = findViewById(R.id.banner_txt);
        actionBannerView = findViewById(R.id.banner_view);

        clsControlsView = findViewById(R.id.cls_controls);
        clsCounterView = findViewById(R.id.cls_counter_view);
        btnClsRecord = findViewById(R.id.btn_cls_record);
        btnClsRecordPause = findViewById(R.id.btn_cls_record_pause);
        btnClsRecordStop = findViewById(R.id.btn_cls_record_stop);
        btnClsPlay = findViewById(R.id.btn_cls_play);
        btnClsPause = findViewById(R.id.btn_cls_pause);
        btnClsStop = findViewById(R.id.btn_cls_stop);
        btnClsPlaylist = findViewById(R.id.btn_cls_playlist);
        btnClsCounterCancel = findViewById(R.id.btn_cls_counter_cancel);
        txtClsRecDuration = findViewById(R.id.txt_cls_duration);
        txtClsCounterTitle = findViewById(R.id.txt_cls_counter_title);
        txtClsCounter = findViewById(R.id.txt_cls_counter_number);


        // Replies are processed inside runOnUiThread; a malformed body throws JSONException, which
        // is printed and otherwise ignored.
        mResponseListener = new ResponseListener() {
            @Override
            public void onSuccess(final Object response, final NotificationParams.NotificationType tag) throws JSONException {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (tag == NotificationParams.NotificationType.NOTIFICATION_SET_FOLLOW || tag == NotificationParams.NotificationType.NOTIFICATION_SET_UNFOLLOW) {
                                JSONObject bodyObj = ((JSONObject) response).getJSONObject("body");
                                // Only a reply about the channel owner changes this screen. It
                                // stores the following flag, sets the follow button tint, and
                                // calls setChannelActivity with period -1; that call is the same
                                // for follow and unfollow.
                                if (bodyObj.has("nick") && mAppController.getChannelOwnerNick() != null && bodyObj.getString("nick").equalsIgnoreCase(mAppController.getChannelOwnerNick())) {
                                    if (bodyObj.has("following")) {
                                        boolean following = bodyObj.getBoolean("following");
                                        MyDatabaseHelper.getInstance().setFollowing(bodyObj.getString("nick"), following);
                                        if (following) {
                                            btnFollow.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.accentColor));
                                            mAppController.getMyServicesController().setChannelActivity(mAppController.getChannel(), -1, mResponseListener);
                                        } else {
                                            btnFollow.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.white));
                                            mAppController.getMyServicesController().setChannelActivity(mAppController.getChannel(), -1, mResponseListener);
                                        }
                                    }
                                }
                            } else if (tag == NotificationParams.NotificationType.NOTIFICATION_GET_CHANNEL_PROFILE) {
                                JSONObject bodyObj = ((JSONObject) response).getJSONObject("body");
                                // A 'subscribe' field means notifications are already on with that
                                // period. Without it, the user's own channel or a followed owner
                                // gets setChannelActivity with -1; otherwise notifications are
                                // marked off with period -1.
                                if (bodyObj.has("subscribe")) {
                                    mAppController.getChannelData().setNotificationEnabled(true);
                                    mAppController.getChannelData().setNotificationPeriod(bodyObj.getInt("subscribe"));
                                } else {
                                    if (mAppController.isMyChannel()) {
                                        mAppController.getMyServicesController().setChannelActivity(mAppController.getChannel(), -1, mResponseListener);
                                    } else {
                                        MyUser owner = MyDatabaseHelper.getInstance().getUser(mAppController.getChannelOwnerNick());
                                        if (owner != null && owner.isFollowing()) {
                                            mAppController.getMyServicesController().setChannelActivity(mAppController.getChannel(), -1, mResponseListener);
                                        } else {
                                            mAppController.getChannelData().setNotificationEnabled(false);
                                            mAppController.getChannelData().setNotificationPeriod(-1);
                                        }
                                    }
                                }
                                mSubscribeReceived = true;

                                // When a quiz is already running and notifications are off, the
                                // owner is followed automatically unless the database shows the
                                // user already follows them; any exception here is swallowed.
                                if (quizController != null) {
                                    try {
                                        if (mAppController.getChannelData() != null && !mAppController.getChannelData().isNotificationEnabled()) {
                                            MyUser owner = MyDatabaseHelper.getInstance().getUser(mAppController.getChannelOwnerNick());
                                            if (owner == null || !owner.isFollowing()) {
                                                mAppController.getMyServicesController().setUserFollow(mAppController.getChannelOwnerNick(), true, false, mResponseListener);
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                if (optionsFragment != null) {
                                    optionsFragment.updateSwitches();
                                }
                            } else if (tag == NotificationParams.NotificationType.NOTIFICATION_CHANNEL_SETUP) {
                                // A channel setup reply is followed by a fresh basic profile
                                // request for the current channel.
                                String channel = mAppController.getChannel();
                                if (channel != null) {
                                    mAppController.getMyServicesController().getChannelBasicProfile(channel, mResponseListener);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        };

        txtTribuneTimer = findViewById(R.id.txt_tribune_timer);


        // The flush button only asks the controller for the media state again.
        ImageButton btnFlushAudioBuffer = findViewById(R.id.btn_flush_audio);
        btnFlushAudioBuffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAppController.requestMediaState();
            }
        });


        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Initial layout. In landscape, video and tabs sit side by side with weights 4 and 5 and
        // the tabs collapse. In portrait, the first overlay shows for 5 seconds and the second
        // stays until hidden.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView.setOrientation(LinearLayout.HORIZONTAL);
            topView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 4));
            bottomView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 5));
            hideBottomView(true);
        } else {
            showOverlay(5000);
            showOverlayFull(-1);
        }
        // Starts the pruning loop for delayed user removals; the first pass runs after 10 seconds.
        removeUserFromListHandler.postDelayed(removeUserFromListRunnable, 10000);
    }

	/**
	 * Handles a new launch while this screen is already running, such as the notification's open
	 * and close actions or a request for another channel.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

        // The extras are applied before the switch check below, so getChannel() already returns
        // the new channel while mCurrentChannel still holds the one on screen. Extras without a
        // channel (a close request with FORCE) keep the current one.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String channel = extras.getString("EXTRA_CHANNEL", mAppController.getChannel());
            mAppController.setChannel(channel);
            String topic = extras.getString("EXTRA_CHANNEL_TOPIC", null);
            if (topic != null) {
                mChannelTopic = topic;
                mChannelTopicToChange = topic;
            }

            // A missing flag resets isPrivate to false rather than keeping the previous value.
            isPrivate = extras.getBoolean("EXTRA_CHANNEL_PRIVATE", false);

            // Passed to requestLeaveChannel below, together with retainChannelData.
            boolean insideVideoActivity = extras.getBoolean("EXTRA_INSIDE_CHANNEL", false);

            if (AppController.DEBUG) {
                Log.d("CALLLOG", "MyVideoActivity: onResume");
            }
            if (mAppController.getChannel() != null && mCurrentChannel != null && !mAppController.getChannel().equalsIgnoreCase(mCurrentChannel)) {
                if (AppController.DEBUG)
                    Log.d("CALLLOG", "MyVideoActivity: onResume: mAppController.getChannel() != null");
                // Switching channels: the current one is left while keeping its data, the leave is
                // marked done so onDestroy does not repeat it, and the screen finishes. onDestroy
                // then broadcasts REQUEST_ENTER_CHANNEL for the new channel.
                retainChannelData = true;
                mAppController.requestLeaveChannel(retainChannelData, insideVideoActivity);
                alreadyLeaveChannel = true;
                if (AppController.DEBUG)
                    Log.d("CHANNELBUGLOG", "MyVideoActivity: onNewIntent != channel -> finish");
                finish();
                return;
            }
        }

		String action = intent.getAction();
		// FORCE is read for the close action and passed to closeActivity.
		boolean force = intent.getBooleanExtra("FORCE", false);

		if (action != null) {
			switch (action) {
				case CLOSE_ACTION:
					closeActivity(force);
					break;
			}
		}
	}

    /**
     * Back is consumed in this order: an open quiz blocks it, then the floating menu closes, the
     * top fragment pops, the private conversation clears its selection or closes, an outgoing call
     * hangs up, the chat clears its selection, and the expanded chat retracts. The screen closes
     * only when none of these applies.
     */
    @Override
    public void onBackPressed() {
        if (quizController != null && quizController.isViewOpen()) {
            return;
        }

        if (mBtnFloatActionMenu.isOpened()) {
            mBtnFloatActionMenu.close(true);
			return;
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
			return;
		} else if (privateMessageFragment != null) {
			if (privateMessageFragment.isSelectionModeActive()) {
				privateMessageFragment.clearSelection();
			}else {
				closePrivateMessage();
			}
			return;
		}else if (outgoingCallFragment != null) {
            outgoingCallFragment.closeOutgoingCallView();
            mAppController.sendHangupMessageToTargets();
            closeActivity(true);

            return;
		}else if (chatFragment != null && chatFragment.isSelectionModeActive()) {
			chatFragment.clearSelection();
			return;
		} else if (fullScreenChat && btnRetractChat != null) {
			btnRetractChat.performClick();
			return;
		}

        closeActivity(false);
    }

    /**
     * setupActivity performs the one-time entry. On the first resume mCurrentChannel is still
     * null, so the switch check below is skipped until setupMyChannel has recorded a channel.
     */
    @Override
    public void onResume() {
        super.onResume();

	    setupActivity();

	    // A return within 15 seconds of onPause cancels the pending stop of video reception.
	    onPauseDelayedHandler.removeCallbacks(onPauseDelayedRunnable);

	    mAppController.setCurrentState(AppController.AppState.TRANSMISSION);


        if (mAppController.isConnecting()) {
            mConnectionInfo.setVisibility(View.VISIBLE);
            mTxtConnectionInfo.setText("Conectando...");
        }

	    isActivityPaused = false;

        // Video, audio reception and audio I/O are resumed on each resume, undoing a stop made by
        // onPauseDelayedRunnable.
        mAppController.setVideoRx(true);
        mAppController.setAudioRx(true);
        mAppController.resumeAudioIO();

        // Owners and operators get the cloud-stream buttons force-locked until the playlist loads;
        // loadClsMediaPlaylist unlocks them with force on success.
        if (mAppController.isMyChannel() || mAppController.isIAmOperator()) {
            lockClsControls(true);
            loadClsMediaPlaylist();
            setupClsControls();
        }

        if (AppController.DEBUG) {
            Log.d("CALLLOG", "MyVideoActivity: onResume");
        }
        // Same channel-switch handling as onNewIntent, for a channel that changed while the screen
        // was in the background.
        if (mAppController.getChannel() != null && mCurrentChannel != null && !mAppController.getChannel().equalsIgnoreCase(mCurrentChannel)) {
	        if (AppController.DEBUG) {
		        Log.d("CALLLOG", "MyVideoActivity: onResume: mAppController.getChannel() != null");
	        }
	        retainChannelData = true;
	        mAppController.requestLeaveChannel(retainChannelData);
	        alreadyLeaveChannel = true;
	        if (AppController.DEBUG) Log.d("CHANNELBUGLOG", "MyVideoActivity: onResume != channel -> finish" );
	        finish();
            return;
        }

	    // Stores the current time as the channel's timestamp; onPause and onStop store it again.
	    MyDatabaseHelper.getInstance().setChannelTs(mAppController.getChannel(), AppController.getInstance().getCurrentTimeMillis());

	    // Player state changes refresh the controls only between here and onPause, which removes
	    // the listener.
	    mClsCtrl.addPlayerListener(this);

        // A pending sponsor restart first shows the phone-state explanation fragment; closing it
        // triggers the permission request.
        if (mAppController.needRestartSponsorController()) {
            requestPhoneStatePermission();
        }
    }

    /**
     * Pausing stamps the channel time and stops listening to player changes; video reception
     * continues for up to 15 seconds.
     */
    @Override
    public void onPause() {
	    if (AppController.DEBUG) {
		    Log.d(TAG, "MyVideoActivity: onPause");
	    }
        super.onPause();

	    isActivityPaused = true;

        onPauseDelayedHandler.removeCallbacks(onPauseDelayedRunnable);
        // Removing before posting leaves one pending stop even after several pauses.
        onPauseDelayedHandler.postDelayed(onPauseDelayedRunnable, 15000);

	    MyDatabaseHelper.getInstance().setChannelTs(mAppController.getChannel(), AppController.getInstance().getCurrentTimeMillis());

	    mClsCtrl.removePlayerListener(this);

    }

    @Override
    protected void onStop() {
	    if (AppController.DEBUG) {
		    Log.d(TAG, "MyVideoActivity: onStop");
	    }
        super.onStop();
	    dismissDialogs();

	    MyDatabaseHelper.getInstance().setChannelTs(mAppController.getChannel(), AppController.getInstance().getCurrentTimeMillis());
    }

    /**
     * Teardown in order: calling view, notification, wake lock and sensor, pending callbacks,
     * raised hand, an active recording, the channel leave, channel data,
     * onMyHeartAudioSessionFinish, file transfer and quiz. Last comes a return to the launcher
     * activity when the close_app preference is set.
     */
    @Override
    protected void onDestroy() {
        if (AppController.DEBUG) Log.d("DESTROYLOG", "MyVideoActivity onDestroy");
        super.onDestroy();
        if (outgoingCallFragment != null) {
	        outgoingCallFragment.closeOutgoingCallView();
            outgoingCallFragment = null;
        }

	    // On Android 8 and later the same notification id is reposted with the app's main
	    // notification instead of being cancelled, as hideNotification shows.
	    hideNotification();

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
	    wakeLock = null;

	    mSensorManager.unregisterListener(this);

        onPauseDelayedHandler.removeCallbacks(onPauseDelayedRunnable);
        removeUserFromListHandler.removeCallbacks(removeUserFromListRunnable);
        removeSelfVoiceHandler.removeCallbacks(removeSelfVoiceRunnable);
        requestChannelInfoHandler.removeCallbacks(requestChannelInfoRunnable);

        // A raised hand is lowered before the channel is left.
        if (mAppController.getHand()) {
	        mAppController.setHand(false);
        }

        // A recording in progress or paused is stopped with the cancel flag, so no naming or
        // playlist prompt follows; a paused playback is left as it is.
        if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING) || mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING_PAUSED)) {
            clsCancelRecord();
        } else if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING_PAUSED))  {
            //Do nothing
        }

        recordTimerHandler.removeCallbacks(recordTimerRunnable);
        overlayHandler.removeCallbacks(overlayRunnable);
        overlayFullHandler.removeCallbacks(overlayFullRunnable);

        // Unless a leave was already sent, the user's own call is closed with requestCloseChannel
        // and any other channel is left.
        if (!alreadyLeaveChannel) {
	        if (mAppController.isMyCall()) {
		        mAppController.requestCloseChannel();
            } else {
		        mAppController.requestLeaveChannel(retainChannelData);
            }
        }

        // Without retained data the channel data is reset. With it, a local broadcast asks to
        // enter getChannel, which by now names the channel being switched to.
        if (!retainChannelData) {
	        mAppController.resetChannelData();
        } else {
            Intent broadcast = new Intent("REQUEST_ENTER_CHANNEL");
            broadcast.putExtra("EXTRA_CHANNEL", mAppController.getChannel());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }

	    mAppController.onMyHeartAudioSessionFinish();

        if (AppController.DEBUG) Log.d("DESTROYLOG", "MyVideoActivity onDestroy end");

        if (fileTransferController != null) {
            fileTransferController.finish();
            fileTransferController = null;
        }

        if (quizController != null) {
            quizController.finish();
            quizController = null;
        }

        // With the close_app preference set, the engine is terminated and the launcher activity is
        // started with CLEAR_TOP.
        if (getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("close_app", false)) {

            mAppController.terminateEngine();
            Intent intent = new Intent(this, MyInitActivity.class);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
        }

    }

    /**
     * Relayout on rotation. Landscape places video and tabs side by side (weights 4 and 5) and
     * collapses the tabs; portrait stacks them (weights 2.2 and 4) and shows the tabs. The counter
     * title margin is 24 dp or 48 dp converted to pixels, e.g. 48 px or 96 px at density 2.0.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // While the chat is expanded the layout is left alone; the retract button applies the
        // orientation layout when the chat shrinks back.
        if (fullScreenChat) {
            return;
        }

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView.setOrientation(LinearLayout.HORIZONTAL);
            topView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 4.0f));
            bottomView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 5.0f));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)txtClsCounterTitle.getLayoutParams();
            int dimension = (int) ((24) * getResources().getDisplayMetrics().density);
            layoutParams.setMargins(0, dimension, 0, 0);
            txtClsCounterTitle.setLayoutParams(layoutParams);

            hideBottomView(true);
        } else {
            rootView.setOrientation(LinearLayout.VERTICAL);
            topView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2.2f));
            bottomView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 4.0f));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)txtClsCounterTitle.getLayoutParams();
            int dimension = (int) ((48) * getResources().getDisplayMetrics().density);
            layoutParams.setMargins(0, dimension, 0, 0);
            txtClsCounterTitle.setLayoutParams(layoutParams);

            showBottomView(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

	@Override
	public void onCreatePrivateMessage(String withUser, boolean autoOpen) {
		// A conversation opened from a profile is with one user, never a group.
		showPrivateMessage(withUser, false);
	}


    /**
     * The picker returns a JSON array of chosen nicks under 'users'. They are invited to the call
     * or to the channel, with the password sent only for a private channel. A malformed array is
     * printed and dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTION_CHOSE_USER) {
            if (resultCode == RESULT_OK) {
                String users = data.getStringExtra("users");
                if (users == null)
                    return;
                try {
                    JSONArray userArray = new JSONArray(users);
                    List<String> chosen = new ArrayList<>();
                    for (int i = 0; i < userArray.length(); i++) {
                        chosen.add(userArray.getString(i));
                    }

                    // Call invites carry an id from Math.abs of a random int, the audio-only flag
                    // and the topic; channel invites carry the channel, password, topic and
                    // current time.
                    if (mAppController.isCall()) {
                        mAppController.getMyServicesController().inviteUsersToCall(chosen, false, Math.abs(new Random().nextInt()), mAppController.getChannel(), (mAppController.isChannelPrivate() ? mAppController.getChannelPwd() : null), mChannelTopic, mAppController.isAudioOnly(), AppController.getInstance().getCurrentTimeMillis(), mResponseListener);
                    } else {
                        mAppController.getMyServicesController().inviteUsersToChannel(chosen, mAppController.getChannel(), (mAppController.isChannelPrivate() ? mAppController.getChannelPwd() : null), mChannelTopic, AppController.getInstance().getCurrentTimeMillis(), mResponseListener);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the user list in multiple-choice mode; its result is handled in onActivityResult under
     * ACTION_CHOSE_USER.
     */
    @Override
    public void showUserListToResult() {
        Intent intent = new Intent(this, MyUserListActivity.class);
        intent.putExtra("EXTRA_TYPE", 5);
        intent.putExtra("ACTION_CHOSE_MULTIPLE", true);
        intent.putExtra("EXTRA_TITLE", "Convidar");
        startActivityForResult(intent, ACTION_CHOSE_USER);
    }

    /**
     * Contract for the video delegates kept in the inherited delegateList. The activity casts each
     * non-null entry to this interface to forward video buckets, media state, transmission start
     * and stop, camera flips and profile changes.
     */
    public interface ChannelActivityInterface{

        void recreateView(Long id, String remoteProfilePictureId);
        void setDelegate(VideoFragment.MediaViewInterface delegate, Long id);
        void removeDelegate(Long id);
        void pauseVideoTx();
        void resumeVideoTx();
        void onTextureViewTouch(Long id, MotionEvent event);

        void hideChannelAvatar();
        void showChannelAvatar();

        void startTx();
        void stopTx();

        void flipCamera();
        boolean changeFlashState(boolean turnOnFlash);

        void showRemoteView();
        void hideRemoteView();

        void onTxStateChange(boolean txEnabled, boolean mediaVoice);
        void onMediaStateChange(List<ChannelUser> userList);

        void onVideoData(VideoBucket bucket);

        void changeCameraProfile(MyHeartTransmissor.Profile prof);
    }

    /**
     * Builds the handler through which the app controller reports engine, channel and messaging
     * events to this screen. Handlers that touch the delegates or engine data wrap their work in
     * runOnUiThread; the rest update views directly.
     */
    @Override
    protected AppControllerEvents createAppEventsHandler() {
        return new AppControllerEvents() {

            // Engine start shows the connecting banner and locks the chat until updateModes
            // unlocks it.
            @Override
            public void onStartingEngine() {
                mConnectionInfo.setVisibility(View.VISIBLE);
                mTxtConnectionInfo.setText("Conectando...");

                if (chatFragment != null)
                    chatFragment.lockChat();
            }

            // After a sign-in, reconnects included, the channel is entered again. A saved
            // last_password other than the literal text null comes first, then the controller's
            // password, then none. mChannelAlreadySetup is cleared so that setupMyChannel repeats
            // its one-time block.
            @Override
            public void onUserSignedIn(long myUid) {

                mConnectionInfo.setVisibility(View.GONE);
                mChannelAlreadySetup = false;

                appControllerEventsOnSignedIn();

                if (mAppController.getChannel() != null) {

                    SharedPreferences prefs = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE);
                    String lastPwd = prefs.getString("last_password", null);

                    if (lastPwd != null && !lastPwd.equalsIgnoreCase("null")) {
                        mAppController.requestEnterChannel(mAppController.getChannel(), lastPwd);
                        mAppController.setChannelPwd(lastPwd);
                    } else if(mAppController.getChannelPwd() != null)
                        mAppController.requestEnterChannel(mAppController.getChannel(), mAppController.getChannelPwd());
                    else
                        mAppController.requestEnterChannel(mAppController.getChannel());
                }

                if (mAppController.isAudioOnly()) {
                    mAppController.isCall();
                }

                // The collaboration button starts untinted after a sign-in.
                setActiveButton(btnRequestCollaboration, false);

                if (optionsFragment != null)
                    optionsFragment.updateSwitches();
            }

            // Results other than 0 and 100 close the screen with a toast. Whatever the result, a
            // non-null channel name triggers the profile request, a channel info request and the
            // periodic poll.
            @Override
            public void onEnterChannel(String channelName, int result, int txState) {
                dismissDialogs();

                // History is requested from message 0 unless the channel is multicast.
                if (!mAppController.isMulticast())
                    mAppController.requestChannelMessages(0);

                if (result == 0 || result == 100) {
                    // no problem reported: 0 = entered, 100 = already in channel
                    setupMyChannel(channelName, result, txState);

                    // Owners and operators lock the cloud-stream controls until the playlist loads
                    // and ask for the tribune status; users whose role is not USER ask for the
                    // tribune status too.
                    if (mAppController.isMyChannel() || mAppController.isIAmOperator()) {
                        lockClsControls(true);
                        loadClsMediaPlaylist();
                        mAppController.tribuneStatus();
                    } else if (AppController.getInstance().getUserRole() != AppController.UserRole.USER) {
                        mAppController.tribuneStatus();
                    }

                    connectionLost = false;

                    // On a fresh entry (result 0) transmission is stopped; viewers also clear
                    // mTxEnabled, while the user's own channel or call keeps it.
                    if (result != 100) {
                        if (!mAppController.isMyChannelOrCall()) {
                            mTxEnabled = false;
                        }
                        stopTx();
                    }

                    // When already inside, the channel modes are requested again, which refreshes
                    // the views through onChannelMode.
                    if (result == 100) {
                        mAppController.requestChannelModes();
                    }
                } else {
                    Toast.makeText(MyVideoActivity.this, R.string.dialog_enter_channel_error, Toast.LENGTH_LONG).show();
                    closeActivity(false);
                }

                if (channelName != null) {
                    mAppController.getMyServicesController().getChannelBasicProfile(channelName, mResponseListener);
                    mAppController.requestChannelInfo(channelName);
                    // The poll restarts with a 30-second first delay on each entry.
                    requestChannelInfoHandler.removeCallbacks(requestChannelInfoRunnable);
                    requestChannelInfoHandler.postDelayed(requestChannelInfoRunnable, REQUEST_CHANNEL_INFO_INTERVAL_MS);
                }
            }

            // The joined-user counter is shown from 10 users up; below that it is hidden, though
            // its text is still updated.
            @Override
            public void onChannelInfo(String channelName, int numOfFollowers, int numOfJoinedUsers) {

                if (mAppController.getChannel() != null && channelName.equalsIgnoreCase(mAppController.getChannel())) {

                    if (numOfJoinedUsers >= 10) {
                        imgJoinedUsers.setVisibility(View.VISIBLE);
                        txtJoinedUsers.setVisibility(View.VISIBLE);
                    } else {
                        imgJoinedUsers.setVisibility(View.GONE);
                        txtJoinedUsers.setVisibility(View.GONE);
                    }

                    txtJoinedUsers.setText(AppController.formatNumber(numOfJoinedUsers));
                }
            }

            // On a kick the saved channel password is cleared so the next entry does not reuse it,
            // then the screen closes.
            @Override
            public void onKicked(String channel, String masterUser) {

                SharedPreferences.Editor prefsEditor = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE).edit();
                prefsEditor.putString("last_password", null);
                prefsEditor.apply();

                Toast.makeText(MyVideoActivity.this, R.string.action_kicked, Toast.LENGTH_LONG).show();

                if (AppController.DEBUG)
                    Log.d("CHANNELBUGLOG", "MyVideoActivity: onKicked -> finish");
                mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);
                finish();
            }

            // On a disconnect the base handling runs, then the screen closes.
            @Override
            public void onDisconnected() {
                appControllerEventsOnDisconnected();
                if (AppController.DEBUG)
                    Log.d("CHANNELBUGLOG", "MyVideoActivity: onDisconnected -> finish");
                mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);
                finish();
            }

            // Routes incoming chat and CTCP notifications. A chat with a conference id is a
            // channel message; one without is a private message or a notice.
            @Override
            public void onNotification(NotificationParams params) {

                if(AppController.DEBUG)
                    Log.d(TAG, "onNotification: " + params.getType());

                if (params.getType() == NotificationParams.NotificationType.NOTIFICATION_CHAT) {


                    // received a new message in channel
                    if (params.getConferenceId() != null) {
                        // Messages for other channels are dropped. The unread count grows to at
                        // most 99, and refreshBadges zeroes it again when the chat tab is
                        // selected.
                        if (params.getConferenceId().equalsIgnoreCase(mAppController.getChannel())) {

                            if (chatFragment != null)
                                chatFragment.setMessage(params);

                            numOfUnreadChat++;

                            if (numOfUnreadChat > 99)
                                numOfUnreadChat = 99;

                            refreshBadges();
                        }
                        // received a new private message
                    } else {

                        // A private message that is not a notice tints the full-chat conversation
                        // button.
                        if (!params.isNotice())
                            btnConversationFullChat.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.accentColor));


                        // When the in-screen conversation with the sender is open, it receives the
                        // message directly.
                        if (privateMessageFragment != null && params.getFrom().equalsIgnoreCase(lastUserWithPrivateMessage))
                            privateMessageFragment.setMessage(params);
                        else {

                            // Otherwise a sender in the channel list is marked unread and moved up
                            // by sortUserList. Group messages and senders outside the list only
                            // tint the conversation button, and notices skip that too.
                            ChannelUser user = findUserByNick(params.getFrom(), mUserList);

                            // user is in channel list - notify him
                            if (user != null && !params.isGroupMessage()) {
                                user.setHasUnreadPrivateMessage(true);
                                user.setHasPrivateMessage(true);
                                sortUserList();

                                if (conferenceFragment != null)
                                    conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);

                                numOfUnreadPrivateMessages++;

                                refreshBadges();
                            } else if(!params.isNotice())
                                btnConversation.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.accentColor));
                        }

                        // in case of greeting messages, display it anyway
                        if (params.isNotice()) {

                            // Notices also appear in the channel chat and count as unread chat.
                            if (chatFragment != null)
                                chatFragment.setMessage(params);

                            numOfUnreadChat++;

                            if (numOfUnreadChat > 99)
                                numOfUnreadChat = 99;

                            refreshBadges();
                        }
                    }
                }

                // CTCP commands are matched by substring or prefix in this order, so an earlier
                // match wins; the later prefix checks ignore case.
                if (params.getType() == NotificationParams.NotificationType.NOTIFICATION_CTCP) {

                    String command = params.getText();

                    // Voice requests and cancellations update mMediaRequestList. Owners of the
                    // channel or call and operators also count them for the request badge, which
                    // stays between 0 and 99.
                    if (command.contains("MEDIAVOICEREQUEST")) {
                        if(AppController.DEBUG)
                            Log.d(TAG, "onNotification: MEDIAVOICEREQUEST" + params.getFrom());

                        setUserMediaVoiceRequestToList(params.getFrom(), true);
                        sortMediaRequestList();
                        if (conferenceFragment != null)
                            conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);

                        if (mAppController.isMyChannelOrCall() || mAppController.isIAmOperator()) {
                            numOfNotVisualizedRequests++;

                            if (numOfNotVisualizedRequests > 99)
                                numOfNotVisualizedRequests = 99;

                            refreshBadges();
                        }
                    } else if (command.contains("MEDIAVOICECANCEL")) {
                        if(AppController.DEBUG)
                            Log.d(TAG, "onNotification: MEDIAVOICECANCEL" + params.getFrom());

                        setUserMediaVoiceRequestToList(params.getFrom(), false);
                        sortMediaRequestList();
                        if (conferenceFragment != null)
                            conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);

                        if (mAppController.isMyChannelOrCall() || mAppController.isIAmOperator()) {
                            numOfNotVisualizedRequests--;

                            if (numOfNotVisualizedRequests < 0)
                                numOfNotVisualizedRequests = 0;

                            refreshBadges();
                        }
                    } else if (command.contains("CHLIKES")) {
                        // Like counts are accepted only from the ACS nick. The fifth
                        // space-separated token becomes the follower count, e.g. in 'a b c d 25'
                        // it is 25; a missing or non-numeric token keeps the old value.
                        if (params.getFrom().equalsIgnoreCase(mAppController.getAppSettings().getAcsNick())) {
                            if(AppController.DEBUG)
                            Log.d(TAG, "onNotification: LIKES getFrom" + params.getFrom());
                            String array[] = command.split(" ");
                            try {
                                mFollowers = Integer.parseInt(array[4]);
                            } catch (Exception e) {
                                //nothing
                            }

                            txtFollowers.setText(AppController.formatNumber(mFollowers));
                        }
                    } else if (command.contains(mAppController.getAppSettings().getCtcpPrivMsgError())) {
                        // A private message error marks the message with that sequence number as
                        // failed to send.
                        if (privateMessageFragment != null)
                            privateMessageFragment.updateStatus(params.getSeq(), NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SNDERROR.ordinal(), false);
                    } else if(command.toLowerCase().startsWith("USERBUSY".toLowerCase())){


                        // Busy is shown only when exactly one user was invited and that user sent
                        // the reply.
                        if(mAppController.getTotalUserInvited() == 1
                            && mAppController.getFirstUserInvited().equalsIgnoreCase(params.getFrom())){
                            if(outgoingCallFragment != null)
                                outgoingCallFragment.changeState(OutgoingCallFragment.StateCall.BUSY);
                        }

                    } else if(command.toLowerCase().startsWith("FTPEOFSND".toLowerCase())){
                        Log.d("FTPLOG", "received: FTPEOFSND");

                        // the sender reached the end of the file: check the packets received so far
                        if (fileTransferController != null)
                            fileTransferController.verifyPendingPackets();

                    } else if(command.toLowerCase().startsWith("FTP".toLowerCase())){
                        // Other FTP commands are only logged.
                        Log.d("FTPLOG", "received: " + command);
                    } else if(command.toLowerCase().startsWith("QUIZ".toLowerCase())){
                        Log.d("QUIZLOG", "received: " + command);
                        // The quiz controller is built on the first QUIZ command from the user's
                        // credentials, the channel and a server address. The owner is followed
                        // automatically when notifications are off and the profile reply has
                        // arrived.
                        if(quizController == null){
                            quizController = new QuizController(MyVideoActivity.this,
                                                                mAppController.getAppSettings().getUserInfo().getDeviceId(),
                                                                mAppController.getAppSettings().getUserInfo().getPassword(),
                                                                mAppController.getAppSettings().getUserInfo().getNick(),
                                                                mAppController.getChannel(),
                                                                mAppController.getMasServer(true, false));

                            try {
                                if (mSubscribeReceived && mAppController.getChannelData() != null && !mAppController.getChannelData().isNotificationEnabled()) {
                                    // check user database if is following
                                    MyUser user = MyDatabaseHelper.getInstance().getUser(mAppController.getChannelOwnerNick());

                                    if (user == null || !user.isFollowing()){
                                        mAppController.getMyServicesController().setUserFollow(mAppController.getChannelOwnerNick(), true, false, mResponseListener);
                                    }
                                }
                            } catch (Exception e){
                            }
                        }

                        // Each QUIZ command, the first included, is then handed to the controller.
                        quizController.onReceiveCommand(params.getText());

                    } else if(command.toLowerCase().startsWith("TRIBUNE_".toLowerCase())){
                        // Tribune changes only refresh the option switches here.
                        if (optionsFragment != null) {
                            optionsFragment.updateSwitches();
                        }
                    }
                }
            }

            // Private-message media with a non-zero sequence goes to the open conversation, and
            // channel media for the current channel goes to the chat tab; other results are
            // ignored.
            @Override
            public void onMediaDownloadCompleted(ChatMessage chatMessage) {

                if (!chatMessage.isChannelMessage() && chatMessage.getSeq() != 0 && privateMessageFragment != null) {
                    privateMessageFragment.onAudioDownloadCompleted(chatMessage);
                } else if (chatMessage.isChannelMessage() && chatMessage.getTargetUser().equalsIgnoreCase(mAppController.getChannel()) && chatFragment != null) {
                    chatFragment.onMediaDownloadCompleted(chatMessage);
                }
            }

            // Failures are routed like completions. When the message reports a failed download, a
            // dialog then names the missing media kind: image, video, document, or file by
            // default.
            @Override
            public void onMediaDownloadFailed(ChatMessage chatMessage) {
                if (!chatMessage.isChannelMessage() && chatMessage.getSeq() != 0 && privateMessageFragment != null) {
                    privateMessageFragment.onAudioDownloadCompleted(chatMessage);
                } else if (chatMessage.isChannelMessage() && chatMessage.getTargetUser().equalsIgnoreCase(mAppController.getChannel()) && chatFragment != null) {
                    chatFragment.onMediaDownloadCompleted(chatMessage);
                }

                if (chatMessage.wasDownloadFailed()) {

                    int dialogTitle = R.string.file_missing_dialog_title;

                    if (chatMessage.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_IMAGE.ordinal())
                        dialogTitle = R.string.image_missing_dialog_title;
                    else if (chatMessage.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_VIDEO.ordinal())
                        dialogTitle = R.string.video_missing_dialog_title;
                    else if (chatMessage.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_FILE.ordinal())
                        dialogTitle = R.string.document_missing_dialog_title;

                    AlertDialog.Builder fileMissingDialog = new AlertDialog.Builder(MyVideoActivity.this)
                        .setTitle(dialogTitle)
                        .setMessage(R.string.file_missing_dialog_text)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                    fileMissingDialog.create().show();
                }

                // The failed flag is set after the dialog check, so the dialog depends on the
                // state the message had before this call.
                if (!chatMessage.wasDownloaded())
                    chatMessage.setFailedDownload(true);
            }

            // The status is passed on as its ordinal; readList is forwarded unchanged.
            @Override
            public void onPrivateMessageStatusChange(long targetMsgSeq, NotificationParams.NotificationStatus status, boolean readList) {

                if (privateMessageFragment != null)
                    privateMessageFragment.updateStatus(targetMsgSeq, status.ordinal(), readList);
            }

            @Override
            public void onSendMessageReceived(long seq, long messageId) {
                if (chatFragment != null)
                    chatFragment.onSendMessageReceived(seq, messageId);
            }
            @Override
            public void onSendMessageError(long seq, long messageId) {
                if (chatFragment != null)
                    chatFragment.onSendMessageError(seq, messageId);
            }

            @Override
            public void onLoadGetMessages(int messageCountLeftToLoad) {
                if (chatFragment != null)
                    chatFragment.onLoadGetMessages(messageCountLeftToLoad);
            }

            @Override
            public void onDelMessageReceived(List<Long> messageList) {
                if (chatFragment != null)
                    chatFragment.removeMessages(messageList);
            }

            // Link previews go to the open private conversation when there is one, otherwise to
            // the chat tab.
            @Override
            public void onOpenGraphParsed(String link, String title, String description, String imageUrl) {
                if (privateMessageFragment != null)
                    privateMessageFragment.onOpenGraphParsed(link, title, description, imageUrl);
                else if (chatFragment != null)
                    chatFragment.onOpenGraphParsed(link, title, description, imageUrl);

            }

            // A new topic updates both titles and reposts the ongoing notification, whose text is
            // the topic.
            @Override
            public void onChannelTopic(String topic) {
                MyVideoActivity.this.mChannelTopic = topic;
                mTitleTopicTxt.setText(MyVideoActivity.this.mChannelTopic);
                txtTitleFullChat.setText(MyVideoActivity.this.mChannelTopic);
                showNotification();
            }

            // A channel counts as private only when both the secret and key modes are on. Its key
            // is then saved as last_password and set as the channel password, and the share
            // buttons hide. Otherwise the saved password is cleared and sharing shows. updateModes
            // then applies the remaining modes.
            @Override
            public void onChannelMode(boolean added, boolean removed, String mode, String value) {

                if (AppController.DEBUG)
                    Log.d(TAG, "onChannelMode: " + (added ? "+" : "") + ((removed) ? "-" : "") + " lastMode: " + mode + " | " + value);

                //if it is a private channel
                if (mAppController.getChannelData().isSecretEnabled() && mAppController.getChannelData().isKeyEnabled()) {

                    if (AppController.DEBUG)
                        Log.d(TAG, "onChannelMode: private channel ");

                    mAppController.setChannelPrivate(true);
                    btnShare.setVisibility(View.GONE);
                    btnShareFullChat.setVisibility(View.GONE);

                    SharedPreferences.Editor prefsEditor = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE).edit();
                    prefsEditor.putString("last_password", mAppController.getChannelData().getKeyValue());
                    prefsEditor.apply();
                    mAppController.setChannelPwd(mAppController.getChannelData().getKeyValue());
                } else {

                    if (AppController.DEBUG)
                        Log.d(TAG, "onChannelMode: public channel ");

                    mAppController.setChannelPrivate(false);
                    btnShare.setVisibility(View.VISIBLE);
                    btnShareFullChat.setVisibility(View.VISIBLE);

                    SharedPreferences.Editor prefsEditor = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE).edit();
                    prefsEditor.putString("last_password", null);
                    prefsEditor.apply();
                    mAppController.clearChannelPwd();
                }

                updateModes(added, removed, mode, value);

            }


            // Replaces the audience with a full list from the server. Pending delayed removals are
            // dropped, and unread marks and database details are carried into the new objects. A
            // bot found while playback is stopped switches the cloud-stream state to paused.
            @Override
            public void onUserList(List<ChannelUser> userList) {

                if(AppController.DEBUG){
                    Log.d(TAG, "onUserList: " + userList.size());
                }

                if (AppController.DEBUG)
                    Log.d("LOGDELAYEDREMOVE", "onUserList: ");

                synchronized (mUserListToRemove){
                    mUserListToRemove.clear();
                }

                // A copy of the old list lets unread marks survive the clear below.
                List<ChannelUser> previousUsers = new ArrayList<>(mUserList);
                mUserList.clear();
                mUserList.addAll(userList);

                boolean havePMUsers = false;

                for (ChannelUser user : mUserList) {
                    // The new objects carry no unread mark: a listed user's mark is kept.
                    ChannelUser previousUser = findUserByNick(user.getNickname(), previousUsers);
                    if (previousUser != null && previousUser.hasUnreadPrivateMessage())
                        user.setHasUnreadPrivateMessage(true);
                    // search user database and check if it's avaiable
                    MyUser storedUser = MyDatabaseHelper.getInstance().getUser(user.getNickname());

                    if(storedUser != null){
                        user.setIrmUser(storedUser.isIrmUser());
                        user.setAvatarId(storedUser.getAvatarId());
                        user.setHasPrivateMessage(storedUser.isChatting());

                        if(!havePMUsers && user.hasUnreadPrivateMessage()){
                            havePMUsers = true;
                        }
                    }

                    updateMediaUserDetails(user);

                    if ((mAppController.isMyChannel() || mAppController.isIAmOperator()) &&
                            mAppController.isBot(user.getNickname()) &&
                            mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_STOPPED)) {
                        mClsCtrl.setCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING_PAUSED);
                        setupClsControls();
                    }
                }

                sortUserList();

                if (conferenceFragment != null)
                    conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);

                // More than one user in the user's own ringing call means someone answered: the
                // orientation is unlocked, the calling view removed and audio output resumed.
                if (userList.size() > 1 && outgoingCallFragment != null && mAppController.isMyCall()) {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                    outgoingCallFragment.closeOutgoingCallView();

                    if (outgoingCallFragment.isAdded() && !isFinishing())
                        getSupportFragmentManager().beginTransaction().remove(outgoingCallFragment).commit();
                    outgoingCallFragment = null;

                    mAppController.resumeAudioOutput(true, true);
                }

                // When no listed user has an unread private message, the private message counter
                // is reset.
                if(!havePMUsers){
                    numOfUnreadPrivateMessages = 0;
                    refreshBadges();
                }
            }

            // Media list update: the media users are replaced and sorted, and the conference tab
            // is refreshed. The delegates and the cloud-stream controls are then updated on the UI
            // thread.
            @Override
            public void onMediaStateChange(List<ChannelUser> userList) {//sent by media

                if(AppController.DEBUG){
                    Log.d(TAG, "onMediaStateChange");
                }

                mFirstMediaStateChange = false;

                // streamCount is the number of entries in the update.
                streamCount = userList.size();

                if(AppController.DEBUG){
                    Log.d(TAG, "streamCount: " + streamCount);
                }

                setMediaUsers(userList);
                sortMediaUserList();

                if (conferenceFragment != null)
                    conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (delegateList != null && !delegateList.isEmpty()) {
                            for (Object delegate : delegateList) {
                                if (delegate != null) {
                                    ((ChannelActivityInterface) delegate).onMediaStateChange(userList);
                                }
                            }
                        }

                        setupClsControls();
                    }
                });
            }

            // Server-side transmission switch. On tints the collaboration button and starts
            // transmission through the consent and permission steps of startTx. Off clears the
            // button, the click flag and transmission. The media state is then requested again.
            @Override
            public void onTxStateChange(boolean txEnabled, boolean mediaVoice) {

                if (AppController.DEBUG)
                    Log.d(TAG, "onTxStateChange - txEnabled: " + txEnabled + " - mediaVoice: " + mediaVoice);

                if (txEnabled){
                    setActiveButton(btnRequestCollaboration, true);
                    mTxEnabled = true;
                    startTx();
                } else{
                    setActiveButton(btnRequestCollaboration, false);
                    mTxEnabled = false;
                    requestCollaborationClicked = false;
                    stopTx();
                }

                mAppController.requestMediaState();
            }

            @Override
            public void onMessageMediaIdRx(int mediaId) {
                setMediaIdRx(mediaId);
            }

            // Joins are tracked only when the channel shows its user list or is a call. The new
            // user is filled from the database and added once, and any pending delayed removal for
            // that nick is cancelled.
            @Override
            public void onUserJoin(String nick) {
                if(AppController.DEBUG){
                    Log.d(TAG, "onUserJoin");
                }

                if (mAppController.getChannelData().isShowUserList() || mAppController.isCall()) {
                    ChannelUser user = new ChannelUser(nick);
                    user.setIrmUser(MyDatabaseHelper.getInstance().isIrmUser(user.getNickname()));
                    user.setAvatarId(MyDatabaseHelper.getInstance().getAvatarId(user.getNickname()));
                    user.setHasPrivateMessage(MyDatabaseHelper.getInstance().isChattingUser(user.getNickname()));

                    updateMediaUserDetails(user);
                    addUser(user);

                    synchronized (mUserListToRemove){
                        if (AppController.DEBUG)
                            Log.d("LOGDELAYEDREMOVE", "onUserJoin: " + nick);

                        if(mUserListToRemove.containsKey(nick)){
                            mUserListToRemove.remove(nick);
                        }
                    }

                    if (AppController.DEBUG)
                        Log.d("LOGANSWERCALL", "onUserJoin");

                    // A join into the user's own ringing call unlocks the orientation and removes
                    // the calling view; a failed removal is printed.
                    if (outgoingCallFragment != null && mAppController.isMyCall()) {

                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                        outgoingCallFragment.closeOutgoingCallView();

                        try {
                            if (outgoingCallFragment.isAdded())
                                getSupportFragmentManager().beginTransaction().remove(outgoingCallFragment).commit();
                            outgoingCallFragment = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Kicked or killed users leave the audience at once. Other departures are stamped in
            // mUserListToRemove and pruned later by removeUserFromListRunnable. The media lists
            // drop the user immediately in both cases.
            @Override
            public void onUserLeave(String nick, NotificationParams.ChannelLeftReason reason) {
                if(AppController.DEBUG){
                    Log.d(TAG, "onUserLeave");
                }

                if (mAppController.getChannelData().isShowUserList() || mAppController.isCall()) {

                    if (reason == NotificationParams.ChannelLeftReason.CHANNEL_LEFT_REASON_KICK ||
                            reason == NotificationParams.ChannelLeftReason.CHANNEL_LEFT_REASON_KILL) {
                        removeUserFromList(nick, mUserList);
                        sortUserList();
                        if (conferenceFragment != null)
                            conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                    } else {
                        synchronized (mUserListToRemove){
                            if (AppController.DEBUG)
                                Log.d("LOGDELAYEDREMOVE", "onUserLeave: " + nick);

                            mUserListToRemove.put(nick, System.currentTimeMillis());
                        }
                    }

                    removeUserFromList(nick, mMediaUserList);
                    removeUserFromList(nick, mMediaRequestList);

                    sortMediaRequestList();
                    sortMediaUserList();

                    if (conferenceFragment != null)
                        conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                }
            }

            // A desktop registration request shows the MAS request progress dialog.
            @Override
            public void onMASRequestStarted(NotificationParams params) {
                if(AppController.DEBUG){
                    Log.d(TAG, "onMASRequestStarted: ");
                }

                if (params.getType() == NotificationParams.NotificationType.NOTIFICATION_REG_DESKTOP) {
                    mProgressDialog = DialogInfo.getDialog(MyVideoActivity.this, DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, 10000);
                    DialogInfo.show(mProgressDialog, MyVideoActivity.this);
                }
            }

            // With a headset, the proximity sensor is dropped, a call's wake lock is released and
            // the screen is restored. Unplugging during a call registers the sensor and, on
            // Lollipop and later, acquires a proximity screen-off wake lock. The options tab is
            // told in both cases.
            @Override
            public void onHeadsetPlugged(boolean plugged) {
                if (plugged) {
                    mSensorManager.unregisterListener(MyVideoActivity.this);
                    if (mAppController.isCall() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    //Turn screen On
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    ViewGroup contentBg = getWindow().getDecorView().findViewById(android.R.id.content);
                    View view = contentBg.getChildAt(0);
                    view.getRootView().setBackgroundColor(AppController.getColor(MyVideoActivity.this, R.color.white));
                    lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                    view.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    }
                    getWindow().setAttributes(lp);
                } else if (mAppController.isCall()) {
                    mSensorManager.registerListener(MyVideoActivity.this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyVideoActivitySCREEN_LOCK");
                        wakeLock.acquire();
                    }
                }
                if (optionsFragment != null) {
                    optionsFragment.onHeadsetPlugged(plugged);
                }
            }

            // A completed desktop registration shows the nick and password to use on the desktop
            // in a dialog, unless the screen is finishing.
            @Override
            public void onMASRequestCompleted(NotificationParams params) {
                appControllerEventsOnMASRequestCompleted(params);

                if(AppController.DEBUG){
                    Log.d(TAG, "onMASRequestCompleted: ");
                }

                if (params.getType() == NotificationParams.NotificationType.NOTIFICATION_REG_DESKTOP) {
                    String userNick = params.getNick();
                    String userPassword = params.getPassword();

                    if(AppController.DEBUG){
                        Log.d(TAG, "onMASRequestCompleted: username: " + userNick);
                    }

                    dismissDialogs();

                    mAlertDialog = new AlertDialog.Builder(MyVideoActivity.this)
                            .setTitle("Habilitar desktop")
                            .setMessage("Utilize as credenciais abaixo para efetuar login no desktop:\n\n"
                                    + "Usu\u00e1rio: " + userNick + "\n"
                                    + "Senha: " + userPassword)
                            .setPositiveButton("Sim, gostaria", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mAlertDialog.cancel();
                                }
                            })
                            .create();

                    if (!isFinishing())
                        mAlertDialog.show();
                }
            }

            @Override
            public void onMASMissingAuthentication() {
                appControllerEventsOnMASMissingAuthentication();
            }

            @Override
            public void onConnectionFailed() {
                appControllerEventsOnConnectionFailed();
            }

            @Override
            public void onDeprecatedAppVersionDetected() {
                deprecatedAppVersionDetected();
            }

            // Offline: the cloud-stream controls lock, the chat locks and the connection banner
            // shows; connectionLost keeps the controls locked until a successful entry.
            @Override
            public void onOffline() {

                connectionLost = true;
                appControllerEventsOnOffline();

                lockClsControls();

                mConnectionInfo.setVisibility(View.VISIBLE);
                mTxtConnectionInfo.setText("Offline");

                Toast.makeText(MyVideoActivity.this, "A conex\u00e3o com o servidor foi perdida.", Toast.LENGTH_LONG).show();

                if (chatFragment != null)
                    chatFragment.lockChat();
            }

            // Sensor listening stops in the background; in the foreground it resumes only for
            // calls without a headset.
            @Override
            public void onAppInBackground() {

                if (mSensorManager != null)
                    mSensorManager.unregisterListener(MyVideoActivity.this);
            }

            @Override
            public void onAppInForeground() {
                if (!mAppController.isHeadsetConnected() && mAppController.isCall()) {
                    mSensorManager.registerListener(MyVideoActivity.this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }

            // Each decoded video bucket is handed to every non-null delegate.
            @Override
            public void onVideoData(VideoBucket bucket) {

                if (delegateList != null && !delegateList.isEmpty()) {
                    for (Object delegate : delegateList) {
                        if (delegate != null) {
                            ((ChannelActivityInterface)delegate).onVideoData(bucket);
                        }
                    }
                }
            }

            // Only banners aimed at the current channel are used, and later ones are ignored while
            // one is shown. A message action marks the target as a chatting and IRM user, opens a
            // private conversation with the banner body as the message to send, and stops audio
            // reception. A link action opens the web view. The banner shows at once only on the
            // chat tab.
            @Override
            public void onReceiveBanner(Banner banner) {

                if (banner.getTargetType() != null && banner.getTargetType() == Banner.TargetType.Channel) {

                    if (banner.getTarget() != null && banner.getTarget().equalsIgnoreCase(mAppController.getChannel())) {

                        if (actionBannerView != null) {

                            if (actionBannerActive)
                                return;

                            actionBannerView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (banner.getAction().getType() == Banner.ActionType.message) {
                                        MyDatabaseHelper.getInstance().setChatting(banner.getAction().getTarget(), true);
                                        MyDatabaseHelper.getInstance().setIrmUser(banner.getAction().getTarget(), true);

                                        Intent pmIntent = new Intent(MyVideoActivity.this, MyPrivateMessageActivity.class);
                                        pmIntent.putExtra("EXTRA_TARGET_USER", banner.getAction().getTarget());
                                        pmIntent.putExtra("EXTRA_IS_GROUP", false);
                                        pmIntent.putExtra("EXTRA_SEND_MESSAGE", banner.getAction().getBody());
                                        startActivity(pmIntent);
                                        mAppController.setAudioRx(false);
                                    }else if(banner.getAction().getType() == Banner.ActionType.link){
                                        Intent intent = new Intent(MyVideoActivity.this, MyWebViewActivity.class);
                                        intent.putExtra("href", banner.getAction().getBody());
                                        intent.putExtra("enableChat", true);
                                        intent.putExtra("enableInvite", false);
                                        startActivity(intent);
                                        mAppController.setAudioRx(false);
                                    }
                                }
                            });

                            if (actionBannerText != null && banner.getBody() != null)
                                actionBannerText.setText(banner.getBody());

                            if (mTabsLayout.getSelectedTabPosition() == TAB_CHAT_ID)
                                actionBannerView.setVisibility(View.VISIBLE);

                            actionBannerActive = true;
                        }
                    }
                }
            }

            // Reads the transmitter's current profile, applies it to the delegates' cameras,
            // refreshes the switches and names the new profile in a toast.
            @Override
            public void onTxProfileChanged() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyHeartTransmissor.Profile profile = mAppController.getEngine().getTransmissor().getCurrentProfile();
                        changeCameraProfile(profile);

                        if (optionsFragment != null)
                            optionsFragment.updateSwitches();

                        Toast.makeText(MyVideoActivity.this, String.format(Locale.ENGLISH, "Perfil alterado: %s", profile.getName()), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onUserChangedProfile() {
                if (optionsFragment != null)
                    optionsFragment.updateSwitches();
            }

            // A close request from the controller leaves the channel while keeping its data, so
            // onDestroy broadcasts a request to enter the channel again.
            @Override
            public void onNeedClose() {
                retainChannelData = true;
                mAppController.requestLeaveChannel(retainChannelData);
                alreadyLeaveChannel = true;
                if (AppController.DEBUG)
                    Log.d("CHANNELBUGLOG", "MyVideoActivity: onNeedClose -> finish");
                mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);
                finish();
            }

            // Below 100 percent the buffer level shows in the connection banner; at 100 the banner
            // hides.
            @Override
            public void onMyHeartEngineNotifyRebuffer(int timeout, int percent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (percent < 100){
                            mConnectionInfo.setVisibility(View.VISIBLE);
                            mTxtConnectionInfo.setText("Buffer: "+ percent +"%");
                        }else{
                            mConnectionInfo.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void showSponsoredNotification(boolean enabled, boolean trustable, String operator) {
                showSponsorInfo(enabled, trustable, operator, true);
            }

            // Same check as in onResume: a needed sponsor restart starts with the phone-state
            // explanation.
            @Override
            public void needRestartSponsor() {
                if (mAppController.needRestartSponsorController()) {
                    requestPhoneStatePermission();
                }
            }

            // Ban list results reach the ban-list screen only while it is registered.
            @Override
            public void onChannelBanList(List<ChannelUser> userList) {
                if(channelBanUserList != null)
                    channelBanUserList.updateUserView(userList);
            }

            // handle ftp session start
            @Override
            public void onFtpSessionStart(final int mediaId,
                                          final String serverIp,
                                          final String username,
                                          final String filePath,
                                          final boolean overwrite,
                                          final String ftpUsername,
                                          final int ftpPort) {

                // A new session replaces any running one, which is finished first. Progress
                // updates the text views on the UI thread, and lost packet ranges are requested
                // again through the engine. The finish callback clears the field, hides the
                // progress view, reports the outcome and acknowledges to the sender.
                if (fileTransferController != null) {
                    fileTransferController.finish();
                    fileTransferController = null;
                }

                // instanciate file transfer
                fileTransferController = new FileTransferController(new FileTransferController.FileTransferListener() {
                    @Override
                    public void onProgress(final int progress, final boolean isRecovery, String filename) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("FTPLOG", "onProgress: update view");
                                mFileTransferTxt.setText(String.format(Locale.ENGLISH, "%s: %s", (isRecovery ? getString(R.string.recovering) : getString(R.string.receiving)), filename));
                                mFileTransferProgressTxt.setText(String.format(Locale.ENGLISH, "%d%%", progress));
                            }
                        });
                    }

                    @Override
                    public void onPacketRangeLost(int rangeFrom, int rangeTo, int dataPort) {
                        // Asks the engine to resend packets rangeFrom to rangeTo on the given data
                        // port.
                        mAppController.getEngine().getCommunicator().requestFileTransferPkts(rangeFrom, rangeTo, dataPort);
                    }

                    @Override
                    public void onFinish(boolean status, final File file) {

                        // clear memory
                        fileTransferController = null;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                mFileTransferView.setVisibility(View.GONE);

                                // notify user
                                String message = "A transfer\u00eancia do arquivo " + file.getName();

                                if (status) {
                                    message += " foi conclu\u00edda com sucesso. O arquivo encontra-se na pasta Downloads.";
                                } else {
                                    message += " falhou ou foi cancelada pelo transmissor.";
                                }

                                mAlertDialog = new AlertDialog.Builder(MyVideoActivity.this)
                                    .setTitle("Transfer\u00eancia de arquivo")
                                    .setMessage(message)
                                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .create();

                                try {
                                    if (!isFinishing())
                                        mAlertDialog.show();
                                } catch (Exception e){
                                    e.printStackTrace();
                                }

                                if (status) {
                                    // The acknowledgement goes as a CTCP to the sending user, with
                                    // the command and the media id separated by the 0x01
                                    // character: an end-of-receive on success, a cancel otherwise.
                                    mAppController.sendCTCPMessage(String.format(Locale.ENGLISH, "FTPENDRCV%c%s", (char) 0x01, mediaId), username, false);
                                } else {
                                    mAppController.sendCTCPMessage(String.format(Locale.ENGLISH, "FTPCANCELRCV%c%s", (char) 0x01, mediaId), username, false);
                                }
                            }
                        });
                    }
                });

                // The session starts before the view shows 0% progress.
                fileTransferController.start(mediaId, serverIp, username, filePath, overwrite, ftpUsername, ftpPort);

                mFileTransferView.setVisibility(View.VISIBLE);
                mFileTransferTxt.setText("Iniciando recebimento de arquivo");
                mFileTransferProgressTxt.setText("0%");
            }


            // handle ftp session stop
            @Override
            public void onFtpSessionStop(int mediaId) {

                if (fileTransferController != null) {
                    fileTransferController.finish();
                    fileTransferController = null;
                }

                mFileTransferView.setVisibility(View.GONE);
            }

            // Starts the tribune countdown. tribuneDuration keeps the total in seconds, e.g. 90000
            // ms gives 90 and an m:ss display starting at 1:30. A previous timer is cancelled
            // before the new one starts.
            @Override
            public void onTribunePlay(int milliseconds){
                tribuneDuration = milliseconds/1000;
                txtTribuneTimer.setVisibility(View.VISIBLE);
                updateTribuneTimerInfo(milliseconds);

                if(tribuneTimer != null)
                    tribuneTimer.cancel();

                tribuneTimer = new CountDownTimer(milliseconds, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        updateTribuneTimerInfo(millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        txtTribuneTimer.setText("");
                        txtTribuneTimer.setVisibility(View.GONE);
                    }
                };

                tribuneTimer.cancel();
                tribuneTimer.start();
            }

            @Override
            public void onAudioFocusGain() {

            }

            @Override
            public void onAudioFocusLost() {

            }

            @Override
            public void onMessageTxStats(float periodTxCount) {

            }

        };
    }

    /**
     * Formats the remaining time. Seconds are split into hours and minutes by subtraction: 3725000
     * ms gives 3725 s, 1 hour, 125 s left, 2 minutes, 5 s. The format follows the total tribune
     * length, not the time left. A tribune of an hour or more shows 1:02:05 and later 0:59:59,
     * while a shorter one shows m:ss, e.g. 1:05.
     */
    private void updateTribuneTimerInfo(long millis){
            long secondsRemaining = millis / 1000;
            long hoursRemaining = secondsRemaining / 3600;

            secondsRemaining -= hoursRemaining * 3600;

            long minutesRemaining = secondsRemaining/60;

            secondsRemaining -= minutesRemaining*60;

            String text;
            if (tribuneDuration < 3600) {
                text = String.format(Locale.ENGLISH, "%d:%02d", minutesRemaining, secondsRemaining);
            } else {
                text = String.format(Locale.ENGLISH, "%d:%02d:%02d", hoursRemaining, minutesRemaining, secondsRemaining);
            }

            txtTribuneTimer.setText(text);
    }




    /**
     * Adds the user unless the nick is already listed (ignoring case), then resorts and redraws.
     */
    private void addUser(ChannelUser su) {
        if (findUserByNick(su.getNickname(), mUserList) == null) {
            mUserList.add(su);
            sortUserList();
            if (conferenceFragment != null){
                conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
            }
        }
    }



    /**
     * Hides the video area when the chat expands; showTopView undoes it when the chat retracts.
     */
    public void hideTopView() {

        if (AppController.DEBUG) Log.d("RESIZELOG", "hideTopView");

        topView.setVisibility(View.GONE);

    }

    public void showTopView() {

        if (AppController.DEBUG) Log.d("RESIZELOG", "hideTopView");

        topView.setVisibility(View.VISIBLE);

    }

    /**
     * Collapses the tabs area so the video fills the screen; a repeat call returns unless it comes
     * from the keyboard path. Portrait keeps the second overlay up until hidden, while landscape
     * shows both overlays with a 1500 ms auto-hide. The system bars are hidden last.
     */
    public void hideBottomView(boolean fromKeyboard) {

        if (AppController.DEBUG) Log.d("RESIZELOG", "hideBottomView");

        if (isFullScreen && !fromKeyboard) {
            return;
        }

        if (chatFragment != null) {
            chatFragment.closeKeyboard();
        }

        isFullScreen = true;

        btnToggleFullScreen.setImageResource(R.drawable.ic_fullscreen_exit_white_18dp);

        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                bottomView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));

                showOverlayFull(-1);
            } else {
                bottomView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0));

                showOverlay(1500L);
                showOverlayFull(1500L);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        hideSystemUI();
    }

    /**
     * Expands the tabs area again when it was collapsed, restoring weight 4 (portrait height) or 5
     * (landscape width); in landscape the first overlay hides. The selected media is reapplied so
     * the lists match the video view.
     */
    public void showBottomView(boolean fromKeyboard) {
        if (AppController.DEBUG) Log.d("RESIZELOG", "showBottomView");

        if (!isFullScreen) {
            return;
        }

        isFullScreen = false;

        btnToggleFullScreen.setImageResource(R.drawable.ic_fullscreen_white_18dp);

        showOverlayFull(-1);

        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                bottomView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 4.0f));
            } else {
                bottomView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 5.0f));

                hideOverlay();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (videoFragment != null) {
            updateMediaUsersView((int)videoFragment.getSelectedMedia());
        }

        showSystemUI();
    }

    /**
     * Tints an ImageButton with the accent color when active and white otherwise; another view
     * type makes the cast fail.
     */
    private void setActiveButton(View btn, boolean active){
        ImageButton ibtn = (ImageButton) btn;

        if (active) {
            ibtn.setColorFilter(ContextCompat.getColor(MyVideoActivity.this, R.color.accentColor));
        } else {
            ibtn.setColorFilter(ContextCompat.getColor(MyVideoActivity.this, R.color.white));
        }
    }

    /**
     * Removes the first entry whose nick matches ignoring case, then stops, so a nick listed twice
     * keeps its second entry.
     */
    private void removeUserFromList(String nickToRemove, List<ChannelUser> inList) {
        for (int i = 0; i < inList.size(); i++) {
            if (inList.get(i).getNickname().toLowerCase().equals(nickToRemove.toLowerCase())) {
                inList.remove(i);
                return;
            }
        }
    }

    /**
     * Adds a voice request for the nick unless one is already listed, copying the display name
     * from the audience when it has one; a false flag removes the request.
     */
    private void setUserMediaVoiceRequestToList(String nick, boolean requested) {
        if (requested) {
            if (findUserByNick(nick, mMediaRequestList) != null) {
                return;
            }

            ChannelUser su = new ChannelUser(nick);

            ChannelUser u = findUserByNick(nick, mUserList);

            if (u != null && u.getName() != null && !u.getName().isEmpty()) {
                su.setName(u.getName());
            }

            su.setMediaVoiceRequest(true);
            mMediaRequestList.add(su);
        } else {
            removeUserFromList(nick, mMediaRequestList);
        }
    }

    /**
     * Gives users without a display name their nick as name, so the last comparison in
     * sortUserList has names to compare.
     */
    private void fixNames() {
        for (ChannelUser su : mUserList) {
            if (su.getName() != null && !su.getName().isEmpty()) {
                continue;
            }

            su.setName(su.getNickname());
        }
    }

    /**
     * Sort order: owner first, then operators, then users with unread private messages, then users
     * with any private conversation, then by name ignoring case. With neither being the owner, an
     * operator 'b' comes before a plain user 'a' who has an unread message.
     */
    private void sortUserList() {

        fixNames();

        Collections.sort(mUserList, new Comparator<ChannelUser>() {
            @Override
            public int compare(ChannelUser lhs, ChannelUser rhs) {
                if (mAppController.isOwner(lhs.getNickname()) && !mAppController.isOwner(rhs.getNickname())) {
                    return -1;
                } else if (mAppController.isOwner(rhs.getNickname()) && !mAppController.isOwner(lhs.getNickname())) {
                    return 1;
                } else if (mAppController.isOperator(lhs.getNickname()) && !mAppController.isOperator(rhs.getNickname())) {
                    return -1;
                } else if (mAppController.isOperator(rhs.getNickname()) && !mAppController.isOperator(lhs.getNickname())) {
                    return 1;
                } else if (lhs.hasUnreadPrivateMessage() && !rhs.hasUnreadPrivateMessage()) {
                    return -1;
                } else if (rhs.hasUnreadPrivateMessage() && !lhs.hasUnreadPrivateMessage()) {
                    return 1;
                } else if (lhs.hasPrivateMessage() && !rhs.hasPrivateMessage()) {
                    return -1;
                } else if (rhs.hasPrivateMessage() && !lhs.hasPrivateMessage()) {
                    return 1;
                } else if (lhs.getName() == null) {
                    return -1;
                } else if (rhs.getName() == null) {
                    return 1;
                } else {

                    return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                }
            }
        });
    }


    /**
     * Media users with voice come first, then those transmitting, then by nick ignoring case.
     */
    private void sortMediaUserList() {
        Collections.sort(mMediaUserList, new Comparator<ChannelUser>() {
            @Override
            public int compare(ChannelUser lhs, ChannelUser rhs) {
                if (lhs.isMediaVoice() && !rhs.isMediaVoice()) {
                    return -1;
                } else if (rhs.isMediaVoice() && !lhs.isMediaVoice()) {
                    return 1;
                } else if (lhs.isTxEnabled() && !rhs.isTxEnabled()) {
                    return -1;
                } else if (rhs.isTxEnabled() && !lhs.isTxEnabled()) {
                    return 1;
                } else {
                    return lhs.getNickname().toLowerCase().compareTo(rhs.getNickname().toLowerCase());
                }
            }
        });
    }

    /**
     * Voice requests are listed by nick ignoring case.
     */
    private void sortMediaRequestList() {
        Collections.sort(mMediaRequestList, new Comparator<ChannelUser>() {
            @Override
            public int compare(ChannelUser lhs, ChannelUser rhs) {
                return lhs.getNickname().toLowerCase().compareTo(rhs.getNickname().toLowerCase());
            }
        });
    }
    /**
     * A user matches when either the camera media id or the app-sharing id equals the id; the
     * first match in list order wins.
     */
    private ChannelUser findUserByMediaId(int mediaId) {
        for (ChannelUser su : mMediaUserList){
            if (su.getMediaId() == mediaId || su.getAppSharingId() == mediaId){
                return su;
            }
        }

        return null;
    }

    /**
     * Nick lookup ignoring case, returning the first match or null.
     */
    private ChannelUser findUserByNick(String nickname, List<ChannelUser> list) {

        for (ChannelUser su : list) {
            if (su.getNickname().toLowerCase().equals(nickname.toLowerCase())) {
                return su;
            }
        }
        return null;
    }

    /**
     * Replaces the media users with the new list, each taking its display name from the audience
     * list. For owners and operators, a bot among the media users marks the cloud stream as
     * playing, and no bot while it is playing marks it stopped. The controls are rebuilt after
     * each such change.
     */
    private void setMediaUsers(List<ChannelUser> mediaUsers) {
        if (AppController.DEBUG) Log.d("CLSLOG", "setMediaUsers");
        mMediaUserList.clear();
        mMediaUserList.addAll(mediaUsers);

        boolean botFound = false;

        for (ChannelUser u : mMediaUserList){

            if (AppController.DEBUG) Log.d("CLSLOG", "setMediaUsers -> " + u.getNickname());

            if (AppController.DEBUG) Log.d("CLSLOG", "setMediaUsers - mAppController.isMyChannel()" + mAppController.isMyChannel());
            if (AppController.DEBUG) Log.d("CLSLOG", "setMediaUsers - mAppController.isBot(u.getNickname())" + mAppController.isBot(u.getNickname()));


            ChannelUser su = findUserByNick(u.getNickname(), mUserList);

            if (su != null && su.getName() != null && !su.getName().isEmpty()) {
                u.setName(su.getName());
            }

            if ((mAppController.isMyChannel()  || mAppController.isIAmOperator()) && mAppController.isBot(u.getNickname())){
                botFound = true;
                mClsCtrl.setCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING);
                setupClsControls();
            }
        }

        if ((mAppController.isMyChannel()  || mAppController.isIAmOperator()) && !botFound && (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING))){
            mClsCtrl.setCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_STOPPED);
            setupClsControls();
        }

        if (AppController.DEBUG) Log.d("CLSLOG", "setMediaUsers - userList.size(): " + mMediaUserList.size());

        // The user's own entry is looked up for the debug log only.
        ChannelUser user = findUserByNick(mAppController.getAppSettings().getUserInfo().getNick(), mMediaUserList);

        if (user != null){
            if (AppController.DEBUG) Log.d("CLSLOG", "setMediaUsers - mAppController.isAudioOnly(): " + mAppController.isAudioOnly());
            if (AppController.DEBUG) Log.d("CLSLOG", "setMediaUsers - mAppController.isCameraEnabled(): " + mAppController.isCameraEnabled());
        } else {
            if (AppController.DEBUG) Log.d("CLSLOG", "setMediaUsers - ragmentInVideoCall.hideCameraPreview()");
        }
    }

    /**
     * Fades the first overlay out over 500 ms and marks it hidden when the fade ends; a pending
     * auto-hide is cancelled at once.
     */
    private void hideOverlay() {

        overlay.clearAnimation();
        overlay.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (AppController.DEBUG) Log.d("ADLOG", "hideOverlay: onAnimationEnd");

                overlay.setVisibility(View.GONE);
                controllersIsVisible = false;
            }
        });


        overlayHandler.removeCallbacks(overlayRunnable);
    }

    /**
     * Fades the first overlay in over 300 ms; the auto-hide is scheduled when the fade ends, with
     * the given delay.
     */
    private void showOverlay(final long delay) {
        overlay.setVisibility(View.VISIBLE);
        overlay.clearAnimation();
        overlay.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                controllersIsVisible = true;

                overlayHandler.removeCallbacks(overlayRunnable);
                overlayHandler.postDelayed(overlayRunnable, delay);
            }
        });
    }

    /**
     * Fades the second overlay out over 500 ms. On TV it stays VISIBLE at zero alpha, so the hover
     * listener set in setupButtons can still bring it back.
     */
    private void hideOverlayFull() {

        overlayFull.clearAnimation();
        overlayFull.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (AppController.DEBUG) Log.d("ADLOG", "hideOverlay: onAnimationEnd");

                if (!mAppController.getAppSettings().isTv()){
                    overlayFull.setVisibility(View.GONE);
                }
                controllersFullIsVisible = false;
            }
        });

        overlayFullHandler.removeCallbacks(overlayFullRunnable);
    }

    /**
     * Fades the second overlay in over 300 ms and, for a positive delay, schedules it to hide
     * again.
     */
    private void showOverlayFull(final long delay) {

        overlayFull.setVisibility(View.VISIBLE);
        overlayFull.clearAnimation();

        overlayFull.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                controllersFullIsVisible = true;

                overlayFullHandler.removeCallbacks(overlayFullRunnable);

                // A non-positive delay keeps the overlay visible
                if (delay>0){
                    overlayFullHandler.postDelayed(overlayFullRunnable, delay);
                }
            }
        });

    }

    /**
     * Shows the chat badge when there is unread chat and the chat tab is not selected, otherwise
     * hides it and zeroes the counter. The conference badge shows for pending requests or unread
     * private messages off the conference tab. Hiding it zeroes the request counter but leaves the
     * private message counter. Example: three unread chat messages while the chat tab is selected
     * give no badge and a counter of 0.
     */
    private void refreshBadges(){
        if (mTabsLayout.getSelectedTabPosition() != TAB_CHAT_ID && numOfUnreadChat > 0){
            imgChatBadge.setVisibility(View.VISIBLE);
        } else {
            imgChatBadge.setVisibility(View.INVISIBLE);
            numOfUnreadChat = 0;
        }

        if (mTabsLayout.getSelectedTabPosition() != TAB_CONFERENCE_ID && (numOfNotVisualizedRequests > 0  || numOfUnreadPrivateMessages > 0)){
            imgConferenceBadge.setVisibility(View.VISIBLE);
        } else {
            imgConferenceBadge.setVisibility(View.INVISIBLE);
            numOfNotVisualizedRequests = 0;
        }
    }

    /**
     * Gives each tab a custom icon view and wires tab selection. The badge images of the chat and
     * conference tabs are kept for refreshBadges, and the chat tab starts in the accent color as
     * the first selected tab.
     */
    private void setupTabs(){
        int[] tabIcons = new int[]{
                R.drawable.ic_chat_public_white_24px,
                R.drawable.ic_person_cam_white_24dp,
                R.drawable.ic_settings_white_24dp};

        hideInviteButton();


        // Alpha for the expand-chat button away from the chat tab, read from an integer resource
        // in percent, e.g. 40 becomes 0.4.
        final float alpha = ((float) getResources().getInteger(R.integer.tab_alpha)) / 100;

        for (int i=0; i  < tabIcons.length; i++) {

            FrameLayout tabView = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.video_tab_view, null);

            ImageView tabViewIcon = tabView.findViewById(R.id.tabIcon);
            tabViewIcon.setImageDrawable(ContextCompat.getDrawable(this, tabIcons[i]));

            tabViewIcon.setColorFilter(ContextCompat.getColor(this, R.color.tool_bar_button_color));


            switch (i){
                case TAB_CHAT_ID:
                    imgChatBadge = tabView.findViewById(R.id.tabBadge);
                    tabViewIcon.setColorFilter(ContextCompat.getColor(this, R.color.accentColor));
                    break;

                case TAB_CONFERENCE_ID:
                    imgConferenceBadge = tabView.findViewById(R.id.tabBadge);
                    break;

                default:
                    break;
            }

            TabLayout.Tab currentTab = mTabsLayout.getTabAt(i);
            if (currentTab != null) {
                currentTab.setCustomView(tabView);
            }
        }

        // On selection the keyboard closes and chat media stops, the pager moves, and the invite
        // button and banner reset. The chat tab then clears unread chat, shows the banner and an
        // opaque expand button. The conference tab clears the request and private counters and may
        // show the invite button.
        mTabsLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(tab == null) return;

                tab.select();

                if (chatFragment != null) {
                    chatFragment.closeKeyboard();
                    chatFragment.stopMediaPlayer();
                }

                if (mPager != null){
                    mPager.setCurrentItem(tab.getPosition(), true);
                }

                if (AppController.DEBUG) Log.d(TAG, "onTabSelected: " + tab.getPosition());


                hideInviteButton();

                btnExpandChat.setAlpha(alpha);

                if (actionBannerActive && actionBannerView != null){
                    actionBannerView.setVisibility(View.GONE);
                }

                switch (tab.getPosition()) {
                    case TAB_CHAT_ID:
                        numOfUnreadChat = 0;
                        refreshBadges();

                        if (actionBannerActive && actionBannerView != null){
                            actionBannerView.setVisibility(View.VISIBLE);
                        }


                        btnExpandChat.setAlpha(1.0f);
                   break;

                    case TAB_CONFERENCE_ID:

                        numOfNotVisualizedRequests = 0;

                        // The first check covers calls. The second shows the button for the user's
                        // own channel or call, for operators, or for any public channel, outside
                        // multicast.
                        if (mAppController.isCall() && (mAppController.isMyCall() || mAppController.isIAmOperator()) && !mAppController.isMulticast()){
                            showInviteButton();
                        }
                        refreshBadges();

                        numOfUnreadPrivateMessages = 0;

                        if ((mAppController.isMyChannelOrCall() || mAppController.isIAmOperator() || !mAppController.isChannelPrivate()) && !mAppController.isMulticast()){
                            showInviteButton();
                        }

                        refreshBadges();
                        break;

                    default:
                        break;

                }

                if (tab.getCustomView() != null){
                    ImageView imgTab = tab.getCustomView().findViewById(R.id.tabIcon);
                    imgTab.setColorFilter(ContextCompat.getColor(MyVideoActivity.this, R.color.accentColor));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                if (tab.getCustomView() != null){
                    ImageView imgTab = tab.getCustomView().findViewById(R.id.tabIcon);
                    imgTab.setColorFilter(ContextCompat.getColor(MyVideoActivity.this, R.color.tool_bar_button_color));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Shares the channel with the current topic through the app controller.
     */
    private void onShareClick() {
        AppController.getInstance().onShareClick(this, mChannelTopic);
    }


    /**
     * With self voice enabled, the user starts transmitting at once and an auto-stop is scheduled
     * after the channel's self-voice value in seconds, e.g. 120 gives 120000 ms; a value of 3600
     * or more schedules none. Without self voice, the raised hand toggles and the button tint
     * follows it.
     */
    private void requestMediaTx() {

        if (mAppController.getChannelData().isSelfVoiceEnabled()){
            requestCollaborationClicked = true;
            mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), true, false);
            removeSelfVoiceHandler.removeCallbacks(removeSelfVoiceRunnable);
            int selfVoiceValue = mAppController.getChannelData().getSelfVoiceValue();
            if (selfVoiceValue < 3600) {
                removeSelfVoiceHandler.postDelayed(removeSelfVoiceRunnable, TimeUnit.SECONDS.toMillis(selfVoiceValue));
            }
        } else {
            mAppController.toggleHand();

            requestCollaborationClicked = mAppController.getHand();

            setActiveButton(btnRequestCollaboration, mAppController.getHand());
        }



    }

    /**
     * Marks the app as leaving the transmission and finishes; the leave itself is sent from
     * onDestroy.
     */
    @Override
    public void closeActivity(boolean force) {

        mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);

        if (AppController.DEBUG) Log.d("CHANNELBUGLOG", "MyVideoActivity: closeActivity -> finish");
        finish();
    }


    /**
     * A target in the channel list opens as an in-screen conversation over the tabs: the fragment
     * is added, the unread mark cleared, the header wired to the profile, and the controller told
     * who the user is chatting with. Any other target opens the separate private message activity.
     */
    @Override
    public void showPrivateMessage(final String targetNick, boolean isGroupMessage) {

        final ChannelUser targetUser = findUserByNick(targetNick, mUserList);

        if (targetUser != null) {

            // The fragment gets the lowercased nick, while the original nick is kept for the
            // profile links.
            privateMessageFragment = PrivateMessageFragment.newInstance(targetNick.toLowerCase());

            final String targetName;

            if (targetUser.getName() != null && !targetUser.getName().isEmpty()) {
                targetName = targetUser.getName();
            } else {
                targetName = targetUser.getNickname();
            }

            privateMessageFragment.setUserName(targetName);
            privateMessageFragment.setInsideChannel(true);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.private_message_fragment, privateMessageFragment)
                    .commit();

            privateMessageView.setVisibility(View.VISIBLE);

            targetUser.setHasUnreadPrivateMessage(false);

            sortUserList();

            if (conferenceFragment != null) {
                conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
            }

            txtNamePrivateMessage.setText(targetName);

            txtNamePrivateMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyVideoActivity.this.showProfile(targetNick, true);
                }
            });

            imgAvatarPrivateMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyVideoActivity.this.showProfile(targetNick, true);
                }
            });

            imgAvatarPrivateMessage.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(targetUser.getNickname().toLowerCase())));

            lastUserWithPrivateMessage = targetNick;

            mAppController.setCurrentChattingUser(lastUserWithPrivateMessage);

            hideInviteButton();

        } else {

            Intent in = new Intent(MyVideoActivity.this, MyPrivateMessageActivity.class);
            in.putExtra("EXTRA_TARGET_USER", targetNick);
            in.putExtra("EXTRA_IS_GROUP", isGroupMessage);
            startActivity(in);
        }
    }

    /**
     * Removes the in-screen conversation, refreshes the partner's conversation flag from the
     * database and clears the chatting user. The invite button comes back under the same
     * conditions as when the conference tab is selected.
     */
    private void closePrivateMessage() {

        if (privateMessageFragment != null) {

            if (privateMessageFragment.isAdded()) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(privateMessageFragment).commit();
            }

            privateMessageFragment.closeKeyboard();

        }

        privateMessageView.setVisibility(View.GONE);
        privateMessageFragment = null;

        if (lastUserWithPrivateMessage != null && !lastUserWithPrivateMessage.isEmpty()) {

            final ChannelUser channelUser = findUserByNick(lastUserWithPrivateMessage, mUserList);

            if (channelUser != null) {
                channelUser.setHasPrivateMessage(MyDatabaseHelper.getInstance().isChattingUser(lastUserWithPrivateMessage));

                sortUserList();

                if (conferenceFragment != null) {
                    conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                }
            }
        }

        lastUserWithPrivateMessage = null;

        mAppController.setCurrentChattingUser(null);

        if ((mTabsLayout.getSelectedTabPosition() == TAB_CONFERENCE_ID) && (mAppController.isMyChannelOrCall() || mAppController.isIAmOperator() || !mAppController.isChannelPrivate()) && !mAppController.isMulticast()) {
            showInviteButton();
        }


    }

    private void hideTabBar() {
        mTabsLayout.setVisibility(View.GONE);
    }

    private void showTabBar() {
        mTabsLayout.setVisibility(View.VISIBLE);
    }


    // ===========================================================================================
    // Implementation of VideoActivityInterface
    // ===========================================================================================

    @Override
    public void hideToolbar() {
        // Hides both toolbars and the tab bar, stops paging and hides the banner. showToolbar
        // brings them back but re-enables paging and the banner only when the chat is not
        // expanded.
        privateMessageToolbar.setVisibility(View.GONE);
        toolBarView.setVisibility(View.GONE);

        hideTabBar();

        mPager.setPagingEnabled(false);

        if (actionBannerActive && actionBannerView != null) {
            actionBannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showToolbar() {
        privateMessageToolbar.setVisibility(View.VISIBLE);
        toolBarView.setVisibility(View.VISIBLE);

        showTabBar();

        if (!fullScreenChat && actionBannerActive && actionBannerView != null) {
            actionBannerView.setVisibility(View.VISIBLE);
        }

        if (!fullScreenChat) {
            mPager.setPagingEnabled(true);
        }
    }

    /**
     * Paging can also be toggled on its own, as the expand and retract chat buttons do.
     */
    @Override
    public void lockTabPaging() {
        mPager.setPagingEnabled(false);
    }

    @Override
    public void unlockTabPaging() {
        mPager.setPagingEnabled(true);
    }

    @Override
    public int getCurrentMediaId() {
        return mCurrentMediaId;
    }

    /**
     * Stores the displayed media id; updateMediaUsersView sets it as well.
     */
    public void setCurrentMediaId(int currentMediaId) {
        mCurrentMediaId = currentMediaId;
    }

    /**
     * When hidden, the first overlay shows for 3 seconds. The second overlay auto-hides after 3
     * seconds only in landscape full screen; otherwise it stays.
     */
    @Override
    public void toggleOverlay() {
        if (controllersIsVisible) {
            hideOverlay();
        } else {
            showOverlay(3000);

            if (isFullScreen && getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                showOverlayFull(3000);
            } else {
                showOverlayFull(-1);
            }
        }
    }

    /**
     * Checks visibility, not alpha, so the overlay still counts as active during its fade-out
     * until the animation ends.
     */
    @Override
    public boolean isOverlayActive() {
        return (overlay.getVisibility() == View.VISIBLE);
    }

    public void setSelectedMyCamPreview(boolean isSelectedMyCamPreview) {
        this.isSelectedMyCamPreview = isSelectedMyCamPreview;
    }

    @Override
    public boolean isSelectedMyCamPreview() {
        return isSelectedMyCamPreview;
    }

    /**
     * A dismissed info dialog that ended in a server error is reported with a toast.
     */
    @Override
    public void onDlgInfoEventDismiss(DialogInfo dlgInfo, boolean serverError) {

        if (serverError) {
            Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A reading counts as far when it is at least half the sensor's maximum range; with a 5 cm
     * range, 5 is far and 0 is near. Near pauses video transmission and reception and remembers
     * it, and far resumes both once. Before Lollipop the screen is blanked by hand; later versions
     * rely on the proximity wake lock. The calling view is told of the change either way.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {

            ViewGroup content = getWindow().getDecorView().findViewById(android.R.id.content);

            View v = content.getChildAt(0);

            View view = v.getRootView();

            if (sensorEvent.values[0] >= sensorEvent.sensor.getMaximumRange() / 2) {

                // The options tab receives false when far and true when near, matching its headset
                // state.
                if (optionsFragment != null) {
                    optionsFragment.onHeadsetPlugged(false);
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    showSystemUI();
                    view.setBackgroundColor(AppController.getColor(this, R.color.white));
                    v.setVisibility(View.VISIBLE);
                }

                if (mTurnOnCameraOnProximity) {

                    mTurnOnCameraOnProximity = false;

                    resumeVideoTx();

                    mAppController.setVideoRx(true);
                }

            } else {

                if (optionsFragment != null) {
                    optionsFragment.onHeadsetPlugged(true);
                }

                // Esconde a UI dos controladores do sistema.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    hideSystemUI();
                    view.setBackgroundColor(AppController.getColor(this, R.color.black));
                    v.setVisibility(View.INVISIBLE);
                }

                pauseVideoTx();

                mAppController.setVideoRx(false);

                mTurnOnCameraOnProximity = true;

            }

            if (outgoingCallFragment != null) {
                outgoingCallFragment.onSpeakerModeChange();
            }
        }
    }

    @Override
    public ResponseListener getResponseListener() {
        return mResponseListener;
    }

    /**
     * Any player state change rebuilds the cloud-stream buttons.
     */
    @Override
    public void onPlayerStateChange(CloudStreamController.ClsState state) {
        setupClsControls();
    }

    // ===========================================================================================
    // Quiz
    // ===========================================================================================


    @Override
    public void showQuizView(Fragment fragment, String tag, boolean isQuizView) {

        // Closes a view already shown under the same tag before adding the new one, and
        // commitAllowingStateLoss lets the transaction through even after the state was saved. On
        // non-TV devices the screen locks to portrait, and open keyboards close.
        closeQuizView(tag, true);

        try {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            if (isQuizView) {
                ft.setCustomAnimations(
                        R.anim.slide_top_in,
                        R.anim.slide_bottom_out,
                        R.anim.slide_top_in,
                        R.anim.slide_bottom_out);
            }

            ft.add(R.id.root, fragment, tag);

            ft.commitAllowingStateLoss();

            isDisplayingQuizView = true;

            quizController.setViewOpen(true);

            if (!mAppController.getAppSettings().isTv()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            if (chatFragment != null) {
                chatFragment.closeKeyboard();
            }

            if (privateMessageFragment != null) {
                privateMessageFragment.closeKeyboard();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the tagged quiz fragment whether it may close and removes it if so; a missing fragment
     * throws at the cast call, which is ignored. For quiz views the orientation lock is released
     * even when nothing was removed.
     */
    @Override
    public void closeQuizView(String tag, boolean isQuizView) {

        try {

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

            if (((QuizBaseFragment) fragment).close(isQuizView)) {

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                ft.setCustomAnimations(
                        R.anim.slide_top_in,
                        R.anim.slide_bottom_out);

                ft.remove(fragment);

                ft.commitAllowingStateLoss();

                isDisplayingQuizView = false;
                quizController.setViewOpen(false);
            }

        } catch (Exception e) {
            // fragment may not have been found previously
        }

        if (isQuizView) {
            if (!mAppController.getAppSettings().isTv()) {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    /**
     * Reports the inherited isResumed flag.
     */
    @Override
    public boolean isActivityInForeground() {
        return isResumed;
    }

    /**
     * Finishes and drops the quiz controller; a later QUIZ command builds a new one.
     */
    @Override
    public void finishQuiz() {

        if (quizController == null) {
            return;
        }

        quizController.finish();
        quizController = null;
    }

    /**
     * Shows a non-cancelable too-late dialog for the quiz. Finishing is checked twice because the
     * UI-thread runnable may run after the activity has started finishing. While the dialog is up
     * it counts as a quiz view, and its close button releases the portrait lock.
     */
    @Override
    public void showQuizTooLateDialog() {

        if (isFinishing()) {
            // The view is in the process of finishing -- don't attempt to show the dialog
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (MyVideoActivity.this.isFinishing()) {
                    // The view is in the process of finishing -- don't attempt to show the dialog
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(MyVideoActivity.this);

                LayoutInflater inflater = MyVideoActivity.this.getLayoutInflater();

                View dialogLayout = inflater.inflate(R.layout.fragment_quiz_too_late, null);

                final Button btnClose = dialogLayout.findViewById(R.id.btn_close);

                builder.setView(dialogLayout);

                builder.setCancelable(false);

                try {

                    final AlertDialog dialog = builder.show();

                    isDisplayingQuizView = true;

                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            isDisplayingQuizView = false;

                            if (!mAppController.getAppSettings().isTv()) {

                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            }

                            dialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                }

                // The portrait lock is applied after the dialog is shown, even if showing it
                // threw.
                if (!mAppController.getAppSettings().isTv()) {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                if (chatFragment != null) {
                    chatFragment.closeKeyboard();
                }

                if (privateMessageFragment != null) {
                    privateMessageFragment.closeKeyboard();
                }
            }
        });
    }

    /**
     * Same flow as showQuizTooLateDialog, with the question layout.
     */
    @Override
    public void showQuestionTooLateDialog() {

        if (isFinishing()) {
            // The view is in the process of finishing -- don't attempt to show the dialog
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (MyVideoActivity.this.isFinishing()) {
                    // The view is in the process of finishing -- don't attempt to show the dialog
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(MyVideoActivity.this);

                LayoutInflater inflater = MyVideoActivity.this.getLayoutInflater();

                View dialogLayout = inflater.inflate(R.layout.fragment_question_too_late, null);

                final Button btnClose = dialogLayout.findViewById(R.id.btn_close);

                builder.setView(dialogLayout);

                builder.setCancelable(false);

                try {

                    final AlertDialog dialog = builder.show();

                    isDisplayingQuizView = true;

                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            isDisplayingQuizView = false;

                            if (!mAppController.getAppSettings().isTv()) {

                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            }

                            dialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                }

                if (!mAppController.getAppSettings().isTv()) {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                if (chatFragment != null) {
                    chatFragment.closeKeyboard();
                }

                if (privateMessageFragment != null) {
                    privateMessageFragment.closeKeyboard();
                }
            }
        });
    }

    @Override
    public QuizController getQuizController() {
        return quizController;
    }

    // ===========================================================================================
    // Profile
    // ===========================================================================================

    @Override
    public void onProfileClose() {

        // Runs the base close first, then refreshes from the database the user whose profile was
        // open, and recolors the follow button when that profile was the owner's.
        super.onProfileClose();

        // A user found in the database has the avatar and name copied into both the channel list
        // and the media list.
        final MyUser u = MyDatabaseHelper.getInstance().getUser(mLastProfileViewedNick);

        ChannelUser cu = u == null ? null : findUserByNick(u.getNick(), mUserList);

        if (cu != null) {

            cu.setAvatarId(u.getAvatarId());
            cu.setName(u.getName());

            if (conferenceFragment != null) {
                conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
            }
        }

        ChannelUser mediaUser = u == null ? null : findUserByNick(u.getNick(), mMediaUserList);

        if (mediaUser != null) {

            mediaUser.setAvatarId(u.getAvatarId());
            mediaUser.setName(u.getName());

            if (conferenceFragment != null) {
                conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
            }
        }

        // Se o perfil que está sendo fechado agora for o do proprietário do canal, verifica se este é seguido ou não
        if (mAppController.getChannelOwnerNick() != null && mLastProfileViewedNick.equalsIgnoreCase(mAppController.getChannelOwnerNick())) {

            // The follow tint follows the owner's stored following flag.
            MyUser ownerUser = MyDatabaseHelper.getInstance().getUser(mAppController.getChannelOwnerNick());

            if (ownerUser != null && ownerUser.isFollowing()) {
                btnFollow.setColorFilter(AppController.getColor(this, R.color.accentColor));
            } else {
                btnFollow.setColorFilter(AppController.getColor(this, R.color.white));
            }
        }

    }

    /**
     * Copies IRM status and avatar from the given user into the first matching media user and
     * redraws. If the user is the channel owner and no media user was picked yet, the owner
     * becomes the current media user. Empty or missing nicks are ignored.
     */
    private void updateMediaUserDetails(final ChannelUser user) {

        if (user == null || user.getNickname() == null || user.getNickname().isEmpty()) {
            return;
        }

        // Coisas que podem ser atualizadas -> o avatar e o status do irm
        for (final ChannelUser u : mMediaUserList) {

            if (!user.getNickname().equalsIgnoreCase(u.getNickname())) {
                continue;
            }

            u.setIrmUser(user.isIrmUser());
            u.setAvatarId(user.getAvatarId());

            if (conferenceFragment != null) {
                conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
            }

            break;
        }

        final String ownerNick = mAppController.getChannelOwnerNick();

        if (ownerNick != null && user.getNickname().equalsIgnoreCase(ownerNick)) {

            if (currentMediaUser == null) {

                currentMediaUser = user;
            }
        }

    }

    /**
     * Selects the media in the video area, telling it whether the id is 0, then updates the lists
     * and the current media user.
     */
    @Override
    public void setMediaIdRx(int mediaId) {

        if (AppController.DEBUG)
            Log.d(TAG, "onMessageMediaIdRx - mediaId: " + mediaId);

        videoFragment.selectMedia(mediaId, (mediaId == 0));

        updateMediaUsersView(mediaId);
    }

    /**
     * Records the displayed media and treats -1 as the own camera preview, then redraws the lists.
     * When a media user owns the id, it becomes the current one, and on personal channels
     * changeBitmap receives that user's avatar uri.
     */
    private void updateMediaUsersView(int mediaId) {

        mCurrentMediaId = mediaId;
        if (mediaId == -1) {
            // let's preview our own media
            setSelectedMyCamPreview(true);

        } else {
            setSelectedMyCamPreview(false);
        }

        if (conferenceFragment != null) {
            conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
        }

        ChannelUser u = findUserByMediaId(mediaId);

        if (u != null) {

            if (AppController.DEBUG)
                Log.d(TAG, "onMessageMediaIdRx - u.getNickname: " + u.getNickname());

            if (AppController.DEBUG)
                Log.d(TAG, "onMessageMediaIdRx - u.getMediaId: " + u.getMediaId());

            currentMediaUser = u;

            if (mAppController.isPersonal()) {
                changeBitmap(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(u.getNickname())));
            }
        }
    }

    // ===========================================================================================
    // Notifications
    // ===========================================================================================

    private void setupNotifications() {

        // Gets the notification manager lazily and, on Android 8 and later, registers the
        // low-importance channel the ongoing notification uses.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        // use createNotificationChannel on API 26 and above only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            final NotificationChannel channel = new NotificationChannel("inside_channel_notification_channel",
                    getString(R.string.inside_channel_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Posts the ongoing notification with the topic (the channel name when the topic is empty), an
     * open action and a close action. The two pending intents share request code 10 but differ in
     * action, so they stay distinct. For the user's own channel or call the title's status follows
     * the cloud-stream state. Errors are ignored.
     */
    private void showNotification() {

        try {
            notificationStarted = true;

            Intent notifyIntent = new Intent(this, MyVideoActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            final PendingIntent pendingOpenIntent = PendingIntent.getActivity(this, 10, notifyIntent, 0);

            notifyIntent = new Intent(this, MyVideoActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .setAction(CLOSE_ACTION);

            final PendingIntent pendingCloseIntent = PendingIntent.getActivity(this, 10, notifyIntent, 0);

            final String topic;

            if (mChannelTopic == null || mChannelTopic.isEmpty()) {
                topic = String.format("%s", mAppController.getChannel());
            } else {
                topic = String.format("%s", mChannelTopic);
            }

            mNotificationBuilder = new NotificationCompat.Builder(this, "inside_channel_notification_channel");
            mNotificationBuilder.setSmallIcon(R.drawable.ic_logo_white_36dp)
                    .setColor(AppController.getColor(this, R.color.mainColor))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setWhen(AppController.getInstance().getCurrentTimeMillis())
                    .setContentIntent(pendingOpenIntent)
                    .setTicker(topic)
                    .setContentText(topic)
                    .setOngoing(true);

            mNotificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_exit_live_stream), pendingCloseIntent);

            if (mAppController.isMyChannelOrCall()) {

                String status;

                if (!mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_STOPPED)) {
                    status = "Assistindo";
                } else {
                    status = "Transmitindo";
                }

                mNotificationBuilder.setContentTitle(String.format("%s - %s", getText(R.string.app_name), status));

            } else {
                mNotificationBuilder.setContentTitle(String.format("%s - %s", getText(R.string.app_name), "Assistindo"));
            }

            // Issue the notification.
            if (mNotificationManager != null) {
                mNotificationManager.notify(AppController.NotificationId.TRANSMISSION.ordinal(), mNotificationBuilder.build());
            }
        } catch (Exception e) {
            // ignore it
        }
    }

    /**
     * Removes the transmission notification: on Android 8 and later the same id is replaced by the
     * app's main notification, while earlier versions cancel it.
     */
    private void hideNotification() {

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                mNotificationManager.notify(AppController.NotificationId.TRANSMISSION.ordinal(), AppController.getMainNotification(this));
            } else {

                mNotificationManager.cancel(AppController.NotificationId.TRANSMISSION.ordinal());
            }

        } catch (Exception e) {
            // ignore it
        }
    }

    /**
     * The user leaves the local list only when the controller accepts the kick.
     */
    @Override
    public void requestKick(String targetNick, String targetLogin) {

        if (mAppController.requestKick(targetNick, targetLogin)) {

            removeUserFromList(targetNick, mUserList);

            sortUserList();

            if (conferenceFragment != null) {
                conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
            }
        }
    }

    @Override
    public void showProfile(String targetNick) {
        showProfile(targetNick, false);
    }

    /**
     * Opens a profile above the tabs. Unless the ban list is showing, the top back-stack entry is
     * popped first so profiles do not pile up. The profile is limited when the channel disallows
     * mobile and the user is not an operator, or when forceLimited is set.
     */
    public void showProfile(String nick, boolean forceLimited) {
        if ((channelBanUserList == null) && (getSupportFragmentManager().getBackStackEntryCount() > 0)) {
            getSupportFragmentManager().popBackStack();
        }
        mLastProfileViewedNick = nick;
        boolean limited = !mAppController.getChannelData().isMobileEnabled() &&
                !mAppController.isIAmOperator();
        if (forceLimited) {
            limited = true;
        }
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.root, ProfileFragment.newInstance(nick.toLowerCase(), limited))
                .addToBackStack("profile_fragment")
                .commit();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    /**
     * Like the other show methods below, it pops the top back-stack entry, adds its fragment to
     * the root under a back-stack name, and hides the keyboard.
     */
    @Override
    public void showSelectActivityPeriodFragment() {
        if ((getSupportFragmentManager().getBackStackEntryCount() > 0)) {
            getSupportFragmentManager().popBackStack();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.root, SelectChannelActivityPeriodFragment.newInstance())
                .addToBackStack("select_activity_period_fragment")
                .commit();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    /**
     * Opens the welcome message editor the same way.
     */
    @Override
    public void showWelcomeMessageSetupFragment() {
        if ((getSupportFragmentManager().getBackStackEntryCount() > 0)) {
            getSupportFragmentManager().popBackStack();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.root, ChangeWelcomeMessageFragment.newInstance())
                .addToBackStack("change_welcome_message_fragment")
                .commit();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    /**
     * Opens the banner editor the same way.
     */
    @Override
    public void showBannerSetupFragment() {
        if ((getSupportFragmentManager().getBackStackEntryCount() > 0)) {
            getSupportFragmentManager().popBackStack();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.root, ChangeBannerFragment.newInstance())
                .addToBackStack("change_banner_fragment")
                .commit();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    /**
     * Opens the ban list; while it is registered, showProfile stacks profiles above it.
     */
    @Override
    public void showBanListFragment() {
        if ((getSupportFragmentManager().getBackStackEntryCount() > 0)) {
            getSupportFragmentManager().popBackStack();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.root, ChannelBanUserListFragment.newInstance())
                .addToBackStack("channel_ban_list_fragment")
                .commit();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    /**
     * Opens the audio and video settings; a failing transaction is printed and the keyboard still
     * closes.
     */
    @Override
    public void showAVSettings() {
        try {
            if ((getSupportFragmentManager().getBackStackEntryCount() > 0)) {
                getSupportFragmentManager().popBackStack();
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.root, AVSettingsFragment.newInstance())
                    .addToBackStack("av_settings_fragment")
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    /**
     * Opens the time picker the same way as showAVSettings.
     */
    @Override
    public void showDatePicker() {
        try {
            if ((getSupportFragmentManager().getBackStackEntryCount() > 0)) {
                getSupportFragmentManager().popBackStack();
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.root, TimePickerFragment.newInstance())
                    .addToBackStack("time_picker_fragment")
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    /**
     * Applies the entry to the screen. The owner part of the one-time block (visibility, topic,
     * pending invites, invite button, calling view) runs for the user's own channel or call and
     * sets mChannelAlreadySetup. For other users the flag stays false, so the rest of the block
     * repeats on each call. Afterwards the notification, like and follow views, avatar and name
     * are set.
     */
    private void setupMyChannel(String channel, int enterResult, int txState) {
        // Common setup
        if (!mChannelAlreadySetup) {
            if (mAppController.isMyChannelOrCall()) {
                mAppController.setChannelVisibility(isPrivate);
                if (mChannelTopicToChange != null) {
                    mAppController.setChannelTopic(mChannelTopicToChange);
                }
                mAppController.sendPendingInvites();

                if (mAppController.isCall()) {
                    if ((mTabsLayout.getSelectedTabPosition() == TAB_CONFERENCE_ID) &&
                            (mAppController.isMyCall() || mAppController.isIAmOperator()) &&
                            (!mAppController.isMulticast())) {
                        showInviteButton();
                    }
                }

                if (outgoingCallFragment != null)
                    outgoingCallFragment.changeState(OutgoingCallFragment.StateCall.RINGING);

                setupClsControls();
                mChannelAlreadySetup = true;
            }

            // My channel/call setup
            if (mAppController.isMyChannel() || mAppController.isIAmOperator()) {
                clsControlsView.setVisibility(View.VISIBLE);
                btnEditTopic.setVisibility(View.VISIBLE);
                if (mAppController.isMyChannel()) {
                    // The user's own channel restarts transmission when the entry reported state 0
                    // or the user was transmitting; updateModes passes -1, so there only
                    // mTxEnabled counts.
                    if ((txState == 0) || mTxEnabled) {
                        mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(),
                                true, true);
                    }
                }
            } else if (mAppController.isMyCall()) {
                // The user's own call starts transmitting at each setup.
                mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(),
                        true, true);
            }

            mAppController.requestMediaState();
            mAppController.setLastInviteClicked(null);
        }
        if (null != optionsFragment)
            optionsFragment.updateSwitches();

        mCurrentChannel = mAppController.getChannel();

        if (!notificationStarted) {
            showNotification();
        }

        try {
            // User channels end with a known suffix. For them the like and follow views show, and
            // the nick is the name without the suffix; a 9-character channel with a 3-character
            // suffix gives its first 6 characters. Any exception, such as a missing channel, is
            // printed.
            if (mAppController.getChannel().endsWith(mAppController.getAppSettings().getUserChannelSuffix())) {
                mLikeView.setVisibility(View.VISIBLE);
                mFollowView.setVisibility(View.VISIBLE);
            }

            String channelNick = mAppController.getChannel();
            if (channelNick.endsWith(mAppController.getAppSettings().getUserChannelSuffix())) {
                channelNick = channelNick.substring(0,
                        channelNick.length() - mAppController.getAppSettings().getUserChannelSuffix().length());
                imgAvatarFullChat.setImageURI(Uri.parse(mAppController.getAppSettings().getUserAvatarThumbUri(channelNick)));
            } else {
                imgAvatarFullChat.setImageURI(Uri.parse(mAppController.getAppSettings().getChannelAvatarThumbUri(mAppController.getChannel())));
            }
            txtUserName.setText(channelNick);
            txtSubtitleFullChat.setText(channelNick);

            if (mAppController.isCall() && mAppController.isAudioOnly()) {
                Uri uri = ImageRequestBuilder
                        .newBuilderWithResourceId(R.drawable.ic_screen_avatar_call_big)
                        .build()
                        .getSourceUri();
                changeBitmap(uri);
            } else {
                if (mAppController.isPersonal()) {
                    String nick = mAppController.getChannelOwnerNick();
                    if (nick != null) {
                        changeBitmap(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(nick)));
                    }
                } else {
                    changeBitmap(Uri.parse(AppController.getInstance().getAppSettings().getChannelAvatarThumbUri(mAppController.getChannel())));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the playlist. Success stores it, rebuilds the buttons and unlocks them with force,
     * clearing the lock set in onResume or onEnterChannel. An error shows a toast, so a force lock
     * stays in place.
     */
    private void loadClsMediaPlaylist() {
        mClsCtrl.getPlaylistInfo(new SimpleResponseListener<Playlist>() {
            @Override
            public void onSuccess(Playlist playlist) {
                mPlaylist = playlist;
                setupClsControls();
                unlockClsControls(true);
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each cloud-stream action below locks the buttons, sends its request and unlocks them on
     * success or error; the unlock has no effect while a force lock is set. Play resumes a paused
     * playback and otherwise starts playing.
     */
    private void clsPlay() {
        if (AppController.DEBUG)
            Log.d("CLOUDSTREAMLOG", "clsPlay");
        lockClsControls();
        if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING_PAUSED)) {
            mClsCtrl.resume(new SimpleResponseListener<Void>() {
                @Override
                public void onSuccess(Void response) {
                    unlockClsControls();
                }

                @Override
                public void onError(CloudStreamError error) {
                    Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                    unlockClsControls();
                }
            });
        } else {
            mClsCtrl.play(false,
                    new SimpleResponseListener<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            unlockClsControls();
                        }

                        @Override
                        public void onError(CloudStreamError error) {
                            Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                            unlockClsControls();
                        }
                    });
        }
    }

    private void clsPause() {
        if (AppController.DEBUG)
            Log.d("CLOUDSTREAMLOG", "clsPause");
        lockClsControls();
        mClsCtrl.pause(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                unlockClsControls();
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                unlockClsControls();
            }
        });
    }

    private void clsStop() {
        if (AppController.DEBUG)
            Log.d("CLOUDSTREAMLOG", "clsStop");
        lockClsControls();
        mClsCtrl.stop(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                unlockClsControls();
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                unlockClsControls();
            }
        });
    }

    /**
     * The state switches to recording before the request, so recordTimerRunnable keeps
     * rescheduling; an error restores the previous state. Success restarts the timer from 0.
     */
    private void clsRecord() {
        if (AppController.DEBUG)
            Log.d("CLOUDSTREAMLOG", "clsRecord");
        lockClsControls();
        final CloudStreamController.ClsState lastState = mClsCtrl.getCurrentClsState();
        mClsCtrl.setCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING);
        mClsCtrl.recordStart(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                unlockClsControls();
                recordTimerHandler.removeCallbacks(recordTimerRunnable);
                clsRecordTimerSeconds = 0;
                recordTimerHandler.post(recordTimerRunnable);
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                mClsCtrl.setCurrentClsState(lastState);
                unlockClsControls();
            }
        });
    }

    /**
     * Pausing stops the timer but keeps the elapsed seconds, so clsResumeRecord continues the
     * count.
     */
    private void clsPauseRecord() {
        if (AppController.DEBUG)
            Log.d("CLOUDSTREAMLOG", "clsPauseRecord");
        lockClsControls();
        mClsCtrl.recordPause(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                unlockClsControls();
                recordTimerHandler.removeCallbacks(recordTimerRunnable);
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                unlockClsControls();
            }
        });
    }

    private void clsResumeRecord() {
        if (AppController.DEBUG)
            Log.d("CLOUDSTREAMLOG", "clsResumeRecord");
        lockClsControls();
        mClsCtrl.recordResume(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                unlockClsControls();
                recordTimerHandler.post(recordTimerRunnable);
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                unlockClsControls();
            }
        });
    }

    /**
     * Stops with the cancel flag; the timer and seconds are reset and no file is offered for the
     * playlist.
     */
    private void clsCancelRecord() {
        if (AppController.DEBUG)
            Log.d("CLOUDSTREAMLOG", "clsCancelRecord");
        lockClsControls();
        mClsCtrl.recordStop(true, new SimpleResponseListener<String>() {
            @Override
            public void onSuccess(String response) {
                unlockClsControls();
                recordTimerHandler.removeCallbacks(recordTimerRunnable);
                clsRecordTimerSeconds = 0;
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                unlockClsControls();
            }
        });
    }

    /**
     * Stops and keeps the file. setRecordFileInfo reads clsRecordTimerSeconds as the duration, so
     * the reset to 0 must come after it.
     */
    private void clsStopRecord() {
        if (AppController.DEBUG)
            Log.d("CLOUDSTREAMLOG", "clsStopRecord");
        lockClsControls();
        mClsCtrl.recordStop(false, new SimpleResponseListener<String>() {
            @Override
            public void onSuccess(String recordFileId) {
                unlockClsControls();
                recordTimerHandler.removeCallbacks(recordTimerRunnable);
                setRecordFileInfo(recordFileId);
                clsRecordTimerSeconds = 0;
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                unlockClsControls();
            }
        });
    }

    /**
     * Names the recorded file as short date, time and topic in the device locale, then sends the
     * name and the duration. 24-hour devices use the kk pattern on old API levels and HH on newer
     * ones; 12-hour devices get hh with AM/PM. Success offers adding the file to the playlist.
     */
    private void setRecordFileInfo(final String fileId) {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

        String format;
        if (android.text.format.DateFormat.is24HourFormat(this)) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                format = "kk:mm:ss";
            } else {
                format = "HH:mm:ss";
            }
        } else {
            format = "hh:mm:ss a";
        }
        final String label = String.format("%s %s %s",
                df.format(System.currentTimeMillis()),
                android.text.format.DateFormat.format(format, System.currentTimeMillis()),
                mChannelTopic);
        mClsCtrl.updateLibraryFile(fileId, label, clsRecordTimerSeconds, new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                addRecordFileToPlaylist(fileId);
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                dismissDialogs();
            }
        });
    }

    /**
     * Asks whether to add the recording to the playlist; adding reloads the playlist on success.
     */
    private void addRecordFileToPlaylist(final String fileId) {
        dismissDialogs();

        mAlertDialog = new AlertDialog.Builder(MyVideoActivity.this)
                .setTitle("Gravação finalizada")
                .setMessage("Deseja adicionar a gravação à sua playlist?")
                .setPositiveButton("Adicionar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        mClsCtrl.addPlaylistFile(fileId,
                                new SimpleResponseListener<ClsMedia>() {
                                    @Override
                                    public void onSuccess(ClsMedia response) {
                                        loadClsMediaPlaylist();
                                    }

                                    @Override
                                    public void onError(CloudStreamError error) {
                                        Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create();
        if (!isFinishing()) {
            mAlertDialog.show();
        }
    }

    /**
     * Rebuilds the cloud-stream buttons from the current state. Stopped shows play and record;
     * playing shows pause and stop; paused playback shows play and stop. Recording shows record
     * pause, stop and the duration; paused recording shows record, stop and the duration. An empty
     * playlist hides play; record hides with no voice holder or when a bot holds voice. The
     * enabled state follows connectionLost, and the notification is refreshed.
     */
    @Override
    public void setupClsControls() {
        if (AppController.DEBUG)
            Log.d("CLOUDSTREAMLOG", "setupClsControls: cls state: " + mClsCtrl.getCurrentClsState());

        btnClsPlay.setVisibility(View.GONE);
        btnClsPause.setVisibility(View.GONE);
        btnClsStop.setVisibility(View.GONE);
        btnClsRecord.setVisibility(View.GONE);
        btnClsRecordPause.setVisibility(View.GONE);
        btnClsRecordStop.setVisibility(View.GONE);
        txtClsRecDuration.setVisibility(View.GONE);
        btnClsPlaylist.setVisibility(View.VISIBLE);

        switch (mClsCtrl.getCurrentClsState()) {
            case CLS_STATE_BOT_STOPPED:
                if (AppController.DEBUG)
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_STOPPED");
                btnClsPlay.setVisibility(View.VISIBLE);
                btnClsRecord.setVisibility(View.VISIBLE);
                break;
            case CLS_STATE_BOT_PLAYING:
                if (AppController.DEBUG)
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_PLAYING");
                btnClsPause.setVisibility(View.VISIBLE);
                btnClsStop.setVisibility(View.VISIBLE);
                break;
            case CLS_STATE_BOT_PLAYING_PAUSED:
                if (AppController.DEBUG)
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_PLAYING_PAUSED");
                btnClsPlay.setVisibility(View.VISIBLE);
                btnClsStop.setVisibility(View.VISIBLE);
                break;
            case CLS_STATE_BOT_RECORDING:
                if (AppController.DEBUG)
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_RECORDING");
                btnClsRecordPause.setVisibility(View.VISIBLE);
                btnClsRecordStop.setVisibility(View.VISIBLE);
                txtClsRecDuration.setVisibility(View.VISIBLE);
                break;
            case CLS_STATE_BOT_RECORDING_PAUSED:
                if (AppController.DEBUG)
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_RECORDING_PAUSED");
                btnClsRecord.setVisibility(View.VISIBLE);
                btnClsRecordStop.setVisibility(View.VISIBLE);
                txtClsRecDuration.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        if (mPlaylist != null && mPlaylist.getSize() == 0) {
            btnClsPlay.setVisibility(View.GONE);
        }
        if (!mAppController.hasMediaVoiceUser()) {
            btnClsRecord.setVisibility(View.GONE);
        } else {
            String nick = mAppController.getMediaVoiceUser().getNickname();
            if (nick != null && mAppController.isBot(nick)) { // no recording while a bot holds the voice
                btnClsRecord.setVisibility(View.GONE);
            }
        }

        if (connectionLost) {
            lockClsControls();
        } else {
            unlockClsControls();
        }

        showNotification();
    }


    @Override
    public void lockClsControls() {
        lockClsControls(false);
    }

    /**
     * Disables and dims the six action buttons, leaving the playlist button as it is; a true
     * argument makes the lock sticky through forceLocked.
     */
    public void lockClsControls(boolean forceLocked) {
        if (AppController.DEBUG) {
            Log.d("CLSLOG", "lockClsControls");
        }
        if (forceLocked) {
            this.forceLocked = true;
        }
        btnClsPlay.setEnabled(false);
        btnClsPause.setEnabled(false);
        btnClsStop.setEnabled(false);
        btnClsRecord.setEnabled(false);
        btnClsRecordPause.setEnabled(false);
        btnClsRecordStop.setEnabled(false);
        btnClsPlay.setAlpha(0.5f);
        btnClsPause.setAlpha(0.5f);
        btnClsStop.setAlpha(0.5f);
        btnClsRecord.setAlpha(0.5f);
        btnClsRecordPause.setAlpha(0.5f);
        btnClsRecordStop.setAlpha(0.5f);
    }

    @Override
    public void unlockClsControls() {
        unlockClsControls(false);
    }

    /**
     * Enables the buttons unless a sticky lock is set and force is not given; force also clears
     * the lock. Example: after lockClsControls(true) in onResume, clsPause's unlock leaves the
     * buttons dimmed until the playlist load unlocks with force.
     */
    public void unlockClsControls(boolean forceUnlock) {
        if (AppController.DEBUG) {
            Log.d("CLSLOG", "unlockClsControls");
        }
        if (forceLocked && !forceUnlock) {
            return;
        }
        if (forceUnlock) {
            this.forceLocked = false;
        }
        btnClsPlay.setEnabled(true);
        btnClsPause.setEnabled(true);
        btnClsStop.setEnabled(true);
        btnClsRecord.setEnabled(true);
        btnClsRecordPause.setEnabled(true);
        btnClsRecordStop.setEnabled(true);
        btnClsPlaylist.setEnabled(true);
        btnClsPlay.setAlpha(1f);
        btnClsPause.setAlpha(1f);
        btnClsStop.setAlpha(1f);
        btnClsRecord.setAlpha(1f);
        btnClsRecordPause.setAlpha(1f);
        btnClsRecordStop.setAlpha(1f);
        btnClsPlaylist.setAlpha(1f);
    }

    /**
     * Applies the channel modes to this screen's controls. It runs on each mode change and, with
     * every argument empty, when a tab fragment attaches, so each step has to cope with a null
     * mode.
     */
    private void updateModes(boolean added, boolean removed, String mode, String nick) {
        if (mAppController.isMyChannelOrCall() || mAppController.isIAmOperator()) {
            btnShare.setVisibility(View.VISIBLE);
            btnShareFullChat.setVisibility(View.VISIBLE);
        }

        // Audio-only channels force audio-only mode and switch the camera off.
        if (mAppController.getChannelData().isAudioOnlyEnabled()) {
            if (AppController.DEBUG) {
                Log.d(TAG, "onChannelMode: audio conference ");
            }
            mAppController.setAudioOnly(true);
            mAppController.setCameraEnabled(false);
        }

        // The collaboration button shows by default and is hidden below for viewers who may not
        // ask.
        btnRequestCollaboration.setVisibility(View.VISIBLE);

        // The chat unlocks here, and for viewers the input box then depends on moderation. In a
        // moderated channel only operators and transmitting users type; otherwise users may type
        // when the mobile mode is on or they are operators.
        if (chatFragment != null) {
            chatFragment.unlockChat();
        }

        if (!mAppController.isMyChannelOrCall()) {
            // USUÁRIO NAO ADMINISTRADOR
            if (mAppController.getChannelData().isModeratedEnabled()) {
                // CANAL MODERADO
                if (mAppController.isIAmOperator() || mAppController.isTxRunning()) {
                    // TEM PERMISSOES -> mostra a entrada de texto do chat
                    if (chatFragment != null) {
                        chatFragment.setChatInputVisibility(true);
                    }
                } else {
                    // NAO TEM PERMISSOES -> esconde somente entrada de texto do chat pq nao tem permissao de postar
                    if (chatFragment != null) {
                        chatFragment.setChatInputVisibility(false);
                    }
                }
            } else {
                // CANAL NAO MODERADO
                if (mAppController.getChannelData().isMobileEnabled() || mAppController.isIAmOperator()) {
                    // PODE PEDIR PERMISSÃO -> mostra a entrada de texto do chat
                    if (chatFragment != null) {
                        chatFragment.setChatInputVisibility(true);
                    }
                } else {
                    // NÃO PODE PEDIR PERMISSÃO -> esconde a entrada de texto do chat e o botão de colaboração
                    if (chatFragment != null) {
                        chatFragment.setChatInputVisibility(false);
                    }
                    btnRequestCollaboration.setVisibility(View.GONE);
                }
            }
        }

        // Voice granted to someone else in the user's own call means it was answered, so the
        // calling view closes.
        if (added && mode != null && nick != null && mode.equalsIgnoreCase("v")) {
            if (!nick.equalsIgnoreCase(mAppController.getAppSettings().getUserInfo().getNick())) {
                if (AppController.DEBUG) {
                    Log.d("LOGANSWERCALL", "onChannelMode +v");
                }
                if (outgoingCallFragment != null && mAppController.isMyCall()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    outgoingCallFragment.closeOutgoingCallView();
                    try {
                        if (outgoingCallFragment.isAdded()) {
                            getSupportFragmentManager().beginTransaction().remove(outgoingCallFragment).commit();
                        }
                        outgoingCallFragment = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        // Operator changes ('o' or 'w') resort the lists, rerun setupMyChannel when added, and
        // show or hide the invite button. They also rebuild the operator-only list when the
        // audience is hidden.
        if (mode != null && (mode.equalsIgnoreCase("o") || mode.equalsIgnoreCase("w"))) {
            sortUserList();
            if (conferenceFragment != null) {
                conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
            }

            if (added) {
                setupMyChannel(null, -1, -1);
            }

            if (mAppController.isIAmOperator()) {
                if (mTabsLayout.getSelectedTabPosition() == TAB_CONFERENCE_ID && !mAppController.isMulticast()) {
                    showInviteButton();
                }
            } else if (!mAppController.isMyChannelOrCall()) {
                hideInviteButton();
            }

            if (mAppController.getChannelData().isShowUserList() || mAppController.isCall()) {

            } else {
                updateOpUsers();
            }
        }

        // Outside calls, the cloud-stream controls and topic editing are shown to owners and
        // operators and hidden from others.
        if (!mAppController.isCall()) {
            if (mAppController.isIAmOperator() || mAppController.isMyChannel()) {
                //User pode controlar CLS
                clsControlsView.setVisibility(View.VISIBLE);
                btnEditTopic.setVisibility(View.VISIBLE);
            } else {
                clsControlsView.setVisibility(View.GONE);
                btnEditTopic.setVisibility(View.GONE);
            }
        }

        // Text-only channels pass false to enableAttachments for plain viewers; everyone else gets
        // true.
        if (mAppController.getChannelData().isTextOnlyEnabled() && !mAppController.isIAmOperator() && !mAppController.isMyChannelOrCall()) {
            if (chatFragment != null) {
                chatFragment.enableAttachments(false);
            }
        } else {
            if (chatFragment != null) {
                chatFragment.enableAttachments(true);
            }
        }

        // A null mode (from the attach callbacks) or 'U' refreshes the audience: the full list is
        // requested when the channel shows it, otherwise only operators are listed.
        if (mode == null || mode.equalsIgnoreCase("U")) {
            if (mAppController.getChannelData().isShowUserList() || mAppController.isCall()) {
                mAppController.requestUserList();
            } else {
                mUserList.clear();
                if (conferenceFragment != null) {
                    conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                }
                updateOpUsers();
            }
        }

        if (optionsFragment != null) {
            optionsFragment.updateSwitches();
        }

        // Multicast channels hide sharing and invitations whatever was decided above.
        if (mAppController.isMulticast()) {
            btnShare.setVisibility(View.GONE);
            btnShareFullChat.setVisibility(View.GONE);
            hideInviteButton();
        }
    }

    /**
     * Each tab registers itself and gets the current modes applied at once; failures are logged
     * instead of thrown.
     */
    @Override
    public void onChannelOptionsFragmentAttach(ChannelOptionsInterface channelOptionsInterface) {
        optionsFragment = channelOptionsInterface;
        try {
            updateModes(false, false, null, null);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * The chat tab is locked before updateModes runs, so it stays locked if that call fails.
     */
    @Override
    public void onChannelChatFragmentAttach(ChannelChatInterface channelChatInterface) {
        chatFragment = channelChatInterface;
        if (chatFragment != null) {
            chatFragment.lockChat();
        }
        try {
            updateModes(false, false, null, null);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onChannelBanUserListFragmentAttach(ChannelAudienceInterface channelAudienceInterface) {
        channelBanUserList = channelAudienceInterface;
    }

    @Override
    public void onChannelBanUserListFragmentDetach() {
        channelBanUserList = null;
    }

    @Override
    public void onChannelConferenceFragmentAttach(ChannelConferenceInterface channelConferenceInterface) {
        conferenceFragment = channelConferenceInterface;
        try {
            updateModes(false, false, null, null);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Asks for a new topic in a dialog with 24 dp side margins (72 px at density 3). Applying
     * sends the topic to the server, and the titles change when onChannelTopic comes back.
     */
    @Override
    public void editTopic() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.edit_topic));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText inputTopic = new EditText(this);
        inputTopic.setInputType(InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.setMargins((int) (24 * getResources().getDisplayMetrics().density), (int) (6 * getResources().getDisplayMetrics().density), (int) (24 * getResources().getDisplayMetrics().density), (int) (6 * getResources().getDisplayMetrics().density));
        inputTopic.setLayoutParams(llp);
        inputTopic.setText(mChannelTopic);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.setMargins((int) (24 * getResources().getDisplayMetrics().density), (int) (16 * getResources().getDisplayMetrics().density), (int) (24 * getResources().getDisplayMetrics().density), (int) (-6 * getResources().getDisplayMetrics().density));
        TextView txtViewTopic = new TextView(this);
        txtViewTopic.setText(String.format("%s :", getString(R.string.topic)));
        layout.addView(txtViewTopic, tlp);
        layout.addView(inputTopic, llp);
        alert.setView(layout);
        alert.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                String newTopic = inputTopic.getText().toString();
                mAppController.setChannelTopic(newTopic);
            }
        });
        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Passes the new camera profile to every non-null delegate.
     */
    @Override
    public void changeCameraProfile(MyHeartTransmissor.Profile profile) {
        if (delegateList != null && !delegateList.isEmpty()) {
            for (Object obj : delegateList) {
                if (obj != null) {
                    ((ChannelActivityInterface) obj).changeCameraProfile(profile);
                }
            }
        }
    }

    /**
     * Decides how transmission starts. A transmission the user did not ask for, outside calls and
     * the user's own channel and not on a multicast TV, needs confirmation, and declining stops it
     * on the server. Otherwise a voice-reception notice is confirmed when the channel enables it,
     * or permissions are requested directly.
     */
    private void startTx() {
        boolean showVoiceDialog = mAppController.getChannelData().isVoiceRxEnabled();
        if (!requestCollaborationClicked && !mAppController.isCall() && !mAppController.isMyChannel()
                && !(mAppController.isMulticast() && mAppController.getAppSettings().isTv())) {
            dismissDialogs();
            String message = getString(R.string.receive_colaboration_dialog_message);
            if (showVoiceDialog) {
                message = message.concat("\n\n").concat(getString(R.string.voice_rx_dialog_message));
            }
            mAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.receive_colaboration_dialog_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.receive_colaboration_dialog_confirm_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startTxOk();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAlertDialog.cancel();
                            // Declining sends setMediaTx false, its last flag true when no user
                            // holds media voice.
                            mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), false,
                                    !mAppController.hasMediaVoiceUser());
                        }
                    })
                    .setCancelable(false)
                    .create();
            if (!isFinishing()) {
                mAlertDialog.show();
            }
        } else if (showVoiceDialog) {
            dismissDialogs();
            String message = getString(R.string.voice_rx_dialog_message);
            mAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.voice_rx_dialog_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.voice_rx_dialog_confirm_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startTxOk();
                        }
                    })
                    .setCancelable(false)
                    .create();
            if (!isFinishing()) {
                mAlertDialog.show();
            }
        } else {
            startTxOk();
        }
    }

    /**
     * Requests the camera and microphone, or only the microphone in audio-only mode; the
     * permission listeners then start or stop transmission.
     */
    private void startTxOk() {
        if (AppController.DEBUG) {
            Log.d(TAG, "startTx()");
        }
        if (!mAppController.isAudioOnly()) {
            requestPermission(mAudioAndVideoPermissionListener, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        } else {
            requestPermission(mAudioPermissionListener, Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * Stops the delegates' video and hides the camera switch unless audio-only, then stops the
     * controller's transmission. The switches are refreshed on the UI thread and the tribune
     * countdown ends.
     */
    private void stopTx() {
        if (AppController.DEBUG) {
            Log.d(TAG, "stopTx()");
        }
        if (!mAppController.isAudioOnly()) {
            if (delegateList != null && !delegateList.isEmpty()) {
                for (Object obj : delegateList) {
                    if (obj != null) {
                        ((ChannelActivityInterface) obj).stopTx();
                    }
                }
            }
            btnSwitchCamera.setVisibility(View.GONE);
        }
        mAppController.stopTx();
        if (AppController.DEBUG) {
            Log.d("AUDIOLOG", "stopTx");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (optionsFragment != null) {
                    optionsFragment.updateSwitches();
                }
            }
        });
        txtTribuneTimer.setVisibility(View.GONE);
        if (tribuneTimer != null) {
            tribuneTimer.cancel();
        }
    }


    /**
     * One-time entry from the launch intent. The channel is entered with the saved last_password
     * (unless it reads null), else with the controller's password (which is then saved), else
     * without one. Missing extras finish the screen. The user's own call shows the calling view;
     * other channels release the orientation after 3 seconds unless a quiz is showing. The video
     * fragment is added, and calls without a headset start proximity handling.
     */
    private void setupActivity() {
        if (isActivityCreated) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        String channel = "";
        SharedPreferences prefs = getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
        String lastPwd = prefs.getString("last_password", null);
        Logger.log("CALLLOG", "MyVideoActivity.setupActivity: lastPwd present: " + (lastPwd != null));
        if (extras != null) {
            channel = extras.getString("EXTRA_CHANNEL");
            mAppController.setChannel(channel);
            String topic = extras.getString("EXTRA_CHANNEL_TOPIC", null);
            if (topic != null) {
                mChannelTopic = topic;
                mChannelTopicToChange = topic;
            }
            isPrivate = extras.getBoolean("EXTRA_CHANNEL_PRIVATE", false);
            if (lastPwd != null && !lastPwd.equalsIgnoreCase("null")) {
                mAppController.requestEnterChannel(channel, lastPwd);
                mAppController.setChannelPwd(lastPwd);
            } else {
                if (mAppController.getChannelPwd() != null) {
                    SharedPreferences.Editor editPrefs = prefs.edit();
                    editPrefs.putString("last_password", mAppController.getChannelPwd());
                    editPrefs.apply();
                    Logger.log("CALLLOG", "save last_password");
                    mAppController.requestEnterChannel(channel, mAppController.getChannelPwd());
                } else {
                    mAppController.requestEnterChannel(channel);
                }

            }
        } else {
            if (AppController.DEBUG) {
                Log.d("CHANNELBUGLOG", "MyVideoActivity: setupActivity extras == null -> finish");
            }
            mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);
            finish();
        }
        // An exact match with the user's nick plus the call suffix marks the user's own call; any
        // channel with the call suffix opens on the conference tab.
        if (channel != null && channel.equalsIgnoreCase(mAppController.getAppSettings().getUserInfo().getNick() + mAppController.getAppSettings().getUserCallChannelSuffix())) {
            outgoingCallFragment = OutgoingCallFragment.newInstance();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.root, outgoingCallFragment);
            ft.commit();
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    if (!isDisplayingQuizView) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }
            };
            new Handler().postDelayed(task, 3000);
        }

        setupNotifications();

        if (channel != null && channel.endsWith(mAppController.getAppSettings().getUserCallChannelSuffix())) {
            TabLayout.Tab tab = mTabsLayout.getTabAt(TAB_CONFERENCE_ID);
            if (tab != null) {
                tab.select();
            }
        }
        mTitleTopicTxt.setText(mChannelTopic);
        txtTitleFullChat.setText(mChannelTopic);
        setupButtons();

        if (videoFragment == null) {
            videoFragment = VideoFragment.newInstance();
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.video_content_frame, videoFragment);
        ft.commit();

        // during a call without headset, the proximity sensor turns the screen off
        if (!mAppController.isHeadsetConnected() && mAppController.isCall()) {
            mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyVideoActivitySCREEN_LOCK");
                wakeLock.acquire();
            }
        }
        isActivityCreated = true;
    }

    /**
     * Wires the toolbar, chat expansion, collaboration, share, camera, cloud-stream, follow and
     * banner controls; setupActivity calls it once.
     */
    private void setupButtons(){
        btnEditTopic.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                editTopic();
            }
        });
        // Expanding the chat selects the chat tab, stops video reception, hides the video and
        // tabs, locks paging and shows the chat toolbar.
        btnExpandChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mTabsLayout.getSelectedTabPosition() != TAB_CHAT_ID){
                    final TabLayout.Tab chatTab = mTabsLayout.getTabAt(TAB_CHAT_ID);
                    if(chatTab != null){
                        chatTab.select();
                    }
                }
                
                mAppController.setVideoRx(false);
                hideTopView();
                hideTabBar();
                lockTabPaging();
                toolbarChatFull.setVisibility(View.VISIBLE);
                
                if(actionBannerActive){
                    if(actionBannerView != null){
                        actionBannerView.setVisibility(View.GONE);
                    }
                }
                btnExpandChat.setVisibility(View.GONE);
                btnRetractChat.setVisibility(View.VISIBLE);
                
                fullScreenChat = true;
                if(chatFragment != null){
                    chatFragment.setChannelFullScreenChat(fullScreenChat);
                }
            }
        });

        // Retracting undoes the expansion and applies the orientation layout that
        // onConfigurationChanged skipped while the chat was expanded.
        btnRetractChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mAppController.setVideoRx(true);
                showTopView();
                showTabBar();
                unlockTabPaging();
                toolbarChatFull.setVisibility(View.GONE);
                if(actionBannerActive){
                    if(actionBannerView != null){
                        actionBannerView.setVisibility(View.VISIBLE);
                    }
                }

                fullScreenChat = false;
                if(chatFragment != null){
                    chatFragment.setChannelFullScreenChat(fullScreenChat);
                }

                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    rootView.setOrientation(LinearLayout.HORIZONTAL);
                    topView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 4.0f));
                    bottomView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 5.0f));

                    final RelativeLayout.LayoutParams labels_lp = (RelativeLayout.LayoutParams) txtClsCounterTitle.getLayoutParams();
                    labels_lp.setMargins(0, (int) (24 * getResources().getDisplayMetrics().density), 0, 0);
                    txtClsCounterTitle.setLayoutParams(labels_lp);
                }
                else{
                    rootView.setOrientation(LinearLayout.VERTICAL);
                    topView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2.2f));
                    bottomView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 4.0f));

                    final RelativeLayout.LayoutParams labels_lp = (RelativeLayout.LayoutParams) txtClsCounterTitle.getLayoutParams();
                    labels_lp.setMargins(0, (int) (48 * getResources().getDisplayMetrics().density), 0, 0);
                    txtClsCounterTitle.setLayoutParams(labels_lp);

                    showBottomView(true);
                }

                btnExpandChat.setVisibility(View.VISIBLE);
                btnRetractChat.setVisibility(View.GONE);
            }
        });

        // Collapses the tabs area when it is shown and expands it when it is collapsed.
        btnToggleFullScreen.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(!isFullScreen)
                    hideBottomView(false);
                else
                    showBottomView(true);
            }
        });

        btnConversationFullChat.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                final Intent i = new Intent(MyVideoActivity.this, MyConversationListActivity.class);
                startActivity(i);
                btnConversationFullChat.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.tool_bar_button_color));
                btnConversation.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.white));
            }
        });

        btnConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(MyVideoActivity.this, MyConversationListActivity.class);
                startActivity(i);
                btnConversation.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.white));
                btnConversationFullChat.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.tool_bar_button_color));
            }
        });

        btnToggleMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAVSettings();
            }
        });

        setActiveButton(btnRequestCollaboration, mAppController.getHand());
        btnRequestCollaboration.setVisibility(View.GONE);
        // While transmitting, a click stops it, passing whether the user holds media voice. Owners
        // otherwise start at once, and operators do too when the do-not-show preference is set,
        // else after a dialog. Viewers with self voice go through requestMediaTx under the same
        // preference. Without self voice, lowering a raised hand or the request preference skips
        // the request dialog.
        btnRequestCollaboration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mTxEnabled){
                    requestCollaborationClicked = false;
                    mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), false, mAppController.isMediaVoiceUser(mAppController.getAppSettings().getUserInfo().getNick()));
                }
                else{
                    if(mAppController.isMyChannelOrCall() || mAppController.isIAmOperator()){
                        boolean hideStartCollaborationDialogRequest = getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("hide_start_mediatx_dialog", false);
                        if(mAppController.isMyChannelOrCall() || hideStartCollaborationDialogRequest){
                            requestCollaborationClicked = true;
                            // The last flag of setMediaTx is true when no user holds media voice
                            // yet.
                            mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), true, !mAppController.hasMediaVoiceUser());
                        }
                        else{
                            dismissDialogs();
                            mAlertDialog = new AlertDialog.Builder(MyVideoActivity.this)
                                    .setTitle(R.string.start_colaboration_dialog_title)
                                    .setMessage(R.string.start_colaboration_dialog_message)
                                    .setView(getCheckBoxView("hide_start_mediatx_dialog"))
                                    .setPositiveButton(R.string.start_colaboration_dialog_confirm_btn, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestCollaborationClicked = true;
                                            mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), true, !mAppController.hasMediaVoiceUser());
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            mAlertDialog.cancel();
                                        }
                                    })
                                    .create();
                            if(!isFinishing()){
                                mAlertDialog.show();
                            }
                        }
                    }
                    else{
                        if(mAppController.getChannelData().isSelfVoiceEnabled()){
                            boolean hideStartMediaTxDialog = getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("hide_start_mediatx_dialog", false);
                            if(hideStartMediaTxDialog){
                                requestMediaTx();
                            }
                            else{
                                dismissDialogs();
                                mAlertDialog = new AlertDialog.Builder(MyVideoActivity.this)
                                        .setTitle(R.string.start_colaboration_dialog_title)
                                        .setMessage(R.string.start_colaboration_dialog_message)
                                        .setView(getCheckBoxView("hide_start_mediatx_dialog"))
                                        .setPositiveButton(R.string.start_colaboration_dialog_confirm_btn, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                requestMediaTx();
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                mAlertDialog.cancel();
                                            }
                                        })
                                        .create();
                                if(!isFinishing()){
                                    mAlertDialog.show();
                                }
                            }
                        }
                        else{
                            boolean hideRequestMediaTxDialog = getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("hide_request_mediatx_dialog", false);
                            if(mAppController.getHand() || hideRequestMediaTxDialog){
                                requestMediaTx();
                            }
                            else{
                                dismissDialogs();
                                mAlertDialog = new AlertDialog.Builder(MyVideoActivity.this)
                                        .setTitle(R.string.request_colaboration_dialog_title)
                                        .setMessage(R.string.request_colaboration_dialog_message)
                                        .setView(getCheckBoxView("hide_request_mediatx_dialog"))
                                        .setPositiveButton(R.string.request_colaboration_dialog_confirm_btn, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                requestMediaTx();
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                mAlertDialog.cancel();
                                            }
                                        })
                                        .create();
                                if(!isFinishing()){
                                    mAlertDialog.show();
                                }
                            }
                        }
                    }
                }
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClick();
            }
        });
        btnShareFullChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClick();
            }
        });

        btnSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(delegateList != null && !delegateList.isEmpty()){
                    for(Object d : delegateList){
                        if(d != null){
                            ((ChannelActivityInterface) d).flipCamera();
                        }
                    }
                }
            }
        });

        btnClsPlaylist.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                final Intent i = new Intent(MyVideoActivity.this, MyPlaylistActivity.class);
                startActivity(i);
            }
        });

        // In a paused recording the record button resumes; otherwise it starts the three-second
        // countdown.
        btnClsRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING_PAUSED)){
                    clsResumeRecord();
                }
                else{
                    clsCounterView.setVisibility(View.VISIBLE);
                    clsCounterTime = 3;
                    recordHandler.post(recordRunnable);
                }
            }
        });

        btnClsRecordStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clsStopRecord();
            }
        });

        btnClsRecordPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clsPauseRecord();
            }
        });

        btnClsPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clsPlay();
            }
        });

        btnClsPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clsPause();
            }
        });

        btnClsStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clsStop();
            }
        });

        // Cancelling the countdown hides it, removes the pending tick and resets the count.
        btnClsCounterCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clsCounterView.setVisibility(View.GONE);
                recordHandler.removeCallbacks(recordRunnable);
                clsCounterTime = 3;
            }
        });

        // The camera switch starts hidden unless transmission runs with video.
        if(!mAppController.isTxRunning() || !hasVideoTx()){
            btnSwitchCamera.setVisibility(View.GONE);
        }

        // Viewers get a follow button tinted from the stored state. A click on a followed owner
        // asks before unfollowing; otherwise it follows directly, and the reply handler updates
        // the tint.
        if(!mAppController.isMyChannelOrCall() && mAppController.getChannelOwnerNick() != null){
            final MyUser channelOwner = MyDatabaseHelper.getInstance().getUser(mAppController.getChannelOwnerNick());
            if(channelOwner != null && channelOwner.isFollowing())
                btnFollow.setColorFilter(AppController.getColor(this, R.color.accentColor));

            btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final MyUser currChannelOwner = MyDatabaseHelper.getInstance().getUser(mAppController.getChannelOwnerNick());
                    final boolean currFollowingState = currChannelOwner != null ? currChannelOwner.isFollowing() : false;
                    if(currFollowingState){
                        dismissDialogs();
                        mAlertDialog = new AlertDialog.Builder(MyVideoActivity.this)
                                .setMessage(R.string.remove_from_favorites)
                                .setPositiveButton(R.string.yes_remove, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mAppController.getMyServicesController().setUserFollow(mAppController.getChannelOwnerNick(), false, false, mResponseListener);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        if(!isFinishing()){
                            mAlertDialog.show();
                        }
                    }
                    else{
                        mAppController.getMyServicesController().setUserFollow(mAppController.getChannelOwnerNick(), true, false, mResponseListener);
                    }
                }
            });
        }

        // Each setup starts with no banner; the close button hides it and lets the next one
        // through.
        if(actionBannerView != null){
            actionBannerView.setVisibility(View.GONE);
            actionBannerActive = false;
        }
        if(actionBannerCloseBtn != null){
            actionBannerCloseBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    if(actionBannerView != null){
                        actionBannerView.setVisibility(View.GONE);
                        actionBannerActive = false;
                    }
                }
            });
        }

        // On TV, moving the pointer over the hidden second overlay shows it for 3 seconds.
        if(mAppController.getAppSettings().isTv()){
            overlayFull.setOnHoverListener(new View.OnHoverListener(){
                @Override
                public boolean onHover(View view, MotionEvent motionEvent){
                    if(motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE){
                        if(!controllersFullIsVisible){
                            showOverlayFull(3000);
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * True only when the video fragment exists and reports video transmission.
     */
    @Override
    public boolean hasVideoTx(){
        if(videoFragment != null){
            return videoFragment.hasVideoTx();
        }
        return false;
    }

    /**
     * Resume and pause are forwarded to every non-null delegate.
     */
    @Override
    public void resumeVideoTx(){
        if(delegateList != null && !delegateList.isEmpty()){
            for(Object d : delegateList){
                if(d != null){
                    ((ChannelActivityInterface) d).resumeVideoTx();
                }
            }
        }
    }

    @Override
    public void pauseVideoTx(){
        if(delegateList != null && !delegateList.isEmpty()){
            for(Object d : delegateList){
                if(d != null){
                    ((ChannelActivityInterface) d).pauseVideoTx();
                }
            }
        }
    }

    @Override
    public boolean isFullScreen(){
        return isFullScreen;
    }

    /**
     * Order-insensitive comparison. Both null counts as equal; one null or different sizes count
     * as different. Otherwise each current user must appear in the new list by nick with the same
     * media and app-sharing ids. [a:1, b:2] and [b:2, a:1] are equal; a changed id for b is not.
     */
    @Override
    public boolean compareMediaUsersListsAreEquals(List<ChannelUser> currentList, List<ChannelUser> newList){
        if(currentList == null && newList == null){
            return true;
        }
        else if((currentList == null && newList != null) || (currentList != null && newList == null)){
            return false;
        }
        else{
            if(currentList.size() != newList.size())
                return false;

            for(ChannelUser currUser : currentList){
                final ChannelUser foundUser = getSameUserFromMediaUserList(newList, currUser);
                if(foundUser != null){
                    if(currUser.getMediaId() != foundUser.getMediaId() || currUser.getAppSharingId() != foundUser.getAppSharingId()){
                        return false;
                    }
                }
                else{
                    return false;
                }
            }
        }
        return true;
    }

    //<editor-fold desc="Delegate related">

    private void updateOpUsers() {
        // Rebuilds the audience from the operator list when the channel hides its user list
        // outside calls. Unread marks and database details carry over and pending removals are
        // dropped. More than one operator in the user's own ringing call closes the calling view.
        // When no operator has an unread private message, the counter resets.
        if (AppController.DEBUG) Log.d(TAG, "updateOpUsers");
        if (!mAppController.getChannelData().isShowUserList() && !mAppController.isCall()) {
            List<ChannelUser> previousUsers = new ArrayList<>(mUserList);
            mUserList.clear();
            List<String> opUsers = mAppController.getChannelData().getOpUsers();
            boolean resetChatBadge = true;
            List<ChannelUser> newUserList = new ArrayList<>();
            for (String opUser : opUsers) {
                ChannelUser user = new ChannelUser(opUser);
                // The new object carries no unread mark: a listed user's mark is kept.
                ChannelUser previousUser = findUserByNick(opUser, previousUsers);
                if (previousUser != null && previousUser.hasUnreadPrivateMessage())
                    user.setHasUnreadPrivateMessage(true);
                user.setIrmUser(MyDatabaseHelper.getInstance().isIrmUser(user.getNickname()));
                user.setAvatarId(MyDatabaseHelper.getInstance().getAvatarId(user.getNickname()));
                user.setHasPrivateMessage(MyDatabaseHelper.getInstance().isChattingUser(user.getNickname()));
                updateMediaUserDetails(user);
                if (resetChatBadge && user.hasUnreadPrivateMessage()) {
                    resetChatBadge = false;
                }
                newUserList.add(user);
            }
            synchronized (mUserListToRemove) {
                mUserListToRemove.clear();
            }
            mUserList.clear();
            mUserList.addAll(newUserList);

            sortUserList();

            if (conferenceFragment != null) {
                conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList,
                        mUserList);
            }

            if ((newUserList.size() > 1) && (outgoingCallFragment != null) && mAppController.isMyCall()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                outgoingCallFragment.closeOutgoingCallView();
                if (outgoingCallFragment.isAdded() && !isFinishing()) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(outgoingCallFragment).commit();
                }
                outgoingCallFragment = null;
                mAppController.resumeAudioOutput(true, true);
            }

            if (resetChatBadge) {
                numOfUnreadPrivateMessages = 0;
                refreshBadges();
            }
        }
    }

    //</editor-fold>


    private ChannelUser getSameUserFromMediaUserList(List<ChannelUser> mediaUserList, ChannelUser user){
        // Nick lookup ignoring case in the given list, returning the first match or null.
        for(ChannelUser mediaUser : mediaUserList){
            if (mediaUser.getNickname().equalsIgnoreCase(user.getNickname())) {
                return mediaUser;
            }
        }
        return null;
    }

    /**
     *
     * @param CHECKBOX_PREF_KEY <code>String</code> key to be stored
     * @return <code>View</code> inflated in the dialog
     */
    private View getCheckBoxView(final String CHECKBOX_PREF_KEY) {
        // Inflates a do-not-show-again checkbox whose state is written to the given preference on
        // each change; the click handlers read that preference on later clicks.
        View checkBoxView = View.inflate(this, R.layout.dialog_checkbox, null);
        CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences settings = getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                if (isChecked) {
                    editor.putBoolean(CHECKBOX_PREF_KEY, true);
                } else {
                    editor.putBoolean(CHECKBOX_PREF_KEY, false);
                }
                editor.apply();
            }
        });

        //  Initialize CheckBox associated TextView
        checkBox.setText(R.string.not_display_again);
        return checkBoxView;
    }


    /**
     * Asks for a message, prefilled with the topic, and sends it to the channel's followers with
     * the password for a private channel. A failed request shows a toast on the UI thread; success
     * needs no action.
     */
    private void inviteFollowers() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.invite_followers));

        LinearLayout llMessage = new LinearLayout(this);
        llMessage.setOrientation(LinearLayout.VERTICAL);
        final EditText inputTopic = new EditText(this);
        inputTopic.setInputType(InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        final float scale = getResources().getDisplayMetrics().density;
        int horizontalMargin = (int) (24 * scale);
        int verticalMargin = (int) (6 * scale);
        lp.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        inputTopic.setLayoutParams(lp);
        inputTopic.setText(mChannelTopic);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(horizontalMargin, (int) (16 * scale), horizontalMargin,
                (int) (-6 * scale));
        TextView messageLabel = new TextView(this);
        messageLabel.setText(String.format("%s :", getString(R.string.message)));
        llMessage.addView(messageLabel, labelParams);
        llMessage.addView(inputTopic, lp);

        alert.setView(llMessage);

        alert.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String message = inputTopic.getText().toString();
                mAppController.getMyServicesController().notifyChannelFollowers(mAppController
                                .getChannel(),
                        mAppController.isChannelPrivate() ? mAppController.getChannelPwd() : null,
                        message,
                        AppController.getInstance().getCurrentTimeMillis(), new ResponseListener() {
                            @Override
                            public void onError(@Nullable ResponseError responseError,
                                                @Nullable Object response,
                                                NotificationParams.NotificationType notificationType) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Toast.makeText(MyVideoActivity.this,
                                                    R.string.only_channel_admin_error_message,
                                                    Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            // Handle activity has ended case
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(Object response, NotificationParams.NotificationType notificationType)
                                    throws JSONException {

                            }
                        });
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /** Shows invite people button. */
    private void showInviteButton() {
        // Closes the floating menu and hides both invite controls, then shows the menu (people and
        // followers) to operators and the single invite button to others.
        mBtnFloatActionMenu.close(false);
        btnInvitePeople.setVisibility(View.GONE);
        mBtnFloatActionMenu.setVisibility(View.GONE);

        if (mAppController.isIAmOperator()) {
            mBtnFloatActionMenu.setVisibility(View.VISIBLE);
        } else {
            btnInvitePeople.setVisibility(View.VISIBLE);
        }
    }

    /** Hides invite people button. */
    private void hideInviteButton() {
        // Closes the floating menu and hides both invite controls.
        mBtnFloatActionMenu.close(false);
        btnInvitePeople.setVisibility(View.GONE);
        mBtnFloatActionMenu.setVisibility(View.GONE);
    }

    //<editor-fold desc="VideoActivityInterface">

    @Override
    public void showMediaIdOnConferenceList(boolean show) {
        // Tells the conference tab to show or hide media ids.
        if (conferenceFragment != null) {
            conferenceFragment.showMediaId(show);
        }
    }
    //</editor-fold>

    // *** Methods

    private void initVideoTx() {
        // Starts video in the delegates, shows the camera switch, then starts the controller's
        // transmission.
        initChannelTx();
        btnSwitchCamera.setVisibility(View.VISIBLE);
        initTx();
    }

    /**
     * Starts transmission in every non-null delegate.
     */
    private void initChannelTx() {
        if ((delegateList != null) && !delegateList.isEmpty()) {
            for (Object delegate : delegateList) {
                if (delegate != null) {
                    ((ChannelActivityInterface) delegate).startTx();
                }
            }
        }
    }

    /**
     * Starts the controller's transmission and refreshes the switches on the UI thread.
     */
    private void initTx() {
        mAppController.startTx();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (optionsFragment != null) {
                    optionsFragment.updateSwitches();
                }
            }
        });
    }

    /**
     * Shows the phone-state explanation above the tabs in place of the top back-stack entry;
     * commitAllowingStateLoss lets it through even after the state was saved.
     */
    private void requestPhoneStatePermission() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        getSupportFragmentManager().beginTransaction()
                .add(R.id.root, new PhoneStatePermissionFragment())
                .addToBackStack("phone_state_fragment")
                .commitAllowingStateLoss();
    }

    /**
     * Closing the explanation requests READ_PHONE_STATE; either answer restarts the sponsor
     * controller.
     */
    @Override
    public void onPhoneStatePermissionFragmentClose() {
        requestPermission(permissionPhoneStateListener, Manifest.permission.READ_PHONE_STATE
        );
    }

    public void changeBitmap(Uri selectedImageUri) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /********************** Delegates **************************/

    public interface CameraInterface {
        void flipCamera();
    }

}
