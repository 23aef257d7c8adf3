/*
 * Builds a tab screen. The first tab is the e-commerce discount list, and each later tab is a
 * coupon list for one class from the stored buy-source config. Each class tab gets a
 * TaobaoCouponFragment with that class id in its arguments, and the class name becomes its title,
 * in config order. Every resume reports a screen view to analytics.
 */
package jy.DangMaLa.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.product.ConfigInfo;
import jy.DangMaLa.tab.AbSlidingTabView;
import jy.DangMaLa.utils.Utils;

public class NewTodayCouponActivity extends BaseActivity {

    private AbSlidingTabView mAbSlidingTabView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_top);
        setTitle(R.string.rank);
        mAbSlidingTabView = (AbSlidingTabView) findViewById(R.id.mAbSlidingTabView);

        final List<String> tabTexts = new ArrayList<String>();
        final List<Fragment> mFragments = new ArrayList<Fragment>();
        // With no config or an empty class list, only the fixed discount tab appears.
        ConfigInfo configinfo = Config.getBuySource(this);
        if (configinfo != null && configinfo.taoClasses.size() > 0) {
            for (ConfigInfo.TaoClass taoClass : configinfo.taoClasses) {
                tabTexts.add(taoClass.name);
                Bundle extras1 = new Bundle();
                extras1.putInt("taoclass_id", taoClass.id);
                // Passing the id through arguments lets the fragment read it in onCreate, even
                // when it is recreated.
                mFragments.add(Fragment.instantiate(this, TaobaoCouponFragment.class.getName(), extras1));
            }
        }
        mAbSlidingTabView.setTabTextColor(0xffffffff);
        mAbSlidingTabView.setTabSelectColor(getResources().getColor(R.color.white));
        mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg1);
        mAbSlidingTabView.setTabLayoutBackgroundResource(R.color.text_red);
        // Added before the class tabs, so in this method it is always the first tab.
        mAbSlidingTabView.addItemView("电商最新折扣", Fragment.instantiate(NewTodayCouponActivity.this, EcCouponFragment.class.getName()));
        mAbSlidingTabView.addItemView(tabTexts, mFragments);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, not only on create, so returning to the screen counts as a new
        // view.
        mTracker.setScreenName("今日特惠");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void login() {
        Utils.showToast(NewTodayCouponActivity.this, R.string.login_first);
        Intent intent = new Intent(NewTodayCouponActivity.this, LoginActivity.class);
        startActivity(intent);
    }
}
