/*
 * Shows the detail of one purchase record whose id arrives in the launch extras: quantity, total
 * price, source, and either a star rating with the review's HTML or a not-yet-reviewed layout.
 * onCreate binds the views and calls request, which posts a getReviewDetail command through
 * NetworkRequest with this activity as both success and error listener. onResponse keeps the first
 * result's data and renderPage fills the views from it. The kept fields supply the extras for the
 * edit-quantity, edit-review and view-comments screens opened in onClick. When one of those
 * screens returns its success result code, onActivityResult shows the loading view and requests
 * again, so the page shows the change.
 */
package jy.DangMaLa.userinfo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.details.FeedDetail;
import jy.DangMaLa.details.FeedDetailDoc;
import jy.DangMaLa.product.ProductCommentActivity;
import jy.DangMaLa.product.ProductEditAddActivity;
import jy.DangMaLa.product.ProductEditCommentActivity;
import jy.DangMaLa.stocklist.view.RatingView;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ProductReviewDetailActivity extends BaseActivity implements Response.ErrorListener,
        Response.Listener<FeedDetailDoc>, View.OnClickListener {
    private TextView tv_num;
    private TextView tv_totalprice;
    private TextView tv_from;
    private RatingView rating_view;
    private LinearLayout ll_isreview;
    private LinearLayout ll_notreview;
    private WebView mWebView;
    /**
     * Record id from the "id" extra; it is the request's id parameter and is passed on as "id" or
     * "record_id" to the screens opened from here.
     */
    private int id;
    /**
     * Null until a response with data arrives; the two edit buttons do nothing while it is null.
     */
    private FeedDetail mFeedData;
    private int proid;
    private String mBrand;
    private String mProductName;
    private String mImageUrl;
    /**
     * onActivityResult never checks these request codes, only the result codes the child screens
     * return.
     */
    public static final int REQUEST_CODE_COMMENT = 1001;
    public static final int REQUEST_CODE_EDITNUM = 1002;
    public static final int REQUEST_CODE_EDITEDITNUM = 1003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productreviewdetails);
        App.addActivity(this);
        setTitle("评价详情");
        Bundle b = getIntent().getExtras();
        // Without extras no view is bound, no click listener is set and no request is sent, so the
        // page stays as the layout first draws it.
        if (b != null) {
            id = b.getInt("id");
            mImageUrl = b.getString("url");
            tv_num = (TextView) findViewById(R.id.tv_num);
            tv_totalprice = (TextView) findViewById(R.id.tv_totalprice);
            tv_from = (TextView) findViewById(R.id.tv_from);
            rating_view = (RatingView) findViewById(R.id.rating_view);
            ll_isreview = (LinearLayout) findViewById(R.id.ll_isreview);
            ll_notreview = (LinearLayout) findViewById(R.id.ll_notreview);
            mWebView = (WebView) findViewById(R.id.feed_web_view);

            findViewById(R.id.tv_editreview).setOnClickListener(this);
            findViewById(R.id.tv_editnum).setOnClickListener(this);
            findViewById(R.id.tv_review).setOnClickListener(this);

            showLoadingView();
            request();
        }

    }

    private void request() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(id));
        // Utils.getParams turns the command name and the id map into the post parameters, and the
        // response is parsed into FeedDetailDoc.
        Command command = new Command("getReviewDetail", params);

        NetworkRequest.getInstance().post("http://api.example/NewApi", Utils.getParams(command), FeedDetailDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError e) {
        // Only onResponse calls hideLoadingView; the error path hands over to BaseActivity's
        // setError.
        setError();
    }

    @Override
    public void onResponse(FeedDetailDoc doc) {
        hideLoadingView();
        if (doc != null) {
            // Only the first entry of result is used; a null or empty list, or a null entry, hides
            // the loading view but leaves the page and the kept fields as they were.
            if (doc.result != null && doc.result.size() > 0) {
                FeedDetailDoc.FeedDetailData t = doc.result.get(0);
                if (t != null) {
                    // Keeping brand, name and product id here lets onClick build its extras
                    // without the response.
                    mFeedData = t.data;
                    mBrand = mFeedData.brandName;
                    mProductName = mFeedData.proname;
                    proid = mFeedData.proid;
                    renderPage(mFeedData);
                }
            }
        }
    }

    private void renderPage(FeedDetail d) {
        // The count gets 件 and the price 元 appended; buyfrom is joined with "" so a null source
        // shows as the text "null".
        tv_num.setText(d.num + "件");
        tv_totalprice.setText(d.totalprice + "元");
        tv_from.setText(d.buyfrom + "");
        // isgood also serves as the rating: 0 means not yet reviewed, so the prompt layout shows
        // and the web view is hidden; any other value, e.g. 4, shows the review layout with a
        // rating of 4.
        if (d.isgood == 0) {
            ll_isreview.setVisibility(View.GONE);
            ll_notreview.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);

        } else {
            ll_isreview.setVisibility(View.VISIBLE);
            ll_notreview.setVisibility(View.GONE);
            rating_view.setRating(d.isgood);
            mWebView.setVisibility(View.VISIBLE);

            String modelContent = Utils.readFromAssets(this, "model.html");
            // The review is already HTML (text encoded when written, with its pictures' img tags),
            // so it fills the {CONTENT} slot of model.html as it is.
            modelContent = modelContent.replace("{CONTENT}", d.say);

            // With a null base URL the filled template is loaded from memory as UTF-8 HTML.
            mWebView.loadDataWithBaseURL(null, modelContent, "text/html", "UTF-8", null);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches App.addActivity in onCreate.
        App.popActivityRemove(this);
    }

    @Override
    public void onClick(View v) {
        // b is filled only by whichever branch runs, so the tv_editnum and tv_review cases can
        // share it.
        Bundle b = new Bundle();
        switch (v.getId()) {
        case R.id.tv_editnum:
            if (mFeedData == null) {
                break;
            }

            // Current quantity, price and source go along with the product's id, image, brand and
            // name.
            b.putInt("product_id", proid);
            b.putInt("id", id);
            b.putString("product_image", mImageUrl);
            b.putString("product_brand", mBrand);
            b.putString("product_name", mProductName);
            b.putInt("product_num", mFeedData.num);
            b.putString("product_price", mFeedData.totalprice);
            b.putString("product_from", mFeedData.buyfrom);

            Intent it = new Intent(this, ProductEditAddActivity.class);
            it.putExtras(b);
            startActivityForResult(it, REQUEST_CODE_EDITNUM);

            break;
        case R.id.tv_editreview:
            if (mFeedData == null) {
                break;
            }
            Bundle b2 = new Bundle();

            b2.putInt("product_id", proid);
            b2.putString("product_image", mImageUrl);
            b2.putString("product_brand", mBrand);
            b2.putString("product_name", mProductName);
            // The review editor gets the id as an int "record_id" and the current review text and
            // rating.
            b2.putInt("record_id", id);
            b2.putString("say", mFeedData.say);
            b2.putInt("isgood", mFeedData.isgood);

            Intent intent = new Intent(this, ProductEditCommentActivity.class);
            intent.putExtras(b2);
            startActivityForResult(intent, REQUEST_CODE_EDITEDITNUM);
            break;
        case R.id.tv_review:// 查看评价

            // This case has no mFeedData check; before a response arrives, brand and name are
            // still null in the extras.
            b.putString("product_image", mImageUrl);
            b.putString("product_brand", mBrand);
            b.putString("product_name", mProductName);
            // Here record_id is sent as a String, unlike the int record_id given to the review
            // editor.
            b.putString("record_id", id+"");
            Intent intentcomment = new Intent(this, ProductCommentActivity.class);
            intentcomment.putExtras(b);
            startActivityForResult(intentcomment, REQUEST_CODE_COMMENT);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whichever screen returns, any of the three success codes causes a reload with the
        // loading view shown again.
        if (resultCode == ProductEditCommentActivity.PRODUCT_EDITCOMMENT_SUCCESS || resultCode == ProductCommentActivity.PRODUCT_COMMENT_SUCCESS
                || resultCode == ProductEditAddActivity.PRODUCT_EDITNUM_SUCCESS) {
            showLoadingView();
            request();
        }
    }
}
