package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.VideoFragment;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.MyUser;
import tv.ip.my.quiz.QuizController;
import tv.ip.myheart.MyHeartTransmissor;
import tv.ip.myheart.VideoBucket;

public class MyVideoActivity extends MyBaseActivity implements SensorEventListener,
                                                               IClsEvents,
                                                               CloudStreamController.ClsPlayerEvents,
                                                               VideoActivityInterface,
                                                               QuizController.QuizListener,
                                                               PhoneStatePermissionFragment.PhoneStatePermissionListener
{
    private VideoFragment videoFragment;
    private ChannelChatInterface chatFragment;
    private ImageButton btnExpandChat;
    private ImageButton btnRetractChat;
    private ImageButton btnToggleFullScreen;
    private ImageButton btnEditTopic;
    private ImageButton btnConversation;
    private ImageButton btnToggleMic;
    private ImageButton btnRequestCollaboration;
    private ImageButton btnShare;
    private ImageButton btnFollow;
    private ImageButton btnSwitchCamera;
    private ImageButton btnShareFullChat;
    private ImageButton btnConversationFullChat;
    private ImageButton btnClsPlaylist;
    private ImageButton btnClsRecord;
    private ImageButton btnClsRecordStop;
    private ImageButton btnClsRecordPause;
    private ImageButton btnClsPlay;
    private ImageButton btnClsPause;
    private ImageButton btnClsStop;
    private ImageButton btnClsCounterCancel;
    private TextView txtClsCounterTitle;
    private ViewGroup bottomView;
    private ViewGroup topView;
    private ViewGroup overlayFull;
    private ViewGroup clsCounterView;
    private boolean isFullScreen;
    private View toolbarChatFull;
    /**
     * Countdown value before recording. The record and cancel handlers reset it to 3.
     */
    protected long clsCounterTime;
    private LinearLayout rootView;
    private TabLayout mTabsLayout;
    private boolean controllersFullIsVisible;
    private View actionBannerView;
    private ImageButton actionBannerCloseBtn;
    private boolean actionBannerActive;
    /**
     * True while chat is expanded over the video, and kept in sync with chatFragment.
     */
    private boolean fullScreenChat;

    /**
     * Decides whether the collaboration button stops or starts transmission.
     */
    private boolean mTxEnabled;
    /**
     * Set when this user starts transmitting from the collaboration button, and cleared when
     * stopping from it.
     */
    private boolean requestCollaborationClicked;
    private ResponseListener mResponseListener;

    protected Handler recordHandler;
    private Runnable recordRunnable;
    private CloudStreamController mClsCtrl;

    /**
     * Wires every click handler. All button and layout fields, mAppController, recordHandler,
     * recordRunnable and mClsCtrl must already be set. Only the banner view and its close button
     * may be null.
     */
    private void setupButtons(){
        btnEditTopic.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                editTopic();
            }
        });
        btnExpandChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat tab is forced to position 0 before expanding, since tab paging is
                // locked right after and the user could not switch to it.
                if(mTabsLayout.getSelectedTabPosition() != 0){
                    final TabLayout.Tab chatTab = mTabsLayout.getTabAt(0);
                    if(chatTab != null){
                        chatTab.select();
                    }
                }
                
                // Video reception is turned off while chat fills the screen. Retract turns it back
                // on, so the two handlers must stay paired.
                mAppController.setVideoRx(false);
                hideTopView();
                hideTabBar();
                lockTabPaging();
                toolbarChatFull.setVisibility(View.VISIBLE);
                
                // The banner is hidden only if it is active. Retract restores it only if it is
                // still active, so closing the banner while chat is expanded keeps it closed.
                if(actionBannerActive){
                    if(actionBannerView != null){
                        actionBannerView.setVisibility(View.GONE);
                    }
                }
                btnExpandChat.setVisibility(View.GONE);
                btnRetractChat.setVisibility(View.VISIBLE);
                
                // The flag is recorded even when chatFragment is null.
                fullScreenChat = true;
                if(chatFragment != null){
                    chatFragment.setChannelFullScreenChat(fullScreenChat);
                }
            }
        });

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

                // Expanding hid the top view and tab bar, so retract rebuilds the split for the
                // current orientation. In landscape the views sit side by side at weights 4:5,
                // giving the top view 4/9 of the width. The counter title gets a 24dp top margin,
                // which at density 2.0 is 48px; the int cast truncates fractions.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    rootView.setOrientation(LinearLayout.HORIZONTAL);
                    topView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 4.0f));
                    bottomView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 5.0f));

                    final RelativeLayout.LayoutParams labels_lp = (RelativeLayout.LayoutParams) txtClsCounterTitle.getLayoutParams();
                    labels_lp.setMargins(0, (int) (24 * getResources().getDisplayMetrics().density), 0, 0);
                    txtClsCounterTitle.setLayoutParams(labels_lp);
                }
                else{
                    // In portrait the weights are 2.2:4, giving the top view about 35% of the
                    // height (2.2/6.2). The title margin is 48dp, which at density 3.0 is 144px.
                    // Only this branch also shows the bottom view again.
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

        btnToggleFullScreen.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The choice depends on isFullScreen, and this handler does not change the flag
                // itself.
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
                // Both conversation buttons leave the same colours whichever one was tapped: the
                // full-chat button in the toolbar colour and the other in white.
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

        // The active look comes from the hand state, but the button starts hidden. Nothing in this
        // method makes it visible.
        setActiveButton(btnRequestCollaboration, mAppController.getHand());
        btnRequestCollaboration.setVisibility(View.GONE);
        btnRequestCollaboration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While transmitting, the button stops this user's own transmission and clears
                // requestCollaborationClicked. The third argument passes along whether this nick
                // currently holds voice.
                if(mTxEnabled){
                    requestCollaborationClicked = false;
                    mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), false, mAppController.isMediaVoiceUser(mAppController.getAppSettings().getUserInfo().getNick()));
                }
                else{
                    // Channel or call owners and operators start transmitting themselves. An owner
                    // never sees the confirm dialog, and an operator skips it only once the hide
                    // preference is set. Voice is taken only when no one else holds it.
                    if(mAppController.isMyChannelOrCall() || mAppController.isIAmOperator()){
                        // The "hide_start_mediatx_dialog" key is shared by the operator path and
                        // the self-voice path, so checking it in one dialog also suppresses the
                        // other.
                        boolean hideStartCollaborationDialogRequest = getSharedPreferences("MyIPTVPrefsFile", 0).getBoolean("hide_start_mediatx_dialog", false);
                        if(mAppController.isMyChannelOrCall() || hideStartCollaborationDialogRequest){
                            requestCollaborationClicked = true;
                            mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), true, !mAppController.hasMediaVoiceUser());
                        }
                        else{
                            // Any open dialog is dismissed first so that mAlertDialog holds only
                            // the one being built.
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
                            // Showing a dialog on a finishing activity would fail, so it is
                            // skipped then.
                            if(!isFinishing()){
                                mAlertDialog.show();
                            }
                        }
                    }
                    else{
                        // A plain viewer uses requestMediaTx. If the channel allows self voice,
                        // the start dialog and its hide key are shown. Otherwise the request
                        // dialog with a separate hide key is used.
                        if(mAppController.getChannelData().isSelfVoiceEnabled()){
                            boolean hideStartMediaTxDialog = getSharedPreferences("MyIPTVPrefsFile", 0).getBoolean("hide_start_mediatx_dialog", false);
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
                            boolean hideRequestMediaTxDialog = getSharedPreferences("MyIPTVPrefsFile", 0).getBoolean("hide_request_mediatx_dialog", false);
                            // A raised hand skips the request dialog, so repeat taps go straight
                            // through.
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
                // Every non-null delegate must implement ChannelActivityInterface, or the cast
                // throws. A null or empty list does nothing.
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

        btnClsRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record button doubles as resume while recording is paused. Otherwise it
                // shows the counter view and starts the countdown at 3 through recordRunnable.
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

        // Cancelling removes the pending countdown step and resets the counter to 3, so the next
        // record tap starts from the beginning.
        btnClsCounterCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clsCounterView.setVisibility(View.GONE);
                recordHandler.removeCallbacks(recordRunnable);
                clsCounterTime = 3;
            }
        });

        // The camera switch is hidden unless transmitting with video. This method never shows it
        // again.
        if(!mAppController.isTxRunning() || !hasVideoTx()){
            btnSwitchCamera.setVisibility(View.GONE);
        }

        // The follow button gets a listener only when viewing someone else's channel with a known
        // owner nick. Otherwise taps do nothing.
        if(!mAppController.isMyChannelOrCall() && mAppController.getChannelOwnerNick() != null){
            final MyUser channelOwner = MyDatabaseHelper.getInstance().getUser(mAppController.getChannelOwnerNick());
            if(channelOwner != null && channelOwner.isFollowing())
                btnFollow.setColorFilter(AppController.getColor(this, R.color.accentColor));

            btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The owner is read again at click time, because the follow state may have
                    // changed since setup. A missing user counts as not following, so a follow is
                    // sent. Only unfollowing asks for confirmation.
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

        // The banner always starts hidden and inactive when buttons are set up.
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

        // On TV, a hover move shows the full overlay with the argument 3000, but only when the
        // controls are hidden, so repeated moves do not restart it. Returning false leaves the
        // event unconsumed.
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

    @Override
    public boolean hasVideoTx(){
        // Without a video fragment there is no video transmission.
        if(videoFragment != null){
            return videoFragment.hasVideoTx();
        }
        return false;
    }

    @Override
    public void resumeVideoTx(){
        // Forwards to every non-null delegate, and does nothing for a null or empty list.
        // pauseVideoTx follows the same rule.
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
     * Operations each entry in delegateList must support, since buttons and transmission calls are
     * forwarded by casting to this type.
     */
    public static interface ChannelActivityInterface{
        void startTx();
        void stopTx();
        void showRemoteView();
        void hideRemoteView();
        void showChannelAvatar();
        void hideChannelAvatar();
        void recreateView(Long delegateId, String streamUrl);
        void setDelegate(VideoFragment.MediaViewInterface mediaView, Long delegateId);
        void removeDelegate(Long delegateId);
        void changeCameraProfile(MyHeartTransmissor.Profile profile);
        void onTxStateChange(boolean txEnabled, boolean videoCall);
        void flipCamera();
        void onTextureViewTouch(Long session, MotionEvent event);
        boolean changeFlashState(boolean flash);
        void onVideoData(VideoBucket videoBucket);
        void onMediaStateChange(List<ChannelUser> users);
        void resumeVideoTx();
        void pauseVideoTx();
    }

    /**
     * Null and non-null lists compare as follows: both null are equal, and exactly one null is
     * unequal. Otherwise the sizes must match, and every current user must be found in the new
     * list with the same media id and app sharing id. Order is ignored, so [A(media 1), B(media
     * 2)] equals [B(media 2), A(media 1)], but [A(media 1)] against [A(media 2)] is unequal.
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
}
