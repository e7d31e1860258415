package tv.ip.my.activities;
import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONException;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.ChannelChatFragment;
import tv.ip.my.fragments.ChannelConferenceFragment;
import tv.ip.my.fragments.ChannelOptionsFragment;
import tv.ip.my.fragments.OutgoingCallFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.VideoFragment;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.quiz.QuizController;
import tv.ip.myheart.MyHeartTransmissor;
import tv.ip.myheart.VideoBucket;
import tv.ip.permission.PermissionListener;
import tv.ip.platform.NotificationParams;

public class MyVideoActivity extends MyBaseActivity implements SensorEventListener, IClsEvents,
        CloudStreamController.ClsPlayerEvents, VideoActivityInterface, QuizController.QuizListener,
        PhoneStatePermissionFragment.PhoneStatePermissionListener {

    // <editor-fold desc="Field variables">

    private int numOfUnreadPrivateMessages;
    private final Map<String, Long> mUserListToRemove;
    private String mChannelTopic;

    // </editor-fold>

    private ImageButton btnSwitchCamera;

    private OutgoingCallFragment outgoingCallFragment;
    private FloatingActionButton btnInvitePeople;
    private FloatingActionMenu mBtnFloatActionMenu;

    private List<ChannelUser> mUserList;
    private List<ChannelUser> mMediaRequestList;
    private List<ChannelUser> mMediaUserList;
    private ChannelOptionsInterface optionsFragment;
    private ChannelConferenceInterface conferenceFragment;

    PermissionListener permissionPhoneStateListener;

    //<editor-fold desc="Delegate related">

    private void updateOpUsers() {
        if (AppController.DEBUG) Log.d("MyVideoActivity", "updateOpUsers");
        // Only runs when the full user list is hidden and this is not a call; in that mode the
        // list shows only the channel operators.
        if (!mAppController.getChannelData().isShowUserList() && !mAppController.isCall()) {
            mUserList.clear();
            List<String> opUsers = mAppController.getChannelData().getOpUsers();
            // Stays true only if no operator has an unread private message; then the unread
            // counter is zeroed and the badges are redrawn.
            boolean resetChatBadge = true;
            // The new list is filled first and then swapped into mUserList in one step.
            List<ChannelUser> newUserList = new ArrayList<>();
            for (String opUser : opUsers) {
                ChannelUser user = new ChannelUser(opUser);
                user.setIrmUser(MyDatabaseHelper.getInstance().isIrmUser(user.getNickname()));
                user.setAvatarId(MyDatabaseHelper.getInstance().getAvatarId(user.getNickname()));
                user.setHasPrivateMessage(MyDatabaseHelper.getInstance().isChattingUser(user.getNickname()));
                updateMediaUserDetails(user);
                if (resetChatBadge && user.hasUnreadPrivateMessage()) {
                    resetChatBadge = false;
                }
                newUserList.add(user);
            }
            // The list is rebuilt from scratch, so pending removals no longer apply; this map is
            // shared with other threads, hence the lock.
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

            // More than one operator while this device placed the call means another party has
            // joined, so the outgoing call screen is torn down, sensor rotation is allowed again
            // and audio output is resumed.
            if ((newUserList.size() > 1) && (outgoingCallFragment != null) && mAppController.isMyCall()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                outgoingCallFragment.closeOutgoingCallView();
                // The removal transaction is skipped when the fragment is no longer attached or
                // the activity is finishing; the view is still closed above in either case.
                if (outgoingCallFragment.isAdded() && !isFinishing()) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(outgoingCallFragment).commit();
                }
                // Clearing the reference makes this teardown run only once, however often the op
                // list is refreshed afterwards.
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
        // Nicknames are matched ignoring case; the first match is returned, and null if none
        // matches or the list is empty.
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
        View checkBoxView = View.inflate(this, R.layout.dialog_checkbox, null);
        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both states are stored, so unticking later clears an earlier opt-out; apply()
                // writes the file in the background.
                SharedPreferences settings = getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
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
        // Margins are given in dp and converted to pixels; at density 2.0 this is 48 px at the
        // sides and 12 px above and below.
        int horizontalMargin = (int) (24 * scale);
        int verticalMargin = (int) (6 * scale);
        lp.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        inputTopic.setLayoutParams(lp);
        // The field starts with the current channel topic, and whatever it holds when Send is
        // pressed is the message.
        inputTopic.setText(mChannelTopic);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The negative bottom margin pulls the input field up, closer to its label.
        labelParams.setMargins(horizontalMargin, (int) (16 * scale), horizontalMargin,
                (int) (-6 * scale));
        TextView messageLabel = new TextView(this);
        messageLabel.setText(String.format("%s :", getString(R.string.message)));
        llMessage.addView(messageLabel, labelParams);
        llMessage.addView(inputTopic, lp);

        final TextView inputHelperText = new TextView(this);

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
                                                @Nullable Object arg1,
                                                NotificationParams.NotificationType notificationType) {
                                // Every error shows the admin-only message. Toast must run on the
                                // UI thread, and the catch covers an activity that has already
                                // ended.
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
                            public void onSuccess(Object o, NotificationParams.NotificationType notificationType)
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
        // Both controls are hidden first, so exactly one of them ends up visible.
        mBtnFloatActionMenu.close(false);
        btnInvitePeople.setVisibility(View.GONE);
        mBtnFloatActionMenu.setVisibility(View.GONE);

        // Operators get the floating action menu, and everyone else gets the single invite button.
        if (mAppController.isIAmOperator()) {
            mBtnFloatActionMenu.setVisibility(View.VISIBLE);
        } else {
            btnInvitePeople.setVisibility(View.VISIBLE);
        }
    }

    /** Hides invite people button. */
    private void hideInviteButton() {
        mBtnFloatActionMenu.close(false);
        btnInvitePeople.setVisibility(View.GONE);
        mBtnFloatActionMenu.setVisibility(View.GONE);
    }

    //<editor-fold desc="VideoActivityInterface">

    @Override
    public void showMediaIdOnConfernceList(boolean show) {
        if (conferenceFragment != null) {
            conferenceFragment.showMediaId(show);
        }
    }
    //</editor-fold>

    // *** Methods

    private void initVideoTx() {
        // The channel delegates are started before the controller starts transmitting.
        initChannelTx();
        btnSwitchCamera.setVisibility(View.VISIBLE);
        initTx();
    }

    private void initChannelTx() {
        // Every non-null entry in delegateList must implement ChannelActivityInterface, because
        // the cast would fail otherwise; null entries are skipped.
        if ((delegateList != null) && !delegateList.isEmpty()) {
            for (Object delegate : delegateList) {
                if (delegate != null) {
                    ((ChannelActivityInterface) delegate).startTx();
                }
            }
        }
    }

    private void initTx() {
        mAppController.startTx();
        // The switch refresh is posted to the UI thread, so initTx can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (optionsFragment != null) {
                    optionsFragment.updateSwitches();
                }
            }
        });
    }

    private void requestPhoneStatePermission() {
        // Pops the top back stack entry so that permission screens do not pile up; the pop is
        // asynchronous and runs with the add below.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        // commitAllowingStateLoss lets the screen be added even after the activity state has been
        // saved.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.root, new PhoneStatePermissionFragment())
                .addToBackStack("phone_state_fragment")
                .commitAllowingStateLoss();
    }

    @Override
    public void onPhoneStatePermissionFragmentClose() {
        // The system permission request is made only once the explanation screen closes.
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

    public interface ChannelConferenceInterface {
        void showMediaId(boolean show);

        void updateUserView(List<ChannelUser> mMediaUserList, List<ChannelUser>
                mMediaRequestList,List<ChannelUser> mUserList);
    }

    public interface ChannelAudienceInterface {
        void updateUserView(List<ChannelUser> mUserList);
    }

    public interface ChannelChatInterface {
        void closeKeyboard();

        void removeMessages(List<Long> channelIds);
        void clearSelection();
        void stopMediaPlayer();

        void setMessage(NotificationParams topic);

        void onOpenGraphParsed(String title, String description, String imageThumbnail,
                               String imageUrl);

        void onSendMessageReceived(long messageId, long channelId);

        void onSendMessageError(long messageId, long channelId);

        void onLoadGetMessages(int numOfMessages);

        void onMediaDownloadCompleted(ChatMessage chatMessage);

        boolean isSelctionModeActive();

        void setChannelFullScreenChat(boolean showMessage);
        void setChatInputVisibility(boolean isVisible);

        void enableAttachments(boolean isEnabled);

        void lockChat();

        void unlockChat();

    }

    public interface ChannelOptionsInterface {
        void updateSwitches();

        void setSelectionTxSpinner(int selection);

        void onHeadsetPlugged(boolean show);
    }

    public interface ChannelActivityInterface {

        void onVideoData(VideoBucket vb);

        void hideRemoteView();

        void showRemoteView();

        void showChannelAvatar();

        void hideChannelAvatar();

        void pauseVideoTx();

        void resumeVideoTx();

        void startTx();

        void stopTx();

        void flipCamera();

        boolean changeFlashState(boolean turnOn);

        void removeDelegate(Long channelId);

        void setDelegate(final VideoFragment.MediaViewInterface delegate, final Long channelId);

        void changeCameraProfile(MyHeartTransmissor.Profile profile);

        void recreateView(Long channelId, String nickname);

        void onMediaStateChange(List<ChannelUser> mMediaUserList);

        void onTxStateChange(boolean rec, boolean transmit);

        void onTextureViewTouch(Long channelId, MotionEvent e);
    }

    /********************** CLASSES **************************/

    private class MyIPTVPagerAdapter extends FragmentPagerAdapter {

        Context ctx;

        public MyIPTVPagerAdapter(Context aContext, FragmentManager fm) {

            super(fm);
            ctx = aContext;
        }

        @Override
        public Fragment getItem(int pPosition) {
            Fragment fragment = null;
            // Positions map 0 to chat, 1 to conference and 2 to options; since getCount returns 3,
            // the default branch is never reached by the pager.
            switch (pPosition) {
                case 0:
                    // chat fragment
                    fragment = new ChannelChatFragment();
                    break;
                case 1:
                    fragment = new ChannelConferenceFragment();
                    break;
                case 2:
                    // options fragment
                    fragment = new ChannelOptionsFragment();
                    break;
                default:
                    fragment = new Fragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
