package tv.ip.my.model;

/**
 * A user in the current channel, as the chat server lists them (user list, media state, ban
 * list), with what the app knows of them locally (name, avatar, private messages).
 */
public class ChannelUser {
    private final String nickname;
    private String name;
    private String avatarId;
    private boolean irmUser;
    private boolean hasPrivateMessage;
    private boolean hasUnreadPrivateMessage;
    private boolean owner;
    private boolean operator;
    private boolean mediaVoice;
    private boolean mediaVoiceRequest;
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

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public boolean isOperator() {
        return operator;
    }

    public void setOperator(boolean operator) {
        this.operator = operator;
    }

    /** Holds the channel's voice (+v). */
    public boolean isMediaVoice() {
        return mediaVoice;
    }

    public void setMediaVoice(boolean mediaVoice) {
        this.mediaVoice = mediaVoice;
    }

    /** Raised the hand to transmit. */
    public boolean isMediaVoiceRequest() {
        return mediaVoiceRequest;
    }

    public void setMediaVoiceRequest(boolean mediaVoiceRequest) {
        this.mediaVoiceRequest = mediaVoiceRequest;
    }

    public boolean isTxEnabled() {
        return txEnabled;
    }

    public void setTxEnabled(boolean txEnabled) {
        this.txEnabled = txEnabled;
    }

    /** The id of the user's stream; 0 when not transmitting. */
    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    /** The id of the user's screen-sharing stream; 0 when none. */
    public int getAppSharingId() {
        return appSharingId;
    }

    public void setAppSharingId(int appSharingId) {
        this.appSharingId = appSharingId;
    }
}
