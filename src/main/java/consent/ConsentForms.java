package consent;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.pridedex.voicerecorder.R;

import app.license.AppPreferences;

/**
 * The ads-consent choice the settings hub offers: personalised or non-personalised ads. The
 * choice is stored as ConsentActivity stores it (AppPreferences and the consent SDK's status),
 * then handed to the listener.
 */
public class ConsentForms {

    public interface ConsentListener {
        void onConsentChosen(ConsentStatus status);
    }

    public static void show(Activity activity, ConsentListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ads_consent_title)
                .setItems(R.array.ads_consent_choices, (dialog, which) -> {
                    ConsentStatus status = which == 0 ? ConsentStatus.PERSONALIZED
                            : ConsentStatus.NON_PERSONALIZED;
                    new AppPreferences(activity).setAdsNotPersonalized(which != 0);
                    ConsentInformation.getInstance(activity).setConsentStatus(status);
                    listener.onConsentChosen(status);
                })
                .show();
    }
}
