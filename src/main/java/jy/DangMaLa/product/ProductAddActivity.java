/*
 * Records that the user bought a product, then offers to go on to a review. onCreate reads the
 * product from the intent extras, or shows a field for typing a name when no product id is given,
 * and it loads the list of shops to buy from. submit checks the form and posts an addBuy command,
 * with this activity as the Volley listener. When the server returns code 0, onResponse shows any
 * reward, posts an event, keeps the returned record id, switches to the review layout and
 * refreshes the user profile. startComment needs that record id, and a successful review closes
 * both this screen and ProductAddToBuyActivity.
 */
package jy.DangMaLa.product;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.Reward;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.LoginStatusEvent;
import jy.DangMaLa.account.UserInfo;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.userinfo.ProductAddSelsetEvent;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import jy.DangMaLa.view.MyToast;
import jy.DangMaLa.view.OnMenuItemSelectListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductAddActivity extends BaseActivity implements
        View.OnClickListener, OnMenuItemSelectListener,
        Response.Listener<String>, Response.ErrorListener {
    public static final String PRODUCT_ID = "product_id";
    public static final String PRODUCT_NAME = "product_name";
    public static final String PRODUCT_BRAND = "product_brand";
    public static final String PRODUCT_IMAGE = "product_image";
    public static final String PRODUCT_CLASSID = "product_classid";
    private int mProductId;
    private String mProductName;
    private String mBrand;
    private String mImageUrl;
    private String mShopSource;
    private String[] mSourceArray;
    private TextView mShopFromText;

    public static final int REQUEST_CODE_COMMENT = 2202;

    /**
     * Set only from the "data" field of a successful addBuy response; startComment refuses to go
     * on while it is empty.
     */
    private String mRecordId;
    private String classid;
    private int num;
    private String price;
    
    private String from;

    private int id;
    
    /**
     * The extras bundle must be present; every product field shown and later sent comes from it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_add);
        App.addActivity(this);
        setTitle(R.string.add_product);

        Bundle bundle = getIntent().getExtras();
        CircleImageView iamageView = (CircleImageView) findViewById(R.id.image_view);
        mImageUrl = bundle.getString(PRODUCT_IMAGE);
        if (!TextUtils.isEmpty(mImageUrl)) {
            ImageLoader imageLoader = NetworkRequest.getInstance()
                    .getImageLoader();
            imageLoader.get(
                    mImageUrl,
                    ImageLoader.getImageListener(iamageView,
                            R.drawable.ic_placeholder,
                            R.drawable.ic_placeholder));
        }
        mProductId = bundle.getInt(PRODUCT_ID);
        mProductName = bundle.getString(PRODUCT_NAME);
        mBrand = bundle.getString(PRODUCT_BRAND);
        // The brand is put before the name only when the name is not empty: brand "A" and name "B"
        // show as "A B".
        String name = mProductName;
        if (!TextUtils.isEmpty(name)) {
            name = mBrand + " " + name;
        }
        TextView nameTextView = (TextView) findViewById(R.id.name_text);
        nameTextView.setText(name);
        classid = bundle.getString(PRODUCT_CLASSID);
        
        // getInt returns 0 when PRODUCT_ID is missing, so a zero id shows the typed name field in
        // place of the product name, and submit then reads the name from that field.
        if (mProductId==0) {
            findViewById(R.id.et_keyword).setVisibility(View.VISIBLE);
            findViewById(R.id.productname).setVisibility(View.GONE);
        }
        setupReviewLayout();
        
        mShopFromText = (TextView) findViewById(R.id.bought_from_text);
        mShopFromText.setOnClickListener(this);
        
        findViewById(R.id.btn_commit).setOnClickListener(this);
        findViewById(R.id.btn_comment).setOnClickListener(this);
        findViewById(R.id.comment_later).setOnClickListener(this);
        
        // Shop names from the stored config are copied into an array that onMenuItemSelected
        // indexes into; when the config has none, the bundled shop_from array is used.
        ConfigInfo configInfo = Config.getBuySource(this);
        if (configInfo != null && configInfo.buyfrom != null
                && configInfo.buyfrom.size() > 0) {
            List<String> sourceList = configInfo.buyfrom;
            int size = sourceList.size();
            mSourceArray = new String[size];
            for (int i = 0; i < size; i++) {
                mSourceArray[i] = sourceList.get(i);
            }
        } else {
            mSourceArray = getResources().getStringArray(R.array.shop_from);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen comes back to the front, a Google Analytics screen view is sent
        // under a fixed screen name.
        mTracker.setScreenName("标记已买");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    @Override
    public void onErrorResponse(VolleyError error) {
        // Network failures of addBuy arrive here; the progress shown by submit is hidden so the
        // form can be sent again.
        Utils.showToast(ProductAddActivity.this, R.string.add_product_fail);
        hideProgress();
    }

    @Override
    public void onResponse(String response) {
        // The progress is hidden before any parsing, so it goes away even when the body is empty.
        hideProgress();
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            // The body is expected as {"result":[{code,msg,reward,data}]}; a missing "result"
            // throws and falls through to the failure toast in the catch.
            JSONArray jsonArray = json.getJSONArray("result");
            if (jsonArray != null && jsonArray.length() > 0) {
                JSONObject obj = jsonArray.getJSONObject(0);
                int code = obj.optInt("code", -1);
                String reward = obj.optString("reward", "");
                String dataMsg = obj.optString("msg", "");
                if (code == 0) {
                    if (!TextUtils.isEmpty(reward)) {
                        // The reward is a JSON string inside the object, decoded into Reward; a
                        // toast appears only when coin, score or info is set, and info is added as
                        // a second line when present.
                        Gson gson = new GsonBuilder().create();
                        Reward rewardObj = gson.fromJson(reward, Reward.class);
                        if (rewardObj != null && (rewardObj.coin != 0 || rewardObj.score != 0
                                || !TextUtils.isEmpty(rewardObj.info))) {
                            if (!TextUtils.isEmpty(rewardObj.info)) {
                                MyToast.createToastConfig().ToastShow(
                                        ProductAddActivity.this,
                                        (ViewGroup) findViewById(R.id.toast_layout_root),
                                        "积分+" + rewardObj.score + "，金币+"
                                                + rewardObj.coin, rewardObj.info);
                            }else
                            {
                                MyToast.createToastConfig().ToastShow(
                                        ProductAddActivity.this,
                                        (ViewGroup) findViewById(R.id.toast_layout_root),
                                        "积分+" + rewardObj.score + "，金币+"
                                                + rewardObj.coin);
                            }
                            
                        }
                    }
                    // Posted on the default EventBus so that other screens learn a purchase was
                    // added.
                    ProductAddSelsetEvent event = new ProductAddSelsetEvent();
                   
                    EventBus.getDefault().post(event);
                    
                    Utils.showToast(ProductAddActivity.this, R.string.add_product_success);
                    mRecordId = obj.optString("data", "");

                    // The view switches from the purchase form to the review prompt; from here the
                    // buttons are btn_comment and comment_later.
                    setupLayout();
                    findViewById(R.id.add_product_layout).setVisibility(
                            View.GONE);
                    findViewById(R.id.add_comment_layout).setVisibility(
                            View.VISIBLE);
                    fetchUserInfo();

                }else{
                    // A non-zero code shows the server's own msg text, or an empty toast when msg
                    // is missing.
                    Utils.showToast(ProductAddActivity.this, dataMsg);
                }

            } else {
                Utils.showToast(ProductAddActivity.this, R.string.add_product_fail);
            }
        } catch (JSONException e) {
            Utils.showToast(ProductAddActivity.this, R.string.add_product_fail);
        }
    }

    /**
     * Logged-out users are skipped, since the request needs the stored user token.
     */
    private void fetchUserInfo() {
        if (!Config.isLogin(this)) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("usertoken", Config.getUserToken(this));
        Command cmd = new Command("getUserInfo", params);
        Map<String, String> requestMap = Utils.getParams(cmd);
        NetworkRequest
                .getInstance()
                .post("http://shop-api.example/NewApi", requestMap,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (TextUtils.isEmpty(response)) {
                                    return;
                                }
                                try {
                                    JSONObject json = new JSONObject(response);
                                    JSONArray jsonArray = json
                                            .getJSONArray("result");
                                    if (jsonArray != null
                                            && jsonArray.length() > 0) {
                                        JSONObject obj = jsonArray
                                                .getJSONObject(0);
                                        int code = obj.optInt(
                                                "code", -1);
                                        if (code == 0) {
                                            String dataStr = obj.optString(
                                                    "data", "");
                                            if (!TextUtils.isEmpty(dataStr)) {
                                                Gson gson = new GsonBuilder()
                                                        .create();
                                                UserInfo userInfo = gson
                                                        .fromJson(dataStr,
                                                                UserInfo.class);
                                                // A locally stored token wins over the one the
                                                // server sends back, so the saved token does not
                                                // change when one is already stored.
                                                String token = Config
                                                        .getUserToken(ProductAddActivity.this);
                                                if (!TextUtils.isEmpty(token)) {
                                                    userInfo.usertoken = token;
                                                }
                                                Config.saveToken(
                                                        ProductAddActivity.this,
                                                        userInfo.usertoken);
                                                Config.saveUserId(
                                                        ProductAddActivity.this,
                                                        userInfo.id);
                                                Config.saveUserInfo(
                                                        ProductAddActivity.this,
                                                        dataStr);
                                                // After the token, user id and raw profile JSON are
                                                // saved, the new UserInfo is broadcast so that views
                                                // showing the account can refresh.
                                                LoginStatusEvent event = new LoginStatusEvent(userInfo);
                                                EventBus.getDefault().post(event);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {

                                }
                            }
                        }, new Response.ErrorListener() {
                            // Failures of this refresh are ignored, so the stored profile stays as
                            // it was.
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });
    }

    private void startComment() {
        // Without a record id from a successful addBuy there is nothing to attach a review to, so
        // the add-failed toast is shown.
        if (TextUtils.isEmpty(mRecordId)) {
            Utils.showToast(this, R.string.add_product_fail);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt(PRODUCT_ID, mProductId);
        bundle.putString(PRODUCT_IMAGE, mImageUrl);
        bundle.putString(PRODUCT_BRAND, mBrand);
        bundle.putString(PRODUCT_NAME, mProductName);
        // The review screen gets the same product extras as this one, plus the record id of the
        // purchase just added.
        bundle.putString("record_id", mRecordId);
        Intent intent = new Intent(this, ProductCommentActivity.class);
        intent.putExtras(bundle);
        // The request code lets onActivityResult tell when this review screen returns.
        startActivityForResult(intent, REQUEST_CODE_COMMENT);
    }

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_commit:
            submit();
            break;
        case R.id.btn_comment:
            startComment();
            break;
        case R.id.comment_later:
            finish();
            // Leaving the review for later also closes the ProductAddToBuyActivity screen when it
            // still has a live instance.
            if(ProductAddToBuyActivity.instence!=null){
                ProductAddToBuyActivity.instence.finish();
            }
            break;
        case R.id.bought_from_text:
            showSourceDialog();
            break;
        
        }
    }

    private void submit() {
        // The typed name is used only while the keyword field is visible, that is, for a product
        // with id 0; otherwise the name from the extras is kept.
        if (findViewById(R.id.et_keyword).getVisibility() == View.VISIBLE)
            mProductName = ((EditText) findViewById(R.id.et_keyword)).getText().toString().trim();
        if(findViewById(R.id.et_keyword).getVisibility()==View.VISIBLE&&TextUtils.isEmpty(mProductName)){
            Utils.showToast(this, R.string.bought_name);
            return;
        }
        String buyCount = ((EditText) findViewById(R.id.edit_count)).getText().toString().trim();
        if (TextUtils.isEmpty(buyCount)) {
            Utils.showToast(this, R.string.bought_count_tip);
            return;
        }
        
        // Count and price are only checked for being non-empty and are sent as the trimmed text,
        // with no parsing into numbers.
        String price = ((EditText) findViewById(R.id.edit_price)).getText().toString().trim();
        if (TextUtils.isEmpty(price)) {
            Utils.showToast(this, R.string.bought_price_tip);
            return;
        }
        // The shop is read from the label that onMenuItemSelected fills in, not from mShopSource.
        String from = ((TextView) findViewById(R.id.bought_from_text)).getText()
                .toString().trim();
        if (TextUtils.isEmpty(from)) {
            Utils.showToast(this, R.string.bought_from_tip);
            return;
        }
        showProgress();
        Map<String, String> params = new HashMap<String, String>();
        params.put("proid", String.valueOf(mProductId));
        params.put("protitle", mProductName);
        params.put("totalprice", String.valueOf(price));
        params.put("num", String.valueOf(buyCount));
        params.put("buyfrom", from);
        // classid comes as-is from the intent extras and may be null when the caller did not pass
        // it.
        params.put("classid", classid);
        params.put("usertoken", Config.getUserToken(this));
        Command cmd = new Command("addBuy", params);
        Map<String, String> requestMap = Utils.getParams(cmd);
        // This activity is both listeners, so the reply goes to onResponse or onErrorResponse.
        NetworkRequest.getInstance().post("http://shop-api.example/NewApi", requestMap, this,
                this);
    }
    
    @Override
    public void onMenuItemSelected(int index) {
        // The index comes from the dialog, which was built from the same mSourceArray, so it stays
        // within range.
        mShopSource = mSourceArray[index];
        // The main text colour replaces the label's starting style once a real shop is chosen.
        mShopFromText.setTextColor(getResources().getColor(
                R.color.main_text_color));
        mShopFromText.setText(mShopSource);
    }

    private void showSourceDialog() {
        SourceSelectDialog dialog = new SourceSelectDialog(this,
                mSourceArray, this);
        dialog.show();

    }

    private void setupReviewLayout() {
        NetworkImageView iamageView = (NetworkImageView) findViewById(R.id.product_image_view);
        iamageView.setImageUrl(mImageUrl,
                NetworkRequest.getInstance().getImageLoader());
        // Brand and name are joined with no separator here, so "A" and "B" become "AB".
        String title = mBrand + mProductName;
        TextView nameTipTextView = (TextView) findViewById(R.id.product_name_tip);
        nameTipTextView.setText(getString(R.string.product_added, title));
    }

    /**
     * Runs after a successful add: the image gets the large placeholder as background, and the
     * title uses only the product name, which may be the typed one.
     */
    private void setupLayout() {
        NetworkImageView iamageView = (NetworkImageView) findViewById(R.id.product_image_view);
        iamageView.setBackgroundResource(R.drawable.ic_placeholder_big);
        String title = mProductName;
        TextView nameTipTextView = (TextView) findViewById(R.id.product_name_tip);
        nameTipTextView.setText(getString(R.string.product_added, title));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful review closes this screen and ProductAddToBuyActivity; any other
        // result leaves the review prompt on screen.
        if (requestCode == REQUEST_CODE_COMMENT
                && resultCode == ProductCommentActivity.PRODUCT_COMMENT_SUCCESS) {
            finish();
            if (ProductAddToBuyActivity.instence != null) {
                ProductAddToBuyActivity.instence.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with App.addActivity in onCreate, taking this instance off the app's list of
        // activities.
        App.popActivityRemove(this);
    }

}
