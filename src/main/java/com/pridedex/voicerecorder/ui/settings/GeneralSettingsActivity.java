/*
 * Shows the general settings fragment and finishes two flows that it starts through callbacks. A
 * result with request code 4 stores the returned PIN and ticks the fragment's security preference.
 * A granted result for permission request 101 ticks its location preference.
 */
package com.pridedex.voicerecorder.ui.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

import app.license.AppPreferences;
import app.settings.GeneralSettingsFragment;

public class GeneralSettingsActivity extends AppCompatActivity {

	/**
	 * Kept so the result callbacks can reach the fragment's preferences. It is assigned in
	 * onCreate, so those callbacks rely on onCreate having run first.
	 */
	private GeneralSettingsFragment generalSettingsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.applyWindowTheme(this);

		setContentView(R.layout.activity_settings);
		setTitle(getString(R.string.general_settings));

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		generalSettingsFragment = new GeneralSettingsFragment();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.settings_container, generalSettingsFragment).commitNowAllowingStateLoss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for request code 4 are handled here only and never reach super. Any other
		// request code is passed on.
		if (requestCode == 4) {
			if (resultCode == RESULT_OK) {
				// The value under the "_PASSWORD" extra is saved as the app password, and the
				// toast and the checked preference confirm it. A cancelled result changes nothing.
				String mPin = data.getStringExtra("_PASSWORD");
				AppPreferences appPreferences = new AppPreferences(this);
				appPreferences.setPassword(mPin);
				Toast.makeText(this, getString(R.string.pin_message), Toast.LENGTH_LONG).show();
				generalSettingsFragment.security.setChecked(true);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case 101: {
				// Only the first grant result is checked. A denial or an empty array leaves the
				// preference as it was.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					generalSettingsFragment.locationPreference.setChecked(true);

				}
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			super.onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}


}
