package tv.ip.my.model;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import tv.ip.my.model.chatAttachments.ChatAttachment;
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
        // a channel message: its sender's seq and its channel, as the channel chat keeps it
        this.seq = params.getSeq();
        this.targetUser = params.getConferenceId();
        this.from = params.getFrom();
        this.text = params.getText();
        this.mediaUrl = params.getMediaUrl();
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

    // A private or group message as kept in the messages table.
    private long seq;
    private long remoteSeq;
    private String targetUser;
    private boolean group;
    private String from;
    private String text;
    private long timestamp;
    private int status;
    private boolean read;
    private String mediaPath;
    private String mediaUrl;
    private boolean failedDownload;
    private int mediaPlayerState;
    private int mediaPlayerProgress;

    /**
     * A stored conversation message. targetUser is the other user's nick, or the group id; from is
     * the writer (my nick for my messages); status a NotificationStatus ordinal; text the file's
     * name in a media message, whose file is at mediaUrl on the content server.
     */
    public ChatMessage(long seq, long remoteSeq, String targetUser, boolean group, String from, String text, int type,
                       long timestamp, int status, boolean myMessage, boolean read, String mediaPath, String mediaUrl) {
        this.channelMessage = false;
        this.myMessage = myMessage;
        this.type = type;
        this.seq = seq;
        this.remoteSeq = remoteSeq;
        this.targetUser = targetUser;
        this.group = group;
        this.from = from;
        this.text = text;
        this.timestamp = timestamp;
        this.status = status;
        this.read = read;
        this.mediaPath = mediaPath;
        this.mediaUrl = mediaUrl;
    }

    /** The local id of the message (the messages table's seq); 0 for a message not kept. */
    public long getSeq() {
        return seq;
    }

    /** The sender's own sequence of a received message, which its acks name. */
    public long getRemoteSeq() {
        return remoteSeq;
    }

    public String getTargetUser() {
        return targetUser;
    }

    public boolean isGroup() {
        return group;
    }

    public String getFrom() {
        return from;
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** A NotificationParams.NotificationStatus ordinal. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isRead() {
        return read;
    }

    /** The local file of an audio, image, video or document message; null while not downloaded. */
    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public boolean wasDownloaded() {
        return mediaPath != null && new java.io.File(mediaPath).exists();
    }

    public boolean wasDownloadFailed() {
        return failedDownload;
    }

    public void setFailedDownload(boolean failedDownload) {
        this.failedDownload = failedDownload;
    }

    /** 0 idle, 1 playing, 2 paused: the audio bubble's state. */
    public int getMediaPlayerState() {
        return mediaPlayerState;
    }

    public void setMediaPlayerState(int mediaPlayerState) {
        this.mediaPlayerState = mediaPlayerState;
    }

    public int getMediaPlayerProgress() {
        return mediaPlayerProgress;
    }

    public void setMediaPlayerProgress(int mediaPlayerProgress) {
        this.mediaPlayerProgress = mediaPlayerProgress;
    }

    /** The view of this message as a chat bubble, whose actions go to chatFragment. */
    public ChatAttachment getChatAttachment(Context context, IChatFragment chatFragment) {
        return new ChatAttachment(context, chatFragment, this);
    }

    /** The views of one bubble; the audio ones are handed to AudioPlayer. */
    public static class ChatViewHolder {
        public TextView from;
        public TextView text;
        public TextView time;
        public TextView status;
        public ImageButton btnPlay;
        public SeekBar progress;
        public TextView duration;
    }

    private boolean downloaded;

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public void setTargetUser(String targetUser) {
        this.targetUser = targetUser;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
