/*
 * Hosts a two-page ViewPager for the package checklist: page 0 is a HosProductClassFragment and
 * page 1 a HosMemoFragment, switched by the two tab labels or by swiping. The title bar's right
 * button toggles an edit mode held in isEdit and broadcasts it as a HosProductEditEvent on the
 * default EventBus. The button text is set only for a logged-in user, either at creation or later
 * on a LoginStatusEvent that carries user info.
 */
package jy.DangMaLa.userinfo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.LoginStatusEvent;
import jy.DangMaLa.account.UserInfo;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.stocklist.view.ViewPagerTab;

public class PackageActivity extends BaseActivity implements View.OnClickListener {

    private ViewPagerTab mTabViewPager;
    private ViewPager mViewPager;
    private TextView mTab1;
    private TextView mTab2;
    private RelativeLayout right_view;
    private ImageView childView;
    /**
     * Starts false; each right-button tap flips it and posts the new value.
     */
    private boolean isEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package);
		EventBus.getDefault().register(this);
        setTitle("入院待产包清单");
        if (Config.isLogin(this)) {
            setRightViewText("管理");
        }
        App.addActivity(this);
        mTabViewPager = (ViewPagerTab) findViewById(R.id.tab_group_view);
        mTab1 = (TextView) findViewById(R.id.velocity_frag1_tab);
        mTab1.setOnClickListener(this);
        mTab2 = (TextView) findViewById(R.id.velocity_frag2_tab);
        mTab2.setOnClickListener(this);

        right_view = (RelativeLayout) findViewById(R.id.right_view);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // A line-coloured image with zero width and weight 1 in LinearLayout terms, added as the
        // only child of the tab strip after removeAllViews.
        childView = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        childView.setImageResource(R.color.line);
        childView.setLayoutParams(params);

        PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(pagerAdapter);

        mTabViewPager.setViewPager(mViewPager);
        // The size matches the adapter's page count of 2.
        mTabViewPager.setSize(2);
        mTabViewPager.setView(right_view);
        mTabViewPager.removeAllViews();
        mTabViewPager.addView(childView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.velocity_frag1_tab:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.velocity_frag2_tab:
                mViewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRightViewClicked(View v) {
        super.onRightViewClicked(v);
        // Both branches post the state being entered, e.g. a tap while editing posts false and
        // restores the label set at creation.
        if (isEdit) {
            isEdit = false;
            setRightViewText("管理");
			HosProductEditEvent event =new HosProductEditEvent(false);
			EventBus.getDefault().post(event);
        } else {
            isEdit = true;
            setRightViewText("完成");
			HosProductEditEvent event =new HosProductEditEvent(true);
			EventBus.getDefault().post(event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
		EventBus.getDefault().unregister(this);
        App.popActivityRemove(this);
    }

	/**
	 * Called by EventBus while registered; a null user info leaves the right button unchanged.
	 */
	public void onEvent(LoginStatusEvent event){
		UserInfo userInfo = event.getUserInfo();
		if(userInfo != null){
			setRightViewText("管理");
		}
	}

    /**
     * Any position other than 0 yields HosMemoFragment, and getCount keeps positions to 0 and 1.
     * Fragments are created by class name with no arguments.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        private Context mContext;

        public PagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int i) {
            if (i == 0) {
                return Fragment.instantiate(mContext, HosProductClassFragment.class.getName());
            } else {
                return Fragment.instantiate(mContext, HosMemoFragment.class.getName());
            }

        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
