/*
 * Lets the user review a bought product with a 1-to-N rating, free text and any number of photo
 * rows, each pairing an uploaded image with a caption, then posts it all as one HTML string. A tap
 * on the photo button or on a row's image starts the inherited pickImage flow, with
 * mPhotoViewIndex recording whether the upload becomes a new row (-1) or replaces that row's
 * photo. The inherited upload callbacks setPreview and onUploadSuccess read that index to find the
 * target row. submit walks the rows in order to build the review body, and onResponse reads the
 * server reply, shows any reward and finishes with PRODUCT_COMMENT_SUCCESS.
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

public class ProductCommentActivity extends ImageUploadActivity implements
        RatingBar.OnRatingBarChangeListener, View.OnClickListener,
        Response.Listener<String>, Response.ErrorListener {

    /**
     * Intent extra key for the record being reviewed; its value is sent as the "id" parameter.
     */
    public static final String COMMENT_RECORD_ID = "record_id";

    /**
     * Format for each row's caption tag, e.g. index 1 gives "edit_1".
     */
    private static final String EDIT_VIEW_TAG = "edit_%d";

    /**
     * Format for each row's photo tag, e.g. index 2 gives "photo_2"; setPreview and
     * onUploadSuccess find the row's image by this tag, because every row's image shares the same
     * view id.
     */
    private static final String PHOTO_VIEW_TAG = "photo_%d";

    /**
     * Result code set before finishing after the server accepts the review.
     */
    public static final int PRODUCT_COMMENT_SUCCESS = 2201;

    private String mRecordId;

    private TextView mRatingText;

    private String[] mRatings;

    /**
     * Whole-star rating sent as "isgood"; it stays 0 if the bar is never touched.
     */
    private int mRating;

    private ImageButton mImageButton;

    private LinearLayout mContainer;

    /**
     * -1 means the next upload adds a new row; a value of 0 or more names the row whose photo is
     * being replaced.
     */
    private int mPhotoViewIndex;

    /**
     * Holds the raw upload URLs of added rows; its size is the index given to the next new row.
     */
    private ArrayList<String> strpic = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_comment);
        App.addActivity(this);
        setTitle(R.string.comment_product);
        Bundle args = getIntent().getExtras();
        // getExtras is dereferenced without a check, so the launching intent must carry extras.
        mRecordId = args.getString(COMMENT_RECORD_ID);
        CircleImageView iconView = (CircleImageView) findViewById(R.id.image_view);
        String productImage = args.getString("product_image");
        if (!TextUtils.isEmpty(productImage)) {
            ImageLoader imageLoader = NetworkRequest.getInstance().getImageLoader();
            imageLoader.get(productImage, ImageLoader.getImageListener(iconView, R.drawable.ic_placeholder, R.drawable.ic_placeholder));
        }
        String brand = args.getString("product_brand");
        String name = args.getString("product_name");
        // Brand is prefixed only when both parts are present; otherwise the name shows alone, or
        // the text is empty if no name was given.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(brand)) {
            name = brand + " " + name;
        }
        ((TextView) findViewById(R.id.name_text)).setText(name);
        mImageButton = (ImageButton) findViewById(R.id.btn_photo);
        mImageButton.setOnClickListener(this);
        findViewById(R.id.btn_commit).setOnClickListener(this);
        mRatingText = (TextView) findViewById(R.id.rating_text);
        mRatings = getResources().getStringArray(R.array.ratings);
        RatingBar ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(this);
        mContainer = (LinearLayout) findViewById(R.id.more_photo_layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("已买点评");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_photo:
                // -1 tells onUploadSuccess to append a new row rather than replace an existing
                // photo.
                mPhotoViewIndex = -1;
                pickImage();
                break;
            case R.id.btn_commit:
                submit();
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Hides the progress shown by submit so the user can retry.
        Utils.showToast(this, R.string.product_comment_fail);
        hideProgress();
    }

    @Override
    public void onResponse(String response) {
        hideProgress();
        // An empty body only hides the progress; the screen stays open with no message.
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject object = new JSONObject(response);
                // Expects {"result":[{...}]}; a missing "result" throws and lands in the catch
                // with the failure toast, and an empty array does nothing.
                JSONArray array = object.getJSONArray("result");
                if (array != null && array.length() > 0) {
                    JSONObject value = array.getJSONObject(0);
                    // A missing code reads as -1, so it is treated as a failure and the server's
                    // "msg" is shown.
                    int code = value.optInt("code", -1);
                    String reward = value.optString("reward", "");
                    if (code == 0) {
                        if (!TextUtils.isEmpty(reward)) {
                            GsonBuilder builder = new GsonBuilder();
                            Gson gson = builder.create();
                            Reward r = gson.fromJson(reward, Reward.class);
                            // The reward toast shows only if the parsed reward carries coins,
                            // score or info; with info it gets a second line.
                            if (r != null && (r.coin != 0 || r.score != 0 || !TextUtils.isEmpty(r.info))) {
                                if (!TextUtils.isEmpty(r.info))
                                    MyToast.createToastConfig().ToastShow(
                                            ProductCommentActivity.this,
                                            (ViewGroup) findViewById(R.id.toast_layout_root),
                                            "积分+" + r.score + "，金币+" + r.coin, r.info);
                                else
                                    MyToast.createToastConfig().ToastShow(
                                            ProductCommentActivity.this,
                                            (ViewGroup) findViewById(R.id.toast_layout_root),
                                            "积分+" + r.score + "，金币+" + r.coin);
                            }
                        }
                        Utils.showToast(this, R.string.product_comment_success);
                        // The caller can check for PRODUCT_COMMENT_SUCCESS in its activity result.
                        setResult(PRODUCT_COMMENT_SUCCESS);
                        finish();
                    } else {
                        Utils.showToast(this, value.optString("msg"));
                    }
                }
            } catch (JSONException e) {
                Utils.showToast(this, R.string.product_comment_fail);
            }
        }
    }

    /**
     * Builds the review body as HTML: the encoded main text first, then for each row in screen
     * order an img tag for its photo followed by a pictxt div for its caption. For example, text
     * "a<b" and one row with photo U and caption "hi" give a&lt;b<img src="U" class="postimg"
     * /><div class="pictxt">hi</div>.
     */
    private void submit() {
        StringBuilder sb = new StringBuilder();
        String say = ((EditText) findViewById(R.id.edit_comment)).getText().toString();
        if (!TextUtils.isEmpty(say)) {
            sb.append(TextUtils.htmlEncode(say));
        }
        LinearLayout container = mContainer;
        int photoTag = R.id.photo_view_tag;
        int count = container.getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // Each row is searched by the shared id, since every row reuses
                // R.id.photo_view_tag for its image.
                NetworkImageView photoView = (NetworkImageView) container
                        .getChildAt(i).findViewById(R.id.photo_view_tag);
                if (photoView != null) {
                    if (photoView.getTag(photoTag) != null) {
                        // The keyed tag holds the photo URL set by appendPhotoTextView or by
                        // onUploadSuccess on a replacement.
                        String photo = (String) photoView.getTag(photoTag);
                        if (!TextUtils.isEmpty(photo)) {
                            sb.append(String.format("<img src=\"%s\" class=\"postimg\" />", TextUtils.htmlEncode(photo)));
                        }
                    }
                }

                EditText editText = (EditText) container.getChildAt(i)
                        .findViewById(R.id.edit_view_tag);
                if (editText != null) {
                    String desc = editText.getText().toString();
                    if (!TextUtils.isEmpty(desc)) {
                        sb.append(String.format("<div class=\"pictxt\">%s</div>", TextUtils.htmlEncode(desc)));
                    }
                }
            }
        }
        String content = sb.toString();
        // With no text, photos or captions, nothing is sent and a hint is shown instead.
        if (TextUtils.isEmpty(content)) {
            Utils.showToast(this, R.string.comment_content_tip);
        } else {
            // Progress is hidden again by onResponse or onErrorResponse.
            showProgress();
            Map<String, String> params = new HashMap<String, String>();

            params.put("id", String.valueOf(mRecordId));
            params.put("isgood", String.valueOf(mRating));
            params.put("say", content);
            params.put("usertoken", Config.getUserToken(this));

            // Wraps the fields in an addReview command; Utils.getParams turns it into the posted
            // form fields, and this activity gets both the reply and any error.
            Command cmd = new Command("addReview", params);
            Map<String, String> requestParams = Utils.getParams(cmd);
            NetworkRequest.getInstance().post("http://api.example/NewApi",
                    requestParams, this, this);
        }
    }

    /**
     * Adds one row of fixed 72dp height: photo on the left, a caption field filling the width, and
     * a delete icon on the right. Tapping the photo sets mPhotoViewIndex to this row's index
     * before picking, so the next upload replaces this photo.
     */
    private void appendPhotoTextView(final int index, final String src, final String desc) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp2px(72));
        layoutParams.topMargin = dp2px(16);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBackgroundResource(R.drawable.rect_bkg);

        // photo view
        LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(
                dp2px(72), ViewGroup.LayoutParams.MATCH_PARENT);
        NetworkImageView photoView = new NetworkImageView(this);
        photoView.setBackgroundColor(0xFFFFDDE1);
        photoView.setId(R.id.photo_view_tag);
        // The plain tag lets the row be found by index; the keyed tag holds the URL that submit
        // sends.
        photoView.setTag(String.format(PHOTO_VIEW_TAG, index));
        photoView.setTag(R.id.photo_view_tag, src);
        // With no URL the row shows an add-photo image until one is set.
        if (!TextUtils.isEmpty(src)) {
            photoView.setImageUrl(src, NetworkRequest.getInstance().getImageLoader());
        } else {
            photoView.setDefaultImageResId(R.drawable.ic_add_photo);
        }
        photoView.setScaleType(ImageView.ScaleType.FIT_XY);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPhotoViewIndex = index;
                pickImage();
            }
        });
        layout.addView(photoView, photoParams);

        // edit view
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT);
        editParams.weight = 1;
        int padding = dp2px(12);
        EditText editView = new EditText(this);
        editView.setId(R.id.edit_view_tag);
        editView.setTag(String.format(EDIT_VIEW_TAG, index));
        editView.setBackgroundColor(0);
        editView.setPadding(padding, padding, padding, padding);
        editView.setGravity(Gravity.TOP);
        editView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        editView.setTextColor(getResources().getColor(R.color.main_text_color));
        editView.setHintTextColor(getResources().getColor(R.color.light_text_color));
        editView.setHint(getString(R.string.photo_description));
        if (!TextUtils.isEmpty(desc)) {
            editView.setText(desc);
        }
        layout.addView(editView, editParams);

        // del view
        LinearLayout.LayoutParams delParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        ImageView delView = new ImageView(this);
        delView.setPadding(0, 0, dp2px(12), 0);
        delView.setImageResource(R.drawable.del);
        delView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the whole row, so submit no longer sends its photo or caption.
                mContainer.removeView(layout);
                strpic.remove(src);
            }
        });
        layout.addView(delView, delParams);
        mContainer.addView(layout, layoutParams);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating,
            boolean fromUser) {
        // The float rating is cut to a whole star count, e.g. 3.5 becomes 3 and shows mRatings[2].
        mRating = (int) rating;
        // a rating of zero has no label
        if (mRating > 0 && mRating <= mRatings.length) {
            mRatingText.setText(mRatings[mRating - 1]);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with App.addActivity in onCreate.
        App.popActivityRemove(this);
    }

    @Override
    protected void onUploadProgress(String key, double percent) {

    }

    @Override
    protected void setPreview(String uuid, String qiniuUrl) {
        if (!TextUtils.isEmpty(uuid)) {
            if (mPhotoViewIndex != -1) {
                NetworkImageView imageView = (NetworkImageView) mContainer
                        .findViewWithTag(String.format(PHOTO_VIEW_TAG, mPhotoViewIndex));
                Utils.setPreview(uuid, imageView, dp2px(72));
            }
        }

    }

    @Override
    protected void onUploadSuccess(String qiniuUrl) {
        // The URL shown and sent is derived from the upload URL by Utils.getImageUrl, while strpic
        // keeps the raw upload URL.
        String url = Utils.getImageUrl(qiniuUrl, 2);
        if (mPhotoViewIndex == -1) {
            // The new row's index is the list size before the add, so the first row gets 0, the
            // next 1.
            appendPhotoTextView(strpic.size(), url, "");
            strpic.add(qiniuUrl);
        } else {
            NetworkImageView imageView = (NetworkImageView) mContainer
                    .findViewWithTag(String.format(PHOTO_VIEW_TAG, mPhotoViewIndex));
            if (imageView != null) {
                // Only the URL tag that submit sends is updated here; the image shown comes from
                // setPreview.
                imageView.setTag(R.id.photo_view_tag, url);
            }
        }
    }

    @Override
    protected void onUploadFail(String fileName) {

    }

}
