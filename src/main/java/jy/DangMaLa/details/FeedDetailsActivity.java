/*
 * Shows one feed post, either a tip or a product review, and lets the reader like it, favorite it,
 * reply to it and share it. onCreate reads the post id and type from the extras, binds the views
 * and posts a detail request. onResponse stores the first result in mFeedData, and renderPage
 * fills the header and loads the body HTML into a WebView. When that page finishes, renderproList
 * appends the product, like and reply sections plus a blank spacer; after that, scroll changes on
 * the container page in more replies. Links inside the body open as native screens, and a finished
 * reply recreates the whole screen.
 */
package jy.DangMaLa.details;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.Reward;
import jy.DangMaLa.ShareDialog;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.MyPostEditActivity;
import jy.DangMaLa.news.ComPriceProductActivity;
import jy.DangMaLa.stocklist.ScanOtherStockActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import jy.DangMaLa.view.MyToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the Volley success and error listener for the detail request, and as the click
 * listener for the header, like, favorite and reply views.
 */
public class FeedDetailsActivity extends BaseActivity implements Response.Listener<FeedDetailDoc>,
        Response.ErrorListener, View.OnClickListener {
    /**
     * Extra keys read in onCreate; the link handler in renderPage and onCommentClicked use the
     * same keys to open further detail or reply screens.
     */
    public static final String KEY_FEED_ID = "feed_id";
    public static final String KEY_FEED_TITLE = "feed_title";
    public static final String KEY_FEED_TYPE = "feed_type";
    /**
     * Values of KEY_FEED_TYPE. Most checks treat any type other than the tip value as a review,
     * while onResume sends a screen hit only for these two exact values.
     */
    public static final String TYPE_REVIEW = "review";
    public static final String TYPE_COMMENT_ON = "tip";
    public static final String PRO_PIC = "pro_pic";
    /**
     * Request code for CommentActivity, matched in onActivityResult.
     */
    public static final int REQUEST_REPLY = 9;
    private TextView mInfo;
    private TextView mTitle;
    private WebView mWebView;
    /**
     * Null until the detail response arrives; onClick checks it, and loadMoreComments relies on
     * mReplyView being set only after it.
     */
    public FeedDetail mFeedData;
    private String mFeedType;
    private int mFeedId;
    /**
     * Number of the last reply page asked for. It starts at 1, the page setReplylist loads first,
     * and loadMoreComments advances it.
     */
    private int mPage = 1;
    /** getComments answers pages of this many. */
    private static final int COMMENT_PAGE_SIZE = 10;
    /**
     * Reply section, created only when the post has comments; later pages are requested through
     * it.
     */
    private ProlistCommentView mReplyView;
    /**
     * Spacer at the bottom of the container; whether it is on screen decides when the next reply
     * page is fetched.
     */
    private View mLoadView;
    private TextView mName;
    private TextView mTime;
    private TextView mReplyReviewCount;
    private CircleImageView mAvatarView;
    private CircleImageView mAvatarView2;
    private RelativeLayout mReTop;
    private RelativeLayout mReTop2;
    private TextView mLeaveName;
    private TextView mLeaveName2;
    private TextView mName2;
    private LinearLayout mContainer;
    private LinearLayout mProductContainer;
    private boolean mIsDataLoading;
    /**
     * Title from the extras, used in tracking and in the tip share dialog.
     */
    private String title;
    /**
     * Picture from the extras, read only for reviews and used as the review share image.
     */
    private String propic;
    /**
     * Share dialog, built on the first share and reopened on later ones.
     */
    private ShareDialog dialog;
    private String pic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        App.addActivity(this);
        Bundle bundle = getIntent().getExtras();
        // Without extras nothing is bound and no request is sent.
        if (bundle != null) {
            mFeedId = bundle.getInt(KEY_FEED_ID);
            title = bundle.getString(KEY_FEED_TITLE);
            if (title == null) {
                title = "点评详情";
            }
            // mFeedType is dereferenced here, in onResume and in the render paths, so callers have
            // to pass KEY_FEED_TYPE.
            mFeedType = bundle.getString(KEY_FEED_TYPE);
            if (mFeedType.equals(TYPE_COMMENT_ON))
                setTitle("经验详情");
            else {
                setTitle("点评详情");
                propic = bundle.getString(PRO_PIC);
            }
            mContainer = (LinearLayout) findViewById(R.id.container_view);
            // Every scroll change of the container calls loadMoreComments, which decides by itself
            // whether a page is due; before the reply section exists it does nothing.
            mContainer.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    loadMoreComments();
                }
            });
            mWebView = (WebView) findViewById(R.id.feed_web_view);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mReTop2 = (RelativeLayout) findViewById(R.id.rl_top2);
            mReTop2.setOnClickListener(this);
            mName2 = (TextView) findViewById(R.id.name_text2);
            mAvatarView2 = (CircleImageView) findViewById(R.id.avatar_view2);
            mInfo = (TextView) findViewById(R.id.tv_info);
            mTitle = (TextView) findViewById(R.id.tv_title);
            mName = (TextView) findViewById(R.id.name_text);
            mTime = (TextView) findViewById(R.id.time_text);
            mReplyReviewCount = (TextView) findViewById(R.id.reply_review_count_text);
            mAvatarView = (CircleImageView) findViewById(R.id.avatar_view);
            mAvatarView.setOnClickListener(this);
            mReTop = (RelativeLayout) findViewById(R.id.rl_top);
            mLeaveName = (TextView) findViewById(R.id.leavename_text);
            mLeaveName2 = (TextView) findViewById(R.id.leavename_text2);
            findViewById(R.id.iv_zan).setOnClickListener(this);
            findViewById(R.id.iv_cang).setOnClickListener(this);
            findViewById(R.id.et_keyword).setOnClickListener(this);
            mProductContainer = (LinearLayout) findViewById(R.id.ll_product);
            // The loading view stays until onResponse hides it; on a network error, setError is
            // called instead.
            showLoadingView();
            requestDetail();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a screen hit on every resume. Custom dimension 2 carries the post id, and for tips
        // also the title, e.g. id 42 with title X gives "Tip_42_X".
        if (mFeedType.equals(TYPE_COMMENT_ON)) {
            mTracker.setScreenName("图文经验");
            mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(2, "Tip_" + mFeedId + "_" + title)
                    .build());
        } else if (mFeedType.equals(TYPE_REVIEW)) {
            mTracker.setScreenName("商品点评");
            mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(2, "Review_" + mFeedId).build());
        }
    }

    private void requestDetail() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(mFeedId));
        Command cmd;
        // A type of "tip" in any case asks for the tip detail, anything else for the review
        // detail; the id is the only parameter.
        cmd = new Command((mFeedType.equalsIgnoreCase("tip") ? "getTipDetail" : "getReviewDetail"), params);
        // The reply is parsed into FeedDetailDoc and delivered to this activity's onResponse or
        // onErrorResponse.
        NetworkRequest.getInstance().post("http://feedsite.example/NewApi", Utils.getParams(cmd), FeedDetailDoc.class,
                this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        setError();
    }

    @Override
    public void onResponse(FeedDetailDoc response) {
        hideLoadingView();
        // Only the first entry of result is used; a null or empty result hides the loading view
        // and leaves the page unfilled.
        if (response != null && response.result != null && response.result.size() > 0) {
            FeedDetailDoc.FeedDetailData data = response.result.get(0);
            if (data != null) {
                mFeedData = data.data;
                renderPage();
            }
        }
    }

    private void renderPage() {
        // The share icon appears only once there is data to share.
        setRightViewIcon(R.drawable.share);
        // Reviews drop the top row and the title line.
        if (mFeedType.equalsIgnoreCase("review")) {
            mReTop.setVisibility(View.GONE);
            mTitle.setVisibility(View.GONE);
        }
        // The whole reward row is hidden when both score and coin are zero, and each part is
        // hidden when it alone is zero.
        if (mFeedData.coin == 0 && mFeedData.score == 0)
            findViewById(R.id.ll_top_score).setVisibility(View.GONE);
        if (mFeedData.coin == 0)
            findViewById(R.id.tv_coin).setVisibility(View.GONE);
        if (mFeedData.score == 0)
            findViewById(R.id.tv_score).setVisibility(View.GONE);
        // The comma after the score is left off only when no coin text follows. For example, score
        // 5 and coin 0 gives "+5积分", while score 5 and coin 2 gives "+5积分," followed by "+2金币".
        if (mFeedData.score != 0 && mFeedData.coin == 0) {
            ((TextView) findViewById(R.id.tv_score)).setText("+" + mFeedData.score + "积分");
        } else {
            ((TextView) findViewById(R.id.tv_score)).setText("+" + mFeedData.score + "积分,");
        }
        ((TextView) findViewById(R.id.tv_coin)).setText("+" + mFeedData.coin + "金币");
        // The name suffix is skipped when getDayLeft returns 999999.
        int Days = Utils.getDayLeft(mFeedData.borndate);
        String name = mFeedData.userName;
        if (Days != 999999) {
            // Negative days left means the baby is already born: show its age instead
            if (Days < 0) {
                Days = 0 - Days;
                // Whole years of 365 days, then whole months of 30 days from the remainder; e.g.
                // 400 days gives 1 year and (400 - 365) / 30 = 1 month.
                int years = (int) Math.floor(Days / 365);
                int months = (int) Math.floor((Days - (years * 365)) / 30);
                String age = "宝宝";
                if (years > 0) {
                    age = age + years + "岁";
                }
                if (months > 0) {
                    age = age + months + "个月";
                }
                // When neither years nor months were added, the age is shown in days, e.g. 20 days
                // gives 宝宝20天.
                if (age == "宝宝") {
                    age = age + Days + "天";
                }
                name = name + "(" + age + ")";
            } else {
                // A non-negative count shows the days left through the time_left string.
                name = name + "(" + getString(R.string.time_left, Days) + ")";
            }
        }
        mName.setText(name);
        mName2.setText(name);
        // The level badge is hidden in both headers when the level name is empty.
        if (!TextUtils.isEmpty(mFeedData.levelName)) {
            mLeaveName.setText(mFeedData.levelName);
            mLeaveName2.setText(mFeedData.levelName);
        } else {
            mLeaveName.setVisibility(View.GONE);
            mLeaveName2.setVisibility(View.GONE);
        }
        // The second header row is hidden but still bound, and its click is still handled in
        // onClick.
        mReTop2.setVisibility(View.GONE);
        Utils.setAvatarView(this, mAvatarView2, mFeedData.avatar, mFeedData.userId);
        // Counts of buys, reviews and tips, joined with slashes.
        mInfo.setText(mFeedData.buycount + "已买/" + mFeedData.reviewcount + "点评/" + mFeedData.tipcount + "经验");
        mTitle.setText(mFeedData.title);
        mTime.setText(mFeedData.time);
        mReplyReviewCount.setText(String.format(getString(R.string.home_reply_review_count),
                String.valueOf(mFeedData.reviews), String.valueOf(mFeedData.comments)));
        Utils.setAvatarView(this, mAvatarView, mFeedData.avatar, mFeedData.userId);
        // Tips fill the template's {CONTENT} placeholder with content, and reviews fill it with
        // say; the result is loaded with no base URL.
        String modelHtml = Utils.readFromAssets(this, "model.html");
        if (mFeedType.equalsIgnoreCase("tip")) {
            modelHtml = modelHtml.replace("{CONTENT}", mFeedData.content);
        } else {
            modelHtml = modelHtml.replace("{CONTENT}", mFeedData.say);
        }
        mWebView.loadDataWithBaseURL(null, modelHtml, "text/html", "UTF-8", null);
        mWebView.setWebViewClient(new WebViewClient() {
            // Site links inside the content open the matching native screens
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Tip link: the id is the text after "tip" plus one separator character, up to the
                // query if there is one. For example, .../tip/123?title=abc gives id 123 and the
                // URL-decoded title abc; without a query, a fixed title is used.
                if (url.contains("http://feedsite.example/tip")) {
                    String id, title;
                    if (!url.contains("?")) {
                        id = url.substring(url.indexOf("tip") + 4, url.length());
                        title = "经验详情";
                    } else {
                        id = url.substring(url.indexOf("tip") + 4, url.indexOf("?"));
                        title = url.substring(url.indexOf("title=") + 6, url.length());
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt(KEY_FEED_ID, Integer.parseInt(id));
                    bundle.putString(KEY_FEED_TITLE, URLDecoder.decode(title));
                    bundle.putString(KEY_FEED_TYPE, TYPE_COMMENT_ON);
                    Intent intent = new Intent(FeedDetailsActivity.this, FeedDetailsActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (url.contains("http://feedsite.example/say")) {
                    String sayid = url.substring(url.indexOf("say") + 4, url.length());
                    Bundle bundle = new Bundle();
                    bundle.putInt(KEY_FEED_ID, Integer.parseInt(sayid));
                    bundle.putString(KEY_FEED_TYPE, TYPE_REVIEW);
                    Intent intent = new Intent(FeedDetailsActivity.this, FeedDetailsActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (url.contains("http://feedsite.example/newTip")) {
                    if (Config.isLogin(FeedDetailsActivity.this)) {
                        Intent intent = new Intent(FeedDetailsActivity.this, MyPostEditActivity.class);
                        startActivity(intent);
                    } else {
                        login();
                    }
                } else if (url.contains("http://feedsite.example/newEventTip")) {
                    if (Config.isLogin(FeedDetailsActivity.this)) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("infotype", mFeedData.infotype);
                        bundle.putInt("srcid", mFeedData.id);
                        Intent intent = new Intent(FeedDetailsActivity.this, MyPostEditActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        login();
                    }
                } else if (url.contains("http://feedsite.example/price")) {
                    // Price link: the id follows "price" plus one separator, up to any query. The
                    // text after "title=" becomes the product name (empty when absent), and the
                    // brand name is always empty.
                    String id = url.substring(url.indexOf("price") + 6, url.contains("?") ? url.indexOf("?") : url.length());
                    String name = url.contains("title=") ? url.substring(url.indexOf("title=") + 6, url.length()) : "";

                    Bundle b = new Bundle();
                    b.putInt("product_id", Integer.parseInt(id));
                    b.putString("product_name", URLDecoder.decode(name));
                    b.putString("product_brandname", "");
                    Intent i = new Intent(FeedDetailsActivity.this, ComPriceProductActivity.class);
                    i.putExtras(b);
                    startActivity(i);
                } else if (url.contains("http://feedsite.example")) {
                    Intent intent = new Intent(FeedDetailsActivity.this, MyWebActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
                // Returning true keeps the WebView from navigating on its own, so links off the
                // site do nothing.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The sections below the body are added only once the HTML has finished loading.
                renderproList();
            }
        });
    }

    private void renderproList() {
        // The product section goes into its own container, gets the tracker, and is labelled "Tip"
        // or "Review" by type.
        if (mFeedData.prolist != null && mFeedData.prolist.size() > 0) {
            ArrayList<FeedDetailProlistData> list = new ArrayList<FeedDetailProlistData>();
            for (FeedDetailProlistData item : mFeedData.prolist) {
                list.add(item);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ProlistCommentView v = new ProlistCommentView(this, mTracker);
            if (mFeedType.equalsIgnoreCase("tip")) {
                v.setNewProlist("Tip", mFeedId, list);
            } else {
                v.setNewProlist("Review", mFeedId, list);
            }
            mProductContainer.addView(v, lp);
        }
        // Liked-by section, shown with the like count and appended to the main container.
        if (mFeedData.agreelist != null && mFeedData.agreelist.size() > 0) {
            ArrayList<FeedDetailAgreelistData> list = new ArrayList<FeedDetailAgreelistData>();
            for (FeedDetailAgreelistData item : mFeedData.agreelist) {
                list.add(item);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ProlistCommentView v = new ProlistCommentView(this);
            v.setAgreelist(list, mFeedData.likes);
            mContainer.addView(v, lp);
        }
        // The reply section starts at mPage, which is 1 here. It is kept so loadMoreComments can
        // ask it for later pages.
        if (mFeedData.comments > 0) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ProlistCommentView v = new ProlistCommentView(this);
            v.setReplylist(mFeedId, mFeedType, mFeedData.comments, mPage);
            mContainer.addView(v, lp);
            mReplyView = v;
        }
        // A 55 dp blank view is added last so it marks the bottom of the content; loadMoreComments
        // checks whether it is visible.
        View load = new View(this);
        load.setTag(true);
        mLoadView = load;
        mContainer.addView(load, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp2px(this,
                55)));
    }

    /**
     * The next page of comments, once the end of the page scrolls into view and the last page has
     * arrived, until all are shown.
     */
    private void loadMoreComments() {
        // All four conditions must hold: the reply view exists, no page is in flight, more
        // comments remain and the spacer is visible. With 25 comments, pages 2 and 3 load (10 <
        // 25, then 20 < 25), and after that 30 < 25 fails. mReplyView is set after mFeedData and
        // just before mLoadView, so its null check also covers both of them.
        if (mReplyView != null && !mReplyView.isLoading() && mPage * COMMENT_PAGE_SIZE < mFeedData.comments
                && mLoadView.getLocalVisibleRect(new Rect())) {
            mPage++;
            mReplyView.requestComment(mFeedId, mFeedType, mPage);
        }
    }

    @Override
    public void onRightViewClicked(View v) {
        postShare();
        mTracker.send(new HitBuilders.EventBuilder().setCategory("当妈啦").setAction("点击分享菜单").build());
    }

    private void postShare() {
        // A built dialog that is not showing is shown again; otherwise a new one is built. Tips
        // share the title from the extras with the post picture. Reviews share the product name
        // with the picture from the extras. Both pass the post id and a base link.
        if (dialog != null && !dialog.isShowing())
            dialog.show();
        else {
            if (mFeedType.equals(TYPE_COMMENT_ON)) {
                dialog = new ShareDialog("share_tip", FeedDetailsActivity.this, mFeedData.userName + "的经验分享", title,
                        "http://feedsite.example/tip/", mFeedId, mFeedData.pic);
            } else {
                dialog = new ShareDialog("share_review", FeedDetailsActivity.this, mFeedData.userName + "的点评分享",
                        mFeedData.proname, "http://feedsite.example/m/say/", mFeedId, propic);
            }
            dialog.show();
        }
    }

    public void onAgreeClicked() {
        mTracker.send(new HitBuilders.EventBuilder().setCategory("当妈啦").setAction("点赞按钮").build());
        // Without a login the user is sent to LoginActivity and nothing is posted.
        if (!Config.isLogin(this)) {
            login();
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("postid", String.valueOf(mFeedId));
            params.put("type", mFeedType);
            params.put("usertoken", Config.getUserToken(this));
            // addAgree carries the post id, the type and the user token.
            Command cmd = new Command("addAgree", params);
            NetworkRequest.getInstance().post("http://feedsite.example/NewApi", Utils.getParams(cmd),
                    new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    // The reply is expected as {"result":[{...}]}; an empty body, an empty array
                    // or unparsable JSON all show agree_fail.
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject json = new JSONObject(response);
                            JSONArray jArray = json.getJSONArray("result");
                            if (jArray != null && jArray.length() > 0) {
                                JSONObject mJson = jArray.getJSONObject(0);
                                // A missing code reads as -1 and takes the failure branch, which
                                // shows msg, or an empty text when msg is absent.
                                int code = mJson.optInt("code", -1);
                                // reward is a JSON string parsed into Reward. A score and coin
                                // toast appears only if the reward has a coin, a score or an info
                                // text, and info is passed to the toast as an extra argument.
                                String rJson = mJson.optString("reward", "");
                                if (code == 0) {
                                    if (!TextUtils.isEmpty(rJson)) {
                                        Gson gson = new GsonBuilder().create();
                                        Reward rd = gson.fromJson(rJson, Reward.class);
                                        if (rd != null && (rd.coin != 0 || rd.score != 0 || !TextUtils.isEmpty(rd.info))) {
                                            if (!TextUtils.isEmpty(rd.info))
                                                MyToast.createToastConfig().ToastShow(
                                                        FeedDetailsActivity.this,
                                                        (ViewGroup) findViewById(R.id.toast_layout_root),
                                                        "积分+" + rd.score + "，金币+" + rd.coin, rd.info);
                                            else
                                                MyToast.createToastConfig().ToastShow(
                                                        FeedDetailsActivity.this,
                                                        (ViewGroup) findViewById(R.id.toast_layout_root),
                                                        "积分+" + rd.score + "，金币+" + rd.coin);
                                        }
                                    }
                                    // The success toast is shown whether or not a reward was
                                    // given.
                                    Utils.showToast(FeedDetailsActivity.this, R.string.agree_success);
                                } else {
                                    Utils.showToast(FeedDetailsActivity.this, mJson.optString("msg", ""));
                                }
                            } else {
                                Utils.showToast(FeedDetailsActivity.this, R.string.agree_fail);
                            }
                        } catch (JSONException e) {
                            Utils.showToast(FeedDetailsActivity.this, R.string.agree_fail);
                        }
                    } else {
                        Utils.showToast(FeedDetailsActivity.this, R.string.agree_fail);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Utils.showToast(FeedDetailsActivity.this, R.string.agree_fail);
                }
            });
        }
    }

    public void onFavoriteClicked() {
        // Same flow as onAgreeClicked but with the addFavorite command, no reward handling and no
        // analytics event.
        if (!Config.isLogin(this)) {
            login();
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("postid", String.valueOf(mFeedId));
            params.put("type", mFeedType);
            params.put("usertoken", Config.getUserToken(this));
            Command cmd = new Command("addFavorite", params);
            NetworkRequest.getInstance().post("http://feedsite.example/NewApi", Utils.getParams(cmd),
                    new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject json = new JSONObject(response);
                            JSONArray jArray = json.getJSONArray("result");
                            if (jArray != null && jArray.length() > 0) {
                                JSONObject mJson = jArray.getJSONObject(0);
                                int code = mJson.optInt("code", -1);
                                if (code == 0) {
                                    Utils.showToast(FeedDetailsActivity.this, R.string.favorite_success);
                                } else {
                                    Utils.showToast(FeedDetailsActivity.this, mJson.optString("msg", ""));
                                }
                            } else {
                                Utils.showToast(FeedDetailsActivity.this, R.string.favorite_fail);
                            }
                        } catch (JSONException e) {
                            Utils.showToast(FeedDetailsActivity.this, R.string.favorite_fail);
                        }
                    } else {
                        Utils.showToast(FeedDetailsActivity.this, R.string.favorite_fail);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Utils.showToast(FeedDetailsActivity.this, R.string.favorite_fail);
                }
            });
        }
    }

    public void onCommentClicked() {
        mTracker.send(new HitBuilders.EventBuilder().setCategory("当妈啦").setAction("回复按钮").build());
        if (!Config.isLogin(this)) {
            login();
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_FEED_ID, mFeedId);
            bundle.putString(KEY_FEED_TYPE, mFeedType);
            Intent intent = new Intent(this, CommentActivity.class);
            intent.putExtras(bundle);
            // Started for a result so that a finished reply can reload this screen.
            startActivityForResult(intent, REQUEST_REPLY);
        }
    }

    // After a reply the page loads again, with the new comment
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REPLY && resultCode == CommentActivity.RESULT_REPLY) {
            // recreate reruns onCreate with the same intent, so the detail is fetched again and
            // mPage goes back to 1.
            recreate();
        }
    }

    private void login() {
        Utils.showToast(this, R.string.login_first);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.avatar_view:
            // The avatar and the second header row both open the author's page, and only after the
            // detail has arrived.
            if (mFeedData == null)
                break;
            Intent intent = new Intent(this, ScanOtherStockActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("user_id", mFeedData.userId);
            intent.putExtras(bundle);
            startActivity(intent);
            break;
        case R.id.et_keyword:
            onCommentClicked();
            break;
        case R.id.rl_top2:
            if (mFeedData == null)
                break;
            Intent intent2 = new Intent(this, ScanOtherStockActivity.class);
            Bundle bundle2 = new Bundle();
            bundle2.putInt("user_id", mFeedData.userId);
            intent2.putExtras(bundle2);
            startActivity(intent2);
            break;
        case R.id.iv_zan:
            onAgreeClicked();
            break;
        case R.id.iv_cang:
            onFavoriteClicked();
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with App.addActivity in onCreate.
        App.popActivityRemove(this);
    }
}
