/*
 * Fragment for where and how recordings are saved: storage location, file name prefix and naming
 * scheme, and the recently-deleted option. refreshStorage checks whether the secondary external
 * directory is writable, disables the storage switch when it is not, and posts the resulting path
 * to the summaries and storage info on the UI thread; it runs on load and whenever the switch
 * changes. The prefix is kept in a field that the change listener updates and onSavePreferences
 * writes, and the naming preview follows each prefix change.
 */
package app.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.ui.settings.preferences.FileNamingPreference;
import com.pridedex.voicerecorder.ui.settings.preferences.ProSwitchPreference;
import com.pridedex.voicerecorder.ui.settings.preferences.StorageInfoPreference;
import com.pridedex.voicerecorder.utils.Utils;

import app.device.StorageUtils;
import app.license.AppPreferences;

import java.io.File;

public class FileSettingsFragment extends BasePreferenceFragment
{
    private Preference directory;
    private StorageInfoPreference storageInfo;
    private ProSwitchPreference storageSwitch;
    private SwitchPreferenceCompat recentlyDeleted;
    private FileNamingPreference fileNaming;
    private EditTextPreference prefixPreference;
    /**
     * Last prefix loaded or entered; this field, not the EditTextPreference text, is what gets
     * saved.
     */
    private String prefix;

    private void onStorageSwitched(boolean checked) {
        refreshStorage();
    }
    private ProSwitchPreference.ChangeListener storageListener = this::onStorageSwitched;
    /**
     * Returns without effect when the fragment has no activity.
     */
    private void refreshStorage() {
        final Activity activity = getActivity();
        if (activity == null)
            return;
        final File externalDir = StorageUtils.getSecondaryExternalDir(getActivity());
        final File internalDir = Utils.getRecordingsFolder(getContext(), true);
        boolean sdCardSelected = storageSwitch.isChecked();
        // A null or unwritable directory counts as unavailable; the switch is then forced off and
        // disabled so it cannot be selected.
        boolean externalWritable = externalDir != null && externalDir.canWrite();
        // One of two fixed status texts chosen by writability, shown as the switch summary when
        // recordings are saved internally.
        final String statusText = (externalWritable ? "外部存储可用" : "外部存储不可用");
        if (!externalWritable) {
            storageSwitch.setChecked(false);
            storageSwitch.setEnabled(false);
        }
        // Copied into final locals for the Runnable; sdCardSelected is read before the switch may
        // be unchecked, but the external branch also requires the directory to be writable.
        final boolean enabled = sdCardSelected;
        final boolean available = externalWritable;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enabled && available) {
                    storageSwitch.setSummary(
                            "Saving on: " + externalDir.getAbsolutePath());
                    storageInfo.setStoragePath(externalDir.getAbsolutePath());
                    directory.setSummary(externalDir.getAbsolutePath());
                } else {
                    // If the internal folder is null, the summaries and storage path are left as
                    // they were.
                    if (internalDir != null) {
                        storageSwitch.setSummary(statusText);
                        storageInfo.setStoragePath(internalDir.getAbsolutePath());
                        directory.setSummary(internalDir.getAbsolutePath());
                    }
                }
            }
        });
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState,
                                    @Nullable String rootKey) {
        setPreferencesFromResource(R.xml.preferences_files, rootKey);
        fileNaming = findPreference("file_naming");
        recentlyDeleted = findPreference("recently_deleted");
        storageInfo = findPreference("storage_info");
        directory = findPreference("directory");
        storageSwitch = findPreference("storageSwitch");
        storageSwitch.setListener(storageListener);
        prefixPreference = findPreference("key_prefix");
    }

    @Override
    public void onLoadPreferences(SharedPreferences shared) {
        boolean b = shared.getBoolean("USE_SD_CARD", false);
        // Storage on the SD card is honored only for pro users.
        storageSwitch.setChecked(isProUser && b);
        File f;
        if (storageSwitch.isChecked()) {
            f = StorageUtils.getSecondaryExternalDir(getActivity());
        }
        else {
            f = Utils.getRecordingsFolder(getContext(), true);
        }
        // Sets the path right away; the refreshStorage call below may replace it from the UI
        // thread.
        if (f != null) {
            storageInfo.setStoragePath(f.getAbsolutePath());
        }
        refreshStorage();
        prefix = shared.getString("PREFIX_PREFERENCE",
                getString(R.string.default_prefix));
        fileNaming.setPrefix(prefix);
        AppPreferences appPref = new AppPreferences(getActivity());
        // The naming mode is read from AppPreferences, while onSavePreferences writes it under
        // FILE_NAMING_SCHEME in the shared preferences.
        fileNaming.setNamingMode(appPref.getFileNamingScheme());
        prefixPreference.setSummary(prefix);
        prefixPreference.setText(prefix);
        // The prefix listener is registered on load rather than at creation.
        prefixPreference.setOnPreferenceChangeListener(prefixListener);
        // Recently deleted defaults to on when nothing is stored.
        recentlyDeleted.setChecked(shared.getBoolean("ENABLE_RECENTLY_DELETED", true));
    }

    @Override
    public void onSavePreferences(SharedPreferences shared) {
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean("USE_SD_CARD", storageSwitch.isChecked());
        editor.putString("PREFIX_PREFERENCE", prefix);
        editor.putString("FILE_NAMING_SCHEME", fileNaming.getNamingMode());
        editor.putBoolean("ENABLE_RECENTLY_DELETED", recentlyDeleted.isChecked());
        editor.apply();
    }

    /**
     * Returning true lets the EditTextPreference keep the new text; the summary, saved prefix and
     * naming preview are updated first.
     */
    private Preference.OnPreferenceChangeListener prefixListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            String v = (String)o;
            preference.setSummary(v);
            prefix = v;
            fileNaming.setPrefix(prefix);
            return true;
        }
    };
}
