/*
 * Fragment for the format, rate, stereo and quick-quality settings. One list preference holds
 * either bit rates or sample rates depending on the selected format, and refreshSampleRate
 * corrects its value and swaps its entries whenever the format changes or values are loaded. The
 * quick-settings control and the format and rate pair mirror each other: picking a level writes a
 * format and rate, and updateQuickSettings derives the level back from them. onCreatePreferences
 * must run first to cache the preferences; load and save then move values between the widgets and
 * SharedPreferences, including the Bluetooth flag that AdvancedSettingsFragment sets.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.ui.settings.preferences.AudioFormatPreference;
import com.pridedex.voicerecorder.ui.settings.preferences.ProSwitchPreference;
import com.pridedex.voicerecorder.ui.settings.preferences.QuickSettingsPreference;
import com.pridedex.voicerecorder.utils.Utils;

import app.util2.FileNames;

public class AudioSettingsFragment extends BasePreferenceFragment
{
    private AudioFormatPreference audioFormat;
    private ListPreference sampleRate;
    private ProSwitchPreference stereoSwitch;
    private QuickSettingsPreference quickSettings;

    /**
     * Turns a stored rate string into an int: text containing "@" is cut off, dropping the "@",
     * the character just before it and everything after, and the value "196" is read as 192; for
     * example, "44100" gives 44100.
     */
    static public int parseSampleRate(String sr) {
        if (sr.contains("@"))
            sr = sr.substring(0, sr.indexOf('@') - 1);
        if (sr.equals("196"))
            sr = "192";
        return Integer.parseInt(sr);
    }

    /**
     * Reads the output sample rate the device reports; a missing property counts as unsupported,
     * and for example "48000" gives true while "44100" gives false.
     */
    private boolean supports48kHz() {
        Context context = getContext().getApplicationContext();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String sampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        if (sampleRateStr == null)
            return false;
        int sampleRate = Integer.parseInt(sampleRateStr);
        return sampleRate >= 48000;
    }

    /**
     * The format argument is unused; both calls read the current preference values instead.
     */
    private void onFormatChanged(int format) {
        updateQuickSettings();
        refreshSampleRate();
    }
    private AudioFormatPreference.OnFormatSelectedListener formatListener =
        this::onFormatChanged;
    private Preference.OnPreferenceChangeListener rateListener =
        this::onSampleRateChanged;
    private QuickSettingsPreference.LevelListener quickSettingsListener =
            this::onQuickSettingChanged;
    /**
     * Sets the value and summary itself and returns true so the change is kept; the quick-settings
     * level is recomputed because it depends on the rate.
     */
    private boolean onSampleRateChanged(Preference preference, Object o) {
        String sr = (String)o;
        // Reject 48 kHz when the device output does not support it
        if (parseSampleRate(sr) == 48000 && !supports48kHz()) {
            return false;
        }
        sampleRate.setValue(sr);
        sampleRate.setSummary(sampleRate.getEntry());
        updateQuickSettings();
        return true;
    }

    /**
     * Reverses the format 4 mapping in updateQuickSettings: levels 1, 2 and 3 select format "4" at
     * 192, 128 and 64; any other level leaves format and rate unchanged.
     */
    private void onQuickSettingChanged(int q) {
        switch (q) {
            case 1:
                audioFormat.setValue("4");
                setBitRate("192");
                break;
            case 2:
                audioFormat.setValue("4");
                setBitRate("128");
                break;
            case 3:
                audioFormat.setValue("4");
                setBitRate("64");
                break;
        }
    }

    /**
     * The refresh rebuilds the entries for the current format and updates the summary after the
     * value changes.
     */
    private void setBitRate(String br) {
        sampleRate.setValue(br);
        refreshSampleRate();
    }

    /**
     * Derives the level from format and rate: formats 4 and 6 map 192, 128 and 64 to levels 1, 2
     * and 3; format 5 maps 44100 or 48000 to level 1; everything else is level 0, so format 5 at
     * 16000 gives 0.
     */
    private void updateQuickSettings() {
        int format = Integer.parseInt(audioFormat.getValue());
        int bits = Integer.parseInt(sampleRate.getValue());
        switch (format) {
            case 4:
            case 6:
                if (bits == 64)
                    quickSettings.setSelectedLevel(3);
                else if (bits == 128)
                    quickSettings.setSelectedLevel(2);
                else if (bits == 192)
                    quickSettings.setSelectedLevel(1);
                else
                    quickSettings.setSelectedLevel(0);
                break;
            case 5:
                if (bits != 44100 && bits != 48000)
                    quickSettings.setSelectedLevel(0);
                else
                    quickSettings.setSelectedLevel(1);
                break;
            default:
                quickSettings.setSelectedLevel(0);
                break;
        }
    }

    /**
     * The same list holds bit rates for most formats and sample rates for formats 5 and 7, so a
     * value of the wrong kind is replaced. For example, 44100 under format 4 leads to setValue("192"),
     * and 128 under format 5 leads to setValue("16000").
     */
    private void refreshSampleRate() {
        // Parsed with parseSampleRate, so "@" forms and the value "196" are accepted here.
        int sampleRate = parseSampleRate(this.sampleRate.getValue());
        int format = Integer.parseInt(audioFormat.getValue());
        boolean use48kHz = supports48kHz();
        // values above 1000 are sample rates, values below are bit rates
        if (format != 5 && format != 7) {
            if (sampleRate > 1000)
                this.sampleRate.setValue("192");
        } else {
            if (sampleRate < 1000)
                this.sampleRate.setValue("16000");
            // sampleRate was read before any change above, so both checks see the original value.
            // Format 7 is capped at 44100 even where the device offers 48 kHz.
            if (sampleRate > 44100 && !use48kHz)
                this.sampleRate.setValue("44100");
            if (format == 7 && sampleRate > 44100)
                this.sampleRate.setValue("44100");
        }
        // Entries and values are replaced after the value is corrected, and the summary is taken
        // from the new entries; the entry labels depend on 48 kHz support, but the values depend
        // only on the format.
        this.sampleRate.setEntries(Utils.getBitRateArray(format, use48kHz));
        this.sampleRate.setEntryValues(Utils.getBitRateValues(format));
        this.sampleRate.setSummary(this.sampleRate.getEntry());
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState,
                                    @Nullable String rootKey)
    {
        setPreferencesFromResource(R.xml.preferences_audio, rootKey);
        audioFormat = findPreference("audioFormat");
        audioFormat.setOnFormatSelectedListener(formatListener);
        sampleRate = findPreference("sample_rate");
        sampleRate.setOnPreferenceChangeListener(rateListener);
        quickSettings = findPreference("quick_settings");
        quickSettings.setListener(quickSettingsListener);
        // Only the stereo switch gets no listener; its checked state is read directly on save.
        stereoSwitch = findPreference("stereo");
    }

    @Override
    public void onLoadPreferences(SharedPreferences shared) {
        String format = FileNames.normalizeFormat(
                shared.getString("FORMAT_PREFERENCE", "4"));
        // Format 7 falls back to 5 for users without pro access, so a stored "7" loads as "5".
        if (format.equals("7") && !isProUser)
            format = "5";
        audioFormat.setValue(format);
        String sr = shared.getString("BIT_RATE_PREFERENCE", "128");
        // A stored "196" is read as "192".
        if (sr.equals("196"))
            sr = "192";
        sampleRate.setValue(sr);
        // Stereo shows as on only for pro users whose stored flag is set.
        stereoSwitch.setChecked(isProUser && shared.getBoolean("STEREO_RECORDING_PREF", false));
        // Runs after both values are set so the correction uses the loaded format, and before
        // updateQuickSettings so the level reflects the corrected rate.
        refreshSampleRate();
        updateQuickSettings();
    }

    @Override
    public void onSavePreferences(SharedPreferences shared) {
        // Read before editing so the flag survives only if the saved format is "5" and the rate
        // "8000"; for example, switching to format 4 turns Bluetooth recording off.
        boolean bluetoothRecording = shared.getBoolean("BLUETOOTH_RECORDING_PREFERENCE", false);

        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean("STEREO_RECORDING_PREF", stereoSwitch.isChecked());
        editor.putString("BIT_RATE_PREFERENCE", sampleRate.getValue());
        editor.putString("FORMAT_PREFERENCE", audioFormat.getValue());
        editor.putBoolean("BLUETOOTH_RECORDING_PREFERENCE",
                bluetoothRecording &&
                audioFormat.getValue().equals("5") &&
                sampleRate.getValue().equals("8000"));
        editor.apply();
    }
}
