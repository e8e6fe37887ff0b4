package c5;

import android.app.Activity;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.pridedex.voicerecorder.R;

/**
 * A Meta Audience Network banner, for devices where AdMob can't run (see Session.useBanner).
 */
public class FallbackAdContainer extends AdContainer {
    private AdView adView;

    public FallbackAdContainer(Activity activity, FrameLayout frame) {
        super(activity, frame);
    }

    @Override
    public void load() {
        AdView banner = new AdView(activity, activity.getString(R.string.audience_network_placement_id),
                AdSize.BANNER_HEIGHT_50);
        AdListener listener = new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                show(banner);
            }

            @Override
            public void onError(Ad ad, AdError error) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };
        adView = banner;
        banner.loadAd(banner.buildLoadAdConfig().withAdListener(listener).build());
    }

    /** The Meta banner has no pause. */
    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroy() {
        if (adView != null) {
            frame.removeView(adView);
            adView.destroy();
            adView = null;
        }
    }
}
