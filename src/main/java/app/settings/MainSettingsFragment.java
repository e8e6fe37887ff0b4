/*
 * Builds the main settings screen from the preferences_main XML, removes entries that do not apply
 * to the current build, access level, store, consent region or battery state, and wires click and
 * change handlers to the entries that remain. The Dropbox switch starts the OAuth flow and stays
 * off until onResume finds a token, stores it and checks the switch. A theme change comes back
 * through settingsLauncher, saves the list scroll state and recreates the activity. The static
 * themeChanged and savedListState carry over to the new instance, where onCreate reports the
 * change to the caller and onViewCreated restores the scroll and clears the flag.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;

import com.dropbox.core.android.Auth;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.ui.SubscriptionsActivity;
import com.pridedex.voicerecorder.ui.settings.GeneralSettingsActivity;
import com.pridedex.voicerecorder.ui.settings.preferences.BecomeProPreference;
import com.pridedex.voicerecorder.ui.settings.preferences.IgnoreBatteryOptimizationPreference;
import com.pridedex.voicerecorder.utils.Utils;

import app.cloud.DropboxManager;
import app.license.AppPreferences;

import helpers.AppProcessHelper;

import consent.ConsentForms;

/**
 * Main settings screen.
 */
public class MainSettingsFragment extends BasePreferenceFragment {

    // Boolean variable to track if theme is changed. Need this to notify other activity after exit
    private static boolean themeChanged;
    /**
     * Static so it outlives the recreate call; written in handleThemeChanged just before
     * recreation and read once in onViewCreated of the new instance.
     */
    private static Parcelable savedListState;

    /**
     * Assigned in onCreatePreferences, which runs inside super.onCreate, so it is set before
     * onResume calls setChecked on it.
     */
    private SwitchPreferenceCompat dropboxPref;
    /**
     * Replaced in onCreate by a manager built without a token, and in onResume by one built with a
     * newly received token.
     */
    private DropboxManager dropboxManager = null;

    /**
     * Registered in a field initializer, so the launcher exists when the fragment is constructed,
     * before any launch call.
     */
    ActivityResultLauncher<Intent> batteryLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        this::refreshBatteryPreference);

    ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        this::handleThemeChanged);

    /**
     * The result code is ignored; the system exemption state is queried again, and the battery
     * entry is removed once the exemption is granted.
     */
    private void refreshBatteryPreference(ActivityResult result)
    {
        if (IgnoreBatteryOptimizationPreference.isIgnoringBatteryOptimization(getContext())) {
            Preference pref = findPreference("ignore_battery_pref");
            if (pref != null) {
                getPreferenceScreen().removePreference(pref);
            }
        }
    }


    /**
     * Handles the result from GeneralSettingsActivity
     */
    private void handleThemeChanged(ActivityResult result)
    {
        if (result.getResultCode() == Activity.RESULT_OK) { // Handle changed theme: the activity is recreated
            Intent intent = result.getData();
            if (intent != null && intent.getBooleanExtra("FLAG_THEME_CHANGED", false)) {
                themeChanged = true;
                // The scroll position is saved into the static field because recreate discards
                // this fragment's list view.
                savedListState = getListView().getLayoutManager().onSaveInstanceState();
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                getActivity().recreate();
            }
        }
    }

    /**
     * Links or unlinks Dropbox when the switch is toggled
     */
    private Preference.OnPreferenceChangeListener dropboxToggleListener = (preference, newValue) -> {
        // The switch delivers its proposed state as a Boolean.
        boolean turnOn = (boolean) newValue;
        if (turnOn) {
            // Get Drop box api key first
            boolean isPro = getActivity().getPackageName().equals("com.pridedex.voicerecorderpro");
            String appKey = getActivity().getString(isPro ? R.string.dropbox_app_key_pro : R.string.dropbox_app_key);
            // The key is passed with its first three characters dropped.
            Auth.startOAuth2Authentication(getActivity(), appKey.substring(3));
            // Returning false keeps the switch unchecked; onResume checks it only after a token is
            // received.
            return false;

        } else {
            // Turning the switch off unlinks right away and accepts the new unchecked state.
            dropboxManager.unlink();
            return true;
        }
    };

    /**
     * Opens the general settings screen
     */
    private boolean openGeneralSettings(Preference preference)
    {
        Intent intent = new Intent(getActivity(), GeneralSettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Launched through settingsLauncher so that handleThemeChanged receives the result.
        settingsLauncher.launch(intent);
        return true;
    }

    /**
     * Opens the subscriptions screen
     */
    private void openSubscriptions()
    {
        Intent it = new Intent(getActivity(), SubscriptionsActivity.class);
        getActivity().startActivity(it);
    }

    /**
     * Asks the system to exempt the app from battery optimizations
     */
    private boolean requestBatteryExemption(Preference pref)
    {
        // The exemption request intent exists only from API 23; on older versions nothing is
        // launched, but the click is still reported as handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            batteryLauncher.launch(intent);
        }
        return true;
    }

    /**
     * Callback of the consent form; nothing to do after the choice
     */
    private static void onConsentChosen(ConsentStatus status)
    {
    }

    /**
     * Returns false, so the click is not reported as handled by this listener.
     */
    private boolean showConsentForm(Preference pref)
    {
        ConsentForms.show(getActivity(), MainSettingsFragment::onConsentChosen);
        return false;
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setPreferencesFromResource(R.xml.preferences_main, rootKey);

        if (!getResources().getBoolean(R.bool.show_translator)) {
            // The "other" category is cast without a null check, so the XML must contain it.
            PreferenceCategory category = (PreferenceCategory) findPreference("other");

            Preference pref = (Preference) findPreference("pref_translator");
            category.removePreference(pref);
        }

        // Same full-access check the base class stores in isProUser.
        boolean isPro = new AppPreferences(getContext()).hasFullAccess();

        // Remove the Pro entry for pro users
        if (isPro || Utils.isSamsungOrNoPlayStore(getActivity())) {
            Preference proPref = findPreference("go_pro");
            getPreferenceScreen().removePreference(proPref);
        }

        // The remove-ads entry stays only when ads are no longer shown and the build targets the
        // Google Play store.
        if (new AppPreferences(getContext()).shouldShowAds() || Utils.store != Utils.StoreType.GOOGLE_PLAY) {
            PreferenceCategory category = (PreferenceCategory) findPreference("other");
            category.removePreference(findPreference("pref_ads_remove"));
        }

        // The consent option is shown only to non-pro users whose location is in the EEA or
        // unknown.
        if (!ConsentInformation.getInstance(getActivity()).isRequestLocationInEeaOrUnknown() || isPro) {
            PreferenceCategory category = (PreferenceCategory) findPreference("other");
            category.removePreference(findPreference("ads_option_key"));
        }

        // Dropbox
        dropboxPref = (SwitchPreferenceCompat) findPreference("pref_key_dropbox");

        Preference.OnPreferenceChangeListener dropboxPrefListener = dropboxToggleListener;
        dropboxPref.setOnPreferenceChangeListener(dropboxPrefListener);

        // General Settings
        findPreference("pref_general").setOnPreferenceClickListener(this::openGeneralSettings);

        Preference transcriptionPref = findPreference("pref_transcription");
        if (!AppProcessHelper.isTranscriptionAvailable()) {
            if (transcriptionPref != null) {
                PreferenceCategory category = (PreferenceCategory) findPreference("other");
                category.removePreference(transcriptionPref);
            }
        }

        // The go_pro entry may already be gone at this point (removed for pro users or stores
        // without Play), which is why both lookups below are null-checked.
        Preference batteryPref = findPreference("ignore_battery_pref");
        // Subscribe
        BecomeProPreference subPref = (BecomeProPreference) findPreference("go_pro");

        // Battery optimization exemption
        if (IgnoreBatteryOptimizationPreference.isIgnoringBatteryOptimization(getContext())) {
            // If already ignore battery optimization, no need to show the battery
            if (batteryPref != null) {
                // Already exempt: the battery entry is removed and the subscribe entry is kept and
                // wired.
                getPreferenceScreen().removePreference(batteryPref);
            }

            // Set the click request new subscription
            if (subPref != null) {
                subPref.setOnBecomeProClickListener(this::openSubscriptions);
            }

        } else {
            // Not exempt: the subscribe entry is removed and the battery entry requests the
            // exemption instead.
            if (subPref != null) {
                getPreferenceScreen().removePreference(subPref);
            }
            if (batteryPref != null) {
                // Request system battery permission
                batteryPref.setOnPreferenceClickListener(this::requestBatteryExemption);
            }
        }

        // Show consent dialog
        Preference consentPref = findPreference("ads_option_key");
        // Null-checked because the entry may have been removed above.
        if (consentPref != null) {
            consentPref.setOnPreferenceClickListener(this::showConsentForm);
        }

    }

    /**
     * Nothing is loaded back; the entries read their own stored values.
     */
    @Override
    public void onLoadPreferences(SharedPreferences prefs)
    {

    }

    @Override
    public void onSavePreferences(SharedPreferences prefs)
    {

        // Each pause writes false to DROPBOX_PREFERENCE, whatever the switch shows.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("DROPBOX_PREFERENCE", false);
        editor.apply();

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The super call runs first so the base class sets preferences and onCreatePreferences
        // builds the screen before the Dropbox manager is created.
        super.onCreate(savedInstanceState);
        dropboxManager = new DropboxManager(getActivity());

        // Run when the user change the theme color
        if (themeChanged) {
            // Reached only in the instance rebuilt after a theme change; the OK result with the
            // flag tells the caller that the theme changed.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("FLAG_THEME_CHANGED", true);
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Get oauth 2 token and store it
        String accessToken = Auth.getOAuth2Token();
        // A non-null token means an OAuth flow started by the switch has completed; it is stored
        // under CCESS_TOKEN_PREF and the switch is checked.
        if (accessToken != null) {
            SharedPreferences prefs1 = preferences;
            SharedPreferences.Editor editor = prefs1.edit();
            editor.putString("CCESS_TOKEN_PREF", accessToken);
            editor.apply();
            dropboxPref.setChecked(true);

            // The manager is rebuilt with the new token before account info is fetched.
            dropboxManager = new DropboxManager(getActivity(), accessToken);
            dropboxManager.fetchAccountInfo();
        }

        Preference pref = findPreference("pref_ads_remove");
        if (pref != null) {
            // Checked on each resume because access can change while the subscriptions screen is
            // open.
            if (new AppPreferences(getContext()).shouldShowAds()) {
                PreferenceCategory category = (PreferenceCategory) findPreference("other");
                category.removePreference(pref);
            }
        }

        dropboxManager.isLinked();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The saved scroll state is applied only once, because the flag is cleared here so a later
        // creation does not restore it again.
        if (themeChanged) { // Only run when theme changed
            getListView().getLayoutManager().onRestoreInstanceState(savedListState);
            themeChanged = false;
        }
    }
}
