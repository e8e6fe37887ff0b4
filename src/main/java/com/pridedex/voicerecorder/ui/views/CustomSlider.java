package com.pridedex.voicerecorder.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.slider.Slider;

/**
 * Playback slider: a value outside the range is clamped to it, and an empty range (a zero
 * duration) keeps one unit, because Slider refuses both when it draws.
 */
public class CustomSlider extends Slider {

    public CustomSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addTouchListener(OnSliderTouchListener listener) {
        addOnSliderTouchListener(listener);
    }

    public void addChangeListener(OnChangeListener listener) {
        addOnChangeListener(listener);
    }

    @Override
    public void setValueTo(float valueTo) {
        super.setValueTo(Math.max(valueTo, getValueFrom() + 1));
        setValue(getValue());
    }

    @Override
    public void setValue(float value) {
        super.setValue(Math.max(getValueFrom(), Math.min(value, getValueTo())));
    }
}
