/*
 * Shows one product's details. onCreate reads the id, name and brand from the intent extras, shows
 * a loading view and posts a getProDetail command. The first result's product then fills the
 * header, the pros/cons or rating block, the tab labels and a three-page pager. The like and
 * bought buttons show whether the product id is in the saved user info's comma-separated liked and
 * bought lists. Removing a like, adding a like and removing a bought mark each post a command; on
 * a zero code they refetch the user info, save it and post a LoginStatusEvent, which this activity
 * receives through EventBus to redraw the buttons.
 */
package jy.DangMaLa.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.LoginStatusEvent;
import jy.DangMaLa.account.UserInfo;
import jy.DangMaLa.account.UserInfoChangeEvent;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.home.view.CircleProgressView;
import jy.DangMaLa.stocklist.view.ViewPagerTab;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.DragTopLayout;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Volley success and error listener for the details request only; the like, bought and
 * user info requests use their own anonymous listeners.
 */
public class NewProductDetailsActivity extends BaseActivity implements Response.Listener<ProductDetailsDoc>,
        Response.ErrorListener, View.OnClickListener {
    /**
     * Intent extra keys read in onCreate; the id must be put as an int, since Bundle.getInt
     * returns 0 when the key is absent.
     */
    public static final String PRODUCT_ID = "product_id";
    public static final String PRODUCT_NAME = "product_name";
    public static final String PRODUCT_BRANDNAME = "product_brandname";

    /**
     * Copied from the extras once and passed unchanged to every pager page and to the screen-view
     * hit.
     */
    private int mProductId;
    private String mProductName;
    private String mProductBrandName;

    /**
     * Set only in initView, so it is null until the details response has been handled; addProduct
     * checks for that.
     */
    private Product mProduct;

    private TextView mTab1, mTab2, mTab3;
    private ViewPager mViewPager;
    private ViewPagerTab mTabViewPager;
    /**
     * Divider image built in code and appended to the tab strip only after the pager is attached.
     */
    private ImageView childView;

    // 喜欢 购买 按钮
    private ImageView iv_like, iv_buy;
    /**
     * Recomputed from the saved user info in initLoginBottom and read by onClick to choose which
     * request to send; they keep their last values while logged out.
     */
    private boolean isLike = false;
    private boolean isMarkbought = false;

    private CircleProgressView mCircleProgressView;
    private DragTopLayout dragLayout;
    private LinearLayout drag_content_view;
    private LinearLayout top_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newproduct_details);
        App.addActivity(this);
        // Registered here and unregistered in onDestroy, so the onEvent handlers receive login,
        // user info and drag events only while the activity exists.
        EventBus.getDefault().register(this);

        // getExtras is used without a null check, so the launching intent must carry extras.
        Bundle args = getIntent().getExtras();
        mProductId = args.getInt(PRODUCT_ID);
        mProductName = args.getString(PRODUCT_NAME);
        mProductBrandName = args.getString(PRODUCT_BRANDNAME);

        setTitle(R.string.product_details);

        dragLayout = (DragTopLayout) findViewById(R.id.drag_layout);

        mTabViewPager = (ViewPagerTab) findViewById(R.id.tab_group_view);
        drag_content_view = (LinearLayout) findViewById(R.id.drag_content_view);
        top_view = (LinearLayout) findViewById(R.id.top_view);

        mTab1 = (TextView) findViewById(R.id.velocity_frag1_tab);
        mTab1.setOnClickListener(this);
        mTab2 = (TextView) findViewById(R.id.velocity_frag2_tab);
        mTab2.setOnClickListener(this);
        mTab3 = (TextView) findViewById(R.id.velocity_frag3_tab);
        mTab3.setOnClickListener(this);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        childView = new ImageView(this);
        // Width 0 with weight 1 makes the divider share the strip's width with its siblings by
        // weight.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        childView.setImageResource(R.color.line);
        childView.setLayoutParams(params);

        iv_like = (ImageView) findViewById(R.id.iv_like);
        iv_like.setOnClickListener(this);

        iv_buy = (ImageView) findViewById(R.id.iv_buy);
        iv_buy.setOnClickListener(this);
        // The loading view stays up until onResponse hides it, so the first layout shows only
        // loading until the details request answers.
        showLoadingView();
        request();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("产品详情");
        // The custom dimension joins brand and name with no separator: id 42, brand A and name B
        // give Pro_42_AB.
        mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(2, "Pro_" + mProductId + "_" + mProductBrandName + mProductName).build());
    }

    private void initBottom() {

        // Logged-out users see both buttons unselected; their clicks end in goLogin.
        if (!Config.isLogin(this)) {
            // 购买按钮显示
            iv_like.setImageResource(R.drawable.product_like);
            iv_buy.setImageResource(R.drawable.product_buy);
        } else {
            initLoginBottom();
        }
    }

    /**
     * Splits the comma lists and compares each entry with the id as text, so id 7 matches "3,7"
     * but not "17". Liked wins over bought: a product in both lists shows only the like button
     * selected.
     */
    private void initLoginBottom() {
        UserInfo userInfo = Config.getUserInfo(this);
        // 根据数据填充值
        isLike = false;
        String[] likedIds = userInfo.liked.split("\\,");
        for (String id : likedIds) {
            if (id.equals("" + mProductId)) {
                isLike = true;
                break;
            }
        }
        isMarkbought = false;
        String[] boughtIds = userInfo.bought.split("\\,");
        for (String id : boughtIds) {
            if (id.equals("" + mProductId)) {
                isMarkbought = true;
                break;
            }
        }
        if (isLike) {
            // 购买按钮显示
            iv_like.setImageResource(R.drawable.product_like_s);
            iv_buy.setImageResource(R.drawable.product_buy);
        } else {
            if (isMarkbought) {
                // 购买按钮显示
                iv_like.setImageResource(R.drawable.product_like);
                iv_buy.setImageResource(R.drawable.product_buy_s);
            } else {
                // 购买按钮显示
                iv_like.setImageResource(R.drawable.product_like);
                iv_buy.setImageResource(R.drawable.product_buy);
            }
        }
    }

    /**
     * Posted by fetchUserInfo after a like or bought change succeeds; a null user info leaves the
     * buttons as they are.
     */
    public void onEvent(LoginStatusEvent event) {
        UserInfo userInfo = event.getUserInfo();
        if (userInfo != null) {
            // 判断是否登录了
            initBottom();
        }
    }

    /**
     * Same redraw as for a login event, whenever a UserInfoChangeEvent carries user info.
     */
    public void onEvent(UserInfoChangeEvent event) {
        UserInfo userInfo = event.getUserInfo();
        if (userInfo != null) {
            // 判断是否登录了
            initBottom();
        }
    }

    /**
     * Lets other code switch the drag layout's touch mode through EventBus, e.g. so an inner page
     * can take over drags.
     */
    public void onEvent(DraglayoutEvent event) {
        dragLayout.setTouchMode(event.getBoolean());
    }

    /**
     * The product id is sent as the id parameter of a getProDetail command; Volley parses the
     * reply into ProductDetailsDoc and calls this activity's onResponse or onErrorResponse.
     */
    private void request() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(mProductId));

        Command cmd = new Command("getProDetail", params);
        NetworkRequest.getInstance().post("http://api.example/NewApi", Utils.getParams(cmd),
                ProductDetailsDoc.class, this, this);
    }

    @Override
    public void onResponse(ProductDetailsDoc response) {
        // Only the first result is used; a null, missing or empty result skips initView, but the
        // loading view is still hidden below.
        if (response != null && response.result != null && response.result.size() > 0) {
            ProductDetailsDoc.ProductDetailsData data = response.result.get(0);
            if (data != null) {
                initView(data.product);
            }
        }
        hideLoadingView();
    }

    /**
     * Fills the views from the product and only then builds the pager, because the pages read
     * mProduct. The parameter shadows the field, hence the explicit this assignment.
     */
    private void initView(Product mProduct) {
        this.mProduct = mProduct;
        String imageUrl = mProduct.icon;
        if (!TextUtils.isEmpty(imageUrl)) {
            NetworkImageView imageView = (NetworkImageView) findViewById(R.id.image_view);
            imageView.setImageUrl(imageUrl, NetworkRequest.getInstance().getImageLoader());
        }

        String name = mProduct.name;
        if (!TextUtils.isEmpty(name)) {
            ((TextView) findViewById(R.id.product_name)).setText(name);
        }

        String brandEN = mProduct.brandEN;
        String brand = mProduct.brand;
        // With an English brand the label reads "brand/brandEN", e.g. X and Y give X/Y; otherwise
        // it is just brand.
        if (!TextUtils.isEmpty(brandEN)) {
            brand = String.format("%s/%s", brand, brandEN);
        }
        ((TextView) findViewById(R.id.product_brand)).setText(brand);

        String model = mProduct.model;
        // Without a model both the label and value views are hidden rather than left blank.
        if (!TextUtils.isEmpty(model)) {
            ((TextView) findViewById(R.id.product_mode)).setText(model);
        } else {
            findViewById(R.id.product_mode_title).setVisibility(View.GONE);
            findViewById(R.id.product_mode).setVisibility(View.GONE);
        }

        LayoutInflater inflater = getLayoutInflater();

        // && binds tighter than ||, so this reads as pros non-empty or cons non-empty; either one
        // selects the pros/cons block.
        if (mProduct.pros != null && mProduct.pros.size() > 0 || mProduct.cons != null && mProduct.cons.size() > 0) {

            findViewById(R.id.ll_notinfo).setVisibility(View.GONE);
            findViewById(R.id.ll_goodbadinfo).setVisibility(View.VISIBLE);

            mCircleProgressView = (CircleProgressView) findViewById(R.id.circle_progress);
            // The score is truncated to an int percent; each branch fills its own progress view,
            // one per layout block.
            mCircleProgressView.setPercent((int) mProduct.score, "product");

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout haveGoodBadInfo = (LinearLayout) findViewById(R.id.ll);

            // 加优点 好处标题
            if (mProduct.pros != null && mProduct.pros.size() > 0) {
                // The pros header is added once, then one inflated row per pro string in list
                // order.
                haveGoodBadInfo.addView(inflater.inflate(R.layout.ros_layout, null), lp);
                for (int i = 0; i < mProduct.pros.size(); i++) {
                    View view = inflater.inflate(R.layout.ros_text_layout, null);
                    TextView tvros = (TextView) view.findViewById(R.id.tv_rostext);
                    tvros.setText(mProduct.pros.get(i));
                    haveGoodBadInfo.addView(view);
                }
            }

            if (mProduct.cons != null && mProduct.cons.size() > 0) {

                // The cons header gets a 10dp top margin to set it apart from the pros rows above
                // it.
                LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int padding = Utils.dp2px(this, 10);
                lps.topMargin = padding;

                View cos_layout = inflater.inflate(R.layout.cos_layout, null);

                haveGoodBadInfo.addView(cos_layout, lps);
                for (int i = 0; i < mProduct.cons.size(); i++) {
                    View view = inflater.inflate(R.layout.cos_text_layout, null);
                    TextView tvros = (TextView) view.findViewById(R.id.tv_costext);
                    tvros.setText(mProduct.cons.get(i));
                    haveGoodBadInfo.addView(view);
                }
            }
        } else {

            // With neither pros nor cons, the buy count and the score as a percent are shown
            // instead.
            findViewById(R.id.ll_notinfo).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_goodbadinfo).setVisibility(View.GONE);

            mCircleProgressView = (CircleProgressView) findViewById(R.id.circle_progress_view);
            mCircleProgressView.setPercent((int) mProduct.score, "product");

            ((TextView) findViewById(R.id.tv_mamamum)).setText(mProduct.buyCount + "位");
            ((TextView) findViewById(R.id.tv_rating)).setText(mProduct.score + "%");
        }

        // The top and drag content become visible only once data has arrived.
        top_view.setVisibility(View.VISIBLE);
        drag_content_view.setVisibility(View.VISIBLE);

        // The pager is built here rather than in onCreate because getItem reads fields of
        // mProduct.
        BoughtClassPagerAdapter pagerAdapter = new BoughtClassPagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(pagerAdapter);
        mTabViewPager.setViewPager(mViewPager);
        // Three tabs, matching the adapter's fixed count of three pages.
        mTabViewPager.setSize(3);
        mTabViewPager.addView(childView);

        mTab1.setText("点评(" + mProduct.reviewCount + ")");
        mTab2.setText("攻略(" + mProduct.tipCount + ")");

        // The price goes on the third tab only when shop is positive, truncated to a whole number,
        // e.g. 59.9 shows ￥59.
        if (mProduct.pricedata.shop > 0) {
            mTab3.setText("比价(￥" + (int) (mProduct.pricedata.price) + ")");
        } else {
            mTab3.setText("比价");
        }
        // For lite products the ll_lite block is hidden and the pager opens on the third page.
        if (mProduct.lite == 1) {
            findViewById(R.id.ll_lite).setVisibility(View.GONE);
            mViewPager.setCurrentItem(2);
        }
        // Buttons are drawn last, once the product and its id are known.
        initBottom();
    }

    @Override
    public void onClick(View v) {
        // The three tab views map to pager pages 0, 1 and 2.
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
            case R.id.iv_like:// 喜欢
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("当妈啦").setAction("喜欢按钮").build());
                // 喜欢优先级最高
                if (isLike) {
                    removeLike();
                } else {
                    if (isMarkbought) {
                        addLike();
                    } else {
                        addLike();
                    }
                }
                break;
            case R.id.iv_buy:
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("当妈啦").setAction("已买按钮").build());

                // The bought mark is removed only when the product is bought and not liked; a
                // liked or unmarked product opens ProductAddActivity instead.
                if (isLike) {
                    addProduct();
                } else {
                    if (isMarkbought) {
                        removeProduct();
                    } else {
                        addProduct();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends removeBuy with the product id and the saved token. Success is code 0 in the first
     * element of the result array, after which fetchUserInfo refreshes the buttons; a nonzero code
     * shows the server's msg, while an empty body, empty array, bad JSON or network error shows
     * the generic failure toast.
     */
    private void removeProduct() {
        if (!Config.isLogin(this)) {
            goLogin();
        } else {
            showProgress();
            Map<String, String> params = new HashMap<String, String>();
            params.put("proid", String.valueOf(mProductId));
            params.put("usertoken", Config.getUserToken(this));
            Command cmd = new Command("removeBuy", params);
            Map<String, String> requestParams = Utils.getParams(cmd);

            NetworkRequest.getInstance().post("http://api.example/NewApi", requestParams, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Progress is hidden first, on every response path, so no outcome leaves it
                    // showing.
                    hideProgress();
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONArray jArray = new JSONObject(response).getJSONArray("result");
                            if (jArray != null && jArray.length() > 0) {
                                JSONObject data = jArray.getJSONObject(0);
                                // A missing code reads as -1 and so counts as failure.
                                int code = data.optInt("code", -1);
                                if (code == 0) {
                                    Utils.showToast(NewProductDetailsActivity.this, R.string.buy_remove_success);
                                    fetchUserInfo();
                                } else {
                                    // msg defaults to an empty string when the server omits it.
                                    Utils.showToast(NewProductDetailsActivity.this, data.optString("msg", ""));
                                }
                            } else {
                                Utils.showToast(NewProductDetailsActivity.this, R.string.buy_remove_fail);
                            }
                        } catch (JSONException e) {
                            Utils.showToast(NewProductDetailsActivity.this, R.string.buy_remove_fail);
                        }
                    } else {
                        Utils.showToast(NewProductDetailsActivity.this, R.string.buy_remove_fail);
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgress();
                    Utils.showToast(NewProductDetailsActivity.this, R.string.buy_remove_fail);
                }
            });
        }
    }

    /**
     * Same request shape and response handling as removeProduct, with the removeLike command and
     * like toasts.
     */
    private void removeLike() {
        if (!Config.isLogin(this)) {
            goLogin();
        } else {
            showProgress();
            Map<String, String> params = new HashMap<String, String>();
            params.put("proid", String.valueOf(mProductId));
            params.put("usertoken", Config.getUserToken(this));
            Command cmd = new Command("removeLike", params);

            NetworkRequest.getInstance().post("http://api.example/NewApi", Utils.getParams(cmd), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    hideProgress();
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONArray jArray = new JSONObject(response).getJSONArray("result");
                            if (jArray != null && jArray.length() > 0) {
                                JSONObject data = jArray.getJSONObject(0);
                                int code = data.optInt("code", -1);
                                if (code == 0) {
                                    Utils.showToast(NewProductDetailsActivity.this, R.string.like_remove_success);
                                    fetchUserInfo();
                                } else {
                                    Utils.showToast(NewProductDetailsActivity.this, data.optString("msg", ""));
                                }
                            } else {
                                Utils.showToast(NewProductDetailsActivity.this, R.string.like_remove_fail);
                            }
                        } catch (JSONException e) {
                            Utils.showToast(NewProductDetailsActivity.this, R.string.like_remove_fail);
                        }
                    } else {
                        Utils.showToast(NewProductDetailsActivity.this, R.string.like_remove_fail);

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgress();
                    Utils.showToast(NewProductDetailsActivity.this, R.string.like_remove_fail);
                }
            });
        }
    }

    /**
     * Same flow with the addLike command; isLike is not set here, the new state arrives through
     * fetchUserInfo and the LoginStatusEvent it posts.
     */
    private void addLike() {
        if (!Config.isLogin(this)) {
            goLogin();
        } else {
            showProgress();
            Map<String, String> params = new HashMap<String, String>();
            params.put("proid", String.valueOf(mProductId));
            params.put("usertoken", Config.getUserToken(this));
            Command cmd = new Command("addLike", params);

            NetworkRequest.getInstance().post("http://api.example/NewApi", Utils.getParams(cmd),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            hideProgress();
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONArray jArray = new JSONObject(response).getJSONArray("result");
                                    if (jArray != null && jArray.length() > 0) {
                                        JSONObject data = jArray.getJSONObject(0);
                                        int code = data.optInt("code", -1);
                                        if (code == 0) {
                                            Utils.showToast(NewProductDetailsActivity.this, R.string.like_add_success);
                                            // 成功后更新UserInfo
                                            fetchUserInfo();
                                        } else {
                                            Utils.showToast(NewProductDetailsActivity.this, data.optString("msg", ""));
                                        }
                                    } else {
                                        Utils.showToast(NewProductDetailsActivity.this, R.string.like_add_fail);
                                    }
                                } catch (JSONException e) {
                                    Utils.showToast(NewProductDetailsActivity.this, R.string.like_add_fail);
                                }
                            } else {
                                Utils.showToast(NewProductDetailsActivity.this, R.string.like_add_fail);
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // 加入失败
                            hideProgress();
                            Utils.showToast(NewProductDetailsActivity.this, R.string.like_add_fail);
                        }
                    });
        }

    }

    /**
     * Shared fallback for every button action when no user is logged in: a toast, then the login
     * screen.
     */
    private void goLogin() {
        Utils.showToast(this, R.string.login_first);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Makes no server call; it hands id, icon, brand and name to ProductAddActivity. Brand falls
     * back to brandEN when empty, and nothing happens before the details have loaded.
     */
    private void addProduct() {
        if (!Config.isLogin(this)) {
            goLogin();
        } else if (mProduct != null) {
            Bundle extras = new Bundle();
            extras.putInt("product_id", mProductId);
            extras.putString("product_image", mProduct.icon);
            String brand = mProduct.brand;
            if (TextUtils.isEmpty(brand)) {
                brand = mProduct.brandEN;
            }
            extras.putString("product_brand", brand);
            extras.putString("product_name", mProduct.name);
            Intent intent = new Intent(this, ProductAddActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        setError();
    }

    /**
     * FragmentStatePagerAdapter creates pages on demand and can destroy off-screen ones, so
     * getItem may run again later and rebuilds its arguments on each call.
     */
    private class BoughtClassPagerAdapter extends FragmentStatePagerAdapter {
        private Context mContext;

        public BoughtClassPagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);
            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {
            // Every page gets the same arguments; id, name and brand come from the intent, while
            // brandEN, icon and discounts come from the loaded product.
            Bundle extras = new Bundle();
            extras.putInt("productid", mProductId);
            extras.putString("productname", mProductName);
            extras.putString("productbrand", mProductBrandName);
            extras.putString("productbranden", mProduct.brandEN);
            extras.putString("producticon", mProduct.icon);
            // The discounts value is cast to Serializable, so its runtime type must implement it
            // or the cast throws ClassCastException.
            extras.putSerializable("product", (Serializable) mProduct.discounts);
            // Position 0 gives ProductCommentFragment, 1 ProductTipFragment and any other position
            // ProductBijiaFragment.
            return position == 0 ? Fragment.instantiate(mContext, ProductCommentFragment.class.getName(), extras)
                    : position == 1 ? Fragment.instantiate(mContext, ProductTipFragment.class.getName(), extras)
                    : Fragment.instantiate(mContext, ProductBijiaFragment.class.getName(), extras);

        }

        @Override
        public int getCount() {
            // Fixed at three to match the three tab views and setSize(3).
            return 3;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register in onCreate so the bus drops its reference to this activity.
        EventBus.getDefault().unregister(this);
        App.popActivityRemove(this);
    }

    /**
     * Requests getUserInfo with the token. On code 0 with non-empty data it parses the data with
     * Gson, saves token, user id and raw JSON, and posts a LoginStatusEvent, which reaches
     * initBottom here; every failure is ignored and leaves the buttons unchanged.
     */
    private void fetchUserInfo() {
        if (Config.isLogin(this)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("usertoken", Config.getUserToken(this));
            Command cmd = new Command("getUserInfo", params);
            Map<String, String> requestParams = Utils.getParams(cmd);
            NetworkRequest.getInstance().post("http://api.example/NewApi", requestParams, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONArray jArray = new JSONObject(response).getJSONArray("result");
                            if (jArray != null && jArray.length() > 0) {
                                JSONObject data = jArray.getJSONObject(0);
                                int code = data.optInt("code", -1);
                                if (code == 0) {
                                    String json = data.optString("data", "");
                                    if (!TextUtils.isEmpty(json)) {
                                        Gson gson = new GsonBuilder().create();
                                        UserInfo userInfo = gson.fromJson(json, UserInfo.class);
                                        // The saved token overrides the one in the response, so a
                                        // response without a token keeps the session; the
                                        // response's token is saved only when none is stored.
                                        String token = Config.getUserToken(NewProductDetailsActivity.this);
                                        if (!TextUtils.isEmpty(token)) {
                                            userInfo.usertoken = token;
                                        }
                                        Config.saveToken(NewProductDetailsActivity.this, userInfo.usertoken);
                                        Config.saveUserId(NewProductDetailsActivity.this, userInfo.id);
                                        // The raw data JSON is stored, so the token override above
                                        // changes only the saved token, not this stored copy.
                                        Config.saveUserInfo(NewProductDetailsActivity.this, json);

                                        LoginStatusEvent event = new LoginStatusEvent(userInfo);
                                        // This post triggers onEvent(LoginStatusEvent) and the
                                        // button redraw in this activity and in any other
                                        // registered subscriber.
                                        EventBus.getDefault().post(event);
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
    }
}
