package tv.ip.my.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.fragments.OutgoingCallFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.VideoFragment;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.quiz.QuizController;
import tv.ip.my.util.Logger;
import tv.ip.myheart.MyHeartTransmissor;
import tv.ip.myheart.VideoBucket;
import tv.ip.permission.PermissionListener;
import tv.ip.platform.NotificationParams;

public class MyVideoActivity extends MyBaseActivity implements SensorEventListener, IClsEvents,
        CloudStreamController.ClsPlayerEvents, VideoActivityInterface,
        QuizController.QuizListener, PhoneStatePermissionFragment.PhoneStatePermissionListener {


    public interface ChannelChatInterface {

        void setChatInputVisibility(boolean isVisible);

        void lockChat();

        void unlockChat();

        void onLoadGetMessages(int visibleMessages);

        void onSendMessageError(long converstionId, long messageId);

        void onSendMessageReceived(long converstionId, long messageId);

        void clearSelection();

        void stopMediaPlayer();

        void removeMessages(List<Long> selectedMessageList);

        void closeKeyboard();

        void setChannelFullScreenChat(boolean b);

        boolean isSelctionModeActive();

        void onOpenGraphParsed(String ogUrl, String ogTitle, String ogDescription, String ogImageUrl);

        void setMessage(NotificationParams notificationParams);

        void onMediaDownloadCompleted(ChatMessage chatMessage);

        void enableAttachments(boolean enable);

    }

    public interface ChannelOptionsInterface {
        void setSelectionTxSpinner(int id);

        void updateSwitches();

        void onHeadsetPlugged(boolean plugged);

    }

    public interface ChannelAudienceInterface {
        void updateUserView(List<ChannelUser> userList);
    }

    public interface ChannelConferenceInterface {
        void updateUserView(List<ChannelUser> mediaUsers, List<ChannelUser> mediaRequests, List<ChannelUser> users);

        void showMediaId(boolean b);

    }

    public interface ChannelActivityInterface {
        void showRemoteView();

        void hideRemoteView();

        void stopTx();

        void startTx();

        void pauseVideoTx();

        void resumeVideoTx();

        void onMediaStateChange(List<ChannelUser> mMediaUserList);

        void changeCameraProfile(MyHeartTransmissor.Profile profile);

        void onTxStateChange(boolean hasUsersOnMic, boolean isTxActive);

        void setDelegate(VideoFragment.MediaViewInterface tag, Long id);

        void removeDelegate(Long id);

        void flipCamera();

        boolean changeFlashState(boolean isChecked);

        void recreateView(Long id, String role);

        void onVideoData(VideoBucket videoBucket);

        void onTextureViewTouch(Long id, MotionEvent ev);

        void hideChannelAvatar();

        void showChannelAvatar();
    }

    private List<ChannelUser> mMediaUserList;
    private List<ChannelUser> mMediaRequestList;
    private List<ChannelUser> mUserList;
    private ChannelChatInterface chatFragment;
    private ChannelOptionsInterface optionsFragment;
    private ChannelConferenceInterface conferenceFragment;
    private ChannelAudienceInterface channelBanUserList;
    private OutgoingCallFragment outgoingCallFragment;
    private VideoFragment videoFragment;
    private String mChannelTopic;
    private String mChannelTopicToChange;
    private boolean isPrivate;
    private boolean requestCollaborationClicked;
    private boolean isDisplayingQuizView;
    private Sensor mProximity;
    private SensorManager mSensorManager;
    PowerManager.WakeLock wakeLock;
    PowerManager powerManager;
    private TabLayout mTabsLayout;
    private TextView mTitleTopicTxt;
    private ImageButton btnEditTopic;
    private ImageButton btnShare;
    private ImageButton btnShareFullChat;
    private ImageButton btnSwitchCamera;
    private ImageButton btnRequestCollaboration;
    private ViewGroup clsControlsView;
    private ImageButton btnClsPlay;
    private ImageButton btnClsPause;
    private ImageButton btnClsStop;
    private ImageButton btnClsRecord;
    private ImageButton btnClsRecordPause;
    private ImageButton btnClsRecordStop;
    private ImageButton btnClsPlaylist;
    private TextView txtTribuneTimer;
    private CountDownTimer tribuneTimer;
    private boolean isActivityCreated;
    private boolean forceLocked;
    private TextView txtTitleFullChat;
    PermissionListener mAudioAndVideoPermissionListener;
    PermissionListener mAudioPermissionListener;


    @Override
    public void lockClsControls() {
        lockClsControls(false);
    }

    public void lockClsControls(boolean forceLocked) {
        if (AppController.DEBUG) {
            Log.d("CLSLOG", "lockClsControls");
        }
        // Passing false never clears an existing force lock; it only disables the buttons again.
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

    public void unlockClsControls(boolean forceUnclock) {
        if (AppController.DEBUG) {
            Log.d("CLSLOG", "unlockClsControls");
        }
        // A force lock is sticky: while it is set, a plain unlock does nothing, and only
        // unlockClsControls(true) clears the flag and re-enables the buttons.
        if (forceLocked && !forceUnclock) {
            return;
        }
        if (forceUnclock) {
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

    private void updateModes(boolean showMessage, boolean showConfirmBan, String mode, String nick) {
        if (mAppController.isMyChannelOrCall() || mAppController.isIAmOperator()) {
            btnShare.setVisibility(View.VISIBLE);
            btnShareFullChat.setVisibility(View.VISIBLE);
        }

        if (mAppController.getChannelData().isAudioOnlyEnabled()) {
            if (AppController.DEBUG) {
                Log.d("MyVideoActivity", "onChannelMode: audio conference ");
            }
            mAppController.setAudioOnly(true);
            mAppController.setCameraEnabled(false);
        }

        btnRequestCollaboration.setVisibility(View.VISIBLE);

        // The chat is unlocked first and then its input is hidden or shown below, so a chat
        // without posting rights stays readable but has no input.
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

        // Only a +v for someone other than the local user closes the outgoing call view, and only
        // on the user's own call. The orientation lock is released at the same time.
        if (showMessage && mode != null && nick != null && mode.equalsIgnoreCase("v")) {
            if (!nick.equalsIgnoreCase(mAppController.getAppSettings().getUserInfo().getNick())) {
                if (AppController.DEBUG) {
                    Log.d("LOGANSWERCALL", "onChannelMode +v");
                }
                if (outgoingCallFragment != null && mAppController.isMyCall()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    outgoingCallFragment.closeOutgoingCallView();
                    try {
                        // Removal is skipped when the fragment was never added. The reference is
                        // cleared either way, unless an exception occurs first.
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

        // Operator ("o") and "w" changes reorder the user lists, so the conference view is redrawn
        // from the sorted lists.
        if (mode != null && (mode.equalsIgnoreCase("o") || mode.equalsIgnoreCase("w"))) {
            sortUserList();
            if (conferenceFragment != null) {
                conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
            }

            if (showMessage) {
                // The -1 arguments are passed for the two numeric parameters whenever a visible
                // mode change rebuilds the channel setup.
                setupMyChannel(null, -1, -1);
            }

            if (mAppController.isIAmOperator()) {
                // Only tab 1 shows the invite button, and never on multicast.
                if (mTabsLayout.getSelectedTabPosition() == 1 && !mAppController.isMulticast()) {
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

        // Attachments are turned off only for text-only channels and only for users who are
        // neither operator nor owner. Everyone else gets them back on each call.
        if (mAppController.getChannelData().isTextOnlyEnabled() && !mAppController.isIAmOperator() && !mAppController.isMyChannelOrCall()) {
            if (chatFragment != null) {
                chatFragment.enableAttachments(false);
            }
        } else {
            if (chatFragment != null) {
                chatFragment.enableAttachments(true);
            }
        }

        // A null mode, used by the fragment attach calls, is handled like "U". The list is either
        // requested again from the server or cleared locally when the channel hides its users.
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

        // This runs last so that multicast hides the share buttons even after the first block made
        // them visible.
        if (mAppController.isMulticast()) {
            btnShare.setVisibility(View.GONE);
            btnShareFullChat.setVisibility(View.GONE);
            hideInviteButton();
        }
    }

    @Override
    public void onChannelOptionsFragmentAttach(ChannelOptionsInterface channelOptionsInterface) {
        optionsFragment = channelOptionsInterface;
        try {
            // Any exception from updateModes is logged here and not thrown out of the attach
            // callback. A null mode also runs the user-list branch at the end of updateModes.
            updateModes(false, false, null, null);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onChannelChatFragmentAttach(ChannelChatInterface channelChatInterface) {
        chatFragment = channelChatInterface;
        if (chatFragment != null) {
            // The chat starts locked, but updateModes unlocks it once it gets past the first
            // checks, so the chat stays locked only if updateModes throws before that point.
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
    public void onChannelAConferenceFragmentAttach(ChannelConferenceInterface channelConferenceInterface) {
        conferenceFragment = channelConferenceInterface;
        try {
            updateModes(false, false, null, null);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void editTopic() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.edit_topic));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText inputTopic = new EditText(this);
        inputTopic.setInputType(InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are given in dp and converted to pixels. For example, at density 2.0, 24 dp
        // becomes 48 px and 6 dp becomes 12 px.
        llp.setMargins((int) (24 * getResources().getDisplayMetrics().density), (int) (6 * getResources().getDisplayMetrics().density), (int) (24 * getResources().getDisplayMetrics().density), (int) (6 * getResources().getDisplayMetrics().density));
        inputTopic.setLayoutParams(llp);
        inputTopic.setText(mChannelTopic);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The negative bottom margin on the label, -6 dp (-12 px at density 2.0), pulls the input
        // closer to it.
        tlp.setMargins((int) (24 * getResources().getDisplayMetrics().density), (int) (16 * getResources().getDisplayMetrics().density), (int) (24 * getResources().getDisplayMetrics().density), (int) (-6 * getResources().getDisplayMetrics().density));
        TextView txtViewTopic = new TextView(this);
        txtViewTopic.setText(String.format("%s :", getString(R.string.topic)));
        layout.addView(txtViewTopic, tlp);
        layout.addView(inputTopic, llp);
        TextView txtViewDisclaimer = new TextView(this);
        alert.setView(layout);
        alert.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                String newTopic = inputTopic.getText().toString();
                // The topic is sent to the controller exactly as typed; an empty string is sent as
                // is.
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

    @Override
    public void changeCameraProfile(MyHeartTransmissor.Profile profile) {
        // Every non-null entry of delegateList must implement ChannelActivityInterface, or this
        // cast throws ClassCastException.
        if (delegateList != null && !delegateList.isEmpty()) {
            for (Object obj : delegateList) {
                if (obj != null) {
                    ((ChannelActivityInterface) obj).changeCameraProfile(profile);
                }
            }
        }
    }

    private void startTx() {
        boolean showVoiceDialog = mAppController.getChannelData().isVoiceRxEnabled();
        // The collaboration prompt is skipped when the user asked to collaborate, in calls, in the
        // user's own channel, and on a multicast TV device. In those cases only the voice prompt,
        // if any, is shown.
        if (!requestCollaborationClicked && !mAppController.isCall() && !mAppController.isMyChannel()
                && !(mAppController.isMulticast() && mAppController.getAppSettings().isTv())) {
            // Any earlier dialog is dismissed first, so mAlertDialog always refers to the dialog
            // currently on screen.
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
                            // Declining takes the local user off media transmission instead of
                            // just closing the dialog.
                            mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), false,
                                    !mAppController.hasMediaVoiceUser());
                        }
                    })
                    .setCancelable(false)
                    .create();
            // A dialog shown on a finishing activity has no valid window, so it is skipped then.
            if (!isFinishing()) {
                mAlertDialog.show();
            }
        } else if (showVoiceDialog) {
            dismissDialogs();
            String message = getString(R.string.voice_rx_dialog_message);
            // This dialog has no negative button and cannot be cancelled, so confirming is the
            // only way to close it.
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

    private void startTxOk() {
        if (AppController.DEBUG) {
            Log.d("MyVideoActivity", "startTx()");
        }
        // Audio-only needs just the microphone. Otherwise the camera and microphone are requested
        // together and handled by a separate listener.
        if (!mAppController.isAudioOnly()) {
            requestPermission(mAudioAndVideoPermissionListener, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        } else {
            requestPermission(mAudioPermissionListener, Manifest.permission.RECORD_AUDIO);
        }
    }

    private void stopTx() {
        if (AppController.DEBUG) {
            Log.d("MyVideoActivity", "stopTx()");
        }
        // Video delegates and the camera switch button only matter when video is sent, so
        // audio-only skips them.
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
        // Posted to the UI thread so the switches update even when stopTx is reached from another
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (optionsFragment != null) {
                    optionsFragment.updateSwitches();
                }
            }
        });
        // The tribune countdown ends together with the transmission. cancel is only called on a
        // timer that exists.
        txtTribuneTimer.setVisibility(View.GONE);
        if (tribuneTimer != null) {
            tribuneTimer.cancel();
        }
    }


    private void setupActivity() {
        // setupActivity runs at most once per activity. The flag is set only at the very end, so a
        // failure before that allows a later retry.
        if (isActivityCreated) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        String channel = "";
        SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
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
            // The literal string "null" is treated the same as no saved password.
            if (lastPwd != null && !lastPwd.equalsIgnoreCase("null")) {
                // A saved password takes priority over the one held by the controller.
                mAppController.requestEnterChannel(channel, lastPwd);
                mAppController.setChannelPwd(lastPwd);
            } else {
                if (mAppController.getChannelPwd() != null) {
                    // When nothing is saved yet, the controller's password is stored, so the next
                    // entry uses the first branch.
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
            // finish() does not return early, so the steps below still run with channel left as
            // "".
            mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);
            finish();
        }
        // The call channel is the user's nick plus the call suffix. Only on that channel does the
        // outgoing call view cover the root layout.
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
            // After 3000 ms the orientation follows the sensor again, unless the quiz view is
            // showing at that moment.
            new Handler().postDelayed(task, 3000);
        }

        setupNotifications();

        // Any channel ending in the call suffix opens on tab 1.
        if (channel != null && channel.endsWith(mAppController.getAppSettings().getUserCallChannelSuffix())) {
            TabLayout.Tab tab = mTabsLayout.getTabAt(1);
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
        if (!mAppController.isHeadesetConnected() && mAppController.isCall()) {
            mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
            // PROXIMITY_SCREEN_OFF_WAKE_LOCK is only public API from Lollipop on, so older devices
            // register the sensor without the wake lock.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyVideoActivitySCREEN_LOCK");
                wakeLock.acquire();
            }
        }
        isActivityCreated = true;
    }


}
