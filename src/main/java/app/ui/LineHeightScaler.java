/*
 * Forces each line it covers to a fixed pixel height, scaling the descent proportionally and
 * setting the ascent so that descent minus ascent equals that height.
 */
package app.ui;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

public class LineHeightScaler implements LineHeightSpan {
    private final int height;

    public LineHeightScaler(int height) {
        this.height = height;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv,
                             int lineHeight, Paint.FontMetricsInt fm) {

        int originalHeight = fm.descent - fm.ascent;
        if (originalHeight <= 0)
            return;

        // Example: with ascent -30, descent 10 and height 60, delta is 1.5, so descent becomes 15
        // and ascent becomes -45.
        float delta = 1.0F * height / originalHeight;
        fm.descent = Math.round(fm.descent * delta);
        fm.ascent = fm.descent - height;
    }
}
