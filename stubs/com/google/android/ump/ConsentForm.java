/*
 * Plain stand-in for the User Messaging Platform's consent form. No form is shown here; only its
 * dismissal listener is used.
 */
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
