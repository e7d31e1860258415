package tv.ip.my.activities;

import java.util.List;

import tv.ip.my.controller.ResponseListener;
import tv.ip.my.model.ChannelUser;
import tv.ip.myheart.MyHeartTransmissor;

/**
 * What the channel screen offers to the fragments it hosts (video, chat, conference, options and
 * the settings panels). The fragments reach their host only through this interface.
 */
public interface VideoActivityInterface {
    void closeActivity(boolean isKicked);

    void onCreatePrivateMessage(String withUser, boolean autoOpen);

    void showUserListToResult();

    void showPrivateMessage(String targetNick, boolean isGroupMessage);

    void hideToolbar();

    void showToolbar();

    void lockTabPaging();

    void unlockTabPaging();

    int getCurrentMediaId();

    void toggleOverlay();

    boolean isOverlayActive();

    boolean isSelectedMyCamPreview();

    /** The listener that handles the services server's answers for the channel screen. */
    ResponseListener getResponseListener();

    void setMediaIdRx(int mediaId);

    void requestKick(String targetNick, String targetLogin);

    void showProfile(String targetNick);

    void showSelectActivityPeriodFragment();

    void showWelcomeMessageSetupFragment();

    void showBannerSetupFragment();

    void showBanListFragment();

    void showAVSettings();

    void showDatePicker();

    void onChannelOptionsFragmentAttach(MyVideoActivity.ChannelOptionsInterface channelOptionsInterface);

    void onChannelChatFragmentAttach(MyVideoActivity.ChannelChatInterface channelChatInterface);

    void onChannelBanUserListFragmentAttach(MyVideoActivity.ChannelAudienceInterface channelAudienceInterface);

    void onChannelBanUserListFragmentDetach();

    void onChannelConferenceFragmentAttach(MyVideoActivity.ChannelConferenceInterface channelConferenceInterface);

    void editTopic();

    void changeCameraProfile(MyHeartTransmissor.Profile profile);

    boolean hasVideoTx();

    void resumeVideoTx();

    void pauseVideoTx();

    boolean isFullScreen();

    boolean compareMediaUsersListsAreEquals(List<ChannelUser> currentList, List<ChannelUser> newList);

    void showMediaIdOnConferenceList(boolean show);
}
