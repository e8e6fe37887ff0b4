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

public class AudioSettingsFragment extends Settings2
{
    private AudioFormatPreference audioFormat;
    private ListPreference sampleRate;
    private ProSwitchPreference stereoSwitch;
    private QuickSettingsPreference quickSettings;

    /**
     * "196" is read as 192, the same mapping onLoadPreferences applies. Non-numeric text throws
     * NumberFormatException.
     */
    static public int parseSampleRate(String sr) {
        if (sr.contains("@"))
            sr = sr.substring(0, sr.indexOf('@') - 1);
        if (sr.equals("196"))
            sr = "192";
        return Integer.parseInt(sr);
    }

    private boolean supports48kHz() {
        Context context = getContext().getApplicationContext();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // getProperty returns null when the device reports no rate, which counts as no 48 kHz
        // support. For example, "48000" gives true and "44100" gives false.
        String sampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        if (sampleRateStr == null)
            return false;
        int sampleRate = Integer.parseInt(sampleRateStr);
        return sampleRate >= 48000;
    }

    private boolean loadingSettings = false;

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
     * Returning true lets the library persist the accepted value as well.
     */
    private boolean onSampleRateChanged(Preference preference, Object o) {
        String sr = (String)o;
        // Reject 48 kHz when the device output does not support it
        if (parseSampleRate(sr) == 48000 && !supports48kHz()) {
            return false;
        }
        sampleRate.o1(sr);
        sampleRate.N0(sampleRate.g1());
        updateQuickSettings();
        return true;
    }

    /**
     * Levels 1 to 3 select format "4" at 192, 128 or 64, the inverse of updateQuickSettings. Any
     * other level leaves the settings unchanged.
     */
    private void onQuickSettingChanged(int q) {
        switch (q) {
            case 1:
                audioFormat.setFormat("4");
                setBitRate("192");
                break;
            case 2:
                audioFormat.setFormat("4");
                setBitRate("128");
                break;
            case 3:
                audioFormat.setFormat("4");
                setBitRate("64");
                break;
        }
    }

    private void setBitRate(String br) {
        sampleRate.o1(br);
        refreshSampleRate();
    }

    /**
     * Maps the current format and value back to a quick level, where 0 means no preset matches.
     * Under formats 4 and 6 the value is a bit rate. Under format 5 only 44100 or 48000 give level
     * 1.
     */
    private void updateQuickSettings() {
        int format = Integer.parseInt(audioFormat.getFormat());
        int bits = Integer.parseInt(sampleRate.i1());
        switch (format) {
            case 4:
            case 6:
                if (bits == 64)
                    quickSettings.setLevel(3);
                else if (bits == 128)
                    quickSettings.setLevel(2);
                else if (bits == 192)
                    quickSettings.setLevel(1);
                else
                    quickSettings.setLevel(0);
                break;
            case 5:
                if (bits != 44100 && bits != 48000)
                    quickSettings.setLevel(0);
                else
                    quickSettings.setLevel(1);
                break;
            default:
                quickSettings.setLevel(0);
                break;
        }
    }

    /**
     * The same list holds bit rates for most formats and sample rates for formats 5 and 7, so a
     * value of the wrong kind is replaced. For example, 44100 under format 4 leads to o1("192"),
     * and 128 under format 5 leads to o1("16000").
     */
    private void refreshSampleRate() {
        int sampleRate = parseSampleRate(this.sampleRate.i1());
        int format = Integer.parseInt(audioFormat.getFormat());
        // values above 1000 are sample rates, values below are bit rates
        if (format != 5 && format != 7) {
            if (sampleRate > 1000)
                this.sampleRate.o1("192");
        } else {
            if (sampleRate < 1000)
                this.sampleRate.o1("16000");
            // sampleRate was read before any change above, so both checks see the original value.
            // Format 7 is capped at 44100 even while loadingSettings is set.
            if (sampleRate > 44100 && !loadingSettings)
                this.sampleRate.o1("44100");
            if (format == 7 && sampleRate > 44100)
                this.sampleRate.o1("44100");
        }
        this.sampleRate.k1(Utils.getBitRateArray(format, loadingSettings));
        this.sampleRate.m1(Utils.getBitRateValues(format));
        this.sampleRate.N0(this.sampleRate.g1());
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
        quickSettings.setLevelListener(quickSettingsListener);
        stereoSwitch = findPreference("stereo");
    }

    @Override
    public void onLoadPreferences(SharedPreferences shared) {
        String format = FileNames.normalizeFormat(
                shared.getString("FORMAT_PREFERENCE", "4"));
        // Format "7" applies only to pro users, and everyone else falls back to "5".
        if (format.equals("7") && !isProUser)
            format = "5";
        audioFormat.setFormat(format);
        String sr = shared.getString("BIT_RATE_PREFERENCE", "128");
        if (sr.equals("196"))
            sr = "192";
        sampleRate.o1(sr);
        // A stored stereo choice is shown only for pro users.
        stereoSwitch.setChecked(isProUser && shared.getBoolean("STEREO_RECORDING_PREF", false));
        loadingSettings = false;
        // Must run before updateQuickSettings so that the level reflects the corrected value.
        refreshSampleRate();
        updateQuickSettings();
    }

    @Override
    public void onSavePreferences(SharedPreferences shared) {
        // Read before editing. The flag survives only while the format is still "5" at "8000", the
        // values AdvancedSettingsFragment forces for bluetooth recording.
        boolean bluetoothRecording = shared.getBoolean("BLUETOOTH_RECORDING_PREFERENCE", false);

        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean("STEREO_RECORDING_PREF", stereoSwitch.isChecked());
        editor.putString("BIT_RATE_PREFERENCE", sampleRate.i1());
        editor.putString("FORMAT_PREFERENCE", audioFormat.getFormat());
        editor.putBoolean("BLUETOOTH_RECORDING_PREFERENCE",
                bluetoothRecording &&
                audioFormat.getFormat().equals("5") &&
                sampleRate.i1().equals("8000"));
        editor.apply();
    }
}
