/*
 * Shifts its content sideways as the attached pager scrolls, and toggles one extra view on page
 * changes. setViewPager must be called for either to happen, and setSize must match the page count
 * so the line moves one tab per page.
 */
package jy.DangMaLa.stocklist.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Underline strip under a ViewPager's tabs: its child (the line) is one size-th of the width and
 * follows the pager's scrolling. A view given by setView is shown on the first page only.
 */
public class ViewPagerTab extends LinearLayout implements ViewPager.OnPageChangeListener {
    private int mSize = 1;
    private View mView;
    /**
     * -1 means this strip has not hidden the view; any other value is the visibility to restore,
     * and -1 matches none of View's visibility constants.
     */
    private int mViewVisibility = -1;

    public ViewPagerTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager viewPager) {
        viewPager.addOnPageChangeListener(this);
    }

    public void setSize(int size) {
        mSize = size;
        setWeightSum(size);
    }

    public void setView(View view) {
        mView = view;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The line fills the strip's height.
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        super.addView(child, index, params);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // A negative scroll moves the line right. Example: width 300, size 3, position 1 and
        // offset 0.5 scroll to -150, halfway between the second and third tabs.
        scrollTo(-(int) ((position + positionOffset) * getWidth() / mSize), 0);
    }

    @Override
    public void onPageSelected(int position) {
        if (mView == null) {
            return;
        }
        // Hidden away from the first page; back on it, the view gets the visibility it had.
        if (position == 0) {
            if (mViewVisibility != -1) {
                mView.setVisibility(mViewVisibility);
                mViewVisibility = -1;
            }
        } else if (mViewVisibility == -1) {
            mViewVisibility = mView.getVisibility();
            mView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
