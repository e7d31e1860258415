package tv.ip.myheart;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.ip.myheart.core.MyEngine;

/**
 * The sending side of the engine: the transmission profiles and the start and stop of the
 * user's own transmission.
 */
public class MyHeartTransmissor {

    private final MyEngine engine;

    public MyHeartTransmissor(MyEngine engine) {
        this.engine = engine;
    }

    /** A transmission profile of the engine: the picture size, frame rate and bit rate it sends. */
    public static class Profile {
        private final int index;
        private final int width;
        private final int height;
        private final int fps;
        private final int bitrate;

        public Profile(int index, int width, int height, int fps, int bitrate) {
            this.index = index;
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.bitrate = bitrate;
        }

        public int getIndex() {
            return index;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getFps() {
            return fps;
        }

        /** In kbit/s. */
        public int getBitrate() {
            return bitrate;
        }

        /** e.g. "640x360 25fps 800kbps". */
        public String getName() {
            return String.format(Locale.ENGLISH, "%dx%d %dfps %dkbps", width, height, fps, bitrate);
        }
    }

    public Profile getProfile(int index) {
        if (!engine.profileExist(index)) {
            return null;
        }
        return new Profile(index, engine.profileVideoWidth(index), engine.profileVideoHeight(index),
                engine.profileVideoFps(index), engine.profileBitrate(index));
    }

    public List<Profile> getProfiles() {
        List<Profile> profiles = new ArrayList<>();
        for (int i = 0; engine.profileExist(i); i++) {
            profiles.add(getProfile(i));
        }
        return profiles;
    }

    /** The profile sent now, which the engine may lower on a poor network. */
    public Profile getCurrentProfile() {
        return getProfile(engine.currentProfile());
    }

    public boolean selectProfile(Profile profile) {
        return engine.selectProfile(profile.getIndex());
    }

    public void startTx() {
        engine.startTx();
    }

    public void stopTx() {
        engine.stopTx();
    }

    public boolean isRunningTx() {
        return engine.isRunningTx();
    }
}
