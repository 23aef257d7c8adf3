/*
 * Horizontal bar of two equal-width tabs, each an icon followed by a label, found by the string
 * tags "tabbar:0" and "tabbar:1". selectAt marks only the tab at the given index as selected,
 * which the label's colour state list follows, and records that index. Clicking a different tab
 * selects it and reports its index to the listener; clicking the current tab does nothing. Tab 0
 * is selected at construction without notifying anyone.
 */
package jy.DangMaLa.home;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;

public class NavigationTabBar extends LinearLayout 
        implements View.OnClickListener {
    static final String TAB_TAG = "tabbar:";
    private OnTabClickedListener mListener;
    private int mTabIndex;
    
    private static final int TAB_COUNT = 2;
    
    public NavigationTabBar(Context context) {
        this(context, null);
    }
 
    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The weight sum equals the tab count and each tab has weight 1, so the tabs split the
        // width evenly.
        setWeightSum(TAB_COUNT);
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundResource(R.drawable.navigator_bkg);
        
        // icons and titles are indexed by tab and must each hold at least TAB_COUNT entries.
        final int[] icons = {
            R.drawable.tab_home,
            R.drawable.tab_user,
        };
        
        final int[] titles = {
            R.string.home,
            R.string.account,
        };
        
        // One LayoutParams instance is shared by all tabs; width 0 lets the weight decide the
        // width.
        LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        for (int i = 0; i < TAB_COUNT; i++) {
            LinearLayout tabView = generateTab(context, icons[i], titles[i]);
            tabView.setTag(TAB_TAG + i);
            tabView.setOnClickListener(this);
            addView(tabView, lp);
        }

        selectAt(0);
    }

    private LinearLayout generateTab(Context context, int icon, int title) {
        LinearLayout tabView = new LinearLayout(context);
        tabView.setOrientation(LinearLayout.HORIZONTAL);  
        tabView.setGravity(Gravity.CENTER);
        
        int id = Utils.generateViewId();
        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ImageView imageView = new ImageView(context);
        imageView.setId(id);
        imageView.setImageResource(icon);
        tabView.addView(imageView, lp);
        
        TextView textView = Utils.generateTextView(context, title, Color.WHITE, 14);
        // The colour state list overrides the white passed above, so the label colour follows the
        // tab's selected state.
        textView.setTextColor(getResources().getColorStateList(
                R.color.tab_text_color));
        textView.setPadding(dp2px(10), 0, 0, 0);
        tabView.addView(textView, lp);
        return tabView;
    }

    public void selectAt(int index) {
        for (int i = 0; i < TAB_COUNT; i++) {
            // Looks up each tab by its string tag, so every tab added in init must keep that tag.
            View tabView = findViewWithTag(TAB_TAG + i);
            tabView.setSelected(index == i);
        }
        mTabIndex = index;
    }

    /**
     * Holds a single listener; a new call replaces the old one, and null stops notifications.
     */
    public void setOnTabSelectListener(OnTabClickedListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();
        // Takes the number after the last colon; e.g. "tabbar:1" gives 1.
        int charIndex = tag.lastIndexOf(":");
        int index = Integer.parseInt(tag.substring(charIndex + 1));
        
        // Repeat clicks on the current tab are ignored; the listener is called only after the
        // selection state is updated.
        if (mTabIndex != index) {
            mTabIndex = index;
            selectAt(mTabIndex);
            if (mListener != null) {
                mListener.onTabSelected(mTabIndex);
            }
        }
    }

    /**
     * Rounds to nearest; e.g. 10dp at density 1.5 gives 15.5, truncated to 15.
     */
    private int dp2px(int d) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return (int) (d * dm.density + 0.5f);
    }
}
