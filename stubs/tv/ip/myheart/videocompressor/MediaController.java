// Stand-in for the video compressor library's MediaController (part of the VideoCompressor
// stand-in), as no video encoder runs here: its only outcome is a video kept as it came.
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
