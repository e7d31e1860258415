package tv.ip.my.model;

import tv.ip.platform.NotificationParams;

/**
 * A chat message, of a channel or a private conversation.
 */
public class ChatMessage {
    private final boolean channelMessage;
    private final boolean myMessage;
    private final int type;

    public ChatMessage(NotificationParams params) {
        this.channelMessage = params.getConferenceId() != null;
        this.myMessage = params.isMyMessage();
        this.type = params.getMediaType();
    }

    public boolean isChannelMessage() {
        return channelMessage;
    }

    public boolean isMyMessage() {
        return myMessage;
    }

    /** A NotificationParams.NotificationMediaType ordinal. */
    public int getType() {
        return type;
    }

    private long seq;
    private String targetUser;
    private boolean downloaded;
    private boolean failedDownload;

    /** The message's sequence number in its conversation. */
    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    /** The channel of a channel message, or the other user of a private one. */
    public String getTargetUser() {
        return targetUser;
    }

    public void setTargetUser(String targetUser) {
        this.targetUser = targetUser;
    }

    public boolean wasDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean wasDownloadFailed() {
        return failedDownload;
    }

    public void setFailedDownload(boolean failedDownload) {
        this.failedDownload = failedDownload;
    }
}
