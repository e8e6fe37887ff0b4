/*
 * Receives the answer to a consent-information request and writes it into the app's stored
 * preferences. A known status records whether ads must be non-personalized, and the EEA-or-unknown
 * location flag is stored through the EULA setter.
 */
package com.pridedex.voicerecorder;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import app.license.AppPreferences;

class ConsentUpdateListener implements ConsentInfoUpdateListener {

    final VoiceRecorder appContext;
    final ConsentInformation information;

    ConsentUpdateListener(VoiceRecorder appContext, ConsentInformation information) {

        this.appContext = appContext;
        this.information = information;
    }

    @Override
    public void onConsentInfoUpdated(ConsentStatus consentStatus) {

        AppPreferences preferences = new AppPreferences(appContext);

        // User's consent status successfully updated.
        if (consentStatus != ConsentStatus.UNKNOWN)
            preferences.setAdsNotPersonalized(consentStatus == ConsentStatus.NON_PERSONALIZED);
        // Runs for every status, UNKNOWN included; only the ads choice above is skipped when the
        // status is unknown. A failed request, handled below, writes nothing.
        preferences.setEulaAccepted(information.isRequestLocationInEeaOrUnknown());
    }

    @Override
    public void onFailedToUpdateConsentInfo(String errorDescription) {
        // User's consent status failed to update.
    }
}
