package com.pridedex.voicerecorder.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Round action button that is full size while it offers to start (record or play) and shrinks a
 * little while the action runs (pause shown).
 */
public class ResizableActionButton extends AppCompatImageButton {
    private static final float COLLAPSED_SCALE = 0.85f;

    private boolean expanded = true;

    public ResizableActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        if (this.expanded == expanded) return;
        this.expanded = expanded;
        float scale = expanded ? 1f : COLLAPSED_SCALE;
        animate().scaleX(scale).scaleY(scale).setDuration(150).start();
    }
}
