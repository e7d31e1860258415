package tv.ip.my.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import tv.ip.my.R;
import tv.ip.my.activities.MyImageViewActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChatMessage;
import tv.ip.platform.NotificationParams;

/**
 * Helpers for the chat and list texts.
 */
public class ChatUtils {

    /** text with every case-insensitive match of filter in color; text as is for an empty filter. */
    public static CharSequence applyHighlight(String text, String filter, int color) {
        if (text == null) {
            return "";
        }
        SpannableString spannable = new SpannableString(text);
        if (filter == null || filter.isEmpty()) {
            return spannable;
        }
        String lowerText = text.toLowerCase(Locale.getDefault());
        String lowerFilter = filter.toLowerCase(Locale.getDefault());
        int start = lowerText.indexOf(lowerFilter);
        while (start >= 0 && lowerFilter.length() > 0) {
            int end = Math.min(start + lowerFilter.length(), text.length());
            spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = lowerText.indexOf(lowerFilter, end);
        }
        return spannable;
    }

    private static final int[] MEDIA_LABELS = {0, R.string.chat_image, R.string.chat_audio, R.string.chat_video, R.string.chat_document};

    /** The text of a message; of a media message, its kind and file name, and whether a tap fetches it. */
    public static String messageText(Context context, ChatMessage message) {
        if (message.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_TEXT.ordinal()) {
            return message.getText();
        }
        String text = context.getString(MEDIA_LABELS[message.getType()]) + ": " + message.getText();
        return message.wasDownloaded() || message.getMediaUrl() == null ? text
                : text + "\n" + context.getString(R.string.chat_tap_to_download);
    }

    /**
     * A tap on a media message: fetches its file, or opens it, an image or a video in
     * MyImageViewActivity, a document in the system's viewer through the FileProvider. Answers false
     * for a downloaded audio, which the chat plays itself.
     */
    public static boolean openMedia(Context context, ChatMessage message) {
        if (!message.wasDownloaded()) {
            if (message.getMediaUrl() != null) {
                AppController.getInstance().downloadMedia(message);
            }
            return true;
        }
        String path = message.getMediaPath();
        NotificationParams.NotificationMediaType type = NotificationParams.NotificationMediaType.fromInt(message.getType());
        if (type == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_AUDIO) {
            return false;
        }
        if (type == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_IMAGE
                || type == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_VIDEO) {
            context.startActivity(new Intent(context, MyImageViewActivity.class).putExtra("IMAGE_FILE_URI", path)
                    .putExtra("mime", type == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_IMAGE
                            ? "image/*" : "video/*"));
            return true;
        }
        Uri uri = FileProvider.getUriForFile(context, "tv.ip.cnmebox.fileprovider", new File(path));
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime == null ? "*/*" : mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.chat_no_viewer, Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
