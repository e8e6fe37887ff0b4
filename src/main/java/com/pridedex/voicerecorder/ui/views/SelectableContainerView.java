/*
 * A FrameLayout that sets its own height from its measured width through an integer ratio and,
 * while selected, draws a translucent stroked circle centred in its bounds. setSelected stores the
 * flag, passes it to the base class and posts a redraw, and onDraw checks the flag after the
 * normal drawing.
 */
package com.pridedex.voicerecorder.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

public class SelectableContainerView extends FrameLayout {

    private Paint paint;
    private boolean selected = false;
    /**
     * Aspect used by onMeasure (height = width * heightRatio / widthRatio); both default to 1,
     * which gives a square, and widthRatio is a divisor, so it must not be zero.
     */
    int widthRatio = 1;
    int heightRatio = 1;

    public SelectableContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupPaint(context);
    }

    private void setupPaint(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utils.dpToPx(3.5f));
        paint.setColor(ContextCompat.getColor(context, Utils.getThemeResourceId(context, R.attr.fullColor)));
        // Applied after setColor, so it replaces the colour's own alpha with 75 of 255; set before
        // setColor it would be overwritten.
        paint.setAlpha(75);

        // A ViewGroup skips onDraw by default, so without this the circle never appears.
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(!selected)
            return;

        int width = getWidth();
        // The radius is half of the width less 5dp and ignores the height, relying on onMeasure to
        // make the view tall enough.
        canvas.drawCircle(width / 2f, getHeight() / 2f, (width - Utils.dpToPx(5)) / 2f, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is taken from the width's size whatever its mode, with integer truncation:
        // width 300 with widthRatio 4 and heightRatio 3 gives 300*3/4 = 225.
        int height = width * heightRatio / widthRatio;

        int widthMeasureSpecCustom = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightMeasureSpecCustom = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpecCustom, heightMeasureSpecCustom);
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        super.setSelected(selected);
        postInvalidate();
    }
}
