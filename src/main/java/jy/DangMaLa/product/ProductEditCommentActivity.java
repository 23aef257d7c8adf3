/*
 * Edits an existing product review. onCreate splits the stored review HTML into plain text, a star
 * rating and photo rows; submit rebuilds the same HTML shape and posts it as an "addReview"
 * command for the record id. Each photo row in mContainer holds a tagged NetworkImageView and a
 * caption EditText, and submit reads them back by id and tag. Image picking uses the upload flow
 * inherited from ImageUploadActivity. mPhotoViewIndex tells setPreview and onUploadSuccess whether
 * to add a new row (-1) or replace the photo in an existing row. A successful save returns
 * PRODUCT_EDITCOMMENT_SUCCESS and finishes.
 */
package jy.DangMaLa.product;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jy.DangMaLa.App;
import jy.DangMaLa.Config;
import jy.DangMaLa.ImageUploadActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.Reward;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import jy.DangMaLa.view.MyToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductEditCommentActivity extends ImageUploadActivity implements RatingBar.OnRatingBarChangeListener, View.OnClickListener, Response.Listener<String>, Response.ErrorListener {

	public static final int PRODUCT_COMMENT_SUCCESS = 4001;
	public static final int PRODUCT_EDITCOMMENT_SUCCESS = 4002;

	/**
	 * mRating is the whole-star value sent as "isgood". It is set only in onRatingChanged and
	 * stays 0 if the bar never reports a change. mRecordId is sent as "id".
	 */
	private int mRating, mRecordId;
	private TextView mRatingText;
	private String[] mRatings;
	private LinearLayout mContainer;
	private ImageButton mImageButton;
	private int isGood;
	private String say;// 原点评信息
	/**
	 * Parallel lists filled by the regex in onCreate: entry i of strpic is a photo src and entry i
	 * of strdesc is its caption, which is null when the pictxt div is missing. strpic.size() also
	 * gives the index for a newly appended row.
	 */
	private ArrayList<String> strpic = new ArrayList<String>();
	private ArrayList<String> strdesc = new ArrayList<String>();
	/**
	 * Format strings for the plain view tags; index 2 gives "photo_2". findViewWithTag uses these
	 * tags to locate a row's image after an upload.
	 */
	private static final String PHOTO_VIEW_TAG = "photo_%d";
	private static final String EDIT_VIEW_TAG = "edit_%d";
	/**
	 * -1 means the next picked image adds a new row; any other value is the index of the row whose
	 * photo is being replaced.
	 */
	private int mPhotoViewIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_editcomment);
		App.addActivity(this);
		
		setTitle("修改点评");
		Bundle extras = getIntent().getExtras();

		mRecordId = extras.getInt("record_id");

		CircleImageView profileImage = (CircleImageView) findViewById(R.id.image_view);
		String imageUrl = extras.getString("product_image");
		if (!TextUtils.isEmpty(imageUrl)) {
			ImageLoader imageLoader = NetworkRequest.getInstance().getImageLoader();
			imageLoader.get(imageUrl, ImageLoader.getImageListener(
					profileImage, R.drawable.ic_placeholder, R.drawable.ic_placeholder));
		}
		String brand = extras.getString("product_brand");
		String productName = extras.getString("product_name");

		if (!TextUtils.isEmpty(productName)
				&& !TextUtils.isEmpty(brand)) productName = brand + " " + productName;
		((TextView) findViewById(R.id.name_text)).setText(productName);

		mImageButton = (ImageButton) findViewById(R.id.btn_photo);
		mImageButton.setOnClickListener(this);

		findViewById(R.id.btn_commit).setOnClickListener(this);
		
		mRatingText = (TextView) findViewById(R.id.rating_text);

		mRatings = getResources().getStringArray(R.array.ratings);
		
		RatingBar ratingBar = (RatingBar) findViewById(R.id.rating_bar);
		// The listener is attached before setRating so that any change notification from that call
		// updates mRating and the label.
		ratingBar.setOnRatingBarChangeListener(this);
		
		isGood = extras.getInt("isgood");
		// Only a positive stored isgood is applied; 0 leaves the bar at its layout default.
		if (isGood > 0 ) ratingBar.setRating(isGood);

		mContainer = (LinearLayout) findViewById(R.id.more_photo_layout);
		
		// The "say" extra must be present, because replace is called on it directly. After the
		// split and break markers are removed, everything before the first "<img" becomes the
		// editable text; for example, "Good<img src="a.jpg" class="postimg" />" puts "Good" in the
		// box.
		say = extras.getString("say");
		say = say.replace("<split />", "");
		say = say.replace("<br>", "");
		if (say.indexOf("<img") != -1){
			String strsay = (String) say.subSequence(0, say.indexOf("<img"));
			((EditText)findViewById(R.id.edit_comment)).setText(strsay);
		} else {
			((EditText)findViewById(R.id.edit_comment)).setText(say);
		}

		// 用正则表达式匹配IMG属性
		String regex = "<img src=\"(.*?)\".*?/>(<div class=\"pictxt\">(.*?)</div>)?";
		// Group 1 is the src and group 3 the optional caption, so the example above adds "a.jpg"
		// to strpic and null to strdesc. The non-greedy groups stop at the first closing quote and
		// the first "</div>", so each image is matched on its own.
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(say);
		while (m.find()) {
			strpic.add(m.group(1));
			strdesc.add(m.group(3));
		}
		if (strpic.size()>0){
			for (int i=0; i<strpic.size(); i++){
				appendPhotoTextView(i, strpic.get(i), strdesc.get(i));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mTracker.setScreenName("修改已买点评");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_commit:
			submit();
			break;
		case R.id.btn_photo:
			// -1 marks a new photo; clicking a row's image sets that row's own index instead.
			mPhotoViewIndex = -1;
			pickImage();
			break;
		}
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		Utils.showToast(this, R.string.product_comment_fail);
		hideProgress();
	}

	@Override
	public void onResponse(String response) {
		hideProgress();
		if (TextUtils.isEmpty(response)) return ;
		try {
			JSONObject jsonObject = new JSONObject(response);
			JSONArray jsonArray = jsonObject.getJSONArray("result");
			// An empty result array ends here without any message; only a JSON parse failure shows
			// the failure toast.
			if (jsonArray != null && jsonArray.length() > 0) {
				JSONObject json = jsonArray.getJSONObject(0);
				int code = (json.optInt("code", -1));
				String  reward = (json.optString("reward",""));
				if(code == 0){
					if (!TextUtils.isEmpty(reward)) {

						Gson gson = new GsonBuilder().create();
						Reward mReward = gson.fromJson(reward, Reward.class);
						// The custom reward toast appears only for a nonzero coin or score or some
						// info text, and the info becomes a second line when present.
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
					Utils.showToast(this, R.string.product_comment_success);
					setResult(PRODUCT_EDITCOMMENT_SUCCESS);
					finish();
				}else{
                    // optString without a default returns an empty string when "msg" is missing.
                    Utils.showToast(this, json.optString("msg"));
                }
			}
		} catch (JSONException e) {
			Utils.showToast(this, R.string.product_comment_fail);
		}
	}

	private void submit() {
		// The review is rebuilt as HTML: the text first, then for each row an img tag followed by
		// its caption div. Text "Good" plus one row with url u and caption "nice" gives Good<img
		// src="u" class="postimg" /><div class="pictxt">nice</div>, which is the shape the
		// onCreate regex parses back.
		StringBuilder sb = new StringBuilder();
		String comment = ((EditText) findViewById(R.id.edit_comment)).getText().toString();
		if (!TextUtils.isEmpty(comment)) {
			sb.append(comment);
		}
		int tag = R.id.photo_view_tag;
		int editViewCount = mContainer.getChildCount();
		if (editViewCount > 0) {
			for (int i = 0; i < editViewCount; i++) {
				NetworkImageView imageView = (NetworkImageView) mContainer
						.getChildAt(i).findViewById(R.id.photo_view_tag);
				// The URL comes from the keyed tag set in appendPhotoTextView and updated by
				// onUploadSuccess, not from what the view currently displays. A row with an empty
				// URL adds no img tag but still adds its caption.
				if (imageView != null && imageView.getTag(tag)!=null) {
					String src = (String) imageView.getTag(tag);
					if (!TextUtils.isEmpty(src)) {
						sb.append(String.format(
								"<img src=\"%s\" class=\"postimg\" />", src));
					}
				}
				// text
				EditText editText = (EditText) mContainer
						.getChildAt(i).findViewById(R.id.edit_view_tag);
				if (editText != null) {
					String desc = editText.getText().toString();
					if (!TextUtils.isEmpty(desc)) {
						sb.append(String.format(
								"<div class=\"pictxt\">%s</div>", desc));
					}
				}
			}
		}
		comment = sb.toString();
		
		// A review made only of photos or captions is accepted. Only a fully empty result is
		// refused, and that happens before showProgress.
		if (TextUtils.isEmpty(comment)) {
			Utils.showToast(this, R.string.comment_content_tip);
			return;
		}
		showProgress();
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("id", String.valueOf(mRecordId));
		postParams.put("isgood", String.valueOf(mRating));
		postParams.put("say", comment);
		postParams.put("usertoken", Config.getUserToken(this));
		Command cmd = new Command("addReview", postParams);
		Map<String, String> params = Utils.getParams(cmd);

		NetworkRequest.getInstance().post("http://api.shop.example/NewApi", params, this, this);
	}
	/**
	 * Builds one 72dp-high row in mContainer with an image, a caption and a delete icon. index
	 * should be unique among the current rows, because findViewWithTag returns the first row whose
	 * tag matches.
	 */
	private void appendPhotoTextView(final int index, final String src,
			String desc) {
		// root
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				dp2px(72));
		rootParams.topMargin = dp2px(16);
		final LinearLayout rootView = new LinearLayout(this);
		rootView.setOrientation(LinearLayout.HORIZONTAL);
		rootView.setBackgroundResource(R.drawable.rect_bkg);
		// image
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
				dp2px(72),
				LinearLayout.LayoutParams.MATCH_PARENT);
		NetworkImageView imageButton = new NetworkImageView(this);
		imageButton.setBackgroundColor(0xFFFFDDE1);
		// The fixed id lets submit find the image inside each row with findViewById. The plain tag
		// identifies the row, and the keyed tag holds the URL to submit.
		imageButton.setId(R.id.photo_view_tag);
		imageButton.setTag(String.format(PHOTO_VIEW_TAG, index));
		imageButton.setTag(R.id.photo_view_tag, src);
		// An empty src shows the add-photo placeholder and loads nothing.
		if (!TextUtils.isEmpty(src)) {
			imageButton.setImageUrl(src,
					NetworkRequest.getInstance().getImageLoader());
		} else {
			imageButton.setDefaultImageResId(R.drawable.ic_add_photo);
		}
		imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Storing this row's index makes the upload callbacks replace its photo instead of
				// adding a new row.
				mPhotoViewIndex = index;
				pickImage();
			}
		});
		rootView.addView(imageButton, imageParams);
		// edit text
		LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT);
		// Zero width with weight 1 gives the caption all the width left between the 72dp image and
		// the delete icon.
		editParams.weight = 1;
		int padding = dp2px(12);

		EditText editText = new EditText(this);
		editText.setId(R.id.edit_view_tag);
		editText.setTag(String.format(EDIT_VIEW_TAG, index));
		editText.setBackgroundColor(0);
		editText.setPadding(padding, padding, padding, padding);
		editText.setGravity(Gravity.TOP);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		editText.setTextColor(getResources()
				.getColor(R.color.main_text_color));
		editText.setHintTextColor(getResources().getColor(R.color.light_text_color));
		editText.setHint(getString(R.string.photo_description));
		if (!TextUtils.isEmpty(desc))
			editText.setText(desc);
		rootView.addView(editText, editParams);
		// del button
		LinearLayout.LayoutParams delParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		rootParams.gravity = Gravity.CENTER;
		ImageView iv = new ImageView(this);
		iv.setPadding(0, 0, dp2px(12), 0);
		iv.setImageResource(R.drawable.del);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taking the row out of mContainer removes its photo and caption from the next
				// submit, because submit reads only the rows still in the container.
				mContainer.removeView(rootView);
				strpic.remove(src);
			}
		});
		rootView.addView(iv, delParams);
		// add
		mContainer.addView(rootView, rootParams);
		
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// A rating of 3.0 gives mRating 3 and the label mRatings[2]. The ratings array needs at
		// least as many entries as the bar has stars, and a rating of 0 leaves the label
		// unchanged.
		mRating = (int) rating;
		if (mRating > 0) mRatingText.setText(mRatings[mRating - 1]);
	}
	
	@Override
	protected void onUploadProgress(String fileName, double percent) {}

	@Override
	protected void setPreview(String previewPath, String savePath) {
		// A preview is drawn only when an existing row's photo is replaced; a new photo has no row
		// until onUploadSuccess adds one.
		if (!TextUtils.isEmpty(previewPath) && mPhotoViewIndex!=-1) {
			NetworkImageView imageView =(NetworkImageView) mContainer.findViewWithTag(
					String.format(PHOTO_VIEW_TAG, mPhotoViewIndex));
			Utils.setPreview(previewPath, imageView, dp2px(72));
		}
	}

	@Override
	protected void onUploadSuccess(String key) {
		// The uploaded key is turned into a display URL. For a new photo, a row is appended with
		// that URL and the key is recorded in strpic. For a replaced photo, only the keyed tag
		// changes, and that tag is what submit sends.
		String imageUrl = Utils.getImageUrl(key, 2);
		if(mPhotoViewIndex==-1){
			appendPhotoTextView(strpic.size(), imageUrl, "");
			strpic.add(key);
		} else {
			View imageView = mContainer.findViewWithTag(
					String.format(PHOTO_VIEW_TAG, mPhotoViewIndex));
			if (imageView != null) imageView.setTag(R.id.photo_view_tag, imageUrl);
		}
	}

	@Override
	protected void onUploadFail(String key) {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with App.addActivity in onCreate.
        App.popActivityRemove(this);
    }
}
