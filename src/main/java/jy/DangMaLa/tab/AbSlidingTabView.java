/*
 * Builds a tab row inside a horizontal scroll view over a pager filled from pagerItemList. A tab
 * click only moves the pager; the pager's page-selected callback then runs setCurrentItem, which
 * recolours every tab and centres the chosen one, so both paths end in the same update.
 * addItemView appends tabs and fragments together, keeping each tab's index equal to its page
 * position.
 */
package jy.DangMaLa.tab;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.R;

/**
 * A scrollable row of text tabs (AbTabItemView) above a ViewPager of Fragments. Tapping a tab shows
 * its page; paging selects and scrolls to its tab. The context must be a FragmentActivity.
 */
public class AbSlidingTabView extends LinearLayout {
    private HorizontalScrollView mTabScrollView;
    private LinearLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * Parallel to tabItemList: entry i is the page for tab i, so both lists must grow in the same
     * order.
     */
    private List<Fragment> pagerItemList = new ArrayList<Fragment>();
    private List<AbTabItemView> tabItemList = new ArrayList<AbTabItemView>();
    private FragmentPagerAdapter mFragmentPagerAdapter;
    /**
     * Kept so colour changes and additions can reapply the current selection.
     */
    private int mSelectedTabIndex = 0;
    private int tabColor = Color.BLACK;
    private int tabSelectColor = Color.BLACK;
    /**
     * 0 means no background; any other value goes to existing tabs and to each tab addTab makes
     * later.
     */
    private int tabBackgroundResource = 0;

    private final OnClickListener mTabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tab's own look is not changed here; it updates when the pager reports the new
            // page.
            mViewPager.setCurrentItem(((AbTabItemView) view).getIndex());
        }
    };

    public AbSlidingTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);

        mTabScrollView = new HorizontalScrollView(context);
        mTabScrollView.setHorizontalScrollBarEnabled(false);
        mTabScrollView.setSmoothScrollingEnabled(true);
        // Fill viewport stretches a short tab row to the scroll view's full width.
        mTabScrollView.setFillViewport(true);
        mTabLayout = new LinearLayout(context);
        mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
        mTabLayout.setGravity(Gravity.CENTER_VERTICAL);
        mTabScrollView.addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mTabScrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        mViewPager = new ViewPager(context);
        // FragmentPagerAdapter adds its fragments to the container by id, so the pager needs one.
        mViewPager.setId(R.id.viewpager);
        mFragmentPagerAdapter = new FragmentPagerAdapter(((FragmentActivity) context).getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pagerItemList.get(position);
            }

            @Override
            public int getCount() {
                return pagerItemList.size();
            }
        };
        mViewPager.setAdapter(mFragmentPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentItem(position);
            }
        });
        // Zero height with weight 1 gives the pager all the height left below the tab row.
        addView(mViewPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    private void setCurrentItem(int index) {
        mSelectedTabIndex = index;
        for (int i = 0; i < tabItemList.size(); i++) {
            AbTabItemView item = tabItemList.get(i);
            item.setSelected(i == index);
            item.setTabTextColor(i == index ? tabSelectColor : tabColor);
        }
        // Skips scrolling when the index has no tab yet, for example index 0 before any tab is
        // added.
        if (index < tabItemList.size()) {
            final View tab = tabItemList.get(index);
            // Posted so it runs after layout, when a tab just added has its real left and width.
            // Example: in a 400px scroll view, a tab at left 500 with width 100 scrolls to 500 −
            // 150 = 350, which puts it in the middle. The scroll view clamps targets below zero.
            post(new Runnable() {
                @Override
                public void run() {
                    mTabScrollView.smoothScrollTo(tab.getLeft() - (mTabScrollView.getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
    }

    private void addTab(String tabText, String tabImageUrl) {
        AbTabItemView tabView = new AbTabItemView(getContext());
        if (tabImageUrl != null) {
            // The tab's index is the list size before it is added, which is the position its
            // fragment will take.
            tabView.init(tabItemList.size(), tabText, tabImageUrl);
        } else {
            tabView.init(tabItemList.size(), tabText);
        }
        if (tabBackgroundResource != 0) {
            tabView.setTabBackgroundResource(tabBackgroundResource);
        }
        tabView.setOnClickListener(mTabClickListener);
        tabItemList.add(tabView);
        mTabLayout.addView(tabView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public void addItemView(String tabText, Fragment fragment) {
        addItemView(tabText, fragment, null);
    }

    public void addItemView(String tabText, Fragment fragment, String tabImageUrl) {
        addTab(tabText, tabImageUrl);
        pagerItemList.add(fragment);
        // notifyDataSetChanged makes the pager see the new count; setCurrentItem then gives the
        // new tab its unselected colour.
        mFragmentPagerAdapter.notifyDataSetChanged();
        setCurrentItem(mSelectedTabIndex);
    }

    public void addItemView(List<String> tabTexts, List<Fragment> fragments) {
        addItemView(tabTexts, fragments, null);
    }

    public void addItemView(List<String> tabTexts, List<Fragment> fragments, List<String> tabImageUrls) {
        // tabImageUrls, when given, must be at least as long as tabTexts, and fragments must match
        // tabTexts in length, or tabs and pages stop lining up.
        for (int i = 0; i < tabTexts.size(); i++) {
            addTab(tabTexts.get(i), tabImageUrls != null ? tabImageUrls.get(i) : null);
        }
        pagerItemList.addAll(fragments);
        mFragmentPagerAdapter.notifyDataSetChanged();
        setCurrentItem(mSelectedTabIndex);
    }

    public void setTabTextColor(int tabColor) {
        this.tabColor = tabColor;
        // Reapplied at once so the tabs already shown take the new colour.
        setCurrentItem(mSelectedTabIndex);
    }

    public void setTabSelectColor(int tabSelectColor) {
        this.tabSelectColor = tabSelectColor;
        setCurrentItem(mSelectedTabIndex);
    }

    public void setTabBackgroundResource(int resid) {
        tabBackgroundResource = resid;
        for (AbTabItemView item : tabItemList) {
            item.setTabBackgroundResource(resid);
        }
    }

    public void setTabLayoutBackgroundResource(int resid) {
        mTabLayout.setBackgroundResource(resid);
    }
}
