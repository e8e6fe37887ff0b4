package com.pridedex.voicerecorder.ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view for a value set many times a second (the recording timer): setting the text it
 * already shows does nothing, so no layout or redraw follows.
 */
public class PerformanceTextView extends AppCompatTextView {

    public PerformanceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (getText() != null && TextUtils.equals(text, getText().toString())) return;
        super.setText(text, type);
    }
}
