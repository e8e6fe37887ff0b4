package com.pridedex.voicerecorder.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * Text helpers of the screens: links in a text that open when tapped, a price that stands out,
 * the player's time labels.
 */
public final class TextFormatUtils {

    private TextFormatUtils() {
    }

    /**
     * Makes the links of the view's text (the {@code <a href>} of its string resource) open when
     * tapped, drawn without an underline.
     */
    public static void linkify(TextView view) {
        Spannable text = new SpannableString(view.getText());
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new Utils.URLSpanNoUnderline(span.getURL()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(text);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** The same as {@link #linkify(TextView)}, under the name the subscription screen uses. */
    public static void applyLinkStyle(TextView view) {
        linkify(view);
    }

    /** The same as {@link #linkify(TextView)}, under the name the account and ads screens use. */
    public static void formatText(TextView view) {
        linkify(view);
    }

    /** The text with the price in it set in bold. */
    public static CharSequence formatPrice(String text, String price) {
        SpannableString result = new SpannableString(text);
        int start = price.isEmpty() ? -1 : text.indexOf(price);
        if (start >= 0) {
            result.setSpan(new StyleSpan(Typeface.BOLD), start, start + price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /** Seconds as mm:ss, with the hours in front from an hour on: 3725 gives "1:02:05". */
    public static String formatDuration(int seconds) {
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** The same as {@link #formatDuration(int)}, under the name the waveform's time ruler uses. */
    public static String format(int seconds) {
        return formatDuration(seconds);
    }

    /** Nudges a pressed skip button a few dp the way it skips (forward: to the end) and back. */
    public static void animatePress(View view, boolean forward) {
        float shift = 4 * view.getResources().getDisplayMetrics().density * (forward ? 1 : -1);
        view.animate().cancel();
        view.animate().translationX(shift).setDuration(80)
                .withEndAction(() -> view.animate().translationX(0).setDuration(80).start()).start();
    }
}
