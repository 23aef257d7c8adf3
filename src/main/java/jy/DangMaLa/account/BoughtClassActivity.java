/*
 * Shows the stored user's profile header (avatar, name, percent, follower and followed counts)
 * above a three-page pager. The first two tab titles are built from counts in the stored UserInfo.
 * Tabs and pages stay in step both ways: a tab click moves the pager through onTabSelected, and a
 * swipe marks the tab through the page-change listener. The pager adapter reads UserInfo from
 * Config again to choose the first page's fragment. The activity registers itself with App in
 * onCreate and removes itself in onDestroy.
 */
package jy.DangMaLa.account;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.find.TabGroupView;
import jy.DangMaLa.home.OnTabClickedListener;
import jy.DangMaLa.stocklist.BoughtClassFragment;
import jy.DangMaLa.stocklist.BuyFragment;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;

public class BoughtClassActivity extends BaseActivity implements OnTabClickedListener {

    private ViewPager mViewPager;
    private TabGroupView mTabGroupView;
    /**
     * Loaded once in onCreate and reused by onResume to pick the analytics screen name, so
     * onResume relies on onCreate having run first.
     */
    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bought_class, true);
        App.addActivity(this);

        userInfo = Config.getUserInfo(this);
        // The first tab shows the to-buy class count by default, and babystate 1 replaces it with
        // the number of liked entries.
        String text1 = getString(R.string.class_to_buy, userInfo.tobuyclasscount);
        if (userInfo.babystate == 1) {
            //为宝宝
            int loveNum = 0;
            String love = userInfo.liked;
            // Counts the comma-separated entries. A null or empty string keeps 0, "3,7,9" gives 3,
            // and "3,7," gives 2 because split drops trailing empty parts.
            if (!TextUtils.isEmpty(love)) {
                String[] loves = love.split(",");
                if (loves != null && loves.length > 0) {
                    loveNum = loves.length;
                }
            }
            text1 = "喜欢" + loveNum;
        }

        String text2 = getString(R.string.class_bought, userInfo.buycount);
        CircleImageView avatarView = (CircleImageView) findViewById(R.id.avatar_view);
        Utils.setAvatarView(this, avatarView, 99, userInfo.id);

        TextView nameText = (TextView) findViewById(R.id.name_text);
        nameText.setText(userInfo.username);
        String text = userInfo.percent + "%";
        TextView personalInfoText = (TextView) findViewById(R.id.personal_info_text);
        personalInfoText.setText(getString(R.string.personal_info, text, userInfo.follower, userInfo.followed));

        mTabGroupView = (TabGroupView) findViewById(R.id.tab_group_view);
        // Titles must follow the adapter's positions: 0 is the first page, 1 is BuyFragment and 2
        // is ProductAnalyticsFragment. There must be exactly three to match getCount.
        mTabGroupView.setTitles(new String[]{text1, text2, getString(R.string.class_analytics)});
        mTabGroupView.setOnTabSelectedListener(this);

        mViewPager = (ViewPager) findViewById(R.id.feed_view_pager);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mTabGroupView.setTabSelected(position);
            }
        });

        BoughtClassPagerAdapter pagerAdapter = new BoughtClassPagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(pagerAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (userInfo.babystate == 1) {
            mTracker.setScreenName("囤货管理(管家)");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        } else {
            mTracker.setScreenName("囤货管理(进度)");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onTabSelected(int index) {
        mViewPager.setCurrentItem(index);
    }

    /**
     * Builds each page's fragment inside getItem from the stored context, with no arguments except
     * an empty Bundle for BuyFragment.
     */
    private static class BoughtClassPagerAdapter extends FragmentPagerAdapter {

        private Context mContext;

        public BoughtClassPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.mContext = context;
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment;
            if (i == 0) {
                UserInfo userInfo = Config.getUserInfo(mContext);
                // Position 0 depends on the day count Utils.getDayLeft returns for the stored
                // birthday. A negative count shows BuyFragment, the same as position 1, and zero
                // or more shows BoughtClassFragment.
                int isRegistered = Utils.getDayLeft(userInfo.birthDay);
                if (isRegistered < 0) {
                    Bundle args = new Bundle();
                    fragment = Fragment.instantiate(mContext, BuyFragment.class.getName(), args);
                } else {
                    fragment = Fragment.instantiate(mContext, BoughtClassFragment.class.getName());
                }

            } else if (i == 1) {
                Bundle args = new Bundle();
                fragment = Fragment.instantiate(mContext, BuyFragment.class.getName(), args);
            } else {
                fragment = Fragment.instantiate(mContext, ProductAnalyticsFragment.class.getName());
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at three so it matches the three tab titles set in onCreate.
            return 3;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.popActivityRemove(this);
    }

}
