package tv.ip.my.activities;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.ChannelChatFragment;
import tv.ip.my.fragments.ChannelConferenceFragment;
import tv.ip.my.fragments.ChannelOptionsFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.MyUser;
import tv.ip.my.quiz.QuizController;
import tv.ip.my.util.ChannelViewPager;
import tv.ip.platform.NotificationParams;

/**
 * Channel screen: video area on top or left, and a three-tab pager (chat, conference, options)
 * below or beside it. It also receives proximity-sensor, cloud-stream player, quiz and
 * phone-state-permission callbacks.
 */
public class MyVideoActivity extends MyBaseActivity implements SensorEventListener,
        IClsEvents,
        CloudStreamController.ClsPlayerEvents,
        VideoActivityInterface,
        QuizController.QuizListener,
        PhoneStatePermissionFragment.PhoneStatePermissionListener {

    private TextView mTitleTopicTxt;
    private View mChannelNameView;
    private View mLikeView;
    private View mFollowView;
    private View mConnectionInfo;
    private TextView mTxtConnectionInfo;
    private FloatingActionButton btnInvitePeople;
    private FloatingActionMenu mBtnFloatActionMenu;
    private FloatingActionButton btnInvitePeople2;
    private FloatingActionButton btnInviteFollowers;
    private ImageButton btnEditTopic;
    private ImageButton btnExpandChat;
    private ImageButton btnRetractChat;
    private ImageButton btnToggleFullScreen;
    private View toolBarView;
    private View toolbarChatFull;
    private SimpleDraweeView imgAvatarFullChat;
    private TextView txtTitleFullChat;
    private TextView txtSubtitleFullChat;
    private ImageButton btnShareFullChat;
    private ImageButton btnConversationFullChat;
    private ImageButton btnFollow;
    private ImageButton btnConversation;
    private ImageButton btnShare;
    private ImageButton btnRequestCollaboration;

    private ImageButton btnSwitchCamera;
    private ImageButton btnToggleMic;
    private TextView txtClsRecDuration;

    private ImageView imgJoinedUsers;
    private TextView txtJoinedUsers;
    private TextView txtFollowers;
    private TextView txtNamePrivateMessage;
    private SimpleDraweeView imgAvatarPrivateMessage;
    private View privateMessageToolbar;
    private LinearLayout rootView;
    private ViewGroup topView;
    private ViewGroup bottomView;
    private ViewGroup overlayFull;
    private ViewGroup overlay;
    private ViewGroup privateMessageView;
    private View mFileTransferView;
    private TextView mFileTransferTxt;
    private TextView mFileTransferProgressTxt;
    private ProgressBar mFileTransferProgress;

    PowerManager powerManager;

    private List<ChannelUser> mUserList;
    private List<ChannelUser> mMediaUserList;

    private List<ChannelUser> mMediaRequestList;
    private Sensor mProximity;
    private SensorManager mSensorManager;
    private ResponseListener mResponseListener;
    private boolean mSubscribeReceived;

    private QuizController quizController;
    /**
     * Each Handler is paired with the Runnable of the same name below. The runnable removes its
     * own pending posts from that handler.
     */
    private Handler overlayHandler;
    private Handler overlayFullHandler;
    private Handler onPauseDelayedHandler;
    private Handler requestChannelInfoHandler;
    private Handler removeUserFromListHandler;

    private Runnable overlayRunnable;
    private Runnable overlayFullRunnable;
    private Runnable onPauseDelayedRunnable;
    private Runnable requestChannelInfoRunnable;
    private Runnable removeUserFromListRunnable;
    private ImageButton actionBannerCloseBtn;
    private TextView actionBannerText;
    private View actionBannerView;

    private CloudStreamController mClsCtrl;
    private ViewGroup clsControlsView;
    private ViewGroup clsCounterView;
    private ImageButton btnClsRecord;
    private ImageButton btnClsRecordPause;
    private ImageButton btnClsRecordStop;
    private ImageButton btnClsPlay;
    private ImageButton btnClsPause;
    private ImageButton btnClsStop;
    private ImageButton btnClsPlaylist;
    private ImageButton btnClsCounterCancel;
    private TextView txtClsCounterTitle;
    private TextView txtClsCounter;

    private TextView txtTribuneTimer;
    private TextView txtUserName;


    /**
     * Builds the tab pages. FragmentPagerAdapter only calls getItem for a position that has no
     * fragment attached yet, so each page is normally created once.
     */
    private class MyIPTVPagerAdapter extends FragmentPagerAdapter {
        Context ctx;

        public MyIPTVPagerAdapter(Context ctx, FragmentManager fm) {

            super(fm);
            this.ctx = ctx;

        }

        @Override
        public Fragment getItem(int position) {

            // Positions outside 0..2 get a plain empty Fragment. With getCount fixed at 3, the
            // pager never asks for them.
            Fragment fragment = new Fragment();


            switch (position) {
                case 0:
                    fragment = new ChannelChatFragment();
                    break;
                case 1:
                    fragment = new ChannelConferenceFragment();
                    break;
                case 2:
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


    private TabLayout mTabsLayout;

    private ChannelViewPager mPager;
    private ChannelOptionsInterface optionsFragment;


    /**
     * Sets up the window, the pager and tabs, view lookups, overlay and polling runnables, the
     * services response handler, and the layout for the current orientation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppController.DEBUG)
            Log.d("MyVideoActivity", "onCreate: " + (savedInstanceState != null ? savedInstanceState.toString() : ""));

        mKeepAppEventsOnBackground = true;

        // Passing null instead of savedInstanceState keeps FragmentActivity from restoring saved
        // fragments. The pager always starts with freshly created pages.
        super.onCreate(null);

        mClsCtrl = mAppController.getCloudStreamController();
        setContentView(R.layout.activity_video);

        // Keeps the screen on and lets this activity show over the lock screen, dismiss the
        // keyguard and wake the display.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // setStatusBarColor and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Opaque black in ARGB. The color only applies once the translucent-status flag is
            // cleared and the window draws the bar background.
            window.setStatusBarColor(0xFF000000);
        }



        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // This is null on devices without a proximity sensor, so anything that registers for it
        // must handle null.
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);


        mPager = (ChannelViewPager) findViewById(R.id.pager);
        // There are only three pages, so any limit of 2 or more keeps all three fragments
        // attached. Chat and conference state survive tab switches.
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(new MyIPTVPagerAdapter(this, getSupportFragmentManager()));
        mTabsLayout = (TabLayout) findViewById(R.id.tabs);
        mTabsLayout.setupWithViewPager(mPager);

        btnInvitePeople = (FloatingActionButton) findViewById(R.id.btn_invite_people);
        mBtnFloatActionMenu = (FloatingActionMenu) findViewById(R.id.btn_floating_action_menu);
        btnInvitePeople2 = (FloatingActionButton) findViewById(R.id.btn_invite_people2);
        btnInviteFollowers = (FloatingActionButton) findViewById(R.id.btn_invite_followers);

        // Runs after setupWithViewPager, which has just created one tab per adapter page.
        setupTabs();

        topView = (ViewGroup) findViewById(R.id.video_root_frame);
        bottomView = (ViewGroup) findViewById(R.id.chat_root_frame);
        overlay = (ViewGroup) findViewById(R.id.overlay);
        overlayFull = (ViewGroup) findViewById(R.id.overlay_full);
        rootView = (LinearLayout) findViewById(R.id.root_view);
        privateMessageView = (ViewGroup) findViewById(R.id.private_message_root);
        privateMessageToolbar = (ViewGroup) findViewById(R.id.private_message_toolbar);
        privateMessageView.setVisibility(View.GONE);


        mConnectionInfo = (View) findViewById(R.id.connecting_info);
        mTxtConnectionInfo = (TextView) findViewById(R.id.connecting_info_txt);

        mTitleTopicTxt = (TextView) findViewById(R.id.channel_name);
        mChannelNameView = (View) findViewById(R.id.channel_name_view);
        mFileTransferView = (View) findViewById(R.id.file_transfer_view);
        mFileTransferTxt = (TextView) findViewById(R.id.file_transfer_txt);
        mFileTransferProgressTxt = (TextView) findViewById(R.id.file_transfer_progress_txt);
        mFileTransferProgress = (ProgressBar) findViewById(R.id.file_transfer_progress);


        btnEditTopic = (ImageButton) findViewById(R.id.btn_edit_topic);
        btnExpandChat = (ImageButton) findViewById(R.id.btn_expand_chat);
        btnRetractChat = (ImageButton) findViewById(R.id.btn_retract_chat);
        toolBarView = findViewById(R.id.tool_bar);
        toolbarChatFull = findViewById(R.id.toolbar_chat_full);
        imgAvatarFullChat = (SimpleDraweeView) findViewById(R.id.img_avatar_full_chat);
        txtTitleFullChat = (TextView) findViewById(R.id.txt_title_full_chat);
        txtSubtitleFullChat = (TextView) findViewById(R.id.txt_subtitle_full_chat);
        btnShareFullChat = (ImageButton) findViewById(R.id.btn_share_2);

        txtUserName = (TextView) findViewById(R.id.user_name);
        txtUserName.setText("");

        mLikeView = (View) findViewById(R.id.like_view);
        mFollowView = (View) findViewById(R.id.follow_view);

        mLikeView.setVisibility(View.GONE);
        mFollowView.setVisibility(View.GONE);

        txtFollowers = (TextView) findViewById(R.id.txt_followers);
        txtJoinedUsers = (TextView) findViewById(R.id.txt_joined_users);
        imgJoinedUsers = (ImageView) findViewById(R.id.img_joined_users);
        txtNamePrivateMessage = (TextView) findViewById(R.id.txt_name_private_message);
        imgAvatarPrivateMessage = (SimpleDraweeView) findViewById(R.id.img_avatar_private_message);

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity(false);
            }
        });

        showBottomView(false);
        mBtnFloatActionMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // While open, the menu itself is clickable, so a tap outside its items closes it.
                // Once closed, it stops taking clicks so touches reach the views below.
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
        btnToggleFullScreen = (ImageButton) findViewById(R.id.btn_close_bottom_view);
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
                // The user list opens 300 ms after the menu closes. The Handler is created on the
                // UI thread inside the click, so the delayed call runs there too.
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


        ImageButton btnClosePrivateMessage = (ImageButton) findViewById(R.id.btn_close_private_message);
        btnClosePrivateMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePrivateMessage();
            }
        });

        btnFollow = (ImageButton) findViewById(R.id.btn_follow);
        btnConversation = (ImageButton) findViewById(R.id.btn_conversation);
        btnConversationFullChat = (ImageButton) findViewById(R.id.btn_conversation_2);
        btnSwitchCamera = (ImageButton) findViewById(R.id.btn_switch_camera);
        btnToggleMic = (ImageButton) findViewById(R.id.btn_toggle_mic);
        btnRequestCollaboration = (ImageButton) findViewById(R.id.btn_ask_collaboration);
        btnShare = (ImageButton) findViewById(R.id.btn_share);


        // These lists are wrapped because they may be touched from more than one thread. The
        // wrapper only guards single calls: iterating still needs synchronized on the list itself.
        mUserList = Collections.synchronizedList(new ArrayList<ChannelUser>());
        mMediaUserList = Collections.synchronizedList(new ArrayList<ChannelUser>());
        mMediaRequestList = Collections.synchronizedList(new ArrayList<ChannelUser>());


        overlayRunnable = new Runnable() {
            public void run() {
                hideOverlay();
                // Also drops any further pending post of this runnable, so a second showOverlay
                // queued earlier cannot hide the overlay again.
                overlayHandler.removeCallbacks(overlayRunnable);
            }
        };

        overlayFullRunnable = new Runnable() {
            public void run() {
                hideOverlayFull();
                overlayFullHandler.removeCallbacks(overlayFullRunnable);
            }
        };

        onPauseDelayedRunnable = new Runnable() {
            public void run() {

                mAppController.setVideoRx(false);
                // Clears any other pending copy, so video receive is turned off once per scheduled
                // pause.
                onPauseDelayedHandler.removeCallbacks(onPauseDelayedRunnable);
            }
        };

        // Requests the channel info and schedules itself again every 10 seconds
        requestChannelInfoRunnable = new Runnable() {
            public void run() {
                if (mAppController.getChannel() != null) {
                    mAppController.requestChannelInfo(mAppController.getChannel());
                }
                // Removing before re-posting keeps at most one pending copy. Scheduling from
                // outside cannot start a second 10-second chain. The chain continues even while no
                // channel is set.
                requestChannelInfoHandler.removeCallbacks(requestChannelInfoRunnable);
                requestChannelInfoHandler.postDelayed(requestChannelInfoRunnable, 10000);
            }
        };

        actionBannerCloseBtn = (ImageButton) findViewById(R.id.btn_banner_close);
        actionBannerText = (TextView) findViewById(R.id.banner_txt);
        actionBannerView = (View) findViewById(R.id.banner_view);

        clsControlsView = (ViewGroup) findViewById(R.id.cls_controls);
        clsCounterView = (ViewGroup) findViewById(R.id.cls_counter_view);
        btnClsRecord = (ImageButton) findViewById(R.id.btn_cls_record);
        btnClsRecordPause = (ImageButton) findViewById(R.id.btn_cls_record_pause);
        btnClsRecordStop = (ImageButton) findViewById(R.id.btn_cls_record_stop);
        btnClsPlay = (ImageButton) findViewById(R.id.btn_cls_play);
        btnClsPause = (ImageButton) findViewById(R.id.btn_cls_pause);
        btnClsStop = (ImageButton) findViewById(R.id.btn_cls_stop);
        btnClsPlaylist = (ImageButton) findViewById(R.id.btn_cls_playlist);
        btnClsCounterCancel = (ImageButton) findViewById(R.id.btn_cls_counter_cancel);
        txtClsRecDuration = (TextView) findViewById(R.id.txt_cls_duration);
        txtClsCounterTitle = (TextView) findViewById(R.id.txt_cls_counter_title);
        txtClsCounter = (TextView) findViewById(R.id.txt_cls_counter_number);


        mResponseListener = new ResponseListener() {
            @Override
            public void onSuccess(final Object response, final NotificationParams.NotificationType tag) throws JSONException {
                // Results may arrive off the main thread. All view and data updates below are done
                // on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (tag == NotificationParams.NotificationType.NOTIFICATION_SET_FOLLOW || tag == NotificationParams.NotificationType.NOTIFICATION_SET_UNFOLLOW) {
                                // The response is expected to be a JSONObject with a "body"
                                // object. A missing key throws JSONException, which is caught and
                                // printed below, and the update is skipped.
                                JSONObject bodyObj = ((JSONObject) response).getJSONObject("body");
                                // Only a follow change for the current channel's owner matters
                                // here. Nicks are compared ignoring case, and a null owner nick
                                // skips the update.
                                if (bodyObj.has("nick") && mAppController.getChannelOwnerNick() != null && bodyObj.getString("nick").equalsIgnoreCase(mAppController.getChannelOwnerNick())) {
                                    if (bodyObj.has("following")) {
                                        boolean following = bodyObj.getBoolean("following");
                                        MyDatabaseHelper.getInstance().setFollowing(bodyObj.getString("nick"), following);
                                        if (following) {
                                            btnFollow.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.accentColor));
                                            // Both follow and unfollow re-send setChannelActivity
                                            // with -1. Only the button tint differs: accent when
                                            // following, white otherwise.
                                            mAppController.getMyServicesController().setChannelActivity(mAppController.getChannel(), -1, mResponseListener);
                                        } else {
                                            btnFollow.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.white));
                                            mAppController.getMyServicesController().setChannelActivity(mAppController.getChannel(), -1, mResponseListener);
                                        }
                                    }
                                }
                            } else if (tag == NotificationParams.NotificationType.NOTIFICATION_GET_CHANNEL_PROFILE) {
                                JSONObject bodyObj = ((JSONObject) response).getJSONObject("body");
                                // A "subscribe" value means notifications are on, with that value
                                // as the period. Without it, the own channel or a followed owner
                                // re-sends setChannelActivity. Any other channel gets
                                // notifications off and period -1.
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
                                // Set whatever branch ran above, as long as the body parsed.
                                mSubscribeReceived = true;

                                // During a quiz, a user without notifications who does not follow
                                // the owner is made to follow them. The catch swallows any failure
                                // so the options switches below still refresh.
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
                                // Channel setup is followed by a basic-profile request for the
                                // current channel, if one is set.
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

        txtTribuneTimer = (TextView) findViewById(R.id.txt_tribune_timer);


        ImageButton btnFlushAudioBuffer = (ImageButton) findViewById(R.id.btn_flush_audio);
        btnFlushAudioBuffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAppController.requestMediaState();
            }
        });


        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        int orientation = getResources().getConfiguration().orientation;
        // Landscape puts video and chat side by side. Width 0 with weights 4 and 5 splits the row
        // 4/9 to 5/9: on a 900 px row, 400 px video and 500 px chat.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView.setOrientation(LinearLayout.HORIZONTAL);
            topView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 4));
            bottomView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 5));
            hideBottomView(true);
        } else {
            // In portrait, the overlay is shown with 5000 and the full overlay with -1.
            showOverlay(5000);
            showOverlayFull(-1);
        }
        removeUserFromListHandler.postDelayed(removeUserFromListRunnable, 10000);
    }

}
