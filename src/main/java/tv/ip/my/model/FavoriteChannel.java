package tv.ip.my.model;

/**
 * A favourite channel: the channel of a user that the signed-in user follows.
 */
public class FavoriteChannel {
    private final String channel;
    private final String nick;
    private final String name;
    private final String avatarId;

    public FavoriteChannel(String channel, String nick, String name, String avatarId) {
        this.channel = channel;
        this.nick = nick;
        this.name = name;
        this.avatarId = avatarId;
    }

    public String getChannel() {
        return channel;
    }

    /** The owner of the channel. */
    public String getNick() {
        return nick;
    }

    public String getName() {
        return name;
    }

    public String getAvatarId() {
        return avatarId;
    }
}
