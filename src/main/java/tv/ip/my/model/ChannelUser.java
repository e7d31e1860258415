package tv.ip.my.model;

/**
 * A user present in a channel, as the channel screen lists it: the nick the server gives, the
 * name and avatar kept in the database, private-message marks and the media state (voice,
 * transmission, media ids) that the server's media state carries.
 */
public class ChannelUser {
    private final String nickname;
    private String name;
    private String avatarId;
    private boolean irmUser;
    private boolean hasPrivateMessage;
    private boolean hasUnreadPrivateMessage;
    private boolean mediaVoiceRequest;
    private boolean mediaVoice;
    private boolean txEnabled;
    private int mediaId;
    private int appSharingId;

    public ChannelUser(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(String avatarId) {
        this.avatarId = avatarId;
    }

    public boolean isIrmUser() {
        return irmUser;
    }

    public void setIrmUser(boolean irmUser) {
        this.irmUser = irmUser;
    }

    public boolean hasPrivateMessage() {
        return hasPrivateMessage;
    }

    public void setHasPrivateMessage(boolean hasPrivateMessage) {
        this.hasPrivateMessage = hasPrivateMessage;
    }

    public boolean hasUnreadPrivateMessage() {
        return hasUnreadPrivateMessage;
    }

    public void setHasUnreadPrivateMessage(boolean hasUnreadPrivateMessage) {
        this.hasUnreadPrivateMessage = hasUnreadPrivateMessage;
    }

    public boolean isMediaVoiceRequest() {
        return mediaVoiceRequest;
    }

    public void setMediaVoiceRequest(boolean mediaVoiceRequest) {
        this.mediaVoiceRequest = mediaVoiceRequest;
    }

    public boolean isMediaVoice() {
        return mediaVoice;
    }

    public void setMediaVoice(boolean mediaVoice) {
        this.mediaVoice = mediaVoice;
    }

    public boolean isTxEnabled() {
        return txEnabled;
    }

    public void setTxEnabled(boolean txEnabled) {
        this.txEnabled = txEnabled;
    }

    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public int getAppSharingId() {
        return appSharingId;
    }

    public void setAppSharingId(int appSharingId) {
        this.appSharingId = appSharingId;
    }
}
