package c5;

import android.app.Activity;

/**
 * app.ads.NativeAdLoader under the name RecordFragment uses.
 */
public class NativeAdLoader extends app.ads.NativeAdLoader {

    public NativeAdLoader(Activity activity, AdContainer container) {
        super(activity, container);
    }
}
