package tv.ip.my.controller;

import tv.ip.platform.NotificationParams;
import java.util.List;
import tv.ip.my.model.Banner;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.ChatMessage;
import tv.ip.myheart.VideoBucket;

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

    /** The channel screen must leave its channel and close. */
    public void onNeedClose() {
    }
    /** A cloud-stream upload has sent progress percent of media's file. */
    public void onCloudStreamUpload(tv.ip.my.model.ClsMedia media, int progress) {
    }

    /** The sponsored-internet notice: shown or not, trustable or not, and the operator's text. */

    /** A user came online. */
    public void onUserISON(String nick) {
    }

    /** A user went offline. */
    public void onUserISOFF(String nick) {
    }

    /**
     * One of my private or group messages changed state (a NotificationStatus); readList = true when
     * it holds for every message of mine in that conversation up to messageId.
     */
    public void onPrivateMessageStatusChange(long messageId, NotificationParams.NotificationStatus status, boolean readList) {
    }

    /** A member confirmed the delivery or the reading of one of my group messages. */
    public void onGroupMessageConfirm() {
    }

    /** The sponsored data state to show (SponsorInfoFragment). */
    public void showSponsoredNotification(boolean enabled, boolean trustable, String operator) {
    }

    public void onStartingEngine() {
    }

    public void onUserSignedIn(long myUid) {
    }

    public void onEnterChannel(String channelName, int signedOnUsers, int modes) {
    }

    public void onChannelInfo(String channelName, int numOfFollowers, int numOfJoinedUsers) {
    }

    public void onKicked(String channel, String masterUser) {
    }

    public void onMediaDownloadCompleted(ChatMessage chatMessage) {
    }

    public void onMediaDownloadFailed(ChatMessage chatMessage) {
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

    public void onChannelMode(boolean added, boolean removed, String mode, String nick) {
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

    public void onVideoData(VideoBucket pulse) {
    }

    public void onReceiveBanner(Banner banner) {
    }

    public void onTxProfileChanged() {
    }

    public void onUserChangedProfile() {
    }

    public void onMyHeartEngineNotifyRebuffer(int timeout, int percent) {
    }

    public void needRestartSponsor() {
    }

    public void onChannelBanList(List<ChannelUser> userList) {
    }

    public void onFtpSessionStart(int mediaId, String serverIp, String username, String filePath, boolean overwrite, String ftpUsername, int ftpPort) {
    }

    public void onFtpSessionStop(int mediaId) {
    }

    public void onTribunePlay(int miliseconds) {
    }

    public void onAudioFocusGain() {
    }

    public void onAudioFocusLost() {
    }

    public void onMessageTxStats(float periodTxCount) {
    }
}
