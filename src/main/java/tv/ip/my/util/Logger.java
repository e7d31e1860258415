/*
 * Logging that writes each message to logcat at debug level and appends it, with a millisecond
 * timestamp and tag, to one HTML file on external storage, which getFileContent reads back and
 * clearLog deletes. The reading, writing and deleting methods are synchronized on the class, so an
 * append, a read and a delete never interleave.
 */
package tv.ip.my.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the app log to logcat and to the log file that LogActivity shows and shares
 * (cnmeBox/log.html on the external storage).
 */
public class Logger {
    private static final String TAG = "Logger";

    private static File getLogFile() {
        return new File(Environment.getExternalStorageDirectory(), "cnmeBox/log.html");
    }

    public static synchronized void log(String tag, String msg) {
        Log.d(tag, msg);
        File file = getLogFile();
        // Creates the cnmeBox folder on the first write; the FileWriter opens in append mode, so
        // the file keeps growing until clearLog deletes it.
        file.getParentFile().mkdirs();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            // Only the message is HTML-escaped, so a "<" or "&" in it shows as text; each entry
            // ends with "<br>" so entries break into lines when the file is shown as HTML.
            writer.write(time + " " + tag + ": " + TextUtils.htmlEncode(msg) + "<br>\n");
        } catch (IOException e) {
            Log.e(TAG, "log: " + e.getMessage());
        }
    }

    public static void logException(Throwable e) {
        log(TAG, Log.getStackTraceString(e));
    }

    public static synchronized String getFileContent() {
        File file = getLogFile();
        if (!file.exists()) {
            // A file that was never written or was cleared reads as an empty string, the same as a
            // failed read.
            return "";
        }
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "getFileContent: " + e.getMessage());
            return "";
        }
    }

    public static synchronized void clearLog() {
        getLogFile().delete();
    }
}
