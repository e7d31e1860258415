package tv.ip.my.model;

/**
 * A user as the lists and the local database keep it: nick, name and avatar, the relations with
 * the signed-in user, and the display state of a list row (type, header, selection, distance).
 */
public class MyUser {
    private String nick;
    private String name;
    private String avatarId;
    private long timestamp;
    private boolean group;
    private int type;
    private boolean selected;
    private boolean hasHeader;
    private boolean irmUser;
    private double distance;
    private boolean follower;
    private boolean following;
    private boolean blocked;
    private boolean chatting;

    public MyUser() {
    }

    public MyUser(String nick) {
        this.nick = nick;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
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

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** A conversation row that stands for a group; the nick is then the group id. */
    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    /** The row kind in the user lists: 1 a contact, 2 a conversation. */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean hasHeader() {
        return hasHeader;
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    /** A user known only to the chat server: the services have no profile for it. */
    public boolean isIrmUser() {
        return irmUser;
    }

    public void setIrmUser(boolean irmUser) {
        this.irmUser = irmUser;
    }

    /** The distance from the signed-in user in km. */
    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /** The user follows the signed-in user. */
    public boolean isFollower() {
        return follower;
    }

    public void setFollower(boolean follower) {
        this.follower = follower;
    }

    /** The signed-in user follows this user. */
    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    /** The signed-in user blocked this user. */
    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /** The signed-in user has a conversation with this user. */
    public boolean isChatting() {
        return chatting;
    }

    public void setChatting(boolean chatting) {
        this.chatting = chatting;
    }
}
