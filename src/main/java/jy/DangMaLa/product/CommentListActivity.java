/*
 * Shows a product's reviews in a paged list with pull-to-refresh and loading on scroll. request
 * posts a getReviews command for the current page. onResponse appends that page's comments or,
 * when none come back, turns the footer into a no-more-content notice. onErrorResponse steps the
 * page back. mPage, mIsDataLoading and mLastItemIndex are shared between the scroll and network
 * callbacks: when scrolling stops with the footer in view and nothing is loading, the page is
 * incremented and requested. Tapping a review opens its detail screen.
 */
package jy.DangMaLa.product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.details.Comment;
import jy.DangMaLa.details.CommentDoc;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class CommentListActivity extends BaseActivity implements Response.Listener<CommentDoc>,
        Response.ErrorListener, SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Sent as pagesize with every request.
     */
    private static final int PAGE_SIZE = 20;
    private SwipeRefreshLayout mRefreshLayout;
    private CommentListAdapter mListAdapter;
    private int mProductId;
    /**
     * Pages are 1-based, and onRefresh resets the page to 1.
     */
    private int mPage = 1;
    /**
     * Set in request and cleared in both network callbacks, this flag keeps onScrollStateChanged
     * from starting a second page load while one is in flight.
     */
    private boolean mIsDataLoading;
    /**
     * Index of the last visible row, counting the footer, so it equals the adapter count exactly
     * when the footer is on screen.
     */
    private int mLastItemIndex;
    private TextView mFootView;

    public static final String PRODUCT_ID = "product_id";
    public static final String PRODUCT_COMMENT = "product_comment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment_list);
        App.addActivity(this);

        setTitle(R.string.comment_label);

        // The intent extras must be present; a missing PRODUCT_ID key reads as 0.
        mProductId = getIntent().getExtras().getInt(PRODUCT_ID);

        mFootView = Utils.generateTextView(this, R.string.loading, 0xff999999, 12f);
        mFootView.setBackgroundColor(0xffffffff);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(36)));
        mFootView.setVisibility(View.GONE);

        mRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);

        mListAdapter = new CommentListAdapter(this, PRODUCT_COMMENT);
        ListView comListView = (ListView) findViewById(R.id.comment_list_view);
        // The footer is added as not selectable, and there is no header, so onItemClick positions
        // match adapter indexes.
        comListView.addFooterView(mFootView, null, false);
        comListView.setAdapter(mListAdapter);
        comListView.setOnItemClickListener(this);
        comListView.setOnScrollListener(this);

        showLoadingView();
        // The first page is shown with the full loading view; later pages use the footer instead.
        request();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("商品点评列表");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void request() {
        mIsDataLoading = true;
        // The footer appears only for pages after the first.
        if (mPage > 1) {
            mFootView.setVisibility(View.VISIBLE);
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("proid", String.valueOf(mProductId));
        params.put("pagesize", String.valueOf(PAGE_SIZE));
        params.put("page", String.valueOf(mPage));
        params.put("type", "0");
        Command cmd = new Command("getReviews", params);
        NetworkRequest.getInstance().post("http://api.example/NewApi", Utils.getParams(cmd), CommentDoc.class, this, this);

        NetworkRequest.getInstance().post("http://api.example/NewApi", Utils.getParams(cmd), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("test","#res " + response);
            }
        }, this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Comment comment = mListAdapter.getItem(position);
        Bundle bundle = new Bundle();
        bundle.putInt("feed_id", comment.id);
        bundle.putString("feed_title", "点评详情");
        bundle.putString("feed_type", "review");
        Intent intent = new Intent(this, FeedDetailsActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Step the page back so the failed page is requested again on the next scroll.
        if (mIsDataLoading && mPage > 1) {
            mPage--;
        }
        mFootView.setVisibility(View.GONE);
        mIsDataLoading = false;
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(CommentDoc response) {
        // On a null or empty result, a list that already has rows keeps the footer with the
        // no-more-content text; an empty list just hides the footer.
        if (response == null || response.result == null || response.result.size() <= 0) {
            if (mListAdapter.getCount() > 0) {
                mFootView.setText(R.string.no_more_content);
            } else {
                mFootView.setVisibility(View.GONE);
            }
        } else {
            // Only the first entry of result is read.
            CommentDoc.CommentData commentData = response.result.get(0);
            if (commentData != null) {
                List<Comment> list = commentData.list;
                if (list != null && list.size() > 0) {
                    mListAdapter.addData(list);
                    mFootView.setVisibility(View.GONE);
                } else {
                    if (mListAdapter.getCount() > 0) {
                        mFootView.setText(R.string.no_more_content);
                    } else {
                        mFootView.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Cleared on every path, whether rows were added or not, so scrolling can request again.
        mIsDataLoading = false;
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // Pending requests are cancelled before the page resets, then the adapter is cleared so
        // the page-1 response replaces the old rows instead of appending to them.
        NetworkRequest.getInstance().cancelAll(this);
        mRefreshLayout.setRefreshing(true);
        mPage = 1;
        request();
        mListAdapter.clear();
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // load the next page once the footer is reached and scrolling has stopped
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                mLastItemIndex == mListAdapter.getCount() && !mIsDataLoading) {
            mPage++;
            request();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, first visible 15 and 6 visible rows give 20.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with App.addActivity in onCreate.
        App.popActivityRemove(this);
    }
}
