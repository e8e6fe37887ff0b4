package com.pridedex.voicerecorder.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Three bars that mark the record being played: they move while it plays and stand still while
 * it is paused.
 */
public class EqualizerAnimationView extends View {
    private static final float[] STILL = {0.5f, 0.85f, 0.35f};
    private static final int BARS = STILL.length;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean paused;

    public EqualizerAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * true while the playback is paused.
     */
    public void setState(boolean paused) {
        this.paused = paused;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float slot = getWidth() / (float) BARS;
        float gap = slot / 4;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < BARS; i++) {
            // Each bar swings between a third and the full height with its own phase.
            float level = paused ? STILL[i]
                    : 0.66f + 0.33f * (float) Math.sin(time / 120.0 + i * 2.1);
            float top = getHeight() * (1 - level);
            canvas.drawRect(i * slot + gap / 2, top, (i + 1) * slot - gap / 2, getHeight(), paint);
        }
        if (!paused && isShown()) postInvalidateDelayed(60);
    }
}
