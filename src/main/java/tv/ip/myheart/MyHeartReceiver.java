package tv.ip.myheart;

import tv.ip.myheart.core.MyEngine;

/**
 * The receiving side of the engine: which media the user receives from the channel.
 */
public class MyHeartReceiver {

    private final MyEngine engine;

    public MyHeartReceiver(MyEngine engine) {
        this.engine = engine;
    }

    public boolean setAudioRx(boolean enabled) {
        return engine.requestSetAudioRx(enabled);
    }

    public boolean setVideoRx(boolean enabled) {
        return engine.requestSetVideoRx(enabled);
    }

    /** Receives the stream of one media id. */
    public boolean selectMediaIdRx(int mediaId) {
        return engine.requestSelectMediaIdRx(mediaId);
    }
}
