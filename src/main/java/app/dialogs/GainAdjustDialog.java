package app.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.google.android.material.slider.Slider;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.ui.settings.preferences.GainAdjustPreference;

/**
 * Slider dialog of a GainAdjustPreference (layout preference_gain_adjust). OK hands the chosen
 * "+ N dB" back to the preference; the target fragment that shows it saves the preference.
 */
public class GainAdjustDialog extends PreferenceDialogFragmentCompat {

    private Slider slider;

    public static GainAdjustDialog newInstance(String key) {
        GainAdjustDialog dialog = new GainAdjustDialog();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        dialog.setArguments(args);
        return dialog;
    }

    private static void showGain(TextView text, float db) {
        text.setText(String.format("+ %d dB", Math.round(db)));
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        TextView text = view.findViewById(R.id.text1);
        slider = view.findViewById(R.id.slider);
        slider.setValue(((GainAdjustPreference) getPreference()).getGainDb());
        showGain(text, slider.getValue());
        slider.addOnChangeListener((Slider.OnChangeListener) (s, value, fromUser) -> showGain(text, value));
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            ((GainAdjustPreference) getPreference()).setGainDb(Math.round(slider.getValue()));
        }
    }
}
