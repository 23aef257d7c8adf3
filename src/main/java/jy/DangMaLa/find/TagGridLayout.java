/*
 * Custom ViewGroup that arranges its children row by row into a fixed number of columns, four
 * unless setColumns changes it. onMeasure sizes every child to an equal column width and adds up
 * the tallest height of each row. onLayout then places the children left to right using those
 * measured sizes, moving down by each row's tallest child plus margins. Both passes cast child
 * layout params to the nested MarginLayoutParams subclass, which generateLayoutParams supplies for
 * children inflated from XML.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class TagGridLayout extends ViewGroup {

    protected static final int COLUMN_COUNT = 4;
    /**
     * Only the starting value of mRows; onMeasure recomputes the row count from the number of
     * children.
     */
    protected static final int ROW_COUNT = 2;

    private int mRows = ROW_COUNT;
    private int mColumns = COLUMN_COUNT;

    public TagGridLayout(Context context) {
        super(context);
        init();
    }

    public TagGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TagGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Returning false lets children show their pressed state at once instead of after the tap
        // delay.
        return false;
    }

    /**
     * The count must be above zero, because it divides the child count in both onMeasure and
     * onLayout.
     */
    public void setColumns(int count) {
        this.mColumns = count;
        requestLayout();
    }

    private void init() {

    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML get these params, which the casts in onMeasure and onLayout
        // require.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int maxWidth = 0;
        int maxHeight = 0;
        int childHeight = 0;
        int childWidth = 0;

        int count = getChildCount();
        // Uses the same row arithmetic as onLayout: 7 children in 4 columns give 2 rows, with 3 in
        // the last. With no children there are 0 rows, no loop runs, and the size comes from
        // padding and the measure mode alone.
        mRows = count / mColumns;
        if(count % mColumns > 0)
            mRows++;
        int lastRowSize = count - (mRows - 1) * mColumns;

        for(int i = 0; i < mRows; i++) {
            int childMaxHeight = 0;
            int childTotalWidth = 0;
            for(int j = 0; j < (i == mRows - 1 ? lastRowSize : mColumns); j++) {
                int index = i * mColumns + j;
                final View child = getChildAt(index);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                if(child.getVisibility() != GONE) {
                    // The first pass measures the child against the parent's specs to learn its
                    // natural size. childMaxHeight then holds the tallest height seen so far in
                    // this row, margins included.
                    measureChildWithMargins(child, widthMeasureSpec, 0,
                            heightMeasureSpec, 0);
                    childWidth = child.getMeasuredWidth();
                    childHeight = child.getMeasuredHeight();
                    childHeight = lp.topMargin + childHeight + lp.bottomMargin;

                    if(childHeight > childMaxHeight) {
                        childMaxHeight = childHeight;
                    }
                    childTotalWidth += childWidth;
                }
                // each column gets an equal share of the width left after the margins
                int measureWidth;
                int availableWidth = widthSize;
                if(lp.rightMargin > 0) {
                    availableWidth -= (mColumns - 1) * lp.rightMargin;
                }
                if(lp.leftMargin > 0) {
                    availableWidth -= (mColumns - 1) * lp.leftMargin;
                }

                // Example: width 1080, right margin 30, no left margin and 4 columns give 1080 - 3
                // * 30 = 990, and 990 / 4 = 247.5, which is truncated to 247.
                measureWidth = (int) (availableWidth * 1.0f / mColumns);
                int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY);
                // The second pass fixes the width exactly and caps the height at the row's tallest
                // height so far; onLayout uses this size.
                int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childMaxHeight, MeasureSpec.AT_MOST);

                child.measure(newWidthMeasureSpec, newHeightMeasureSpec);
            }

            // The widest row of natural widths is used only when the width mode is not EXACTLY.
            if(childTotalWidth > maxWidth) {
                maxWidth = childTotalWidth;
            }

            maxHeight += childMaxHeight;
        }

        // EXACTLY takes the parent's size. Otherwise padding is added, and AT_MOST clips the
        // result to the given size.
        if(MeasureSpec.EXACTLY == widthMode) {
            maxWidth = widthSize;
        } else {
            maxWidth += getPaddingLeft() + getPaddingRight();
            if(MeasureSpec.AT_MOST == widthMode) {
                maxWidth = Math.min(maxWidth, widthSize);
            }
        }

        if(MeasureSpec.EXACTLY == heightMode) {
            maxHeight = heightSize;
        } else {
            maxHeight += getPaddingTop() + getPaddingBottom();
            if(MeasureSpec.AT_MOST == heightMode) {
                maxHeight = Math.min(maxHeight, heightSize);
            }
        }

        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

        setMeasuredDimension(maxWidth, maxHeight);
    }

    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams (int width, int height) {
            super(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int col = mColumns;
        int row = count / col;
        if(count % col > 0) {
            row++;
        }

        int lastRowSize = count - (row - 1) * col;

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int childLeft;
        int childTop;
        int childRight;
        int childBtm;

        for(int i = 0; i < row; i++) {
            left = getPaddingLeft();
            int maxHeight = 0;
            for(int j = 0; j < (i == row - 1 ? lastRowSize : col); j++) {
                int index = i * col + j;
                final View child = getChildAt(index);
                if(child.getVisibility() != GONE) {
                    LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    int childWidth = child.getMeasuredWidth();
                    int childHeight = child.getMeasuredHeight();
                    int lineHeight = lp.topMargin + childHeight + lp.bottomMargin;
                    if(lineHeight > maxHeight) {
                        maxHeight = lineHeight;
                    }
                    childLeft = left + lp.leftMargin;
                    childTop = top + lp.topMargin;
                    childRight = childLeft + childWidth;
                    childBtm = childTop + childHeight;

                    // Advances by the full horizontal footprint of the cell. With width 247 and
                    // right margin 30, cells start at 0, 277, 554 and 831 past the left padding,
                    // and the last one ends at 1078.
                    left += lp.leftMargin + childWidth + lp.rightMargin;

                    child.layout(childLeft, childTop, childRight, childBtm);
                }
            }
            // The next row starts below this row's tallest child, including that child's top and
            // bottom margins.
            top += maxHeight;
        }
    }
}
