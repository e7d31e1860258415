package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.controller.FileTransferController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.OutgoingCallFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.PrivateMessageFragment;
import tv.ip.my.fragments.VideoFragment;
import tv.ip.my.model.Banner;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.MyUser;
import tv.ip.my.quiz.QuizController;
import tv.ip.myheart.MyHeartTransmissor;
import tv.ip.myheart.VideoBucket;
import tv.ip.platform.NotificationParams;
import tv.ip.platform.view.DialogInfo;

public class MyVideoActivity extends MyBaseActivity implements SensorEventListener,
                                                               IClsEvents,
                                                               CloudStreamController.ClsPlayerEvents,
                                                               VideoActivityInterface,
                                                               QuizController.QuizListener,
                                                               PhoneStatePermissionFragment.PhoneStatePermissionListener {

    private String mChannelTopic;

    private TabLayout mTabsLayout;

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

        void onVideoData(VideoBucket pulse);

        void changeCameraProfile(MyHeartTransmissor.Profile prof);
    }

    private TextView mTxtConnectionInfo;
    private View mConnectionInfo;

    private TextView mTitleTopicTxt;
    private TextView mFileTransferTxt;
    private View mFileTransferView;
    private TextView mFileTransferProgressTxt;

    private TextView actionBannerText;
    private View actionBannerView;
    private ImageButton btnConversation;
    private ImageButton btnConversationFullChat;
    private ImageButton btnRequestCollaboration;
    private ImageButton btnShare;
    private ImageButton btnShareFullChat;
    private ChannelAudienceInterface channelBanUserList;
    private ChannelChatInterface chatFragment;
    private ChannelConferenceInterface conferenceFragment;
    private ImageView imgJoinedUsers;
    private String lastUserWithPrivateMessage;
    private boolean mChannelAlreadySetup;
    private CloudStreamController mClsCtrl;
    private int mFollowers;
    private List<ChannelUser> mMediaRequestList;
    private List<ChannelUser> mMediaUserList;
    private Sensor mProximity;
    private ResponseListener mResponseListener;
    private SensorManager mSensorManager;
    private List<ChannelUser> mUserList;
    private ChannelOptionsInterface optionsFragment;
    private OutgoingCallFragment outgoingCallFragment;
    PowerManager powerManager;
    private PrivateMessageFragment privateMessageFragment;
    private Runnable requestChannelInfoRunnable;
    private TextView txtFollowers;
    private TextView txtJoinedUsers;
    private TextView txtTitleFullChat;
    private TextView txtTribuneTimer;
    PowerManager.WakeLock wakeLock;
    private CountDownTimer tribuneTimer;
    private int tribuneDuration;
    private boolean connectionLost;
    private boolean mFirstMediaStateChange;
    private boolean retainChannelData;
    private boolean alreadyLeaveChannel;
    private int numOfUnreadChat;
    private int numOfUnreadPrivateMessages;
    private int numOfNotVisualizedRequests;
    private Handler requestChannelInfoHandler;
    private int streamCount;
    private final Map<String, Long> mUserListToRemove;
    private boolean mTxEnabled;
    private boolean actionBannerActive;
    private boolean mSubscribeReceived;
    private boolean requestCollaborationClicked;
    private FileTransferController fileTransferController;
    private QuizController quizController;

    /**
     * Builds the handler for engine and controller events in this channel screen. Most callbacks
     * touch views directly. Those that may arrive off the UI thread (media state, profile change,
     * rebuffer, file transfer) post their view work through runOnUiThread.
     */
    @Override
    protected AppControllerEvents createAppEventsHandler() {
        return new AppControllerEvents() {

            @Override
            public void onStartingEngine() {
                // Chat stays locked while the engine starts.
                mConnectionInfo.setVisibility(View.VISIBLE);
                mTxtConnectionInfo.setText("Conectando...");

                if (chatFragment != null)
                    chatFragment.lockChat();
            }

            @Override
            public void onUserSignedIn(long myUid) {

                mConnectionInfo.setVisibility(View.GONE);
                mChannelAlreadySetup = false;

                appControllerEventsOnSignedIn();

                if (mAppController.getChannel() != null) {

                    // Password precedence is the stored "last_password" first, then the
                    // controller's in-memory password, then none. A stored value spelled "null" in
                    // any case counts as absent. A stored password is copied into the controller
                    // so later re-entries reuse it.
                    SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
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

                // Every sign-in resets the collaboration button to inactive. onTxStateChange turns
                // it on again.
                setActiveButton(btnRequestCollaboration, false);

                if (optionsFragment != null)
                    optionsFragment.updateSwitches();
            }

            @Override
            public void onEnterChannel(String channelName, int signedOnUsers, int modes) {
                dismissDialogs();

                if (!mAppController.isMulticast())
                    mAppController.requestChannelMessages(0);

                // Any other value is an entry failure: a toast is shown and the activity is
                // closed.
                if (signedOnUsers == 0 || signedOnUsers == 100) {
                    // no problem reported: 0 = entered, 100 = already in channel
                    setupMyChannel(channelName, signedOnUsers, modes);

                    // Owner or operator locks the CLS controls, loads the playlist and asks for
                    // tribune status. Other non-USER roles only ask for tribune status.
                    if (mAppController.isMyChannel() || mAppController.isIAmOperator()) {
                        lockClsControls(true);
                        loadClsMediaPlaylist();
                        mAppController.tribuneStatus();
                    } else if (AppController.getInstance().getUserRole() != AppController.UserRole.USER) {
                        mAppController.tribuneStatus();
                    }

                    connectionLost = false;

                    // A fresh entry (0) always stops transmission and clears mTxEnabled unless
                    // this is my channel or call. A re-entry (100) leaves transmission alone and
                    // asks for the channel modes again.
                    if (signedOnUsers != 100) {
                        if (!mAppController.isMyChannelOrCall()) {
                            mTxEnabled = false;
                        }
                        stopTx();
                    }

                    if (signedOnUsers == 100) {
                        mAppController.requestChannelModes();
                    }
                } else {
                    Toast.makeText(MyVideoActivity.this, R.string.dialog_enter_channel_error, Toast.LENGTH_LONG).show();
                    closeActivity(false);
                }

                if (channelName != null) {
                    mAppController.getMyServicesController().getChannelBasicProfile(channelName, mResponseListener);
                    mAppController.requestChannelInfo(channelName);
                    // The pending refresh is removed before posting, so repeated enter events keep
                    // a single runnable that fires 30000 ms (30 s) later.
                    requestChannelInfoHandler.removeCallbacks(requestChannelInfoRunnable);
                    requestChannelInfoHandler.postDelayed(requestChannelInfoRunnable, 30000);
                }
            }

            @Override
            public void onChannelInfo(String channelName, int numOfFollowers, int numOfJoinedUsers) {

                if (mAppController.getChannel() != null && channelName.equalsIgnoreCase(mAppController.getChannel())) {

                    // The joined-users indicator shows only at 10 or more, e.g. 9 hides it and 10
                    // shows it. The count text is updated either way.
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

            @Override
            public void onKicked(String channel, String masterUser) {

                // The stored password is cleared so the next sign-in does not try to re-enter this
                // channel with it.
                SharedPreferences.Editor prefsEditor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
                prefsEditor.putString("last_password", null);
                prefsEditor.apply();

                Toast.makeText(MyVideoActivity.this, R.string.action_kicked, Toast.LENGTH_LONG).show();

                if (AppController.DEBUG)
                    Log.d("CHANNELBUGLOG", "MyVideoActivity: onKicked -> finish");
                // The exit state is set before finish(), as in onDisconnected and onNeedClose.
                mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);
                finish();
            }

            @Override
            public void onDisconnected() {
                appControllerEventsOnDisconnected();
                if (AppController.DEBUG)
                    Log.d("CHANNELBUGLOG", "MyVideoActivity: onDisconnected -> finish");
                mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);
                finish();
            }

            @Override
            public void onNotification(NotificationParams params) {

                if(AppController.DEBUG)
                    Log.d("MyVideoActivity", "onNotification: " + params.getType());

                // A chat with a conference id is a channel message and is counted only when it
                // matches the current channel. A chat without one is private.
                if (params.getType() == NotificationParams.NotificationType.NOTIFICATION_CHAT) {


                    // received a new message in channel
                    if (params.getConferenceId() != null) {
                        if (params.getConferenceId().equalsIgnoreCase(mAppController.getChannel())) {

                            if (chatFragment != null)
                                chatFragment.setMessage(params);

                            numOfUnreadChat++;

                            // Badge counters are capped at 99; for example, 150 unread messages
                            // show 99.
                            if (numOfUnreadChat > 99)
                                numOfUnreadChat = 99;

                            refreshBadges();
                        }
                        // received a new private message
                    } else {

                        // Any private message that is not a notice tints the full-chat button.
                        if (!params.isNotice())
                            btnConversationFullChat.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.accentColor));


                        // The message goes straight to the open private chat only when it comes
                        // from lastUserWithPrivateMessage. Otherwise the sender is flagged in the
                        // user list.
                        if (privateMessageFragment != null && params.getFrom().equalsIgnoreCase(lastUserWithPrivateMessage))
                            privateMessageFragment.setMessage(params);
                        else {

                            // Group messages and senders not in the list get no per-user flag.
                            // Unless it is a notice, the conversation button is tinted instead.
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

                            if (chatFragment != null)
                                chatFragment.setMessage(params);

                            // Notices are counted with channel chat even though they arrive
                            // without a conference id.
                            numOfUnreadChat++;

                            if (numOfUnreadChat > 99)
                                numOfUnreadChat = 99;

                            refreshBadges();
                        }
                    }
                }

                if (params.getType() == NotificationParams.NotificationType.NOTIFICATION_CTCP) {

                    String command = params.getText();

                    // Branch order matters. The first three commands are matched with contains and
                    // the rest with a case-insensitive startsWith, so FTPEOFSND must be tested
                    // before the plain FTP prefix or it would fall into the log-only branch.
                    if (command.contains("MEDIAVOICEREQUEST")) {
                        if(AppController.DEBUG)
                            Log.d("MyVideoActivity", "onNotification: MEDIAVOICEREQUEST" + params.getFrom());

                        setUserMediaVoiceRequestToList(params.getFrom(), true);
                        sortMediaRequestList();
                        if (conferenceFragment != null)
                            conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);

                        // Request counts only matter to the owner or an operator and stay within
                        // 0..99. A cancel decrements with a floor of 0.
                        if (mAppController.isMyChannelOrCall() || mAppController.isIAmOperator()) {
                            numOfNotVisualizedRequests++;

                            if (numOfNotVisualizedRequests > 99)
                                numOfNotVisualizedRequests = 99;

                            refreshBadges();
                        }
                    } else if (command.contains("MEDIAVOICECANCEL")) {
                        if(AppController.DEBUG)
                            Log.d("MyVideoActivity", "onNotification: MEDIAVOICECANCEL" + params.getFrom());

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
                        // Likes are only taken from the configured ACS nick. The follower count is
                        // the fifth space-separated token (index 4). If that token is missing or
                        // not a number, the previous mFollowers is kept and shown again.
                        if (params.getFrom().equalsIgnoreCase(mAppController.getAppSettings().getAcsNick())) {
                            if(AppController.DEBUG)
                            Log.d("MyVideoActivity", "onNotification: LIKES getFrom" + params.getFrom());
                            String array[] = command.split(" ");
                            try {
                                mFollowers = Integer.parseInt(array[4]);
                            } catch (Exception e) {
                                //nothing
                            }

                            txtFollowers.setText(AppController.formatNumber(mFollowers));
                        }
                    } else if (command.contains(mAppController.getAppSettings().getCtcpPrivMsgError())) {
                        if (privateMessageFragment != null)
                            privateMessageFragment.updateStatus(params.getSeq(), NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SNDERROR.ordinal(), false);
                    } else if(command.toLowerCase().startsWith("USERBUSY".toLowerCase())){


                        // Busy only changes the outgoing call view when exactly one user was
                        // invited and that user is the sender. In a multi-user invite one busy
                        // reply is ignored.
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
                        Log.d("FTPLOG", "received: " + command);
                    } else if(command.toLowerCase().startsWith("QUIZ".toLowerCase())){
                        Log.d("QUIZLOG", "received: " + command);
                        // The quiz controller is created on the first QUIZ command with the
                        // channel current at that moment, and is reused afterwards. Only on
                        // creation, if a subscribe was received and channel notifications are off,
                        // the channel owner is followed unless the database already marks them as
                        // followed.
                        if(quizController == null){
                            quizController = new QuizController(MyVideoActivity.this,
                                                                mAppController.getAppSettings().getUserInfo().getDeviceId(),
                                                                mAppController.getAppSettings().getUserInfo().getPassword(),
                                                                mAppController.getAppSettings().getUserInfo().getNick(),
                                                                mAppController.getChannel(),
                                                                mAppController.getMasServer(true, false));

                            try {
                                // Failures in the follow check are swallowed so the command below
                                // is still handled.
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

                        // Every QUIZ command, including the one that created the controller, is
                        // forwarded.
                        quizController.onReceiveCommand(params.getText());

                    } else if(command.toLowerCase().startsWith("TRIBUNE_".toLowerCase())){
                        if (optionsFragment != null) {
                            optionsFragment.updateSwitches();
                        }
                    }
                }
            }

            @Override
            public void onMediaDownloadCompleted(ChatMessage chatMessage) {

                // Private messages with seq 0 are not routed. Channel messages go to chat only
                // when they belong to the current channel.
                if (!chatMessage.isChannelMessage() && chatMessage.getSeq() != 0 && privateMessageFragment != null) {
                    privateMessageFragment.onAudioDownloadCompleted(chatMessage);
                } else if (chatMessage.isChannelMessage() && chatMessage.getTargetUser().equalsIgnoreCase(mAppController.getChannel()) && chatFragment != null) {
                    chatFragment.onMediaDownloadCompleted(chatMessage);
                }
            }

            @Override
            public void onMediaDownloadFailed(ChatMessage chatMessage) {
                if (!chatMessage.isChannelMessage() && chatMessage.getSeq() != 0 && privateMessageFragment != null) {
                    privateMessageFragment.onAudioDownloadCompleted(chatMessage);
                } else if (chatMessage.isChannelMessage() && chatMessage.getTargetUser().equalsIgnoreCase(mAppController.getChannel()) && chatFragment != null) {
                    chatFragment.onMediaDownloadCompleted(chatMessage);
                }

                // The dialog title follows the media type, falling back to the generic file title.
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

                // Anything not downloaded is marked as a failed download.
                if (!chatMessage.wasDownloaded())
                    chatMessage.setFailedDownload(true);
            }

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

            @Override
            public void onOpenGraphParsed(String link, String title, String description, String imageUrl) {
                // Open Graph data goes to the private chat when one exists, otherwise to the
                // channel chat, never both.
                if (privateMessageFragment != null)
                    privateMessageFragment.onOpenGraphParsed(link, title, description, imageUrl);
                else if (chatFragment != null)
                    chatFragment.onOpenGraphParsed(link, title, description, imageUrl);

            }

            @Override
            public void onChannelTopic(String topic) {
                // The topic is kept and shown in both titles before the notification is refreshed.
                MyVideoActivity.this.mChannelTopic = topic;
                mTitleTopicTxt.setText(MyVideoActivity.this.mChannelTopic);
                txtTitleFullChat.setText(MyVideoActivity.this.mChannelTopic);
                showNotification();
            }

            @Override
            public void onChannelMode(boolean pfx, boolean sfx, String channel, String mode) {

                if (AppController.DEBUG)
                    Log.d("MyVideoActivity", "onChannelMode: " + (pfx ? "+" : "") + ((sfx) ? "-" : "") + " lastMode: " + channel + " | " + mode);

                //if it is a private channel
                if (mAppController.getChannelData().isSecretEnabled() && mAppController.getChannelData().isKeyEnabled()) {

                    if (AppController.DEBUG)
                        Log.d("MyVideoActivity", "onChannelMode: private channel ");

                    // A channel is private only when both secret and key modes are on. Its key is
                    // stored in prefs and in the controller so onUserSignedIn re-enters with it.
                    // Share buttons are hidden while private.
                    mAppController.setChannelPrivate(true);
                    btnShare.setVisibility(View.GONE);
                    btnShareFullChat.setVisibility(View.GONE);

                    SharedPreferences.Editor prefsEditor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
                    prefsEditor.putString("last_password", mAppController.getChannelData().getKeyValue());
                    prefsEditor.apply();
                    mAppController.setChannelPwd(mAppController.getChannelData().getKeyValue());
                } else {

                    if (AppController.DEBUG)
                        Log.d("MyVideoActivity", "onChannelMode: public channel ");

                    mAppController.setChannelPrivate(false);
                    btnShare.setVisibility(View.VISIBLE);
                    btnShareFullChat.setVisibility(View.VISIBLE);

                    // A public channel clears the stored and in-memory password.
                    SharedPreferences.Editor prefsEditor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
                    prefsEditor.putString("last_password", null);
                    prefsEditor.apply();
                    mAppController.clearChannelPwd();
                }

                // Modes are applied after the private or public state is settled.
                updateModes(pfx, sfx, channel, mode);

            }


            @Override
            public void onUserList(List<ChannelUser> userList) {

                if(AppController.DEBUG){
                    Log.d("MyVideoActivity", "onUserList: " + userList.size());
                }

                if (AppController.DEBUG)
                    Log.d("LOGDELAYEDREMOVE", "onUserList: ");

                // A full user list replaces the old one, so pending delayed removals are dropped.
                // mUserListToRemove is always touched under its own monitor here.
                synchronized (mUserListToRemove){
                    mUserListToRemove.clear();
                }

                mUserList.clear();
                mUserList.addAll(userList);

                boolean havePMUsers = false;

                // Database details are merged into each incoming user. havePMUsers records whether
                // any user still carries an unread private message flag.
                for (ChannelUser user : mUserList) {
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

                    // For owner or operator, a bot showing up while the CLS state is BOT_STOPPED
                    // moves the state to BOT_PLAYING_PAUSED and rebuilds the controls.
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

                // In my own call, more than one user in the list ends the outgoing call view.
                // Orientation follows the sensor again and audio output is resumed.
                if (userList.size() > 1 && outgoingCallFragment != null && mAppController.isMyCall()) {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                    outgoingCallFragment.closeOutgoingCallView();

                    // The fragment is removed only when it is added and the activity is not
                    // finishing. The reference is cleared either way.
                    if (outgoingCallFragment.isAdded() && !isFinishing())
                        getSupportFragmentManager().beginTransaction().remove(outgoingCallFragment).commit();
                    outgoingCallFragment = null;

                    mAppController.resumeAudioOutput(true, true);
                }

                // The private message badge resets to zero only when no listed user has an unread
                // private message.
                if(!havePMUsers){
                    numOfUnreadPrivateMessages = 0;
                    refreshBadges();
                }
            }

            @Override
            public void onMediaStateChange(List<ChannelUser> userList) {//sent by media

                if(AppController.DEBUG){
                    Log.d("MyVideoActivity", "onMediaStateChange");
                }

                mFirstMediaStateChange = false;

                // streamCount is the number of users in this media state.
                streamCount = userList.size();

                if(AppController.DEBUG){
                    Log.d("MyVideoActivity", "streamCount: " + streamCount);
                }

                setMediaUsers(userList);
                sortMediaUserList();

                if (conferenceFragment != null)
                    conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);

                // The lists are updated on the calling thread. Delegate notification and the CLS
                // controls run on the UI thread. Every non-null entry of delegateList must
                // implement ChannelActivityInterface or the cast throws.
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

            @Override
            public void onTxStateChange(boolean txEnabled, boolean mediaVoice) {

                if (AppController.DEBUG)
                    Log.d("MyVideoActivity", "onTxStateChange - txEnabled: " + txEnabled + " - mediaVoice: " + mediaVoice);

                // requestCollaborationClicked is only cleared when transmission turns off. Media
                // state is requested again in both cases.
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

            @Override
            public void onUserJoin(String nick) {
                if(AppController.DEBUG){
                    Log.d("MyVideoActivity", "onUserJoin");
                }

                // Joins are tracked only when the channel shows its user list or this is a call.
                // Leaves use the same rule.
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

                        // A rejoin cancels the delayed removal recorded by onUserLeave for the
                        // same nick.
                        if(mUserListToRemove.containsKey(nick)){
                            mUserListToRemove.remove(nick);
                        }
                    }

                    if (AppController.DEBUG)
                        Log.d("LOGANSWERCALL", "onUserJoin");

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

            @Override
            public void onUserLeave(String nick, NotificationParams.ChannelLeftReason reason) {
                if(AppController.DEBUG){
                    Log.d("MyVideoActivity", "onUserLeave");
                }

                if (mAppController.getChannelData().isShowUserList() || mAppController.isCall()) {

                    // Kick and kill remove the user at once. Any other reason only records the
                    // nick with a timestamp, so a quick rejoin in onUserJoin can cancel the
                    // removal.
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

                    // Media and request lists drop the user right away, whatever the reason.
                    removeUserFromList(nick, mMediaUserList);
                    removeUserFromList(nick, mMediaRequestList);

                    sortMediaRequestList();
                    sortMediaUserList();

                    if (conferenceFragment != null)
                        conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                }
            }

            @Override
            public void onMASRequestStarted(NotificationParams params) {
                if(AppController.DEBUG){
                    Log.d("MyVideoActivity", "onMASRequestStarted: ");
                }

                // The progress dialog appears only for desktop registration requests.
                if (params.getType() == NotificationParams.NotificationType.NOTIFICATION_REG_DESKTOP) {
                    mProgressDialog = DialogInfo.getDialog(MyVideoActivity.this, DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, 10000);
                    DialogInfo.show(mProgressDialog, MyVideoActivity.this);
                }
            }

            @Override
            public void onHeadsetPlugged(boolean plugged) {
                // With a headset plugged, the proximity sensor stops and the proximity wake lock
                // (only taken on Lollipop and later) is released. The screen is then restored:
                // fullscreen and not-touchable flags are cleared and the content is made visible.
                if (plugged) {
                    mSensorManager.unregisterListener(MyVideoActivity.this);
                    if (mAppController.isCall() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    //Turn screen On
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    ViewGroup contentBg = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
                    View view = contentBg.getChildAt(0);
                    view.getRootView().setBackgroundColor(AppController.getColor(MyVideoActivity.this, R.color.white));
                    lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                    view.setVisibility(View.VISIBLE);
                    // SYSTEM_UI_FLAG_LAYOUT_STABLE needs API 16 (Jelly Bean).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    }
                    // The flag edits on lp take effect only once the attributes are set back on
                    // the window.
                    getWindow().setAttributes(lp);
                } else if (mAppController.isCall()) {
                    // An unplug during a call re-registers the proximity sensor and, on Lollipop
                    // and later, takes a new proximity wake lock.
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

            @Override
            public void onMASRequestCompleted(NotificationParams params) {
                appControllerEventsOnMASRequestCompleted(params);

                if(AppController.DEBUG){
                    Log.d("MyVideoActivity", "onMASRequestCompleted: ");
                }

                if (params.getType() == NotificationParams.NotificationType.NOTIFICATION_REG_DESKTOP) {
                    String userNick = params.getNick();
                    String userPassword = params.getPassword();

                    if(AppController.DEBUG){
                        Log.d("MyVideoActivity", "onMASRequestCompleted: username: " + userNick);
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

                    // Showing a dialog for a finishing activity can throw, so it is skipped.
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

            @Override
            public void onOffline() {

                // connectionLost stays set until a successful channel entry clears it.
                connectionLost = true;
                appControllerEventsOnOffline();

                lockClsControls();

                mConnectionInfo.setVisibility(View.VISIBLE);
                mTxtConnectionInfo.setText("Offline");

                Toast.makeText(MyVideoActivity.this, "A conex\u00e3o com o servidor foi perdida.", Toast.LENGTH_LONG).show();

                if (chatFragment != null)
                    chatFragment.lockChat();
            }

            @Override
            public void onAppInBackground() {

                // Proximity events stop in background. onAppInForeground resumes them only for
                // calls without a headset.
                if (mSensorManager != null)
                    mSensorManager.unregisterListener(MyVideoActivity.this);
            }

            @Override
            public void onAppInForeground() {
                if (!mAppController.isHeadesetConnected() && mAppController.isCall()) {
                    mSensorManager.registerListener(MyVideoActivity.this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }

            @Override
            public void onVideoData(VideoBucket pulse) {

                if (delegateList != null && !delegateList.isEmpty()) {
                    for (Object delegate : delegateList) {
                        if (delegate != null) {
                            ((ChannelActivityInterface)delegate).onVideoData(pulse);
                        }
                    }
                }
            }

            @Override
            public void onReceiveBanner(Banner banner) {

                // Only channel banners aimed at the current channel are used.
                if (banner.getTargetType() != null && banner.getTargetType() == Banner.TargetType.Channel) {

                    if (banner.getTarget() != null && banner.getTarget().equalsIgnoreCase(mAppController.getChannel())) {

                        if (actionBannerView != null) {

                            // Only the first banner is shown while actionBannerActive is set, and
                            // nothing in this handler clears it.
                            if (actionBannerActive)
                                return;

                            actionBannerView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // A message action marks the target as chatting and as an IRM
                                    // user before opening the private message screen. Both actions
                                    // turn channel audio off.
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

                            // The banner is only made visible on the first tab. On other tabs its
                            // text and click handler are set but it stays hidden.
                            if (mTabsLayout.getSelectedTabPosition() == 0)
                                actionBannerView.setVisibility(View.VISIBLE);

                            actionBannerActive = true;
                        }
                    }
                }
            }

            @Override
            public void onTxProfileChanged() {

                // The profile is read from the transmissor on the UI thread and applied to the
                // camera before the switches refresh.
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

            @Override
            public void onNeedClose() {
                // The leave keeps channel data, and alreadyLeaveChannel records that the leave was
                // already requested.
                retainChannelData = true;
                mAppController.requestLeaveChannel(retainChannelData);
                alreadyLeaveChannel = true;
                if (AppController.DEBUG)
                    Log.d("CHANNELBUGLOG", "MyVideoActivity: onNeedClose -> finish");
                mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);
                finish();
            }

            @Override
            public void onMyHeartEngineNotifyRebuffer(int timeout, int percent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Below 100 the banner shows progress, e.g. 45 gives "Buffer: 45%". At 100
                        // or more it is hidden.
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
            public void showSponsoredNotification(boolean z, boolean z1, String s) {
                showSponsorInfo(z, z1, s, true);
            }

            @Override
            public void needRestartSponsor() {
                // The phone state permission is only asked when the controller reports that the
                // sponsor needs a restart.
                if (mAppController.needRestartSponsorController()) {
                    requestPhoneStatePermission();
                }
            }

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

                // Only one transfer runs at a time, so any current one is finished and dropped
                // before the new one starts.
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
                        // A lost range is requested again over the communicator on the given data
                        // port.
                        mAppController.getEngine().getComunicator().requestFileTransferPkts(rangeFrom, rangeTo, dataPort);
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

                                // The sender gets FTPENDRCV on success or FTPCANCELRCV otherwise,
                                // with char 0x01 before the media id. For example, media id 7
                                // gives "FTPENDRCV", 0x01, "7".
                                if (status) {
                                    mAppController.sendCTCPMessage(String.format(Locale.ENGLISH, "FTPENDRCV%c%s", (char) 0x01, mediaId), username, false);
                                } else {
                                    mAppController.sendCTCPMessage(String.format(Locale.ENGLISH, "FTPCANCELRCV%c%s", (char) 0x01, mediaId), username, false);
                                }
                            }
                        });
                    }
                });

                // The view starts at 0% right after the transfer starts, and onProgress updates it
                // from there.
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

            @Override
            public void onTribunePlay(int miliseconds){
                // The duration is kept in whole seconds by integer division, e.g. 90500 ms gives
                // 90. The label is filled once before the countdown so it is not blank for the
                // first second.
                tribuneDuration = miliseconds/1000;
                txtTribuneTimer.setVisibility(View.VISIBLE);
                updateTribuneTimerInfo((long) miliseconds);

                // Any earlier countdown is cancelled so only one timer drives the label. It ticks
                // every 1000 ms and hides the label on finish.
                if(tribuneTimer != null)
                    tribuneTimer.cancel();

                tribuneTimer = new CountDownTimer(miliseconds, 1000) {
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
}
