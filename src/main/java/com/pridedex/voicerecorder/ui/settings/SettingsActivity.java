/*
 * Shows the top-level settings screen: it applies the window theme, sets the shared settings
 * layout and title, and commits a MainSettingsFragment synchronously into the container.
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

import app.settings.MainSettingsFragment;

public class SettingsActivity extends AppCompatActivity {

	private MainSettingsFragment settingsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.applyWindowTheme(this);

		setContentView(R.layout.activity_settings);
		setTitle(getString(R.string.action_settings));

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		settingsFragment = new MainSettingsFragment();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The commit runs now and is allowed after state is saved, so the fragment is in place as
		// soon as onCreate ends.
		transaction.replace(R.id.settings_container, settingsFragment).commitNowAllowingStateLoss();
	}


	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		// Unlike the sub-screens, the up arrow finishes this activity directly rather than going
		// through back handling.
		if (id == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}


}
