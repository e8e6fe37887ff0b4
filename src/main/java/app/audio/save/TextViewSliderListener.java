package app.audio.save;

import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.google.android.material.slider.e_2;

/**
 * Whenever the slider value changes, passes the text view to SaveAudioDialog.updateGainLabel.
 */
public final class TextViewSliderListener implements Slider.a_2 {
    public final TextView textView;

    public TextViewSliderListener(TextView textView) {
        this.textView = textView;
    }

    @Override
    public void o(Object slider, float value, boolean fromUser) {
        e_2.a(this, slider, value, fromUser);
    }

    @Override
    public final void z(  Slider slider,   float value, boolean fromUser) {
        SaveAudioDialog.updateGainLabel(this.textView, slider, value, fromUser);
    }
}
