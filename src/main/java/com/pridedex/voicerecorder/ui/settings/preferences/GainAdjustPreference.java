/*
 * Dialog-backed settings entry that holds a gain in decibels and shows it as its summary; the
 * dialog uses the preference_gain_adjust layout with an empty title.
 */
package com.pridedex.voicerecorder.ui.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import com.pridedex.voicerecorder.R;

public class GainAdjustPreference extends DialogPreference {

    private int gainDb = 0;

    public GainAdjustPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogTitle("");
        setDialogLayoutResource(R.layout.preference_gain_adjust);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }

    public int getGainDb() {
        return gainDb;
    }

    public void setGainDb(int db) {
        gainDb = db;
        // The summary always starts with "+ ", so 6 shows "+ 6 dB" and 0 shows "+ 0 dB".
        setSummary("+ " + gainDb + " dB");
    }


}
