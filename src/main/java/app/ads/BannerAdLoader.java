package app.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pridedex.voicerecorder.R;

import ads.AdsManager;
import c5.AdContainer;

/**
 * An AdMob banner in a frame of the screen.
 */
public class BannerAdLoader extends AdContainer {
    private AdView adView;

    public BannerAdLoader(Activity activity, FrameLayout frame) {
        super(activity, frame);
    }

    @Override
    public void load() {
        AdView banner = new AdView(activity);
        banner.setAdSize(AdSize.BANNER);
        banner.setAdUnitId(activity.getString(R.string.admob_banner_unit_id));
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                show(banner);
            }
        });
        adView = banner;
        banner.loadAd(AdsManager.getInstance(activity).newRequest());
    }

    @Override
    public void pause() {
        if (adView != null) adView.pause();
    }

    @Override
    public void resume() {
        if (adView != null) adView.resume();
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
