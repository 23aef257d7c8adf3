/*
 * Shows a two-page pager, a feed page and a search page, under a tab strip, with an add button for
 * new posts. The tab strip and the pager keep each other in step: choosing a tab moves the pager,
 * and swiping the pager marks the tab. The add button opens the post editor when the user is
 * logged in, and otherwise sends them to the login screen. Views are looked up in initView and
 * wired in onActivityCreated, so initView must have run first.
 */
package jy.DangMaLa.expense;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.MyPostEditActivity;
import jy.DangMaLa.find.TabGroupView;
import jy.DangMaLa.home.OnTabClickedListener;
import jy.DangMaLa.utils.Utils;

public class ExpenseFragment extends BaseFragment
        implements OnTabClickedListener {

    private TabGroupView mTabGroupView;
    private ViewPager mViewPager;
    private ImageView iv_add;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the flag is in place before the view is built.
        mHideTitle = true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_expense;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mTabGroupView = (TabGroupView) mContentView.findViewById(R.id.tab_group_view);
        mViewPager = (ViewPager) mContentView.findViewById(R.id.pager);
        iv_add= (ImageView) mContentView.findViewById(R.id.iv_add);
        //增加帖子
        iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Config.isLogin(getActivity())) {
                    login();
                } else
                {
                    Bundle bundle = new Bundle();
                    bundle.putInt("infotype", 1);

                    bundle.putInt("srcid", 0);
                    Intent intent = new Intent(getActivity(), MyPostEditActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            };
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tab order must match getItem below: tab 0 is the feed and tab 1 is search.
        mTabGroupView.setTitles(new String[]{getString(R.string.expense_feed), "搜索"});
        mTabGroupView.setOnTabSelectedListener(this);
        // Keeps the tab strip in step when the user swipes between pages.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){

            @Override
            public void onPageSelected(int position) {
                mTabGroupView.setTabSelected(position);
            }
        });
        // Pages go into this fragment's child manager, so they are hidden and restored with it.
        PagerAdapter adapter = new PagerAdapter(getChildFragmentManager(), getActivity());
        mViewPager.setAdapter(adapter);
    }

    @Override
    public void onTabSelected(int index) {
        // The tab index maps straight to the page index, which is valid for 0 and 1.
        mViewPager.setCurrentItem(index);
    }

    /**
     * Static, so it holds no reference to the fragment; it keeps only the context it needs to
     * instantiate pages.
     */
    private static class PagerAdapter extends FragmentPagerAdapter {

        private Context mContext;

        public PagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int i) {
            // Any index other than 0 yields the search page.
            if (i == 0)
                return Fragment.instantiate(mContext, TopFeedFragment.class.getName());
            else
                return Fragment.instantiate(mContext, SearchFragment.class.getName());
        }

        @Override
        public int getCount() {
            // Fixed page count; adding a page also needs a tab title in onActivityCreated and a
            // branch in getItem.
            return 2;
        }

    }
    /**
     * Shows a prompt to log in, then starts the login screen; the tapped action is not resumed
     * afterwards.
     */
    private void login() {
        Utils.showToast(getActivity(), R.string.login_first);
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }
}
