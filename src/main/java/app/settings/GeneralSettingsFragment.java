/*
 * Fragment for appearance, secret recording, app lock and location tagging. The app lock switch
 * never changes itself: it starts lock-screen setup for users with full access or clears the
 * stored password, and location is turned on only when the permission check passes. Load derives
 * the lock state from whether a password exists and location from the stored flag plus the
 * permission; save writes secret recording, location and appearance only, since the password lives
 * in AppPreferences. A theme change finishes the activity and starts the settings activity again.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.ui.LockScreenActivity;
import com.pridedex.voicerecorder.ui.settings.GeneralSettingsActivity;
import com.pridedex.voicerecorder.ui.settings.preferences.ApperancePreference;
import com.pridedex.voicerecorder.ui.settings.preferences.ProSwitchPreference;
import com.pridedex.voicerecorder.utils.Utils;

import app.license.AppPreferences;
import app.util2.LocationPermissions;

public class GeneralSettingsFragment extends BasePreferenceFragment implements
        ApperancePreference.OnThemeChangedListener
{
    private ApperancePreference appearance;
    private SwitchPreference secretRecording;
    public ProSwitchPreference security;
    public SwitchPreference locationPreference;

    /**
     * Returns false in every branch, so the switch is never flipped here, and its state comes from
     * the stored password on the next load. Turning on without full access only shows a toast;
     * with access, LockScreenActivity is started for result in setup mode through the activity
     * with request code 4, so the result goes to the activity.
     */
    private boolean onSecurityToggled(boolean value) {
        if (value) {
            AppPreferences prefs = new AppPreferences(getActivity());
            if (!prefs.hasFullAccess())
                Toast.makeText(getActivity(), getString(R.string.pro_feature),
                        Toast.LENGTH_LONG).show();
            else {
                Intent intent = new Intent(getActivity(),
                        LockScreenActivity.class);
                intent.setAction("_SETUP_MODE");
                getActivity().startActivityForResult(intent, 4);
            }
        } else {
            // Turning off clears the stored password.
            new AppPreferences(getContext()).setPassword(null);
        }
        return false;
    }
    private ProSwitchPreference.ChangeInterceptor securityListener = this::onSecurityToggled;

    /**
     * Turning off is always accepted; turning on is accepted only when checkLocationPermission,
     * called with true and request code 101, returns true, and a toast is shown if the platform
     * asks for a rationale.
     */
    private boolean onLocationToggled(Preference p, Object newValue) {
        boolean value = (boolean) newValue;
        boolean requestPermissionResult = true;
        if (value) {
            requestPermissionResult = LocationPermissions.checkLocationPermission(
                    getActivity(), true, 101);
            if(!requestPermissionResult && LocationPermissions.shouldShowRationale(getActivity())) {
                Toast.makeText(getContext(),"需要位置权限", Toast.LENGTH_SHORT).show();
            }
        }
        return requestPermissionResult;
    }
    private Preference.OnPreferenceChangeListener locationListener = this::onLocationToggled;

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState,
                                    @Nullable String rootKey)
    {
        setPreferencesFromResource(R.xml.preferences_general, rootKey);
        appearance = findPreference("appearance");
        appearance.setOnThemeChangedListener(this);
        secretRecording = findPreference("secret_recording");
        security = findPreference("security");
        security.setInterceptor(securityListener);
        locationPreference = (SwitchPreference) findPreference("location");
        locationPreference.setOnPreferenceChangeListener(locationListener);
    }

    @Override
    public void onLoadPreferences(SharedPreferences shared) {
        // The lock switch reflects whether a password is stored, not any shared-preference key.
        security.setChecked(new AppPreferences(getActivity()).getPassword() != null);
        secretRecording.setChecked(shared.getBoolean("SECRET_RECORDING", false));
        appearance.setThemeValue(Utils.getAppearance(getActivity(), shared));

        boolean locationPref = shared.getBoolean("INCLUDE_LOCATION", false);
        // Shown as on only if it was stored as on and the permission check, called with false and
        // code 0, passes.
        locationPreference.setChecked(locationPref && LocationPermissions.checkLocationPermission(getActivity(),
                false, 0));
    }

    @Override
    public void onSavePreferences(SharedPreferences shared) {
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean("SECRET_RECORDING", secretRecording.isChecked());
        editor.putBoolean("INCLUDE_LOCATION", locationPreference.isChecked());
        // Saved as the appearance preference's int theme value.
        editor.putInt("APPEARANCE", appearance.getThemeValue());
        editor.apply();
    }

    @Override
    public void onThemeChanged(ApperancePreference.ThemeMode mode) {
        // report the theme change to the calling activity
        Intent intent = new Intent();
        // The mode argument is unused; only this flag tells the caller that the theme changed.
        intent.putExtra("FLAG_THEME_CHANGED", true);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();

        // The settings activity is started again with CLEAR_TOP and NEW_TASK after this one
        // finishes, using a fade in place of the default transition.
        Intent restartIntent = new Intent(getContext(), GeneralSettingsActivity.class);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(restartIntent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
