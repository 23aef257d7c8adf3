/*
 * A vertical drag panel built on ViewDragHelper: touches are intercepted only while setTouchMode
 * allows it, the helper moves the content view within clampViewPositionVertical's limits, and
 * every position change stores contentTop and requests a layout that places both children from it.
 * After release the settle animation runs through computeScroll, and updateState compares
 * contentTop with the collapsed position after each move.
 */
package jy.DangMaLa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import de.greenrobot.event.EventBus;
import jy.DangMaLa.R;

/**
 * Two-child panel: the drag content view lies below the top view and can be dragged up over it
 * until only dtlCollapseOffset of the top remains. The top view slides up with it.
 * Whenever the panel becomes collapsed or leaves that state it posts an Integer on the default
 * EventBus: 1 for collapsed, 0 otherwise.
 * setTouchMode(false) stops it from taking drags (the hosts pass whether the inner list is at its top).
 */
public class DragTopLayout extends FrameLayout {
    private final ViewDragHelper dragHelper;
    private View topView;
    private View dragContentView;
    private int topViewId;
    private int dragContentViewId;
    private int collapseOffset;
    private boolean overDrag;
    private boolean captureTop;
    private boolean collapsed;
    private boolean shouldIntercept = true;
    /**
     * -1 until the first layout, so onLayout always reads the top view's height on its first pass
     * and sets contentTop from collapsed.
     */
    private int topViewHeight = -1;
    private int contentTop;

    public DragTopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragTopLayout);
        collapseOffset = a.getDimensionPixelSize(R.styleable.DragTopLayout_dtlCollapseOffset, 0);
        overDrag = a.getBoolean(R.styleable.DragTopLayout_dtlOverDrag, true);
        // dtlOpen defaults to true, so the panel starts open unless the attribute says false.
        collapsed = !a.getBoolean(R.styleable.DragTopLayout_dtlOpen, true);
        topViewId = a.getResourceId(R.styleable.DragTopLayout_dtlTopView, View.NO_ID);
        dragContentViewId = a.getResourceId(R.styleable.DragTopLayout_dtlDragContentView, View.NO_ID);
        captureTop = a.getBoolean(R.styleable.DragTopLayout_dtlCaptureTop, true);
        a.recycle();
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragHelperCallback());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Without explicit ids the first child is the top view and the second the drag content;
        // the later methods rely on both being present.
        topView = topViewId != View.NO_ID ? findViewById(topViewId) : getChildAt(0);
        dragContentView = dragContentViewId != View.NO_ID ? findViewById(dragContentViewId) : getChildAt(1);
    }

    public void setTouchMode(boolean shouldIntercept) {
        this.shouldIntercept = shouldIntercept;
    }

    /**
     * Content top when collapsed; openTop below adds the full top view height instead, so padding
     * 0, offset 100 and a 400px top view give 100 and 400.
     */
    private int collapsedTop() {
        return getPaddingTop() + collapseOffset;
    }

    private int openTop() {
        return getPaddingTop() + topViewHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Collapsed, the content fills everything below the collapse offset.
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - collapseOffset;
        dragContentView.measure(MeasureSpec.makeMeasureSpec(dragContentView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(height, 0), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = topView.getMeasuredHeight();
        if (height != topViewHeight) {
            topViewHeight = height;
            // contentTop is reset to an end position only when the top view's height changes, so
            // relayouts during a drag keep the dragged position.
            contentTop = collapsed ? collapsedTop() : openTop();
        }
        int l = getPaddingLeft();
        int r = right - left - getPaddingRight();
        // The top view follows the content up, but stays put when the content is dragged below it.
        int topViewTop = Math.min(getPaddingTop(), contentTop - topViewHeight);
        // With those numbers, contentTop 250 puts the top view at -150, partly off screen;
        // over-dragged to 500, the min keeps it at 0.
        topView.layout(l, topViewTop, r, topViewTop + topViewHeight);
        dragContentView.layout(l, contentTop, r, contentTop + dragContentView.getMeasuredHeight());
    }

    private void updateState() {
        // Reaching or passing collapsedTop counts as collapsed; the event is posted only on a
        // change, not on every move.
        boolean nowCollapsed = contentTop <= collapsedTop();
        if (nowCollapsed != collapsed) {
            collapsed = nowCollapsed;
            EventBus.getDefault().post(collapsed ? 1 : 0);
        }
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return shouldIntercept && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Always consumes the event so the helper keeps receiving the rest of a gesture that
        // started here.
        return true;
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // A drag starting on the top view is redirected to the content view when captureTop is
            // set; returning false stops the helper capturing the top view itself.
            if (child == topView && captureTop) {
                dragHelper.captureChildView(dragContentView, pointerId);
                return false;
            }
            return child == dragContentView;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            contentTop = top;
            requestLayout();
            updateState();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return getHeight();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            if (overDrag) {
                // With overDrag the content can be pulled below openTop without limit, but never
                // above collapsedTop.
                return Math.max(top, collapsedTop());
            }
            return Math.min(openTop(), Math.max(top, collapsedTop()));
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A fling decides; otherwise the nearer end wins.
            boolean open = yvel > 0 || (yvel == 0 && contentTop > (collapsedTop() + openTop()) / 2);
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), open ? openTop() : collapsedTop());
            ViewCompat.postInvalidateOnAnimation(DragTopLayout.this);
        }
    }
}
