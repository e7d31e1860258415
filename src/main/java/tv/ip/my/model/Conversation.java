package tv.ip.my.model;

/**
 * One private or group conversation of the conversation list: with whom, its last message and how
 * many received messages are still unread.
 */
public class Conversation {
    private final String targetUser;
    private final boolean group;
    private final String name;
    private final long timestamp;
    private final int unreadCount;
    private final ChatMessage lastMessage;

    public Conversation(String targetUser, boolean group, String name, long timestamp, int unreadCount,
                        ChatMessage lastMessage) {
        this.targetUser = targetUser;
        this.group = group;
        this.name = name;
        this.timestamp = timestamp;
        this.unreadCount = unreadCount;
        this.lastMessage = lastMessage;
    }

    /** The other user's nick, or the group id. */
    public String getTargetUser() {
        return targetUser;
    }

    public boolean isGroup() {
        return group;
    }

    /** The name shown, or null when only the nick (or group id) is known. */
    public String getName() {
        return name;
    }

    /** The time of the last message, in ms. */
    public long getTimestamp() {
        return timestamp;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /** Null for a conversation without messages yet. */
    public ChatMessage getLastMessage() {
        return lastMessage;
    }
}
