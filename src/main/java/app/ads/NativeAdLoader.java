package app.ads;

import android.app.Activity;

import ads.AdsManager;
import c5.AdContainer;
import c5.AdManager;

/**
 * Loads the ad of a screen's ad slot (native_container) into its container. It may be made off
 * the main thread, as RecordFragment does; the ad is requested on the main thread, and only once
 * the ads have been started after consent (AdsManager.loadAds).
 */
public class NativeAdLoader implements AdManager {
    private final Activity activity;
    private final AdContainer container;
    private boolean destroyed;

    public NativeAdLoader(Activity activity, AdContainer container) {
        this.activity = activity;
        this.container = container;
    }

    public void load() {
        if (!AdsManager.getInstance(activity).isStarted()) return;
        activity.runOnUiThread(() -> {
            if (!destroyed && !activity.isFinishing()) container.load();
        });
    }

    @Override
    public void pause() {
        container.pause();
    }

    @Override
    public void resume() {
        container.resume();
    }

    @Override
    public void destroy() {
        destroyed = true;
        container.destroy();
    }
}
