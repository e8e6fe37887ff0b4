/*
 * Plain stand-in for the User Messaging Platform's consent information. With no consent server
 * and no ad network here, an update always completes with the status "not required"; the status
 * is kept on this device, so a later launch knows it before its own update completes.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    // Values of the platform's consent status: 0 unknown, 1 not required, 2 required, 3 obtained.
    private static final int UNKNOWN = 0;
    private static final int NOT_REQUIRED = 1;
    private static final int OBTAINED = 3;

    private static final String KEY_STATUS = "consent_status";

    private final SharedPreferences preferences;

    ConsentInformation(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
    }

    /**
     * Answers later on the main thread, as the platform does after its request. Nothing here can
     * fail, so the failure listener is never called.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess,
            OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            preferences.edit().putInt(KEY_STATUS, NOT_REQUIRED).apply();
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public int getConsentStatus() {
        return preferences.getInt(KEY_STATUS, UNKNOWN);
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == NOT_REQUIRED || status == OBTAINED;
    }
}
