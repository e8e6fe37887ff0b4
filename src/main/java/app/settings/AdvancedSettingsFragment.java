/*
 * Fragment for advanced recording settings: audio source, gain adjustment, silence skipping, three
 * platform audio effects and Bluetooth recording. onCreatePreferences inflates the XML, caches the
 * preferences and attaches listeners, and drops any effect the device lacks; onLoadPreferences
 * copies stored values into the widgets and onSavePreferences writes them back, so creation must
 * run before either. The list preferences share one listener that sets the value and summary
 * itself. Turning Bluetooth on goes through a warning dialog, and saving with it on also rewrites
 * the format, rate and stereo keys that the audio settings screen reads.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.ui.settings.preferences.GainAdjustPreference;

import app.ui.DialogBuilder;
import app.dialogs.GainAdjustDialog;

public class AdvancedSettingsFragment extends BasePreferenceFragment {

    private SwitchPreferenceCompat bluetoothRecording;
    private Preference.OnPreferenceChangeListener bluetoothListener = this::onBluetoothToggled;
    /**
     * Gain in dB is loaded from and saved to ADJUST_GAIN_PREFERENCE as an int, and is edited
     * through GainAdjustDialog rather than the default preference dialog.
     */
    private GainAdjustPreference adjustGainPreference;

    /**
     * Shown when the user tries to turn Bluetooth recording on; only the positive button turns the
     * switch on, while cancel leaves it off.
     */
    private void showBluetoothWarning() {
        DialogBuilder b = DialogBuilder.createWithText(getContext(), getString(R.string.bluetooth_recording),
                "蓝牙录音需要满足以下设置: \n - 编码格式必须是 WAV\n - 采样率为 8000 Hz\n - 必须为单声道格式");
        b.setNegativeButtonRes(android.R.string.cancel);
        b.setPositiveButton(android.R.string.ok, this::onBluetoothConfirmed);
        b.show();
    }

    private void onBluetoothConfirmed(DialogInterface d, int w) {
        // setChecked does not run the change listener, so the switch turns on here without
        // reopening the dialog.
        bluetoothRecording.setChecked(true);
    }

    /**
     * Applies the chosen entry value and shows its label as the summary, then returns false so the
     * framework does not apply the change a second time; for example, picking value "1" sets the
     * value to "1" and the summary to that entry's text.
     */
    private static boolean updateListSummary(Preference preference, Object newValue) {
        String s = (String) newValue;
        ListPreference lp = (ListPreference) preference;
        lp.setValue(s);
        lp.setSummary(lp.getEntry());
        return false;
    }

    private boolean onBluetoothToggled(Preference p, Object newValue) {
        boolean value = (boolean) newValue;
        if (value) {
            showBluetoothWarning();
        }
        // Turning off is accepted directly; turning on is refused here and only happens if the
        // dialog's OK button is pressed.
        return !value;
    }

    private ListPreference audioSource;
    private SwitchPreferenceCompat silence;
    private ListPreference gainControl;
    private ListPreference echoCanceler;
    private ListPreference noiseFilter;
    /**
     * Shared by the audio source list and by each effect list the device supports.
     */
    private Preference.OnPreferenceChangeListener summaryListener = (p, v) -> updateListSummary(p, v);

    /**
     * Used when loading so the summary matches the stored value; if the value matches no entry,
     * getEntry returns null and the summary is cleared.
     */
    private void setListValue(ListPreference lp, String v) {
        lp.setValue(v);
        lp.setSummary(lp.getEntry());
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState,
                                    @Nullable String rootKey) {
        // Every lookup below relies on these keys existing in the inflated XML; the effect fields
        // still hold their objects after being removed from the category.
        setPreferencesFromResource(R.xml.preferences_advanced_settings, rootKey);
        PreferenceCategory effectsCategory = findPreference("effects_category");
        bluetoothRecording = findPreference("bluetooth_recording");
        audioSource = findPreference("audio_source");
        adjustGainPreference = findPreference("adjust_gain");
        silence = findPreference("silence");
        gainControl = findPreference("gainControl");
        noiseFilter = findPreference("noiseFilter");
        echoCanceler = findPreference("echoCanceler");
        audioSource.setOnPreferenceChangeListener(summaryListener);
        // An effect list gets the summary listener only when the platform reports that effect as
        // available. Otherwise the list is removed from effectsCategory.
        if (AutomaticGainControl.isAvailable())
            gainControl.setOnPreferenceChangeListener(summaryListener);
        else
            effectsCategory.removePreference(gainControl);
        if (NoiseSuppressor.isAvailable())
            noiseFilter.setOnPreferenceChangeListener(summaryListener);
        else
            effectsCategory.removePreference(noiseFilter);
        if (AcousticEchoCanceler.isAvailable())
            echoCanceler.setOnPreferenceChangeListener(summaryListener);
        else
            effectsCategory.removePreference(echoCanceler);
        bluetoothRecording.setOnPreferenceChangeListener(bluetoothListener);
    }

    @Override
    public void onLoadPreferences(SharedPreferences shared) {
        silence.setChecked(shared.getBoolean("SKIP_SILENCE_PREFERENCE", false));
        if (gainControl != null) {
            // Effects are stored as ints with a default of -1 and shown as string list values; for
            // example, GAIN_CONTROL 2 becomes list value "2".
            setListValue(gainControl, "" + shared.getInt("GAIN_CONTROL", -1));
        }
        if (noiseFilter != null)
            setListValue(noiseFilter, "" + shared.getInt("NOISE_REDUCTION", -1));
        if (echoCanceler != null)
            setListValue(echoCanceler, "" + shared.getInt("ECHO_CANCELER", -1));
        // The audio source is stored as a string, default "0", and needs no conversion.
        setListValue(audioSource, shared.getString("AUDIO_SOURCE_PREFERENCE", "0"));
        adjustGainPreference.setGainDb(shared.getInt("ADJUST_GAIN_PREFERENCE", 0));
        silence.setChecked(shared.getBoolean("SKIP_SILENCE_PREFERENCE", false));
        bluetoothRecording.setChecked(shared.getBoolean("BLUETOOTH_RECORDING_PREFERENCE", false));
    }

    @Override
    public void onSavePreferences(SharedPreferences shared) {
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean("SKIP_SILENCE_PREFERENCE", silence.isChecked());
        if (gainControl != null) {
            // Converts back to int, so each effect list's value must be a numeric string such as
            // the "-1" default set on load.
            editor.putInt("GAIN_CONTROL", Integer.parseInt(gainControl.getValue()));
        }
        if (noiseFilter != null) {
            editor.putInt("NOISE_REDUCTION", Integer.parseInt(noiseFilter.getValue()));
        }
        if (echoCanceler != null) {
            editor.putInt("ECHO_CANCELER", Integer.parseInt(echoCanceler.getValue()));
        }
        editor.putString("AUDIO_SOURCE_PREFERENCE", audioSource.getValue());
        editor.putInt("ADJUST_GAIN_PREFERENCE", adjustGainPreference.getGainDb());
        editor.putBoolean("BLUETOOTH_RECORDING_PREFERENCE", bluetoothRecording.isChecked());
        // Bluetooth recording forces mono, format "5" and rate "8000" into the keys
        // AudioSettingsFragment loads; that fragment in turn clears the Bluetooth flag on save
        // unless those same two values are still set.
        if (bluetoothRecording.isChecked()) {
            editor.putBoolean("STEREO_RECORDING_PREF", false);
            editor.putString("FORMAT_PREFERENCE", "5"); // WAV
            editor.putString("BIT_RATE_PREFERENCE", "8000"); // 8000 Hz sample rate
        }

        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Gain adjustment uses its own dialog, created from the preference key with this fragment
        // as its target and request code 0; every other preference gets the default dialog.
        if (preference instanceof GainAdjustPreference) {
            GainAdjustDialog d = GainAdjustDialog.newInstance(preference.getKey());
            d.setTargetFragment(this, 0);
            d.show(getParentFragmentManager(), null);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
