/*
 * Decides for each gesture whether the refresh layout may claim it. The down event records the
 * start point, and each move compares horizontal and vertical travel against the touch slop before
 * SwipeRefreshLayout's own interception is consulted.
 */
package jy.DangMaLa.home.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * SwipeRefreshLayout that leaves mostly horizontal drags to its children (the list header holds a
 * ViewPager).
 */
public class CustomSwipeToRefresh extends SwipeRefreshLayout {
    private final int mTouchSlop;
    private float mStartX;
    private float mStartY;
    private boolean mHorizontal;

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mStartX = ev.getX();
            mStartY = ev.getY();
            mHorizontal = false;
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = Math.abs(ev.getX() - mStartX);
            float dy = Math.abs(ev.getY() - mStartY);
            // Once a gesture is judged horizontal it stays so until the next down, even if it
            // later turns vertical. For example, dx 20px and dy 5px with an 8px slop return false,
            // which leaves the events to the child.
            if (mHorizontal || (dx > mTouchSlop && dx > dy)) {
                mHorizontal = true;
                return false;
            }
            break;
        default:
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
