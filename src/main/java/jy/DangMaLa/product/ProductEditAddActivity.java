/*
 * Shows one product's purchase record and lets the user edit its quantity, total price and shop
 * source, then posts them as an "addBuy" command. onCreate reads every starting value from the
 * intent extras and builds the list of shop sources. Tapping the source text opens a
 * SourceSelectDialog, and the chosen entry comes back through onMenuItemSelected; the commit
 * button runs submit. The activity is itself the Volley listener for the post, so onResponse and
 * onErrorResponse both close the progress that submit shows. On success it returns
 * PRODUCT_EDITNUM_SUCCESS as the result code and finishes.
 */
package jy.DangMaLa.product;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import jy.DangMaLa.view.MyToast;
import jy.DangMaLa.view.OnMenuItemSelectListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductEditAddActivity extends BaseActivity implements View.OnClickListener, OnMenuItemSelectListener, Response.Listener<String>, Response.ErrorListener{
	/**
	 * Passed to setResult in place of RESULT_OK, so the caller gets this value only after the
	 * server reports code 0.
	 */
	public static final int PRODUCT_EDITNUM_SUCCESS 		= 2202;
	public static final String PRODUCT_IMAGE 				= "product_image";
	public static final String PRODUCT_BRAND 				= "product_brand";

	/**
	 * Intent extra keys read in onCreate. The ID value is sent as "id" only when it is nonzero,
	 * and a PRODUCT_ID of 0 switches the screen to a free-text product name.
	 */
	public static final String ID 					= "id";
	public static final String PRODUCT_ID 			= "product_id";
	public static final String PRODUCT_NUM 			= "product_num";
	public static final String PRODUCT_PRICE 		= "product_price";
	public static final String PRODUCT_FROM 		= "product_from";
	
	public static final String PRODUCT_NAME 		= "product_name";
	private int id, mProductId, num;
	private String mImageUrl, mProductName, mRecordId, price, from, mBrand;
	private TextView mShopFromText;
	private String mShopSource;
	private String[] mSourceArray;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_editadd);
		App.addActivity(this);
		
		setTitle("修改已买商品");
		
		Bundle extras = getIntent().getExtras();
		
		CircleImageView profileImage = (CircleImageView) findViewById(R.id.image_view);
		mImageUrl = extras.getString(PRODUCT_IMAGE);
		if (!TextUtils.isEmpty(mImageUrl)) {
			ImageLoader imageLoader = NetworkRequest.getInstance().getImageLoader();
			imageLoader.get(mImageUrl, ImageLoader.getImageListener(
			        profileImage, R.drawable.ic_placeholder, R.drawable.ic_placeholder));
		}
		id = extras.getInt(ID);
		mProductId = extras.getInt(PRODUCT_ID);
		mProductName = extras.getString(PRODUCT_NAME);
		mBrand = extras.getString(PRODUCT_BRAND);
		// The brand is put in front only when both brand and name are non-empty, e.g. brand "A"
		// and name "B" show "A B"; an empty name shows nothing even when a brand is present.
		String producInfo = mProductName;
		if (!TextUtils.isEmpty(producInfo)
				&& !TextUtils.isEmpty(mBrand)) producInfo = mBrand + " " + mProductName;
		((TextView) findViewById(R.id.name_text)).setText(producInfo);
		
		num = extras.getInt(PRODUCT_NUM);
		price = extras.getString(PRODUCT_PRICE);
		from = extras.getString(PRODUCT_FROM);

		mShopFromText = (TextView) findViewById(R.id.bought_from_text);
		mShopFromText.setOnClickListener(this);
		
		findViewById(R.id.btn_commit).setOnClickListener(this);
		
		// Fields are prefilled only when the stored quantity is positive. With num 0 they stay
		// empty, so submit's checks make the user fill them in.
		if (num > 0) {
			((EditText) findViewById(R.id.edit_count)).setText("" + num);
			((EditText) findViewById(R.id.edit_price)).setText(price);
			mShopFromText.setText(from);
		}
		// A product id of 0 hides the fixed name label and shows et_keyword. submit tests that
		// same visibility to decide whether the typed name replaces mProductName.
		if (mProductId == 0) {
			((EditText) findViewById(R.id.et_keyword)).setText(mProductName);
			findViewById(R.id.et_keyword).setVisibility(View.VISIBLE);
			findViewById(R.id.productname).setVisibility(View.GONE);
			((EditText) findViewById(R.id.et_keyword)).setText(mProductName);
		}
		// Sources from the saved configuration are used when that list is present and non-empty;
		// otherwise the bundled shop_from array is used. mSourceArray is therefore never null
		// after onCreate, and showSourceDialog and onMenuItemSelected depend on that.
		ConfigInfo info = Config.getBuySource(this);
		if (info != null && info.buyfrom != null && info.buyfrom.size() > 0){
			List<String> buyfrom = info.buyfrom;
			int my_size = buyfrom.size();
			mSourceArray = new String[my_size];
			for ( int i = 0; i < my_size; i++){
				mSourceArray[i] = buyfrom.get(i);
			}
		} else {
			mSourceArray = getResources().getStringArray(R.array.shop_from);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		Utils.showToast(this, R.string.add_product_fail);
		hideProgress();
	}

	@Override
	public void onResponse(String response) {
		hideProgress();
		// An empty body only hides the progress and keeps the screen open, with no message.
		if (TextUtils.isEmpty(response)) return ;
		try {
			JSONObject jsonObject = new JSONObject(response);
			// Only the first element of "result" is read. A missing "result" key throws
			// JSONException and ends in the generic failure toast.
			JSONArray jsonArray = jsonObject.getJSONArray("result");
			if (jsonArray != null && jsonArray.length() > 0) {
				JSONObject json = jsonArray.getJSONObject(0);
				int code = (json.optInt("code", -1));
				String  reward = (json.optString("reward",""));
				String msg = json.optString("msg", "");
				if(code == 0){
					// The reward toast appears only if the parsed reward has a nonzero coin or
					// score or some info text, and the info is added as a second line when
					// present. It is shown before the success toast.
					if (!TextUtils.isEmpty(reward)) {

						Gson gson = new GsonBuilder().create();
						Reward mReward = gson.fromJson(reward, Reward.class);
						if (mReward != null && (mReward.coin != 0 || mReward.score != 0 || !TextUtils.isEmpty(mReward.info))) {
							if (!TextUtils.isEmpty(mReward.info)) {
							MyToast.createToastConfig().ToastShow(this,
									(ViewGroup) findViewById(R.id.toast_layout_root),
									"积分+" + mReward.score + "，金币+" + mReward.coin,
									mReward.info);
							} else {
								MyToast.createToastConfig().ToastShow(this,
										(ViewGroup) findViewById(R.id.toast_layout_root),
										"积分+" + mReward.score + "，金币+" + mReward.coin);
							}
						}
					}
					Utils.showToast(this, R.string.add_product_success);
					
					setResult(PRODUCT_EDITNUM_SUCCESS);
					finish();
				}else{
                    // Any code other than 0, including the -1 default when "code" is absent, shows
                    // the server's msg, which may be an empty string.
                    Utils.showToast(this, msg);
                }
			} else {
				Utils.showToast(this, R.string.add_product_fail);
			}
		} catch (JSONException e) {
			Utils.showToast(this, R.string.add_product_fail);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_commit:
			submit();
			break;
		case R.id.bought_from_text:
			showSourceDialog();
			break;
		}
	}
	
	private void submit(){
		// The typed name is required only while et_keyword is visible; otherwise the name from the
		// extras is sent unchanged.
		if (findViewById(R.id.et_keyword).getVisibility() == View.VISIBLE)
			mProductName = ((EditText) findViewById(R.id.et_keyword)).getText().toString().trim();
		if (findViewById(R.id.et_keyword).getVisibility() == View.VISIBLE && TextUtils.isEmpty(mProductName)){
			Utils.showToast(this, R.string.bought_name);
			return;
		}
		// Checks run in the order name, count, price, source. Each failure returns before
		// showProgress, so no progress indicator is left open. Count and price are sent as the
		// typed strings and are never parsed as numbers.
		String count = ((EditText) findViewById(R.id.edit_count)).getText().toString().trim();
		if (TextUtils.isEmpty(count)) {
			Utils.showToast(this, R.string.bought_count_tip);
			return;
		}
		String price = ((EditText) findViewById(R.id.edit_price)).getText().toString().trim();
		
		if (TextUtils.isEmpty(price)) {
			Utils.showToast(this, R.string.bought_price_tip);
			return;
		}
		String from = ((TextView) findViewById(R.id.bought_from_text)).getText().toString().trim();
		
		if (TextUtils.isEmpty(from)) {
			Utils.showToast(this, R.string.bought_from_tip);
			return;
		}
		
		showProgress();
		
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("proid", String.valueOf(mProductId));
		// "id" is left out of the request when the extra was absent or 0.
		if(id!=0){
			postParams.put("id", String.valueOf(id));
		}
		postParams.put("protitle", mProductName);
		postParams.put("totalprice", String.valueOf(price));
		postParams.put("num",String.valueOf(count));
		postParams.put("buyfrom", from);
		postParams.put("usertoken", Config.getUserToken(this));
		Command cmd = new Command("addBuy", postParams);
		// Utils.getParams turns the command into the final form fields. The reply comes back to
		// this activity through onResponse or onErrorResponse.
		Map<String, String> params = Utils.getParams(cmd);
		
		NetworkRequest.getInstance().post("http://api.shop.example/NewApi", params, this, this);
	}	
		
	@Override
	public void onMenuItemSelected(int position) {
		// position indexes mSourceArray, the same array that was handed to the dialog. The text
		// colour changes to the main colour to mark a chosen value.
		mShopSource = mSourceArray[position];
		mShopFromText.setTextColor(getResources().getColor(R.color.main_text_color));
		mShopFromText.setText(mShopSource);
	}
	
	private void showSourceDialog() {
		SourceSelectDialog dialog = new SourceSelectDialog(this, mSourceArray, this);
		dialog.show();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with App.addActivity in onCreate.
        App.popActivityRemove(this);
    }
}
