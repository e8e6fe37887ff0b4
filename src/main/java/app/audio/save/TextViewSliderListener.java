/*
 * Sends every value change of a slider, together with the TextView given at construction, to
 * SaveAudioDialog.updateGainLabel, which refreshes that label.
 */
package app.audio.save;

import android.widget.TextView;

import com.google.android.material.slider.Slider;

public final class TextViewSliderListener implements Slider.OnChangeListener {
    public final TextView textView;

    public TextViewSliderListener(TextView textView) {
        this.textView = textView;
    }

    @Override
    public final void onValueChange(  Slider slider,   float value, boolean fromUser) {
        SaveAudioDialog.updateGainLabel(this.textView, slider, value, fromUser);
    }
}
