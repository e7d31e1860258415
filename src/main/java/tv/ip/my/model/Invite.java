package tv.ip.my.model;

/**
 * A notification that came by push or from the pending list: a call (audio or video), a live
 * broadcast of someone followed, or a new follower. The incoming call screen and the notification
 * list read them from the invites table.
 */
public class Invite {
    public static final int TYPE_LIVE = 1;
    public static final int TYPE_AUDIO_CALL = 2;
    public static final int TYPE_VIDEO_CALL = 3;
    public static final int TYPE_FRIEND = 4;

    public static final int STATUS_NEW = 0;
    public static final int STATUS_VIEWED = 1;
    /** A call that was cancelled before it was answered. */
    public static final int STATUS_MISSED = 2;
    public static final int STATUS_READ = 3;

    private final String id;
    private final int type;
    private final String source;
    private final String sourceName;
    private final String channel;
    private final String password;
    private final String topic;
    private final String groupId;
    private final long timestamp;
    private final int status;

    public Invite(String id, int type, String source, String sourceName, String channel, String password,
                  String topic, String groupId, long timestamp, int status) {
        this.id = id;
        this.type = type;
        this.source = source;
        this.sourceName = sourceName;
        this.channel = channel;
        this.password = password;
        this.topic = topic;
        this.groupId = groupId;
        this.timestamp = timestamp;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    /** TYPE_LIVE, TYPE_AUDIO_CALL, TYPE_VIDEO_CALL or TYPE_FRIEND. */
    public int getType() {
        return type;
    }

    /** The nick of who called, went live or followed. */
    public String getSource() {
        return source;
    }

    public String getSourceName() {
        return sourceName;
    }

    /** The channel to enter; "" when there is none (a follower). */
    public String getChannel() {
        return channel;
    }

    public String getPassword() {
        return password;
    }

    public String getTopic() {
        return topic;
    }

    public boolean isGroup() {
        return groupId != null && !groupId.isEmpty();
    }

    public String getGroupId() {
        return groupId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getStatus() {
        return status;
    }
}
