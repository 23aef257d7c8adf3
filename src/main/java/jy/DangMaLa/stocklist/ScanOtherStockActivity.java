/*
 * Profile screen for another user: reads the user id from the intent, posts "getUserInfoById", and
 * parses `result[0].data` into a `UserInfo` with Gson. `refeshView` then fills the header, labels
 * three tabs and builds a three-page pager, choosing its first page and opening page from the
 * user's counts and `babystate`. The activity listens on the default EventBus from `onCreate` to
 * `onDestroy`. Boolean events set the drag layout's touch mode, and Integer events show or hide
 * the title. The right icon opens a private-letter screen, or the login screen when not logged in.
 */
package jy.DangMaLa.stocklist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.PrivateLetterContentActivity;
import jy.DangMaLa.account.UserInfo;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.stocklist.view.ViewPagerTab;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import jy.DangMaLa.view.DragTopLayout;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanOtherStockActivity extends BaseActivity implements View.OnClickListener, Response.Listener<String>, Response.ErrorListener {
    public static final String USER_ID = "user_id";
    /**
     * Stays 0 when the intent carries no extras; in that case no request is made.
     */
    private int userid;

    private CircleImageView mImageView;
    private TextView mUserName;
    private TextView mLeaveName;
    private TextView mUserInfo;
    private TextView mTab1;
    private TextView mTab2;
    private TextView mTab3;
    private ViewPagerTab mTabViewPager;
    private ViewPager mViewPager;
    /**
     * Null until a response parses; `onRightViewClicked` checks it, while the Integer event
     * handler reads its username directly.
     */
    private UserInfo userInfo;

    private DragTopLayout dragLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any fragment can post scroll events; `onDestroy` unregisters.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_scanotherstock);
        setRightViewIcon(R.drawable.msg);
        // Paired with `App.popActivityRemove` in `onDestroy`.
        App.addActivity(this);
        initView();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            userid = bundle.getInt(USER_ID);
            showLoadingView();
            request();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("浏览个人主页");
        // Sends a screen view whose custom dimension 2 is "User_" plus the id read in `onCreate`.
        mTracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(2,"User_"+userid)
                .build());
    }

    private void initView() {
        mImageView = (CircleImageView) findViewById(R.id.avatar_view);
        mUserName = (TextView) findViewById(R.id.name_text);
        mLeaveName = (TextView) findViewById(R.id.leavename_text);
        mUserInfo = (TextView) findViewById(R.id.personal_info_text);
        mTabViewPager = (ViewPagerTab) findViewById(R.id.tab_group_view);
        mTab1 = (TextView) findViewById(R.id.velocity_frag1_tab);
        mTab1.setOnClickListener(this);
        mTab2 = (TextView) findViewById(R.id.velocity_frag2_tab);
        mTab2.setOnClickListener(this);
        mTab3 = (TextView) findViewById(R.id.velocity_frag3_tab);
        mTab3.setOnClickListener(this);
        mViewPager = (ViewPager) findViewById(R.id.feed_view_pager);
        dragLayout = (DragTopLayout) findViewById(R.id.drag_layout);
    }


    private void request() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", String.valueOf(userid));
        Command cmd = new Command("getUserInfoById", params);
        Map<String, String> p = Utils.getParams(cmd);
        // Uses the String-response form of `post`, so `onResponse` parses the JSON itself.
        NetworkRequest.getInstance().post("http://app-api.example/NewApi", p, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On failure only the loading view is hidden; the header, tabs and pager stay unfilled.
        hideLoadingView();
    }

    @Override
    public void onResponse(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jResult = new JSONObject(response);
                // A missing or non-array `result` throws `JSONException`, which leaves the screen
                // as it was; the loading view is still hidden afterwards.
                JSONArray jArray = jResult.getJSONArray("result");
                if (jArray != null && jArray.length() > 0) {
                    // `data` is itself a JSON string handed to Gson; when it is absent the default
                    // "" skips the refresh.
                    String result = jArray.getJSONObject(0).optString("data", "");
                    if (!TextUtils.isEmpty(result)) {
                        Gson gson = new GsonBuilder().create();
                        userInfo = gson.fromJson(result, UserInfo.class);
                        refeshView(userInfo);
                    }
                }
            } catch (JSONException e) {
            }
        }
        hideLoadingView();
    }

    private void refeshView(UserInfo userInfo) {
        Utils.setAvatarView(this, mImageView, userInfo.avatar, userInfo.id);
        mUserName.setText(userInfo.username);
        if(!TextUtils.isEmpty(userInfo.levelName)){
            mLeaveName.setText(userInfo.levelName);
        }
        // Per the code, 999999 means no birth date, a negative value is days since birth, and a
        // positive value is days still to go.
        int left = Utils.getDayLeft(userInfo.birthDay);
        // 999999 means no birth date is set
        if (left == 999999) {
            mUserInfo.setText(R.string.borndate_empty);
        } else if (left < 0) {
            left = 0 - left;
            // Integer division, with 365-day years and 30-day months. For example, 400 days gives
            // 1 year and (400-365)/30 = 1 month, while 20 days gives 0 and 0.
            int year = (int) Math.floor(left / 365);
            int month = (int) Math.floor((left - 365 * year) / 30);
            String ageTemp = "";
            if (year > 0) {
                ageTemp = ageTemp + year + "岁";
            }

            if (month > 0) {
                ageTemp = ageTemp + month + "个月";
            }
            // `ageTemp` is still the original empty literal only when neither year nor month was
            // appended, so this reference comparison holds exactly then, and the age falls back to
            // days (for example 20 days).
            if (ageTemp == "") {
                ageTemp = ageTemp + left + "天";
            }
            // A `babysex` of 0 picks the first label; any other value picks the second.
            mUserInfo.setText((userInfo.babysex == 0 ? "男" : "女") + "宝/" + ageTemp);
        } else {
            mUserInfo.setText(getString(R.string.time_left, left));
        }
        String tab1text = getString(R.string.class_to_buy,
                userInfo.tobuyclasscount);
        // When `babystate` is 1, the first tab counts comma-separated liked ids instead of classes
        // to buy. For example, "3,7,9" gives 3, "5" gives 1, and an empty string gives 0.
        if(userInfo.babystate ==1){
            String[] mLikeIds;
            int likeCount = 0;
            String likeIds = userInfo.liked;
            if(!TextUtils.isEmpty(likeIds)){
                mLikeIds = likeIds.split(",");
                if(mLikeIds != null && mLikeIds.length > 0){
                    likeCount  = mLikeIds.length;
                }
            }
            tab1text = getString(R.string.class_like, likeCount);

        }
        String tab2text = getString(R.string.class_bought, userInfo.buycount);
        String tab3text = getString(R.string.topic, userInfo.tipcount);
        mTab1.setText(tab1text);
        mTab2.setText(tab2text);
        mTab3.setText(tab3text);

        BoughtClassPagerAdapter pagerAdapter = new BoughtClassPagerAdapter(
                getSupportFragmentManager(), this, userInfo);
        mViewPager.setAdapter(pagerAdapter);
        mTabViewPager.setViewPager(mViewPager);
        // Three matches the adapter's fixed page count.
        mTabViewPager.setSize(3);
        // A weighted image of the line color is appended to the tab strip, taking one share of the
        // row width.
        ImageView bottomLiner = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        bottomLiner.setImageResource(R.color.line);
        bottomLiner.setLayoutParams(params);
        mTabViewPager.addView(bottomLiner);

        // The opening page prefers non-empty content. For `babystate` 1 it tries tips, then
        // bought, then page 0; otherwise it tries to-buy, then tips, then bought. For example,
        // `babystate` 0 with to-buy 0 and tips 2 opens page 2.
        if (userInfo.babystate ==1) {
            if (userInfo.tipcount > 0) {
                mViewPager.setCurrentItem(2);
            } else if (userInfo.buycount > 0) {
                mViewPager.setCurrentItem(1);
            } else {
                mViewPager.setCurrentItem(0);
            }
        }else{
            if (userInfo.tobuyclasscount > 0) {
                mViewPager.setCurrentItem(0);
            } else if (userInfo.tipcount > 0) {
                mViewPager.setCurrentItem(2);
            } else if (userInfo.buycount > 0) {
                mViewPager.setCurrentItem(1);
            } else {
                mViewPager.setCurrentItem(0);
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Tabs map to pages 0, 1 and 2, the same order the pager adapter uses.
        switch (v.getId()) {
            case R.id.velocity_frag1_tab:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.velocity_frag2_tab:
                mViewPager.setCurrentItem(1);
                break;
            case R.id.velocity_frag3_tab:
                mViewPager.setCurrentItem(2);
                break;

        }
    }

    /**
     * EventBus delivers Boolean posts here, such as the list fragment's scroll check, and they
     * switch the drag layout's touch handling.
     */
    public void onEvent(Boolean b) {
        dragLayout.setTouchMode(b);
    }

    /**
     * An Integer 1 shows the title with the loaded username; any other value hides it.
     */
    public void onEvent(Integer i) {
        if (i == 1) {
            findViewById(R.id.title_text).setVisibility(View.VISIBLE);
            setTitle(userInfo.username);
        } else {
            findViewById(R.id.title_text).setVisibility(View.GONE);
        }
    }

    @Override
    public void onRightViewClicked(View v) {
        if (!Config.isLogin(this)) {
            login();
        } else if (userInfo != null) {
            String AB;
            // The smaller id always comes first, so both users get the same conversation key. For
            // example, ids 42 and 17 give "17-42" from either side.
            if (Config.getUserId(this) > userid) {
                AB = userid + "-" + Config.getUserId(this);
            } else {
                AB = Config.getUserId(this) + "-" + userid;
            }
            Bundle bundle = new Bundle();
            bundle.putString(PrivateLetterContentActivity.ID_TO_ID, AB);
            bundle.putString(PrivateLetterContentActivity.NAME, userInfo.username);
            bundle.putInt(PrivateLetterContentActivity.ID, userid);
            Intent intent = new Intent(this, PrivateLetterContentActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private void login() {
        Utils.showToast(this, R.string.login_first);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Static, so it keeps only the context and user it is given. Page 0's fragment depends on
     * `babystate`, page 1 is purchases, and page 2 is the tip list.
     */
    private static class BoughtClassPagerAdapter extends FragmentPagerAdapter {
        private Context mContext;
        private UserInfo mUserInfo;

        public BoughtClassPagerAdapter(FragmentManager fm, Context context,
                                       UserInfo userInfo) {
            super(fm);
            mContext = context;
            mUserInfo = userInfo;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position == 0) {
                if (mUserInfo.babystate ==1) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("user_id", mUserInfo.id);
                    fragment = Fragment.instantiate(mContext,
                            OtherLikeFragment.class.getName(), bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("user_id", mUserInfo.id);
                    // `percent` is truncated to an int when cast.
                    bundle.putInt("Percent", (int) mUserInfo.percent);
                    bundle.putInt("state", mUserInfo.babystate);
                    fragment = Fragment.instantiate(mContext,
                            OtherBoughtClassFragment.class.getName(), bundle);
                }
            } else if (position == 1) {
                Bundle bundle = new Bundle();
                bundle.putInt("user_id", mUserInfo.id);
                fragment = Fragment.instantiate(mContext,
                        OtherBuyFragment.class.getName(), bundle);
            } else {
                Bundle bundle = new Bundle();
                // The tips fragment's `USER_ID` constant has the same value as the "user_id"
                // literal used by the other pages.
                bundle.putInt(OthetTipExperienceFragment.USER_ID, mUserInfo.id);
                fragment = Fragment.instantiate(mContext,
                        OthetTipExperienceFragment.class.getName(), bundle);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        App.popActivityRemove(this);
    }
}
