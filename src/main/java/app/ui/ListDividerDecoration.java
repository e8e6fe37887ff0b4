/*
 * Reserves a 5 dp gap above every item whose adapter view type is 1, and draws the
 * listview_divider drawable into that gap. getItemOffsets creates the space for each item. onDraw,
 * which runs beneath the items, fills the gap for every visible child except the first.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    private final int dividerHeight;
    private Drawable divider;

    public ListDividerDecoration(Context context) {
        TypedArray attrs = context.obtainStyledAttributes(ATTRS);
        divider = ContextCompat.getDrawable(context, R.drawable.listview_divider);
        attrs.recycle();
        dividerHeight = Utils.dpToPx(5.0f);
    }

    // Draws a divider above every item of view type 1, except the first visible child
    private void drawGroupDividers(Canvas c, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        // Despite its name, this is the divider's right edge, the list's inner right side;
        // dividerLeftFinal is the left edge.
        final int dividerLeft = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);
            int groupId = parent.getAdapter().getItemViewType(position);
            final int dividerLeftFinal = parent.getPaddingLeft();
            // The first visible child is skipped even when it is type 1, so its reserved gap stays
            // empty at the top of the visible list.
            if (i != 0 && groupId == 1) {
                final int dividerBottom = child.getTop();
                // Example: for a child whose top is at 200 px, and if dpToPx gives 15 px, the
                // divider covers 185 to 200 px.
                divider.setBounds(dividerLeftFinal, dividerBottom - dividerHeight, dividerLeft, dividerBottom);
                divider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        int groupId = parent.getAdapter().getItemViewType(position);
        // Type 1 items get the divider height as their top offset and all others get none, so the
        // spacing matches what drawGroupDividers paints.
        if (groupId == 1) {
            outRect.set(0, dividerHeight, 0, 0);
        } else outRect.set(0, 0, 0, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawGroupDividers(c, parent);
    }

}
