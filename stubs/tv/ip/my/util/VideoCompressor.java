// Stand-in for the video compressor, as no video encoder runs here: it writes the picked video
// unchanged where the compressed one would go, with the callbacks and progress of the real one.
package tv.ip.my.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tv.ip.my.controller.AppController;
import tv.ip.my.model.ClsMedia;
import tv.ip.myheart.videocompressor.MediaController;

/**
 * Prepares a picked video for upload as outputDir/outputName_<time>.mp4, whose absolute path is
 * the session id handed to the callback. There is no video encoder here, so the stream is written
 * as it came (bitrate and maxSize are the targets an encoder would use); the percentage done goes
 * to AppControllerEvents.onCloudStreamUpload under the session id, like an upload's.
 */
public class VideoCompressor extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "VideoCompressor";

    public interface VideoCompressorCallback {
        void startingVideoEncoding(String sessionId);

        void finishVideoEncoding(String sessionId, MediaController.TranscoderStatus transcodeStatus);

        void failedVideoEncoding(String sessionId);

        void canceledVideoEncoding(String sessionId);
    }

    private final VideoCompressorCallback callback;
    private final File source;
    private final File output;
    private final int bitrate;
    private final int maxSize;
    private final ClsMedia progressMedia = new ClsMedia();

    public VideoCompressor(Context ctx, VideoCompressorCallback callback, File source, String outputDir,
                           String outputName, int bitrate, int maxSize) {
        this.callback = callback;
        this.source = source;
        this.output = new File(outputDir, outputName + "_" + System.currentTimeMillis() + ".mp4");
        this.bitrate = bitrate;
        this.maxSize = maxSize;
        progressMedia.setId(output.getAbsolutePath());
    }

    @Override
    protected void onPreExecute() {
        callback.startingVideoEncoding(output.getAbsolutePath());
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (source == null || !source.isFile()) {
            return false;
        }
        Log.d(TAG, "copying " + source + " (no encoder for " + bitrate + " bps, " + maxSize + " px)");
        long total = Math.max(1, source.length());
        long done = 0;
        int lastPercent = -1;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(output)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (isCancelled()) {
                    break;
                }
                out.write(buffer, 0, n);
                done += n;
                int percent = (int) (done * 100 / total);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    publishProgress(percent);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "doInBackground: " + e.getMessage());
            output.delete();
            return false;
        }
        if (isCancelled()) {
            output.delete();
            return false;
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        AppController.getInstance().notifyCloudStreamUpload(progressMedia, values[0]);
    }

    @Override
    protected void onPostExecute(Boolean done) {
        if (done) {
            callback.finishVideoEncoding(output.getAbsolutePath(), MediaController.TranscoderStatus.COPIED);
        } else {
            callback.failedVideoEncoding(output.getAbsolutePath());
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        output.delete();
        callback.canceledVideoEncoding(output.getAbsolutePath());
    }
}
