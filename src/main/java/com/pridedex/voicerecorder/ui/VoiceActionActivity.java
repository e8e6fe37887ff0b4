/*
 * Handles the voice create-note action by starting MainActivity in a fresh task with the
 * START_RECORDING action, logging the event and closing itself.
 */
package com.pridedex.voicerecorder.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class VoiceActionActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// An intent with no action, or with any other action, leaves this activity open without
		// doing anything.
		if (intent.getAction() == null)
			return;

		if (intent.getAction().equals("com.google.android.gms.actions.CREATE_NOTE")) {
			intent.getStringExtra("com.google.android.gms.actions.extra.NAME");
			Intent startIntent = new Intent(this, MainActivity.class);
			startIntent.setAction("START_RECORDING");
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(startIntent);

			FirebaseAnalytics.getInstance(this).logEvent("voice_action", new Bundle());

			finish();
		}
	}
}
