package ads;

import android.app.Activity;

import com.google.android.gms.ads.InterstitialAd;
import com.pridedex.voicerecorder.R;

import app.license.AppPreferences;

/**
 * A full-screen AdMob ad that MainActivity shows in place of a rating prompt. It loads only while
 * the ads are on (not removed by a purchase) and started; one that can't load is never ready.
 */
public class InterstitialManager {
    private final Activity activity;
    private InterstitialAd interstitial;

    public InterstitialManager(Activity activity) {
        this.activity = activity;
    }

    private boolean adsRemoved() {
        return new AppPreferences(activity).shouldShowAds();
    }

    public void prepare() {
        if (adsRemoved() || !AdsManager.getInstance(activity).isStarted()) return;
        if (interstitial == null) {
            interstitial = new InterstitialAd(activity);
            interstitial.setAdUnitId(activity.getString(R.string.admob_interstitial_unit_id));
        }
        if (!interstitial.isLoaded() && !interstitial.isLoading()) {
            interstitial.loadAd(AdsManager.getInstance(activity).newRequest());
        }
    }

    public boolean isReady() {
        return interstitial != null && interstitial.isLoaded() && !adsRemoved();
    }

    public void show(Activity activity) {
        if (isReady()) interstitial.show();
    }
}
