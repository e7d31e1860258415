package tv.ip.my.controller;

import java.util.List;

import tv.ip.my.model.Banner;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.ClsMedia;
import tv.ip.myheart.VideoBucket;
import tv.ip.platform.NotificationParams;

/**
 * The events that AppController hands to the screens that registered with addDelegate. Every
 * callback does nothing here: a screen overrides the ones it shows.
 */
public class AppControllerEvents {
    public void onNotification(NotificationParams params) {
    }

    public void onMASRequestStarted(NotificationParams params) {
    }

    public void onMASRequestCompleted(NotificationParams params) {
    }

    public void onMASMissingAuthentication() {
    }

    public void onSMSCode(String smsCode) {
    }

    public void onConnectionFailed() {
    }

    public void onDisconnected() {
    }

    public void onOffline() {
    }

    public void onDeprecatedAppVersionDetected() {
    }

    public void onAppInBackground() {
    }

    public void onAppInForeground() {
    }

    /* The engine and the channel: the chat server's answers and the media state. */

    public void onStartingEngine() {
    }

    public void onUserSignedIn(long myUid) {
    }

    /** result: 0 entered, 100 already in, any other a failure; txState: the channel's transmission state. */
    public void onEnterChannel(String channelName, int result, int txState) {
    }

    public void onChannelInfo(String channelName, int numOfFollowers, int numOfJoinedUsers) {
    }

    public void onKicked(String channel, String masterUser) {
    }

    public void onMediaDownloadCompleted(ChatMessage chatMessage) {
    }

    public void onMediaDownloadFailed(ChatMessage chatMessage) {
    }

    public void onPrivateMessageStatusChange(long targetMsgSeq, NotificationParams.NotificationStatus status, boolean readList) {
    }

    public void onSendMessageReceived(long seq, long messageId) {
    }

    public void onSendMessageError(long seq, long messageId) {
    }

    public void onLoadGetMessages(int messageCountLeftToLoad) {
    }

    public void onDelMessageReceived(List<Long> messageList) {
    }

    public void onOpenGraphParsed(String link, String title, String description, String imageUrl) {
    }

    public void onChannelTopic(String topic) {
    }

    /** One mode change: added or removed, its letter, and its value (a nick, a key...). */
    public void onChannelMode(boolean added, boolean removed, String mode, String value) {
    }

    public void onUserList(List<ChannelUser> userList) {
    }

    public void onMediaStateChange(List<ChannelUser> userList) {
    }

    public void onTxStateChange(boolean txEnabled, boolean mediaVoice) {
    }

    public void onMessageMediaIdRx(int mediaId) {
    }

    public void onUserJoin(String nick) {
    }

    public void onUserLeave(String nick, NotificationParams.ChannelLeftReason reason) {
    }

    public void onHeadsetPlugged(boolean plugged) {
    }

    /** Called on the engine's thread. */
    public void onVideoData(VideoBucket bucket) {
    }

    public void onReceiveBanner(Banner banner) {
    }

    public void onTxProfileChanged() {
    }

    public void onUserChangedProfile() {
    }

    public void onNeedClose() {
    }

    public void onMyHeartEngineNotifyRebuffer(int timeout, int percent) {
    }

    /** The sponsored-internet notice: shown or not, trustable or not, and the operator's text. */
    public void showSponsoredNotification(boolean enabled, boolean trustable, String operator) {
    }

    public void needRestartSponsor() {
    }

    public void onChannelBanList(List<ChannelUser> userList) {
    }

    public void onFtpSessionStart(int mediaId, String serverIp, String username, String filePath, boolean overwrite,
                                  String ftpUsername, int ftpPort) {
    }

    public void onFtpSessionStop(int mediaId) {
    }

    public void onTribunePlay(int milliseconds) {
    }

    public void onAudioFocusGain() {
    }

    public void onAudioFocusLost() {
    }

    public void onMessageTxStats(float periodTxCount) {
    }

    /** A cloud-stream upload has sent progress percent of media's file. */
    public void onCloudStreamUpload(ClsMedia media, int progress) {
    }

    /** A user came online. */
    public void onUserISON(String nick) {
    }

    /** A user went offline. */
    public void onUserISOFF(String nick) {
    }

    /** A member confirmed the delivery or the reading of one of my group messages. */
    public void onGroupMessageConfirm() {
    }

    /** The favourite channel list finished loading (AppController.getFavoriteChannels). */
    public void onFavoriteChannelList(boolean success) {
    }
}
