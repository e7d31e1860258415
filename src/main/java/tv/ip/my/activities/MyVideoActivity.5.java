package tv.ip.my.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.VideoFragment;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.quiz.QuizController;
import tv.ip.my.util.ChannelViewPager;

public class MyVideoActivity extends MyBaseActivity implements SensorEventListener, IClsEvents, CloudStreamController.ClsPlayerEvents, VideoActivityInterface, QuizController.QuizListener, PhoneStatePermissionFragment.PhoneStatePermissionListener {

    private ViewGroup topView, overlay, overlayFull, bottomView;
    private ChannelViewPager mPager;
    private boolean controllersIsVisible = false, controllersFullIsVisible = false;
    private Runnable overlayRunnable, overlayFullRunnable;
    private Handler overlayHandler, overlayFullHandler;

    private VideoFragment videoFragment;
    private ChannelConferenceInterface conferenceFragment;
    private ChannelChatInterface chatFragment;

    private CloudStreamController mClsCtrl;

    private TabLayout mTabsLayout;
    private ImageView imgChatBadge, imgConferenceBadge;
    private int numOfUnreadChat;
    private int numOfNotVisualizedRequests, numOfUnreadPrivateMessages;


    private ImageButton btnRequestCollaboration;
    private ImageButton btnToggleFullScreen;
    private ImageButton btnExpandChat;


    private List<ChannelUser> mUserList;
    private List<ChannelUser> mMediaUserList;
    private List<ChannelUser> mMediaRequestList;


    // Tribune variables
    private TextView txtTribuneTimer;
    private int tribuneDuration;

    private View actionBannerView;
    private boolean actionBannerActive;

    private String mChannelTopic;

    private boolean requestCollaborationClicked;

    private boolean isFullScreen = false;

    private Handler removeSelfVoiceHandler;
    private Runnable removeSelfVoiceRunnable;

    /**
     * Splits the remaining milliseconds into whole hours, minutes and seconds, truncating, so 1999
     * ms shows as 0:01. The layout depends on tribuneDuration, not on the time left: a tribune of
     * 3600 or more keeps the hour field to the end, e.g. 3725000 ms gives 1:02:05 and 125000 ms
     * gives 0:02:05, while a shorter one shows 2:05.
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
     * A nickname already present, ignoring case, is ignored. Sorting and the conference refresh
     * run only when a user is added.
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



    public void hideTopView() {

        if (AppController.DEBUG) Log.d("RESIZELOG", "hideTopView");

        topView.setVisibility(View.GONE);

    }

    public void showTopView() {

        if (AppController.DEBUG) Log.d("RESIZELOG", "hideTopView");

        topView.setVisibility(View.VISIBLE);

    }

    public void hideBottomView(boolean fromKeyboard) {

        if (AppController.DEBUG) Log.d("RESIZELOG", "hideBottomView");

        // While already full screen, only a keyboard-driven call goes through again. A repeated
        // toggle is ignored.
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

                // In portrait the list is collapsed to zero height and the full-screen controls
                // stay up, since -1 schedules no auto-hide. In landscape both overlays fade out
                // 1500 ms after appearing.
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

    public void showBottomView(boolean fromKeyboard) {
        if (AppController.DEBUG) Log.d("RESIZELOG", "showBottomView");

        // Only undoes a full-screen state. Calling it when the list is already shown does nothing.
        if (!isFullScreen) {
            return;
        }

        isFullScreen = false;

        btnToggleFullScreen.setImageResource(R.drawable.ic_fullscreen_white_18dp);

        showOverlayFull(-1);

        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // The weights 4 and 5 restore the split between video and list that the
                // full-screen layout set to 0.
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

    private void setActiveButton(View btn, boolean active){
        // The view must be an ImageButton. Active buttons take the accent tint, inactive ones
        // white.
        ImageButton ibtn = (ImageButton) btn;

        if (active) {
            ibtn.setColorFilter(ContextCompat.getColor(MyVideoActivity.this, R.color.accentColor));
        } else {
            ibtn.setColorFilter(ContextCompat.getColor(MyVideoActivity.this, R.color.white));
        }
    }

    /**
     * Removes only the first nickname match, ignoring case. Returning right after the removal
     * keeps the shifting indices from mattering.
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
     * True adds a fresh request entry and copies the display name from the channel list when one
     * is known, ignoring duplicates. False removes the entry.
     */
    private void setUserMediaVoiceRequestToList(String nick, boolean b) {
        if (b) {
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

    private void fixNames() {
        for (ChannelUser su : mUserList) {
            if (su.getName() != null && !su.getName().isEmpty()) {
                continue;
            }

            su.setName(su.getNickname());
        }
    }

    private void sortUserList() {

        // Empty or null display names fall back to the nickname first, so the final alphabetical
        // step compares what the user sees.
        fixNames();

        // Precedence order: owners, then operators, then users with unread private messages, then
        // users with any private messages, then by name ignoring case.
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


    private void sortMediaUserList() {
        Collections.sort(mMediaUserList, new Comparator<ChannelUser>() {
            @Override
            public int compare(ChannelUser lhs, ChannelUser rhs) {
                // Voice users come first, then transmitting users, then nickname order ignoring
                // case.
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

    private void sortMediaRequestList() {
        Collections.sort(mMediaRequestList, new Comparator<ChannelUser>() {
            @Override
            public int compare(ChannelUser lhs, ChannelUser rhs) {
                return lhs.getNickname().toLowerCase().compareTo(rhs.getNickname().toLowerCase());
            }
        });
    }
    private ChannelUser findUserByMediaId(int mediaId) {
        for (ChannelUser su : mMediaUserList){
            // Matches either the camera media id or the app-sharing id. The first user in list
            // order wins.
            if (su.getMediaId() == mediaId || su.getAppSharingId() == mediaId){
                return su;
            }
        }

        return null;
    }

    /**
     * Nicknames match ignoring case. Both nickname and the list entries' nicknames must be
     * non-null.
     */
    private ChannelUser findUserByNick(String nickname, List<ChannelUser> list) {

        for (ChannelUser su : list) {
            if (su.getNickname().toLowerCase().equals(nickname.toLowerCase())) {
                return su;
            }
        }
        return null;
    }

    private void setMediaUsers(List<ChannelUser> mediaUsers) {
        if (AppController.DEBUG) Log.d("CLSLOG", "setMediaUsers");
        // Clears and refills the same list object rather than replacing it, so holders of
        // mMediaUserList see the new contents.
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

            // Bot detection only counts for the channel owner or an operator. For anyone else the
            // stream state is left unchanged.
            if ((mAppController.isMyChannel()  || mAppController.isIAmOperator()) && mAppController.isBot(u.getNickname())){
                botFound = true;
                mClsCtrl.setCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING);
                setupClsControls();
            }
        }

        // Only a bot-playing state is moved to stopped, and only when no bot appears in the new
        // media list. Other states are left as they are.
        if ((mAppController.isMyChannel()  || mAppController.isIAmOperator()) && !botFound && (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING))){
            mClsCtrl.setCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_STOPPED);
            setupClsControls();
        }

        if (AppController.DEBUG) Log.d("CLSLOG", "setMediaUsers - userList.size(): " + mMediaUserList.size());

        ChannelUser user = findUserByNick(mAppController.getAppSettings().getUserInfo().getNick(), mMediaUserList);

        if (user != null){
            if (AppController.DEBUG) Log.d("CLSLOG", "setMediaUsers - mAppController.isAudioOnly(): " + mAppController.isAudioOnly());
            if (AppController.DEBUG) Log.d("CLSLOG", "setMediaUsers - mAppController.isCameraEnabled(): " + mAppController.isCameraEnabled());
        } else {
            if (AppController.DEBUG) Log.d("CLSLOG", "setMediaUsers - ragmentInVideoCall.hideCameraPreview()");
        }
    }

    private void hideOverlay() {

        overlay.clearAnimation();
        overlay.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (AppController.DEBUG) Log.d("ADLOG", "hideOverlay: onAnimationEnd");

                // Visibility and the flag change only after the fade-out, so controllersIsVisible
                // stays true while the overlay is fading.
                overlay.setVisibility(View.GONE);
                controllersIsVisible = false;
            }
        });


        // Cancels a pending auto-hide so it cannot fire after an explicit hide.
        overlayHandler.removeCallbacks(overlayRunnable);
    }

    private void showOverlay(final long delay) {
        overlay.setVisibility(View.VISIBLE);
        overlay.clearAnimation();
        // The auto-hide is scheduled only when the fade-in ends, and any earlier one is cancelled
        // first, so at most one hide is pending.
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

    private void hideOverlayFull() {

        overlayFull.clearAnimation();
        overlayFull.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (AppController.DEBUG) Log.d("ADLOG", "hideOverlay: onAnimationEnd");

                // On TV the view is left laid out at alpha 0 instead of being removed.
                if (!mAppController.getAppSettings().isTv()){
                    overlayFull.setVisibility(View.GONE);
                }
                controllersFullIsVisible = false;
            }
        });

        overlayFullHandler.removeCallbacks(overlayFullRunnable);
    }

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

    private void refreshBadges(){
        // Tab 0 is the chat tab. Hiding the badge also clears the unread count, so viewing the
        // chat resets it.
        if (mTabsLayout.getSelectedTabPosition() != 0 && numOfUnreadChat > 0){
            imgChatBadge.setVisibility(View.VISIBLE);
        } else {
            imgChatBadge.setVisibility(View.INVISIBLE);
            numOfUnreadChat = 0;
        }

        // Tab 1 is the conference tab. Its badge shows for pending requests or unread private
        // messages while another tab is selected.
        if (mTabsLayout.getSelectedTabPosition() != 1 && (numOfNotVisualizedRequests > 0  || numOfUnreadPrivateMessages > 0)){
            imgConferenceBadge.setVisibility(View.VISIBLE);
        } else {
            imgConferenceBadge.setVisibility(View.INVISIBLE);
            numOfNotVisualizedRequests = 0;
        }
    }

    private void setupTabs(){
        int[] tabIcons = null;

            // The icon order must match the tab positions: 0 chat, 1 conference, 2 settings. The
            // badges and the selection switch depend on these indices.
            tabIcons = new int[]{
                    R.drawable.ic_chat_public_white_24px,
                    R.drawable.ic_person_cam_white_24dp,
                    R.drawable.ic_settings_white_24dp};

        hideInviteButton();


        // The resource is a percentage, e.g. 60 gives an alpha of 0.6.
        final float alpha = ((float) getResources().getInteger(R.integer.tab_alpha)) / 100;

        for (int i=0; i  < tabIcons.length; i++) {

            FrameLayout tabView = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.video_tab_view, null);

            ImageView tabViewIcon = (ImageView) tabView.findViewById(R.id.tabIcon);
            tabViewIcon.setImageDrawable(ContextCompat.getDrawable(this, tabIcons[i]));

            tabViewIcon.setColorFilter(ContextCompat.getColor(this, R.color.tool_bar_button_color));


            switch (i){
                case 0:
                    imgChatBadge = (ImageView) tabView.findViewById(R.id.tabBadge);
                    // The first tab starts tinted as selected.
                    tabViewIcon.setColorFilter(ContextCompat.getColor(this, R.color.accentColor));
                    break;

                case 1:
                    imgConferenceBadge = (ImageView) tabView.findViewById(R.id.tabBadge);
                    break;

                default:
                    break;
            }

            TabLayout.Tab currentTab = mTabsLayout.getTabAt(i);
            // Tabs missing from the layout are skipped, so their icons are never attached.
            if (currentTab != null) {
                currentTab.setCustomView(tabView);
            }
        }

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

                if (AppController.DEBUG) Log.d("MyVideoActivity", "onTabSelected: " + tab.getPosition());


                // The invite button is hidden on every tab change and shown again only for the
                // conference tab when allowed.
                hideInviteButton();

                btnExpandChat.setAlpha(alpha);

                if (actionBannerActive && actionBannerView != null){
                    actionBannerView.setVisibility(View.GONE);
                }

                switch (tab.getPosition()) {
                    case 0:
                        numOfUnreadChat = 0;
                        refreshBadges();

                        if (actionBannerActive && actionBannerView != null){
                            actionBannerView.setVisibility(View.VISIBLE);
                        }


                        // The expand-chat button is fully opaque only on the chat tab. Other tabs
                        // dim it to the resource alpha.
                        btnExpandChat.setAlpha(1.0f);
                   break;

                    case 1:

                        numOfNotVisualizedRequests = 0;

                        // The invite button can be shown by either of two separate conditions, one
                        // for calls and one for channels. Multicast never shows it.
                        if (mAppController.isCall() && (mAppController.isMyCall() || mAppController.isIAmOperator()) && !mAppController.isMulticast()){
                            showInviteButton();
                        }
                        // Runs before numOfUnreadPrivateMessages is cleared and again after it, so
                        // the final call hides the badge.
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
                    ImageView imgTab = (ImageView) tab.getCustomView().findViewById(R.id.tabIcon);
                    imgTab.setColorFilter(ContextCompat.getColor(MyVideoActivity.this, R.color.accentColor));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                if (tab.getCustomView() != null){
                    int alpha = getResources().getInteger(R.integer.tab_alpha);
                    ImageView imgTab = (ImageView) tab.getCustomView().findViewById(R.id.tabIcon);
                    imgTab.setColorFilter(ContextCompat.getColor(MyVideoActivity.this, R.color.tool_bar_button_color));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void onShareClick() {
        AppController.getInstance().onShareClick(this, mChannelTopic);
    }


    private void requestMediaTx() {

        if (mAppController.getChannelData().isSelfVoiceEnabled()){
            requestCollaborationClicked = true;
            mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), true, false);
            // Drops any earlier pending revoke, so repeated requests restart the countdown instead
            // of stacking several revokes.
            removeSelfVoiceHandler.removeCallbacks(removeSelfVoiceRunnable);
            int selfVoiceValue = mAppController.getChannelData().getSelfVoiceValue();
            // A value of 3600 or more means the self-granted transmission is never revoked
            // automatically. Below that, e.g. 90 schedules the revoke after 90000 ms.
            if (selfVoiceValue < 3600) {
                removeSelfVoiceHandler.postDelayed(removeSelfVoiceRunnable, TimeUnit.SECONDS.toMillis(selfVoiceValue));
            }
        } else {
            // Without self voice, a request toggles the raised hand, and the button tint follows
            // the new hand state.
            mAppController.toggleHand();

            requestCollaborationClicked = mAppController.getHand();

            setActiveButton(btnRequestCollaboration, mAppController.getHand());
        }



    }

    @Override
    public void closeActivity(boolean isKicked) {

        // The exit state is set before finish so that code reacting to the activity's end sees it.
        mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);

        if (AppController.DEBUG) Log.d("CHANNELBUGLOG", "MyVideoActivity: closeActivity -> finish");
        finish();
    }
}
