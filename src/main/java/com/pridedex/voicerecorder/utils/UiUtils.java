package com.pridedex.voicerecorder.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.util.Locale;

/**
 * Small view helpers of the record screen.
 */
public class UiUtils {

    /**
     * Fades the view in, or out to INVISIBLE so the layout keeps its place.
     */
    public static void fadeVisibility(View view, boolean visible) {
        view.animate().cancel();
        if (visible == (view.getVisibility() == View.VISIBLE)) {
            if (visible) view.animate().alpha(1f).setDuration(200).start();
            return;
        }
        if (visible) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(200).start();
        } else {
            view.animate().alpha(0f).setDuration(200)
                    .withEndAction(() -> view.setVisibility(View.INVISIBLE)).start();
        }
    }

    /**
     * mm:ss.d, with the hours in front from an hour on: 65432 ms gives "01:05.4".
     */
    public static String formatDuration(long ms) {
        long seconds = ms / 1000;
        int tenths = (int) (ms % 1000 / 100);
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d.%d", seconds / 3600, seconds / 60 % 60, seconds % 60, tenths);
        }
        return String.format(Locale.US, "%02d:%02d.%d", seconds / 60, seconds % 60, tenths);
    }

    /**
     * Cross-fades the button to the new image; the same image stays without a fade.
     */
    public static void swapImage(ImageView view, Drawable drawable) {
        Drawable current = view.getDrawable();
        view.animate().cancel();
        if (current != null && drawable != null && current.getConstantState() == drawable.getConstantState()) {
            view.animate().alpha(1f).setDuration(100).start();
            return;
        }
        view.animate().alpha(0f).setDuration(100).withEndAction(() -> {
            view.setImageDrawable(drawable);
            view.animate().alpha(1f).setDuration(100).start();
        }).start();
    }
}
