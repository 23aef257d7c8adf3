/*
 * Hosts two coupon lists in a ViewPager, with EcCouponFragment at position 0 and
 * TaobaoCouponFragment at position 1. Clicking either tab label switches the pager's page.
 * ViewPagerTab is bound to the same pager, given a size of 2 and an extra ImageView child. Each
 * resume reports a screen view to the analytics tracker.
 */
package jy.DangMaLa.tab;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.stocklist.view.ViewPagerTab;

public class TodayCouponActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTab1;
    private TextView mTab2;
    
    private ViewPagerTab mTabViewPager;
    private ViewPager mViewPager;
    private ImageView childView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todaycoupon);
        setTitle(R.string.rank);
        mTabViewPager = (ViewPagerTab) findViewById(R.id.tab_group_view);
        mTab1 = (TextView) findViewById(R.id.frag1_tab);
        mTab1.setOnClickListener(this);
        mTab2 = (TextView) findViewById(R.id.frag2_tab);
        mTab2.setOnClickListener(this);
        
        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        childView = new ImageView(this);
        // A width of 0 with weight 1 lets the view take an equal share of spare width when its
        // parent is a horizontal LinearLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        childView.setImageResource(R.color.line);
        childView.setLayoutParams(params);
        CouponClassPagerAdapter couponClassPagerAdapter = new CouponClassPagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(couponClassPagerAdapter);
        mTabViewPager.setViewPager(mViewPager);
        mTabViewPager.setSize(2);

        mTabViewPager.addView(childView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is sent on every resume, so returning from a detail screen counts as another view.
        mTracker.setScreenName("今日特惠");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onClick(View v) {
        // Tab ids map to fixed pager positions, which must match the order in
        // CouponClassPagerAdapter.getItem.
        switch (v.getId()) {
            case R.id.frag1_tab:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.frag2_tab:
                mViewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }
    
    /**
     * FragmentPagerAdapter calls getItem only when the FragmentManager holds no fragment for that
     * position yet; after that it reuses the kept instance.
     */
    private static class CouponClassPagerAdapter extends FragmentPagerAdapter {

        private Context mContext;

        public CouponClassPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (position == 0) {
                // Fragment.instantiate builds the fragment from its class name through its public
                // no-argument constructor.
                fragment = Fragment.instantiate(mContext, EcCouponFragment.class.getName());
            } else  {
                // Any position other than 0 lands here, and getCount limits that to position 1.
                fragment = Fragment.instantiate(mContext, TaobaoCouponFragment.class.getName());
            } 
            
            return fragment;
        }

        @Override
        public int getCount() {
            // Must equal the number of tabs and the number of branches in getItem.
            return 2;
        }

    }
}
