package tv.ip.my.model;

/**
 * A chat group as the local database keeps it. A locked group takes no new messages or members.
 */
public class Group {
    private final String id;
    private String name;
    private boolean locked;

    public Group(String id, String name, boolean locked) {
        this.id = id;
        this.name = name;
        this.locked = locked;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
