package com.pridedex.voicerecorder.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.slider.Slider;
import com.pridedex.voicerecorder.AppProcess;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.ui.ConsentActivity;
import com.pridedex.voicerecorder.ui.SubscriptionsActivity;
import com.pridedex.voicerecorder.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.Arrays;

import app.license.AppPreferences;

/**
 * The settings screens as the user drives them: each change is read back where the app reads it
 * (VOICE_RECORDER_PREFERENCE, AppPreferences, Utils).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SettingsScreensTest {
    private Application app;
    private SharedPreferences prefs;

    /** A device whose audio output runs at 48 kHz. */
    @Implements(AudioManager.class)
    public static class ShadowAudioManager48k extends ShadowAudioManager {
        @Implementation
        protected String getProperty(String key) {
            return AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key) ? "48000" : null;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppProcess.reset();
        app = AppProcess.application();
        prefs = app.getSharedPreferences("VOICE_RECORDER_PREFERENCE", Context.MODE_PRIVATE);
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static PreferenceFragmentCompat screen(AppCompatActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
    }

    /** Clicks row {@code index} of the inline radio list (format or file naming). */
    private static void pickRow(Activity activity, int index) {
        ListView list = activity.findViewById(R.id.radio_button_listview);
        list.getChildAt(index).performClick();
    }

    private static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void hubLeadsToEachSettingsScreenAndUnlinksDropbox() {
        prefs.edit().putString("CCESS_TOKEN_PREF", "token").apply();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_dropbox", true).apply();
        SettingsActivity hub = open(SettingsActivity.class).get();
        PreferenceFragmentCompat main = screen(hub);

        // show_translator is false, so its row is gone.
        assertNull(main.findPreference("pref_translator"));
        main.findPreference("pref_general").performClick();
        assertEquals(GeneralSettingsActivity.class.getName(), nextScreen(hub));
        String[][] rows = {
                {"pref_audio", AudioSettingsActivity.class.getName()},
                {"pref_files", FilesSettingsActivity.class.getName()},
                {"pref_advanced", AdvancedSettingsActivity.class.getName()},
                {"pref_google_drive", "com.pridedex.voicerecorder.settings.GoogleDriveSettingsActivity"},
        };
        for (String[] row : rows) {
            main.findPreference(row[0]).performClick();
            assertEquals(row[0], row[1], nextScreen(hub));
        }
        main.findPreference("pref_key_dropbox").performClick(); // switched off: unlinked
        assertNull(prefs.getString("CCESS_TOKEN_PREF", null));
    }

    @Test
    public void theConsentRowOpensTheConsentScreenWhoseChoiceIsStored() {
        SettingsActivity hub = open(SettingsActivity.class).get();

        screen(hub).findPreference("ads_option_key").performClick();
        Intent consent = shadowOf(hub).getNextStartedActivity();
        assertEquals(ConsentActivity.class.getName(), consent.getComponent().getClassName());
        ConsentActivity screen = Robolectric.buildActivity(ConsentActivity.class, consent).setup().get();
        screen.findViewById(R.id.disagre_button).performClick();
        screen.findViewById(R.id.non_personalized).performClick(); // less relevant ads

        ConsentStatus[] stored = new ConsentStatus[1];
        ConsentInformation.getInstance(app).requestConsentInfoUpdate(null, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus status) {
                stored[0] = status;
            }

            @Override
            public void onFailedToUpdateConsentInfo(String error) {
            }
        });
        assertEquals(ConsentStatus.NON_PERSONALIZED, stored[0]);
    }

    @Test
    public void darkAppearanceIsStoredAndTheScreenReopensDark() {
        ActivityController<GeneralSettingsActivity> controller = open(GeneralSettingsActivity.class);
        GeneralSettingsActivity general = controller.get();

        general.findViewById(R.id.radio3).performClick();
        controller.pause();

        assertEquals(1, Utils.getAppearance(app, prefs));
        assertTrue(general.isFinishing());
        assertTrue(shadowOf(general).getResultIntent().getBooleanExtra("FLAG_THEME_CHANGED", false));
        Intent restart = shadowOf(general).getNextStartedActivity();
        Activity reopened = Robolectric.buildActivity(GeneralSettingsActivity.class, restart).setup().get();
        TypedValue primary = new TypedValue();
        reopened.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(app.getColor(R.color.colorPrimaryNight), primary.data);
    }

    @Test
    public void formatRateAndPresetAreStoredForTheRecorder() {
        ActivityController<AudioSettingsActivity> controller = open(AudioSettingsActivity.class);
        AudioSettingsActivity audio = controller.get();
        ListPreference rate = screen(audio).findPreference("sample_rate");

        pickRow(audio, 2); // WAV: the list now holds sample rates
        assertEquals("16000", rate.getValue());
        controller.pause();
        assertEquals("5", prefs.getString("FORMAT_PREFERENCE", null));
        assertEquals("16000", prefs.getString("BIT_RATE_PREFERENCE", null));

        controller.resume();
        audio.findViewById(R.id.low).performClick();
        controller.pause();
        assertEquals("4", prefs.getString("FORMAT_PREFERENCE", null));
        assertEquals("64", prefs.getString("BIT_RATE_PREFERENCE", null));
    }

    @Test
    @Config(shadows = ShadowAudioManager48k.class)
    public void aDeviceAt48kHzIsOffered48kHz() {
        prefs.edit().putString("FORMAT_PREFERENCE", "5").putString("BIT_RATE_PREFERENCE", "48000").apply();
        ListPreference rate = screen(open(AudioSettingsActivity.class).get()).findPreference("sample_rate");

        assertEquals("48000", rate.getValue());
        assertTrue(Arrays.asList(rate.getEntries()).contains("48 kHz"));
    }

    @Test
    public void namingSchemeAndTrashSwitchReachAppPreferences() {
        ActivityController<FilesSettingsActivity> controller = open(FilesSettingsActivity.class);
        FilesSettingsActivity files = controller.get();

        pickRow(files, 1); // by recording count
        screen(files).findPreference("recently_deleted").performClick();
        controller.pause();

        AppPreferences appPreferences = new AppPreferences(app);
        assertEquals("count", appPreferences.getFileNamingScheme());
        assertFalse(appPreferences.isRecentlyDeletedEnabled());
    }

    @Test
    public void audioSourceAndGainAreStored() {
        ActivityController<AdvancedSettingsActivity> controller = open(AdvancedSettingsActivity.class);
        AdvancedSettingsActivity advanced = controller.get();
        PreferenceFragmentCompat screen = screen(advanced);

        screen.findPreference("audio_source").callChangeListener("1"); // Microphone, as the list dialog does
        Preference gain = screen.findPreference("adjust_gain");
        gain.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) advanced.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().get();
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((Slider) alert.findViewById(R.id.slider)).setValue(6);
        assertEquals("+ 6 dB", ((TextView) alert.findViewById(R.id.text1)).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+ 6 dB", gain.getSummary().toString());
        controller.pause();

        assertEquals("1", prefs.getString("AUDIO_SOURCE_PREFERENCE", null));
        assertEquals(6, prefs.getInt("ADJUST_GAIN_PREFERENCE", 0));
    }

    @Test
    public void proItemsStayLockedWithoutFullAccess() {
        prefs.edit().putString("FORMAT_PREFERENCE", "7").putBoolean("STEREO_RECORDING_PREF", true).apply();
        ActivityController<AudioSettingsActivity> controller = open(AudioSettingsActivity.class);
        AudioSettingsActivity audio = controller.get();

        ListView formats = audio.findViewById(R.id.radio_button_listview);
        ViewGroup flacRow = (ViewGroup) formats.getChildAt(3);
        assertFalse(flacRow.isEnabled());
        assertEquals(View.INVISIBLE, flacRow.getChildAt(0).getVisibility()); // its radio button
        assertEquals(View.GONE, audio.findViewById(R.id.switch1).getVisibility());
        audio.findViewById(R.id.pro).performClick();
        assertEquals(SubscriptionsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        controller.pause();

        assertEquals("5", prefs.getString("FORMAT_PREFERENCE", null));
        assertFalse(prefs.getBoolean("STEREO_RECORDING_PREF", true));
    }
}
