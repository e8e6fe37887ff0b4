package ads;

import android.content.Context;
import android.os.Bundle;

import com.facebook.ads.AudienceNetworkAds;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import app.license.AppPreferences;

/**
 * The app's ads as a whole. MainActivity starts them once consent allows ads and AdMob is
 * initialised; until then no ad slot requests an ad.
 */
public class AdsManager {
    private static AdsManager instance;
    private final Context context;
    private volatile boolean started;

    private AdsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AdsManager getInstance(Context context) {
        if (instance == null) instance = new AdsManager(context);
        return instance;
    }

    /** Starts the fallback network too, and lets the ad slots load their ads. */
    public void loadAds() {
        AudienceNetworkAds.initialize(context);
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    /** An AdMob request that follows the user's consent choice: non-personalised ads if asked. */
    public AdRequest newRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (new AppPreferences(context).isAdsNotPersonalized()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }
}
