package tv.ip.myheart.videocompressor;

/**
 * The video transcoder's outcomes.
 */
public class MediaController {

    /**
     * How a finished session left the video. With no video encoder here, the stream is always
     * kept as it came (COPIED).
     */
    public enum TranscoderStatus {
        COPIED
    }
}
