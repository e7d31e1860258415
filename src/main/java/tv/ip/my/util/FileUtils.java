package tv.ip.my.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tv.ip.platform.chat.utils.ImageUtils;

/**
 * The app's folders on the external storage, and copies of shared or picked content into them.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /** The folder of the videos copied and compressed for the cloud-stream library. */
    public static String getCloudStreamMediaExternalPath(Context ctx) {
        return makeDir(new File(ctx.getExternalFilesDir(null), "cloudstream"));
    }

    /** The folder of the images the app saves (crops, resized shares). */
    public static String getImageExternalPath(Context ctx) {
        return makeDir(new File(ctx.getExternalFilesDir(null), "images"));
    }

    /** Copies the content at source into dirPath/fileName; null when it cannot be copied. */
    public static File saveTempFile(String fileName, Context ctx, Uri source, String dirPath) {
        File dir = new File(dirPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, new File(fileName).getName());
        return copy(ctx, source, file) ? file : null;
    }

    /** Copies the content at uri into the app's cache as fileName; null when it cannot be copied. */
    public static File createTempFileFromUri(Context ctx, Uri uri, String fileName) {
        File file = new File(ctx.getCacheDir(), new File(fileName).getName());
        return copy(ctx, uri, file) ? file : null;
    }

    /**
     * Saves the image at path, scaled down to fit maxWidth x maxHeight, as a JPEG in the images
     * folder named after nick; answers the new file's path, or null.
     */
    public static String saveResizedImage(Context ctx, String path, int maxWidth, int maxHeight, String nick) {
        Bitmap bitmap = ImageUtils.decodeSampledBitmapFromFile(path, maxWidth, maxHeight);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        File file = new File(getImageExternalPath(ctx), nick + "_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return file.getAbsolutePath();
            }
        } catch (IOException e) {
            Log.e(TAG, "saveResizedImage: " + e.getMessage());
        }
        file.delete();
        return null;
    }

    /** The duration of a media file in seconds; 0 when unknown. */
    public static long getMediaDuration(Context ctx, File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return millis == null ? 0 : Long.parseLong(millis) / 1000;
        } catch (RuntimeException e) {
            Log.e(TAG, "getMediaDuration: " + e.getMessage());
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing was opened.
            }
        }
    }

    private static String makeDir(File dir) {
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    private static boolean copy(Context ctx, Uri source, File target) {
        try (InputStream in = ctx.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return false;
            }
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "copy " + source + ": " + e.getMessage());
            target.delete();
            return false;
        }
    }
}
