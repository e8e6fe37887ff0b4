package c5;

import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame of the screen that shows one ad network's ad. The ad is requested on the main thread;
 * the frame shows it once it has loaded, and an ad that can't load leaves the frame as it is.
 */
public interface AdContainer extends AdManager {

    void load();

    static void show(FrameLayout frame, View ad) {
        frame.removeAllViews();
        frame.addView(ad);
        frame.setVisibility(View.VISIBLE);
    }
}
