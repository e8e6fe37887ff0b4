/*
 * A ListView meant for use inside a draggable parent such as a bottom sheet. It records where a
 * touch starts. While the finger moves down and isAtEdge is true, it asks the parent not to
 * intercept, so the list keeps the gesture; lifting the finger lets the parent intercept again.
 */
package com.pridedex.voicerecorder.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {
    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns true when the list has children and is scrolled away from the top, meaning the first
     * visible position is not 0 or the first child's top is not 0. The bottom test runs only in
     * that case, so it never changes the result.
     */
    public boolean isAtEdge(AbsListView view) {
        boolean atTopEdge = false;
        boolean atBottomEdge = false;

        if(view != null && view.getChildCount() > 0){
            if (!(view.getFirstVisiblePosition() == 0 &&
                    view.getChildAt(0).getTop() == 0)){
                atTopEdge = true;
            }

            if (atTopEdge && (view.getLastVisiblePosition() == view.getChildCount())){
                atBottomEdge = true;
            }
        }

        return (atTopEdge) || (atBottomEdge);
    }

    private float touchStartY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked() & MotionEvent.ACTION_MASK) {
            // HANDLING LISTVIEW SCROLLING HERE
            case MotionEvent.ACTION_DOWN: {
                touchStartY = event.getY();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                boolean atEdge = isAtEdge(this);
                // A positive change in Y means the finger has moved down since ACTION_DOWN.
                boolean pullingDown = event.getY() - touchStartY > 0;

                // not scrolling the bottom sheet if pulling down
                if(pullingDown && atEdge) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                break;
            }

            case MotionEvent.ACTION_UP: {
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
        }

        return super.dispatchTouchEvent(event);
    }
}
