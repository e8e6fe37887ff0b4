package c5;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Which ad network this device's ad slots use.
 */
public class Session {
    private static Session instance;
    private final Context context;

    private Session(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Session getInstance(Context context) {
        if (instance == null) instance = new Session(context);
        return instance;
    }

    /**
     * AdMob's banner needs Google Play services; without them (a device of another store) the
     * fallback network's banner shows.
     */
    public boolean useBanner() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
