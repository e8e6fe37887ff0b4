package com.pridedex.voicerecorder.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.pridedex.voicerecorder.R;

/**
 * Favourite toggle: a tap flips the state and reports it; setState only shows a state.
 */
public class HeartView extends AppCompatImageView {

    public interface OnStateListener {
        void onStateChanged(boolean state);
    }

    public interface OnStateChangeListener extends OnStateListener {
    }

    private boolean state;
    private OnStateListener listener;

    public HeartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> toggle());
        showState();
    }

    public void setState(boolean state) {
        this.state = state;
        showState();
    }

    public void setListener(OnStateListener listener) {
        this.listener = listener;
    }

    private void toggle() {
        setState(!state);
        if (listener != null) listener.onStateChanged(state);
    }

    private void showState() {
        setImageResource(state ? R.drawable.heart : R.drawable.heart_outline);
    }
}
