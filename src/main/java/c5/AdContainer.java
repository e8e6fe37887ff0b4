package c5;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame of the screen that shows one ad network's ad. The ad is requested on the main thread;
 * the frame shows it once it has loaded, and an ad that can't load leaves the frame as it is.
 */
public abstract class AdContainer implements AdManager {
    protected final Activity activity;
    protected final FrameLayout frame;

    protected AdContainer(Activity activity, FrameLayout frame) {
        this.activity = activity;
        this.frame = frame;
    }

    public abstract void load();

    protected void show(View ad) {
        frame.removeAllViews();
        frame.addView(ad);
        frame.setVisibility(View.VISIBLE);
    }
}
