package tv.ip.my.activities;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.OutgoingCallFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.PrivateMessageFragment;
import tv.ip.my.fragments.VideoFragment;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.MyUser;
import tv.ip.my.quiz.QuizBaseFragment;
import tv.ip.my.quiz.QuizController;
import tv.ip.my.util.ChannelViewPager;
import tv.ip.platform.view.DialogInfo;

public class MyVideoActivity extends MyBaseActivity implements SensorEventListener, IClsEvents,
        CloudStreamController.ClsPlayerEvents, VideoActivityInterface, QuizController.QuizListener, PhoneStatePermissionFragment.PhoneStatePermissionListener {

    private ViewGroup overlay;
    private ViewGroup privateMessageView;
    private ResponseListener mResponseListener;
    private LinearLayout rootView;

    private int mCurrentMediaId;
    private boolean isSelectedMyCamPreview;

    private boolean fullScreenChat;

    private View actionBannerView;
    private boolean actionBannerActive;

    private String mChannelTopic;

    private String lastUserWithPrivateMessage;

    private String mLastProfileViewedNick;

    private List<ChannelUser> mUserList;
    private List<ChannelUser> mMediaUserList;
    private List<ChannelUser> mMediaRequestList;

    private NotificationCompat.Builder mNotificationBuilder;

    private boolean controllersIsVisible;
    private boolean isFullScreen;

    private CloudStreamController mClsCtrl;

    private VideoFragment videoFragment;
    private View toolBarView;
    private ImageButton btnFollow;
    private View privateMessageToolbar;
    private TextView txtNamePrivateMessage;
    private SimpleDraweeView imgAvatarPrivateMessage;
    private ChannelViewPager mPager;
    private TabLayout mTabsLayout;

    private ChannelConferenceInterface conferenceFragment;
    private ChannelOptionsInterface optionsFragment;
    private ChannelChatInterface chatFragment;
    private PrivateMessageFragment privateMessageFragment;

    private OutgoingCallFragment outgoingCallFragment;

    private ChannelUser currentMediaUser;

    private QuizController quizController;

    private boolean isDisplayingQuizView;

    @Nullable
    private NotificationManager mNotificationManager;
    private boolean notificationStarted;

    private boolean mTurnOnCameraOnProximity;


    @Override
    public void showPrivateMessage(final String targetNick, boolean isGroupMessage) {

        // Only users in the current channel list get the inline chat panel. Any other nick opens
        // the separate private message activity.
        final ChannelUser targetUser = findUserByNick(targetNick, mUserList);

        if (targetUser != null) {

            // The nick is lowercased for the fragment and the avatar lookup, while the raw nick is
            // kept for the profile links and lastUserWithPrivateMessage.
            privateMessageFragment = PrivateMessageFragment.newInstance(targetNick.toLowerCase());

            final String targetName;

            // A null or empty display name falls back to the nickname.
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

            // The unread mark is cleared before sorting, so the list order and the conference view
            // reflect the opened chat.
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

            // The invite button stays hidden while the panel is open. closePrivateMessage decides
            // whether it comes back.
            hideInviteButton();

        } else {

            Intent in = new Intent(MyVideoActivity.this, MyPrivateMessageActivity.class);
            in.putExtra("EXTRA_TARGET_USER", targetNick);
            in.putExtra("EXTRA_IS_GROUP", isGroupMessage);
            startActivity(in);
        }
    }

    private void closePrivateMessage() {

        if (privateMessageFragment != null) {

            // The fragment is removed only if it was added, but its keyboard is closed either way.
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
                // The private message mark is recomputed from the database after the panel closes,
                // rather than simply cleared.
                channelUser.setHasPrivateMessage(MyDatabaseHelper.getInstance().isChattingUser(lastUserWithPrivateMessage));

                sortUserList();

                if (conferenceFragment != null) {
                    conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                }
            }
        }

        lastUserWithPrivateMessage = null;

        mAppController.setCurrentChattingUser(null);

        // The invite button returns only on tab 1, only outside multicast, and only when this is
        // the user's own channel or call, the user is an operator, or the channel is public.
        if ((mTabsLayout.getSelectedTabPosition() == 1) && (mAppController.isMyChannelOrCall() || mAppController.isIAmOperator() || !mAppController.isChannelPrivate()) && !mAppController.isMulticast()) {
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
        privateMessageToolbar.setVisibility(View.GONE);
        toolBarView.setVisibility(View.GONE);

        hideTabBar();

        // Paging is always disabled here, regardless of full-screen chat.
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

        // While chat is full screen, showing the toolbar re-enables neither the action banner nor
        // tab paging.
        if (!fullScreenChat && actionBannerActive && actionBannerView != null) {
            actionBannerView.setVisibility(View.VISIBLE);
        }

        if (!fullScreenChat) {
            mPager.setPagingEnabled(true);
        }
    }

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

    public void setCurrentMediaId(int currentMediaId) {
        mCurrentMediaId = currentMediaId;
    }

    @Override
    public void toggleOverlay() {
        if (controllersIsVisible) {
            hideOverlay();
        } else {
            // The full overlay gets the same 3000 ms value only in full-screen landscape. Every
            // other layout passes -1.
            showOverlay(3000);

            if (isFullScreen && getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                showOverlayFull(3000);
            } else {
                showOverlayFull(-1);
            }
        }
    }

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

    @Override
    public void onDlgInfoEventDismiss(DialogInfo dlgInfo, boolean serverError) {

        if (serverError) {
            Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {

            getWindow().getAttributes();

            ViewGroup content = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content));

            View v = content.getChildAt(0);

            View view = v.getRootView();

            // Readings at or above half the sensor's maximum range count as far from the face.
            // Below that the device is treated as held to the ear: outgoing video is paused,
            // incoming video is switched off and the flag is set, so that video resumes only after
            // a pause that this sensor caused.
            if (sensorEvent.values[0] >= sensorEvent.sensor.getMaximumRange() / 2) {

                if (optionsFragment != null) {
                    optionsFragment.onHeadsetPlugged(false);
                }

                // Below API 21 the content view is hidden and the background blacked out while
                // near, and both are restored here. From API 21 on only the video and headset-mode
                // changes apply.
                if (Build.VERSION.SDK_INT < 21) {
                    showSystemUI();
                    view.setBackgroundColor(AppController.getColor(this, R.color.white));
                    v.setVisibility(View.VISIBLE);
                }

                // Clearing the flag before resuming means repeated far readings call resumeVideoTx
                // and setVideoRx(true) only once per near/far cycle.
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
                if (Build.VERSION.SDK_INT < 21) {
                    hideSystemUI();
                    view.setBackgroundColor(AppController.getColor(this, R.color.black));
                    v.setVisibility(View.INVISIBLE);
                }

                pauseVideoTx();

                mAppController.setVideoRx(false);

                mTurnOnCameraOnProximity = true;

            }

            // Runs on every proximity reading, near or far, so the outgoing call screen can follow
            // the speaker mode change.
            if (outgoingCallFragment != null) {
                outgoingCallFragment.onSpeakerModeChange();
            }
        }
    }

    @Override
    public ResponseListener getResponseListener() {
        return mResponseListener;
    }

    @Override
    public void onPlayerStateChange(CloudStreamController.ClsState state) {
        setupClsControls();
    }

    // ===========================================================================================
    // Quiz
    // ===========================================================================================


    @Override
    public void showQuizView(Fragment fragment, String tag, boolean isQuizView) {

        // Any fragment already under this tag is removed first, so two quiz views are never
        // stacked under one tag. When none exists, closeQuizView swallows the resulting exception.
        // That call also sets the orientation to SENSOR, so the portrait lock further down must
        // come after it.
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

            // commitAllowingStateLoss lets the quiz open even after the activity state is saved,
            // at the cost of the transaction being dropped if the activity is then recreated.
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

    @Override
    public void closeQuizView(String tag, boolean isQuizView) {

        try {

            // A missing tag gives a null fragment, and the cast or the close call then throws into
            // the empty catch. The orientation reset below still runs in that case.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

            // The fragment's own close decides whether it is removed. When it returns false, the
            // view stays and isDisplayingQuizView remains true.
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

    @Override
    public boolean isActivityInForeground() {
        return isResumed;
    }

    @Override
    public void finishQuiz() {

        if (quizController == null) {
            return;
        }

        quizController.finish();
        quizController = null;
    }

    @Override
    public void showQuizTooLateDialog() {

        if (isFinishing()) {
            // The view is in the process of finishing -- don't attempt to show the dialog
            return;
        }

        // isFinishing is checked again inside the runnable because the activity may start
        // finishing between posting it and running it on the UI thread.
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

                final Button btnClose = (Button) dialogLayout.findViewById(R.id.btn_close);

                builder.setView(dialogLayout);

                builder.setCancelable(false);

                try {

                    final AlertDialog dialog = builder.show();

                    // The flag stays true until the close button is tapped. The dialog is not
                    // cancelable, so that button is the only path that clears it and restores
                    // sensor orientation.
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

                // Portrait is locked while the dialog is up, on non-TV devices only. The close
                // button switches back to SENSOR.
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
    public void showQuestionTooLateDialog() {

        if (isFinishing()) {
            // The view is in the process of finishing -- don't attempt to show the dialog
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // isFinishing is checked again here for the same reason as in
                // showQuizTooLateDialog.
                if (MyVideoActivity.this.isFinishing()) {
                    // The view is in the process of finishing -- don't attempt to show the dialog
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(MyVideoActivity.this);

                LayoutInflater inflater = MyVideoActivity.this.getLayoutInflater();

                View dialogLayout = inflater.inflate(R.layout.fragment_question_too_late, null);

                final Button btnClose = (Button) dialogLayout.findViewById(R.id.btn_close);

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

        super.onProfileClose();

        // Relies on mLastProfileViewedNick naming a user that exists in the database. The user's
        // avatar and name are copied into both the channel list and the media list.
        final MyUser u = MyDatabaseHelper.getInstance().getUser(mLastProfileViewedNick);

        ChannelUser cu = findUserByNick(u.getNick(), mUserList);

        if (cu != null) {

            cu.setAvatarId(u.getAvatarId());
            cu.setName(u.getName());

            if (conferenceFragment != null) {
                conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
            }
        }

        ChannelUser mediaUser = findUserByNick(u.getNick(), mMediaUserList);

        if (mediaUser != null) {

            mediaUser.setAvatarId(u.getAvatarId());
            mediaUser.setName(u.getName());

            if (conferenceFragment != null) {
                conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
            }
        }

        // Se o perfil que está sendo fechado agora for o do proprietário do canal, verifica se este é seguido ou não
        if (mAppController.getChannelOwnerNick() != null && mLastProfileViewedNick.equalsIgnoreCase(mAppController.getChannelOwnerNick())) {

            MyUser ownerUser = MyDatabaseHelper.getInstance().getUser(mAppController.getChannelOwnerNick());

            if (ownerUser != null && ownerUser.isFollowing()) {
                btnFollow.setColorFilter(AppController.getColor(this, R.color.accentColor));
            } else {
                btnFollow.setColorFilter(AppController.getColor(this, R.color.white));
            }
        }

    }

    /**
     * Null or empty nicknames are ignored. Only the first media entry whose nickname matches,
     * ignoring case, gets the IRM status and avatar.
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

        // The channel owner becomes the current media user only when none is set yet, so an
        // existing selection is never overwritten here.
        if (ownerNick != null && user.getNickname().equalsIgnoreCase(ownerNick)) {

            if (currentMediaUser == null) {

                currentMediaUser = user;
            }
        }

    }

    @Override
    public void setMediaIdRx(int mediaId) {

        if (AppController.DEBUG)
            Log.d("MyVideoActivity", "onMessageMediaIdRx - mediaId: " + mediaId);

        // The second argument is true only when mediaId is 0.
        videoFragment.selectMedia(mediaId, (mediaId == 0));

        updateMediaUsersView(mediaId);
    }

    private void updateMediaUsersView(int mediaId) {

        mCurrentMediaId = mediaId;
        // Media id -1 selects the preview of the user's own camera. Any other id clears that
        // selection.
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
                Log.d("MyVideoActivity", "onMessageMediaIdRx - u.getNickname: " + u.getNickname());

            if (AppController.DEBUG)
                Log.d("MyVideoActivity", "onMessageMediaIdRx - u.getMediaId: " + u.getMediaId());

            currentMediaUser = u;

            // The avatar bitmap is swapped only in personal mode.
            if (mAppController.isPersonal()) {
                changeBitmap(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(u.getNickname())));
            }
        }
    }

    // ===========================================================================================
    // Notifications
    // ===========================================================================================

    private void setupNotifications() {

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

    private void showNotification() {

        try {
            // Set before anything can throw, so the flag is true even when building or posting the
            // notification fails silently.
            notificationStarted = true;

            Intent notifyIntent = new Intent(this, MyVideoActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Both PendingIntents use request code 10. They stay distinct only because the close
            // intent carries the "close" action. Without that action the second would match the
            // first.
            final PendingIntent pendingOpenIntent = PendingIntent.getActivity(this, 10, notifyIntent, 0);

            notifyIntent = new Intent(this, MyVideoActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .setAction("close");

            final PendingIntent pendingCloseIntent = PendingIntent.getActivity(this, 10, notifyIntent, 0);

            final String topic;

            // An empty or null topic falls back to the channel name.
            if (mChannelTopic == null || mChannelTopic.isEmpty()) {
                topic = String.format("%s", mAppController.getChannel());
            } else {
                topic = String.format("%s", mChannelTopic);
            }

            // This channel id must match the one created in setupNotifications, or the
            // notification has no channel on API 26 and above.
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

                // For the user's own channel or call, BOT_STOPPED reads as broadcasting and every
                // other CLS state reads as watching. Other channels always show watching.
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
                // The notification id is the ordinal of TRANSMISSION, so reordering that enum
                // changes the id, and hideNotification would then miss this notification.
                mNotificationManager.notify(AppController.NotificationId.TRANSMISSION.ordinal(), mNotificationBuilder.build());
            }
        } catch (Exception e) {
            // ignore it
        }
    }

    private void hideNotification() {

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        try {

            // On API 26 and above the transmission notification is replaced by the main
            // notification under the same id rather than cancelled. Earlier versions simply cancel
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                mNotificationManager.notify(AppController.NotificationId.TRANSMISSION.ordinal(), AppController.getMainNotification(this));
            } else {

                mNotificationManager.cancel(AppController.NotificationId.TRANSMISSION.ordinal());
            }

        } catch (Exception e) {
            // ignore it
        }
    }

    @Override
    public void requestKick(String targetNick, String targetLogin) {

        // The local list changes only when the kick request returns true. It is then re-sorted and
        // the conference view refreshed.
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
}
