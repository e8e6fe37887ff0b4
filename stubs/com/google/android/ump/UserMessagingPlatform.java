/*
 * Plain stand-in for Google's User Messaging Platform (consent) entry point. There is no consent
 * server and no ad network here, so no consent form is ever needed or shown.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    /**
     * A form is required only when the status says so, and it never does here: the listener
     * hears at once that the form was dismissed without an error.
     */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
