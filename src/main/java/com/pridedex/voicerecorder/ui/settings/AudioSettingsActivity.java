/*
 * Shows the audio settings screen: it applies the window theme, sets the shared settings layout
 * and title, and places a new AudioSettingsFragment in the container.
 */
package com.pridedex.voicerecorder.ui.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

import app.settings.AudioSettingsFragment;

public class AudioSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.applyWindowTheme(this);

        setContentView(R.layout.activity_settings);
        setTitle(getString(R.string.audio_settings));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The commit is synchronous, so the fragment is attached before onCreate returns. It also
        // goes ahead even if state was already saved.
        transaction.replace(R.id.settings_container, new AudioSettingsFragment()).commitNowAllowingStateLoss();

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Up navigation is routed through back handling instead of a separate parent screen.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
