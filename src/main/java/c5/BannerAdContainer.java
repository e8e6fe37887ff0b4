package c5;

import android.app.Activity;
import android.widget.FrameLayout;

import app.ads.BannerAdLoader;

/**
 * The record screen's AdMob banner (app.ads.BannerAdLoader under the name RecordFragment uses).
 */
public class BannerAdContainer extends BannerAdLoader {

    public BannerAdContainer(Activity activity, FrameLayout frame) {
        super(activity, frame);
    }
}
