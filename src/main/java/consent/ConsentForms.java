package consent;

import android.app.Activity;
import android.content.Intent;

import com.google.ads.consent.ConsentStatus;
import com.pridedex.voicerecorder.ui.ConsentActivity;

/**
 * The ads-consent choice the settings hub offers: ConsentActivity, which stores the choice
 * (AppPreferences and the consent SDK's status).
 */
public class ConsentForms {

    public interface ConsentListener {
        void onConsentChosen(ConsentStatus status);
    }

    public static void show(Activity activity, ConsentListener listener) {
        activity.startActivity(new Intent(activity, ConsentActivity.class));
    }
}
