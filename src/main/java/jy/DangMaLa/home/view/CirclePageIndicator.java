/*
 * Draws page dots whose measured width grows with the count. setPageCount stores the count and
 * asks for a new layout, while setCurrentPage only repaints. onMeasure and onDraw use the same
 * radius, gap and padding arithmetic, so every dot lands inside the measured box.
 */
package jy.DangMaLa.home.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import jy.DangMaLa.utils.Utils;

/**
 * A row of dots, one per page, the current page's dot highlighted. Its size follows the page count.
 */
public class CirclePageIndicator extends View {
    private static final int COLOR_SELECTED = 0xffff6666;
    private static final int COLOR_NORMAL = 0xffcccccc;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mRadius;
    private final int mGap;
    private int mPageCount;
    private int mCurrentPage;

    public CirclePageIndicator(Context context) {
        super(context);
        mRadius = Utils.dp2px(context, 3);
        mGap = Utils.dp2px(context, 6);
    }

    public void setPageCount(int count) {
        mPageCount = count;
        // requestLayout is needed because the width depends on the count; setCurrentPage skips it
        // since the size stays the same.
        requestLayout();
        invalidate();
    }

    public void setCurrentPage(int page) {
        mCurrentPage = page;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 3 pages at a 3dp radius and 6dp gap measure 3×6 + 2×6 = 30dp plus padding. Zero
        // pages measure as padding only and draw nothing.
        int width = mPageCount > 0 ? mPageCount * mRadius * 2 + (mPageCount - 1) * mGap : 0;
        width += getPaddingLeft() + getPaddingRight();
        int height = mRadius * 2 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + mRadius;
        for (int i = 0; i < mPageCount; i++) {
            mPaint.setColor(i == mCurrentPage ? COLOR_SELECTED : COLOR_NORMAL);
            // Dot i's centre is at paddingLeft + r + i·(2r + gap), so the third dot sits at 3 +
            // 2·12 = 27dp. A current page outside 0..count-1 highlights no dot.
            canvas.drawCircle(getPaddingLeft() + mRadius + i * (mRadius * 2 + mGap), cy, mRadius, mPaint);
        }
    }
}
