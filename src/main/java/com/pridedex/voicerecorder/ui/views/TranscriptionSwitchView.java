/*
 * A two-button toggle between audio mode and transcription mode, held in the alternate flag. The
 * buttons are looked up on attach, or earlier if setAlternate runs first. updateButtons restyles
 * both from the flag: the active button gets a 1dp stroke and the primary colour and stops taking
 * clicks, and the other gets the on-surface colour with no stroke. A click sets the flag from the
 * clicked id, restyles, then notifies the listener. setAlternate changes the flag without
 * notifying.
 */
package com.pridedex.voicerecorder.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;
import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

public class TranscriptionSwitchView extends LinearLayout {
    MaterialButton audioButton;
    MaterialButton transcriptionButton;

    /**
     * True means transcription mode; this flag alone drives every style in updateButtons.
     */
    boolean alternate = false;

    ModeListener listener;

    public interface ModeListener {
        void onModeChanged(boolean transcriptionMode);
    }

    public TranscriptionSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initViews() {
        audioButton = findViewById(R.id.audio);
        transcriptionButton = findViewById(R.id.transcription);

        audioButton.setOnClickListener(this::onButtonClicked);
        transcriptionButton.setOnClickListener(this::onButtonClicked);
    }

    private void onButtonClicked(View view) {
        // Any id other than the transcription button's selects audio mode.
        if(view.getId() == R.id.transcription) {
            alternate = true;
        } else {
            alternate = false;
        }

        // Restyling runs before the listener. The listener is optional and is only called from
        // clicks.
        updateButtons();
        if(listener != null) {
            listener.onModeChanged(alternate);
        }
    }

    private void updateButtons() {
        int primaryColor = Utils.getThemeColor(getContext(), R.attr.colorPrimary);
        int onSurfaceColor = Utils.getThemeColor(getContext(), R.attr.colorOnSurface);

        audioButton.setStrokeWidth(alternate ? 0 : Utils.dpToPx(1));
        transcriptionButton.setStrokeWidth(alternate ? Utils.dpToPx(1) : 0);
        audioButton.setIconTint(ColorStateList.valueOf(alternate ? onSurfaceColor : primaryColor));
        audioButton.setTextColor(ColorStateList.valueOf(alternate ? onSurfaceColor : primaryColor));
        transcriptionButton.setIconTint(ColorStateList.valueOf(alternate ? primaryColor : onSurfaceColor));
        transcriptionButton.setTextColor(ColorStateList.valueOf(alternate ? primaryColor : onSurfaceColor));

        // The active button is neither clickable nor focusable, so only the other button can
        // change the mode.
        audioButton.setClickable(alternate);
        audioButton.setFocusable(alternate);

        transcriptionButton.setClickable(!alternate);
        transcriptionButton.setFocusable(!alternate);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The lookup and listeners are set again on every attach. The buttons must already be
        // children by now.
        initViews();
        updateButtons();
    }

    public void setAlternate(boolean alternate) {
        // Before attach the buttons are still null and updateButtons would fail, so they are
        // looked up here.
        if(audioButton == null) {
            initViews();
        }

        this.alternate = alternate;
        updateButtons();
    }

    public void setListener(ModeListener listener) {
        this.listener = listener;
    }
}
