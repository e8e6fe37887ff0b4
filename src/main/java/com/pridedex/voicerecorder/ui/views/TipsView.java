/*
 * Inflates a tips layout into itself and draws dashed, round-capped curves that chain its three
 * labels: from the record tip to a point near a bottom corner, up to the second tip, across to the
 * first tip, and on to the top edge. Each curve is a quadratic segment drawn with the same paint,
 * and the shared Path is reset between segments. The anchors are each label's position plus its
 * pivot (its centre unless a pivot is set), so the lines follow the labels after layout. In RTL
 * the horizontal offsets are mirrored.
 */
package com.pridedex.voicerecorder.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

public class TipsView extends FrameLayout {

    private Paint linePaint = new Paint();
    /**
     * Display density, cached for the dp-based stroke width.
     */
    private float density;
    private Path path = new Path();
    private TextView tipOne;
    private TextView tipTwo;
    private TextView tipRec;
    private boolean isRtl;

    public TipsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        density = getResources().getDisplayMetrics().density;

        initView(context);
    }

    private void initView(Context context) {
        // Read once at construction; onDraw only uses this cached value.
        isRtl = Utils.isRtlLayout();

        // A ViewGroup skips onDraw by default, and the curves are drawn there.
        setWillNotDraw(false);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setColor(Utils.getThemeColor(context, R.attr.colorOutlineVariant));
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        // Dashes 8dp long with 8dp gaps, starting at phase 0.
        linePaint.setPathEffect(new DashPathEffect(new float[]{Utils.dpToPx(8), Utils.dpToPx(8)}, 0));

        // The lookups below expect these three ids to be in the inflated layout.
        View.inflate(getContext(), R.layout.layout_tips, this);
        tipOne = findViewById(R.id.tip_one);
        tipTwo = findViewById(R.id.tip_two);
        tipRec = findViewById(R.id.tip_rec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw lines
        path.reset();
        // The first curve starts at the record tip's pivot point.
        path.moveTo(tipRec.getX() + tipRec.getPivotX(), tipRec.getY() + tipRec.getPivotY());
        // It ends 52dp above the bottom and 56dp in from the right edge (from the left in RTL).
        // Its control point shares the start's x and sits 4dp above the bottom, so the line dips
        // down before it turns.
        float yPoint = getHeight() - Utils.dpToPx(52);
        float xPoint = isRtl ? Utils.dpToPx(56) : getWidth() - Utils.dpToPx(56);
        path.quadTo(tipRec.getX() + tipRec.getPivotX(), getHeight() - Utils.dpToPx(4), xPoint, yPoint);
        canvas.drawPath(path, linePaint);
        path.reset();

        // The second curve continues from the end of the first.
        path.moveTo(xPoint, yPoint);

        // The control point sits 100dp outward (right, or left in RTL) of and 56dp above where
        // the first curve ended.
        xPoint += isRtl ? -Utils.dpToPx(100) : Utils.dpToPx(100);
        yPoint -= Utils.dpToPx(56);
        path.quadTo(xPoint, yPoint, tipTwo.getX() + tipTwo.getPivotX(), tipTwo.getY() + tipTwo.getPivotY());

        canvas.drawPath(path, linePaint);
        path.reset();
        path.moveTo(tipTwo.getX() + tipTwo.getPivotX(), tipTwo.getY() + tipTwo.getPivotY());

        // The third curve's control point is a third of the way across and halfway between the
        // tops (getY, not the pivots) of the two tips.
        xPoint = getWidth() / 3f;
        yPoint = (tipTwo.getY() + tipOne.getY()) / 2;

        path.quadTo(xPoint, yPoint, tipOne.getX() + tipOne.getPivotX(), tipOne.getY() + tipOne.getPivotY());

        canvas.drawPath(path, linePaint);
        path.reset();
        // The last curve starts at the first tip's pivot x but only half its pivotY below the
        // tip's top.
        path.moveTo(tipOne.getX() + tipOne.getPivotX(), tipOne.getY() + tipOne.getPivotY() / 2);

        // It ends on the top edge, 26dp in from the left (right in RTL), with a control point 16dp
        // down and 40dp from the tip's centre on the side away from that end.
        yPoint = Utils.dpToPx(16);
        xPoint = isRtl ? getWidth() - Utils.dpToPx(26) : Utils.dpToPx(26);
        if(isRtl) {
            path.quadTo(tipOne.getX() + tipOne.getPivotX() - Utils.dpToPx(40), yPoint, xPoint, 0);
        }else{
            path.quadTo(tipOne.getX() + tipOne.getPivotX() + Utils.dpToPx(40), yPoint, xPoint, 0);
        }

        canvas.drawPath(path, linePaint);
    }
}
