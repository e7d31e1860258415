package tv.ip.my.cloudStream;

/**
 * The playlist as the server describes it: how many files it holds and its version, which every
 * change raises.
 */
public class Playlist {
    private final int size;
    private final long version;

    public Playlist(int size, long version) {
        this.size = size;
        this.version = version;
    }

    public int getSize() {
        return size;
    }

    public long getVersion() {
        return version;
    }
}
