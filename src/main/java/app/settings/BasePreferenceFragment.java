package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import app.license.AppPreferences;

/**
 * Base fragment
 */

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

    public boolean isProUser;

    protected SharedPreferences preferences;
    /**
     * Called from onPause. Should put all the current parameters in the
     * SharedPreferences editor that is passed in
     */
    public abstract void onSavePreferences(SharedPreferences pref);

    /**
     * Called from onResume. Should load current parameters from the preference
     * set and show them to the user
     */
    public abstract void onLoadPreferences(SharedPreferences pref);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate because PreferenceFragmentCompat.onCreate calls
        // onCreatePreferences, and subclasses may read these fields there.
        preferences = getContext().getSharedPreferences("VOICE_RECORDER_PREFERENCE", Context.MODE_PRIVATE);
        isProUser = new AppPreferences(getContext()).hasFullAccess();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Subclasses save after the fragment has paused, on every pause.
        onSavePreferences(preferences);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        onLoadPreferences(preferences);
    }

}
