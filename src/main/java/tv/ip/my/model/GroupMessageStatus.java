/*
 * Records one group member's delivery of one of my group messages. The group id, seq, member nick,
 * status and both times are fixed when it is built. The member's display name and the list-header
 * fields are set afterwards through their setters.
 */
package tv.ip.my.model;

/**
 * Whether one member of a group received or read one of my group messages, and when.
 */
public class GroupMessageStatus {
    private final String groupId;
    private final long seq;
    private final String nick;
    private final int status;
    private final long tsReceived;
    private final long tsRead;
    /**
     * Display state with no constructor argument: name and txtHeader stay null and hasHeader stays
     * false until their setters run, so list code must allow for null.
     */
    private String name;
    private boolean hasHeader;
    private String txtHeader;

    public GroupMessageStatus(String groupId, long seq, String nick, int status, long tsReceived, long tsRead) {
        this.groupId = groupId;
        this.seq = seq;
        this.nick = nick;
        this.status = status;
        this.tsReceived = tsReceived;
        this.tsRead = tsRead;
    }

    public String getGroupId() {
        return groupId;
    }

    public long getSeq() {
        return seq;
    }

    public String getNick() {
        return nick;
    }

    /** A NotificationParams.NotificationStatus ordinal: DELIVERED or READ. */
    public int getStatus() {
        return status;
    }

    /** ms */
    public long getTsReceived() {
        return tsReceived;
    }

    /** ms; 0 while not read. */
    public long getTsRead() {
        return tsRead;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean hasHeader() {
        return hasHeader;
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    public String getTxtHeader() {
        return txtHeader;
    }

    public void setTxtHeader(String txtHeader) {
        this.txtHeader = txtHeader;
    }
}
