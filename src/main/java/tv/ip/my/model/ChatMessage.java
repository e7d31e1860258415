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
}
