package tv.ip.my.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.Locale;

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
}
