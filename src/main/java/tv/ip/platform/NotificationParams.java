package tv.ip.platform;

/**
 * One event that the controllers hand to the screens: a chat or control message, or the answer of a
 * server request, with its type.
 */
public class NotificationParams {

    public enum NotificationType {
    NOTIFICATION_CHAT,
    NOTIFICATION_CTCP,
    NOTIFICATION_QUIZ,
    NOTIFICATION_REG_DESKTOP,
    NOTIFICATION_CHANNEL_SETUP,
    NOTIFICATION_GET_CHANNEL_PROFILE,
    NOTIFICATION_SET_FOLLOW,
    NOTIFICATION_SET_UNFOLLOW,
    NOTIFICATION_QUERY_USER,
    NOTIFICATION_GET_USER_RELATIONS_FROM,
    NOTIFICATION_GET_PRIVACY_SETTINGS,
    NOTIFICATION_SET_PRIVACY_SETTINGS,
    NOTIFICATION_UPLOAD_FILE,
    NOTIFICATION_SET_AVATAR_ID,
    NOTIFICATION_SET_GROUP_AVATAR_ID,
    NOTIFICATION_MAS_REQUEST,
    NOTIFICATION_SET_PUSH_TOKEN,
    NOTIFICATION_GET_PENDING_MESSAGES,
    NOTIFICATION_SET_BLOCK,
    NOTIFICATION_SET_UNBLOCK,
    NOTIFICATION_GET_GROUP_PROFILE
}

    /** Stored by ordinal: keep the order. */
    public enum NotificationStatus {
        NOTIFICATION_STATUS_NONE,
        NOTIFICATION_STATUS_SENT,
        NOTIFICATION_STATUS_DELIVERED,
        NOTIFICATION_STATUS_READ,
        NOTIFICATION_STATUS_SNDERROR
    }

    /** The values of ChatMessage.getType(), by ordinal. */
    public enum NotificationMediaType {
        NOTIFICATION_MEDIA_TYPE_TEXT,
        NOTIFICATION_MEDIA_TYPE_IMAGE,
        NOTIFICATION_MEDIA_TYPE_AUDIO,
        NOTIFICATION_MEDIA_TYPE_VIDEO,
        NOTIFICATION_MEDIA_TYPE_FILE;

        public static NotificationMediaType fromInt(int value) {
            NotificationMediaType[] values = values();
            return (value >= 0 && value < values.length) ? values[value] : NOTIFICATION_MEDIA_TYPE_TEXT;
        }

        /** The type of a file of that mime type: an image, audio or video, else a document. */
        public static NotificationMediaType fromMime(String mime) {
            String kind = mime == null ? "" : mime;
            return kind.startsWith("image/") ? NOTIFICATION_MEDIA_TYPE_IMAGE : kind.startsWith("audio/")
                    ? NOTIFICATION_MEDIA_TYPE_AUDIO : kind.startsWith("video/") ? NOTIFICATION_MEDIA_TYPE_VIDEO
                    : NOTIFICATION_MEDIA_TYPE_FILE;
        }
    }

    public enum ChannelLeftReason {
        CHANNEL_LEFT_REASON_PART,
        CHANNEL_LEFT_REASON_KICK,
        CHANNEL_LEFT_REASON_KILL
    }

    private NotificationType type;
    private String from;
    private String text;
    private String conferenceId;
    private int mediaType;
    private boolean myMessage;

    public NotificationParams(NotificationType type) {
        this.type = type;
    }

    public NotificationType getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The channel of a channel message; null for a private one. */
    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public boolean isMyMessage() {
        return myMessage;
    }

    private String mediaUrl;

    /** The file of a media message on the content server; null for a text. */
    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public void setMyMessage(boolean myMessage) {
        this.myMessage = myMessage;
    }

    private long seq;
    private boolean notice;
    private boolean groupMessage;
    private long timestamp;

    /** The sender's sequence number of a chat message, or the one a CTCP (e.g. PRIVMSGERROR) refers to. */
    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    /** A notice (e.g. a channel greeting), shown even though it has no conference id. */
    public boolean isNotice() {
        return notice;
    }

    public void setNotice(boolean notice) {
        this.notice = notice;
    }

    public boolean isGroupMessage() {
        return groupMessage;
    }

    public void setGroupMessage(boolean groupMessage) {
        this.groupMessage = groupMessage;
    }

    /** When the server received it, in ms. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    private String groupId;

    /** The group of a group message; getFrom() is then the member who wrote it. */
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    private String nick;

    private String password;

    /** The credentials an answer carries (e.g. the desktop login). */
    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
