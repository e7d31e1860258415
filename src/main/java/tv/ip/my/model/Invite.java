package tv.ip.my.model;

/**
 * An invitation received from another user: to a live channel or to a call, as the services
 * pushed it. The invite names the channel to enter, with its password and topic.
 */
public class Invite {
    /** An invitation to watch a live channel. */
    public static final int TYPE_LIVE = 1;
    public static final int TYPE_AUDIO_CALL = 2;
    public static final int TYPE_VIDEO_CALL = 3;

    public static final int STATUS_NEW = 0;
    /** Answered, rejected or opened: nothing more to do. */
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
    private int status;
    private boolean viewed;

    public Invite(String id, int type, String source, String sourceName, String channel, String password,
                  String topic, String groupId, long timestamp, int status, boolean viewed) {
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
        this.viewed = viewed;
    }

    public String getId() {
        return id;
    }

    /** TYPE_LIVE, TYPE_AUDIO_CALL or TYPE_VIDEO_CALL. */
    public int getType() {
        return type;
    }

    /** The nick of the user who invited. */
    public String getSource() {
        return source;
    }

    public String getSourceName() {
        return sourceName;
    }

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
        return groupId != null;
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

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isViewed() {
        return viewed;
    }
}
