/*
 * Hosts a two-page pager for one product category or one search keyword: page 0 lists products and
 * page 1 shows experience posts, and the inner adapter builds both from the same extras. The
 * activity listens on EventBus for count events and writes the counts into the two tab labels. In
 * category mode the right title button opens a drop-down menu. Its items depend on the cached
 * user's babystate and on whether this category id appears in the user's to-buy or bought class
 * lists. A selection either opens another screen or posts a list change to the server, then
 * reloads the cached user info so the next menu reflects the change.
 */
package jy.DangMaLa.product;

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
import jy.DangMaLa.account.ToBuyActivity;
import jy.DangMaLa.account.UserInfo;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.stocklist.view.ViewPagerTab;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.DropDownMenu;
import jy.DangMaLa.view.OnMenuItemSelectListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品列表
 */
public class ProductListExperienceActivity extends BaseActivity implements View.OnClickListener, OnMenuItemSelectListener {
    /**
     * Set when the screen was opened from a search; whether it is empty decides search mode versus
     * category mode in this activity and in the arguments given to both pages.
     */
    private String searchString;// 搜索字符串
    /**
     * Compared as text against the comma-separated ids in the user's class lists, and sent as
     * classids when the list is changed.
     */
    private int mCategoryId;
    private TextView mTab1;
    private TextView mTab2;

    private ViewPagerTab mTabViewPager;
    private ViewPager mViewPager;
    private ImageView childView;

    private String categoryName;
    /**
     * Any non-empty value opens the pager on the experience page; combined with a search key it
     * also selects the "搜索专题" screen name.
     */
    private String type;
    /**
     * Snapshot loaded each time the logged-in menu is built; onMenuItemSelected reads it, so it
     * reflects the user as of the last menu opening.
     */
    private UserInfo userInfo;

    /**
     * Recomputed on every initDropDownMenu call; they choose both which menu array is shown and
     * how a selected position is interpreted afterwards.
     */
    private boolean isTobuyclass = false, isBuyclass = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productliststock);
        // Paired with App.popActivityRemove in onDestroy.
        App.addActivity(this);
        // Registering before the pager is set up means the count events posted by the pages' first
        // loads have a receiver; unregistered in onDestroy.
        EventBus.getDefault().register(this);
        Bundle bundle = getIntent().getExtras();
        searchString = bundle.getString("searchkey");
        mCategoryId = bundle.getInt("category_id");
        categoryName = bundle.getString("category_name");
        type = bundle.getString("type");

        mTabViewPager = (ViewPagerTab) findViewById(R.id.tab_group_view);
        mTab1 = (TextView) findViewById(R.id.frag1_tab);
        mTab1.setOnClickListener(this);
        mTab2 = (TextView) findViewById(R.id.frag2_tab);
        mTab2.setOnClickListener(this);
        // Search mode titles the screen with the keyword and relabels the first tab; category mode
        // shows the category name and an add button whose click reaches onRightViewClicked.
        if (!TextUtils.isEmpty(searchString)) {
            setTitle(searchString);
            mTab1.setText("相关产品");
        } else {
            setTitle(categoryName);
            setRightViewIcon(R.drawable.ic_add_item);
        }
        mViewPager = (ViewPager) findViewById(R.id.liststock_pager);


        // Zero-width, weight-1 view filled with the line colour, appended to the tab strip after
        // its size is set to two.
        childView = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        childView.setImageResource(R.color.line);
        childView.setLayoutParams(params);

        CouponClassPagerAdapter pagerAdapter = new CouponClassPagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(pagerAdapter);
        mTabViewPager.setViewPager(mViewPager);
        // Two matches getCount in the adapter and the tab positions used in onClick.
        mTabViewPager.setSize(2);
        mTabViewPager.addView(childView);

        // Only whether type is present matters here, not its value.
        if (!TextUtils.isEmpty(type)) {
            mViewPager.setCurrentItem(1);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Search with type is reported as a topic search and search alone as a product search;
        // category browsing sends no screen view.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(searchString)) {
            mTracker.setScreenName("搜索专题");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        } else if (!TextUtils.isEmpty(searchString)) {
            mTracker.setScreenName("搜索产品");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onClick(View v) {
        // The two tab labels map directly to pager positions 0 and 1.
        switch (v.getId()) {
            case R.id.frag1_tab:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.frag2_tab:
                mViewPager.setCurrentItem(1);
                break;
        }

    }

    @Override
    public void onRightViewClicked(View view) {
        // Logged-out users get the new-item menu without any user info lookup; any choice from it
        // then leads to login in onMenuItemSelected.
        if (!Config.isLogin(this)) {
            DropDownMenu dropDownMenu = new DropDownMenu(this,
                    getResources().getStringArray(R.array.add_menu_new));
            dropDownMenu.setDropDownMenuListener(this);
            dropDownMenu.showAsDropDown(findViewById(R.id.right_view));
        } else {
            initDropDownMenu();
        }

    }

    /**
     * Builds the logged-in menu. Example: tobuyclass "3,12,40" with mCategoryId 12 gives
     * isTobuyclass true, because "12" equals 12 + "". With babystate 0 the to-buy menu wins when
     * both flags are set; babystate 1 ignores the to-buy list; any other babystate shows no menu
     * at all.
     */
    private void initDropDownMenu() {
        userInfo = Config.getUserInfo(this);
        isTobuyclass = false;
        // Splits on an escaped comma; an id must match a whole element, so 2 does not match "12".
        String[] tobuyids = userInfo.tobuyclass.split("\\,");
        for (String string : tobuyids) {
            if (string.equals(mCategoryId + "")) {
                isTobuyclass = true;
                break;
            }
        }
        isBuyclass = false;
        String[] buyids = userInfo.buyclass.split("\\,");
        for (String string : buyids) {
            if (string.equals(mCategoryId + "")) {
                isBuyclass = true;
                break;
            }
        }
        //0 未生产宝宝
        if (userInfo.babystate == 0) {
            //该类别在想要购买列表中
            if (isTobuyclass) {
                DropDownMenu dropDownMenu = new DropDownMenu(this,
                        getResources().getStringArray(R.array.add_menu_tobuy));
                dropDownMenu.setDropDownMenuListener(this);
                dropDownMenu.showAsDropDown(findViewById(R.id.right_view));
            } else if (isBuyclass) {//该类别在购买过列表中
                DropDownMenu dropDownMenu = new DropDownMenu(this,
                        getResources().getStringArray(R.array.add_menu_canclebuy));
                dropDownMenu.setDropDownMenuListener(this);
                dropDownMenu.showAsDropDown(findViewById(R.id.right_view));

            } else {
                DropDownMenu dropDownMenu = new DropDownMenu(this,
                        getResources().getStringArray(R.array.add_menu_new));
                dropDownMenu.setDropDownMenuListener(this);
                dropDownMenu.showAsDropDown(findViewById(R.id.right_view));
            }
        } else if (userInfo.babystate == 1) {
            if (isBuyclass) {//该类别在购买过列表中
                DropDownMenu dropDownMenu = new DropDownMenu(this,
                        getResources().getStringArray(R.array.add_menu_canclebuy));
                dropDownMenu.setDropDownMenuListener(this);
                dropDownMenu.showAsDropDown(findViewById(R.id.right_view));

            } else {
                DropDownMenu dropDownMenu = new DropDownMenu(this,
                        getResources().getStringArray(R.array.add_menu_buy));
                dropDownMenu.setDropDownMenuListener(this);
                dropDownMenu.showAsDropDown(findViewById(R.id.right_view));

            }
        }
    }

    /**
     * The position is read against the same branch initDropDownMenu took, using the userInfo and
     * flags it stored. The login check repeats so that a menu shown while logged out only sends
     * the user to login.
     */
    @Override
    public void onMenuItemSelected(int position) {

        if (!Config.isLogin(this)) {
            login();
        } else {
            if (userInfo.babystate == 0) {
                if (isTobuyclass) {
                    if (position == 0) {
                        addClass("1", "remove", R.string.remove_to_buy_success, R.string.remove_to_buy_fail);
                    } else {
                        goToProductAddToBuy();
                    }
                } else if (isBuyclass) {
                    // In the bought branch every position removes the category from the bought
                    // list.
                    addClass("2", "remove", R.string.remove_bought_success, R.string.remove_bought_fail);
                } else {
                    if (position == 0) {
                        // An iscreate of 0 opens ToBuyActivity without calling the server;
                        // otherwise the category is added with type "1".
                        if (userInfo.iscreate == 0) {
                            Intent intent = new Intent(ProductListExperienceActivity.this, ToBuyActivity.class);
                            startActivity(intent);
                        } else {
                            addClass("1", "add", R.string.add_to_buy_success, R.string.add_to_buy_fail);
                        }
                    } else {
                        goToProductAddToBuy();
                    }
                }
            } else if (userInfo.babystate == 1) {
                // With babystate 1, bought categories can only be removed, and every other
                // category opens the add screen whatever the position.
                if (isBuyclass) {
                    addClass("2", "remove", R.string.remove_bought_success, R.string.remove_bought_fail);
                } else {
                    goToProductAddToBuy();
                }
            }
        }
    }

    /**
     * Posts a manageClassList command for this one category. Callers pass type "1" with the to-buy
     * messages and "2" with the bought messages, and opt is "add" or "remove". The progress shown
     * here is hidden on both the response path and the error path.
     */
    private void addClass(String type, String opt, final int successresId, final int failresId) {
        showProgress();
        Map<String, String> params = new HashMap<String, String>();
        params.put("classids", String.valueOf(mCategoryId));
        params.put("type", type);
        params.put("opt", opt);
        params.put("usertoken", Config.getUserToken(this));
        Command command = new Command("manageClassList", params);
        Map<String, String> requestBody = Utils.getParams(command);
        NetworkRequest.getInstance().post("http://api.example/NewApi", requestBody, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgress();
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        JSONArray jArray = obj.getJSONArray("result");
                        // Code 0 shows the caller's success text and refreshes the cached user so
                        // the next menu sees the changed list; other codes show the server's msg;
                        // an empty result array shows nothing.
                        if (jArray != null && jArray.length() > 0) {
                            JSONObject data = jArray.getJSONObject(0);
                            int code = data.optInt("code", -1);
                            if (code == 0) {
                                Utils.showToast(ProductListExperienceActivity.this, successresId);
                                fetchUserInfo();
                            } else {
                                Utils.showToast(ProductListExperienceActivity.this, data.optString("msg"));
                            }
                        }
                    } catch (JSONException e) {
                        // Malformed JSON, like the empty body below, falls back to the caller's
                        // failure text.
                        Utils.showToast(ProductListExperienceActivity.this, failresId);
                    }
                } else {
                    Utils.showToast(ProductListExperienceActivity.this, failresId);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                Utils.showToast(ProductListExperienceActivity.this, failresId);
            }
        });

    }

    private void goToProductAddToBuy() {
        Intent intent = new Intent(ProductListExperienceActivity.this, ProductAddToBuyActivity.class);
        Bundle bundle = new Bundle();
        // Passed as a string here, whereas the pager fragments receive category_id as an int.
        bundle.putString("category_id", mCategoryId + "");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void login() {
        Utils.showToast(this, R.string.login_first);
        Intent intent = new Intent(ProductListExperienceActivity.this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Reloads the user and overwrites the cached token, id and raw user JSON. Failures of any kind
     * are dropped silently, which leaves the previous cache in place.
     */
    private void fetchUserInfo() {
        if (!Config.isLogin(this)) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("usertoken", Config.getUserToken(this));
        Command command = new Command("getUserInfo", params);
        Map<String, String> requestBody = Utils.getParams(command);
        NetworkRequest.getInstance().post("http://api.example/NewApi", requestBody, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        JSONArray jArray = obj.getJSONArray("result");
                        if (jArray != null && jArray.length() > 0) {
                            JSONObject data = jArray.getJSONObject(0);
                            int code = data.optInt("code", -1);
                            if (code == 0) {
                                String userInfo = data.optString("data", ""); // 用户信息
                                if (!TextUtils.isEmpty(userInfo)) {
                                    Gson gson = new GsonBuilder().create();
                                    UserInfo mUserInfo = gson.fromJson(userInfo, UserInfo.class);
                                    // The locally stored token wins; the token from the response
                                    // is kept only when none is stored.
                                    String token = Config.getUserToken(ProductListExperienceActivity.this);
                                    if (!TextUtils.isEmpty(token)) {
                                        mUserInfo.usertoken = token;
                                    }
                                    Config.saveToken(ProductListExperienceActivity.this, mUserInfo.usertoken);
                                    Config.saveUserId(ProductListExperienceActivity.this, mUserInfo.id);
                                    // Stores the raw response JSON, not mUserInfo, so the token
                                    // override above reaches only the separate token store.
                                    Config.saveUserInfo(ProductListExperienceActivity.this, userInfo);
                                }

                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the App and EventBus registrations made in onCreate.
        App.popActivityRemove(this);
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unused")
    public void onEvent(TipSizeEvent event) {
        // Example: an event size of 5 gives the label "囤货经验(5)".
        mTab2.setText("囤货经验" + "(" + event.getSize() + ")");
    }

    @SuppressWarnings("unused")
    public void onEvent(ProductSizeEvent event) {
        // The label prefix follows the mode chosen in onCreate; ProductListFragment posts the size
        // as the server's total, not the length of one page.
        if (!TextUtils.isEmpty(searchString)) {
            mTab1.setText("相关产品" + "(" + event.getSize() + ")");
        } else {
            mTab1.setText("热门产品" + "(" + event.getSize() + ")");
        }
    }

    /**
     * Gives both pages the same arguments: searchkey in search mode, otherwise category_id, never
     * both. getItem is only called when the fragment manager holds no fragment for that position.
     */
    private class CouponClassPagerAdapter extends FragmentPagerAdapter {

        private Context mContext;

        public CouponClassPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int i) {
            Bundle bundle = new Bundle();
            if (!TextUtils.isEmpty(searchString)) {
                bundle.putString("searchkey", searchString);
            } else {
                bundle.putInt("category_id", mCategoryId);
            }

            if (i == 0) {
                return Fragment.instantiate(mContext, ProductListFragment.class.getName(), bundle);
            } else {
                return Fragment.instantiate(mContext, ProductExperienceFragment.class.getName(), bundle);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

    }


}
