/*
 * Shows the user's favorites in a two-page pager paired with a TabGroupView: tapping a tab moves
 * the pager, and swiping the pager highlights the matching tab. Page 0 is a FavoriteTipFragment
 * whose arguments ask for tip favorites, and page 1 is a FavoriteReviewFragment. The activity
 * registers itself with App in onCreate and removes itself in onDestroy. It reports a screen view
 * to the analytics tracker on every resume.
 */
package jy.DangMaLa.userinfo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.google.android.gms.analytics.HitBuilders;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.find.TabGroupView;
import jy.DangMaLa.home.OnTabClickedListener;

public class FavoriteListActivity extends BaseActivity implements OnTabClickedListener {
    private TabGroupView mTabGroupView;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        setTitle(R.string.my_favorite);
        App.addActivity(this);
        mTabGroupView = (TabGroupView) findViewById(R.id.tab_group_view);
        // Title order must match the adapter's page order: index 0 labels the tip page and index 1
        // the review page.
        String[] tabTexts = new String[]{getString(R.string.tab_experience), getString(R.string.review_tip)};
        mTabGroupView.setTitles(tabTexts);
        mTabGroupView.setOnTabSelectedListener(this);
        mViewPager = (ViewPager) findViewById(R.id.feed_view_pager);
        // Keeps the tab strip in step when the user swipes instead of tapping; onTabSelected
        // handles the other direction.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mTabGroupView.setTabSelected(position);
            }
        });
        FavoritePagerAdapter pagerAdapter = new FavoritePagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent in onResume rather than onCreate, so a screen view is recorded each time the user
        // returns to this screen.
        mTracker.setScreenName("我的收藏");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onTabSelected(int position) {
        mViewPager.setCurrentItem(position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.popActivityRemove(this);
    }

    /**
     * FragmentPagerAdapter calls getItem only for a position that has no fragment yet, so each
     * page's arguments are built once.
     */
    private static class FavoritePagerAdapter extends FragmentPagerAdapter {
        private Context mContext;

        public FavoritePagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position == 0) {
                Bundle bundle = new Bundle();
                bundle.putInt(FavoriteTipFragment.FAVORITE_TYPE, FavoriteTipFragment.FAVORITE_TYPE_TIP);
                fragment = Fragment.instantiate(mContext, FavoriteTipFragment.class.getName(), bundle);
            } else {
                fragment = Fragment.instantiate(mContext, FavoriteReviewFragment.class.getName());
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
