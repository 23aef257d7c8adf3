/*
 * Lays out titles as a horizontal row of equally wide tabs and keeps one of them selected. Each
 * tab's tag is its index plus BASE_TAB_TAG; setTabSelected uses it to find tabs and onClick uses
 * it to recover the index. mIndex, which both methods share, starts at 0, so setTitles selects the
 * first tab unless setTabSelected ran earlier.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jy.DangMaLa.R;
import jy.DangMaLa.home.OnTabClickedListener;
import jy.DangMaLa.utils.Utils;

public class TabGroupView extends LinearLayout implements View.OnClickListener {
    private static final int BASE_TAB_TAG = 1000;
    private int mIndex;
    private OnTabClickedListener mListener;

    public TabGroupView(Context context) {
        super(context);
        mIndex = 0;
    }

    public TabGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIndex = 0;
    }

    public void setTitles(String[] titles) {
        setOrientation(LinearLayout.HORIZONTAL);
        int len = titles.length;
        // The weight sum equals the tab count, and each tab has weight 1 and zero width, so three
        // titles give three tabs that each take a third of the width.
        setWeightSum(len);

        Context context = getContext();
        LayoutParams lp = new LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        lp.weight = 1;

        for(int i = 0; i < len; i++) {
            TextView itemView = Utils.generateTextView(context, titles[i], 0xFF333333, 14);
            itemView.setGravity(Gravity.CENTER);
            itemView.setOnClickListener(this);
            itemView.setTextColor(getResources().getColorStateList(R.color.tab_group_text_color));
            itemView.setTag(i + BASE_TAB_TAG);
            itemView.setBackgroundResource(R.drawable.tab_item_bkg);

            addView(itemView, lp);
        }
        setTabSelected(mIndex);
    }

    public void setOnTabSelectedListener(OnTabClickedListener listener) {
        this.mListener = listener;
    }

    public void setTabSelected(int index) {
        int count = getChildCount();
        for(int i = 0; i < count; i++) {
            View childView = findViewWithTag(i + BASE_TAB_TAG);
            childView.setSelected(i == index);
        }
        this.mIndex = index;
    }

    @Override
    public void onClick(View v) {
        // With three tabs the tags are 1000, 1001 and 1002; tapping tag 1001 gives index 1.
        int tag = (Integer) v.getTag();
        int index = tag - BASE_TAB_TAG;
        // When no listener is set, a tap changes nothing. A tap on the tab that is already
        // selected is also ignored.
        if(index != mIndex && mListener != null) {
            setTabSelected(index);
            mIndex = index;
            mListener.onTabSelected(mIndex);
        }
    }
}
