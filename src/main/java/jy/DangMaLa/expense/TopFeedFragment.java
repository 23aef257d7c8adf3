/*
 * Shows a paged, pull-to-refresh list of topics fetched with the "getTopics" command for bbsid 0
 * ordered by "lastupdate", and opens a detail screen when a topic is tapped. onActivityCreated
 * starts the first request. When scrolling stops with the footer in view, the next page is
 * requested. A swipe refresh goes back to page 1 and empties the adapter. mPage, mIsDataLoading
 * and the footer view are shared by request, onResponse and onErrorResponse: request sets the
 * loading flag and both callbacks clear it, so scrolling starts no new page while one is still
 * loading.
 */
package jy.DangMaLa.expense;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.expense.bean.TopFeed;
import jy.DangMaLa.expense.bean.TopFeedDoc;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 精华帖
 *
 */
public class TopFeedFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, Response.Listener<TopFeedDoc>, Response.ErrorListener {


    /**
     * 1-based page number sent with each request; it is raised before a scroll-triggered load,
     * reset by refresh and stepped back when a later page fails.
     */
    private int mPage = 1;
    /**
     * True from request until onResponse or onErrorResponse runs; scroll-triggered loads are
     * skipped while it is set.
     */
    private boolean mIsDataLoading;
    /**
     * Footer row under the list that shows the loading text while a later page loads, and the
     * no-more-content text once a page comes back empty.
     */
    private TextView mFootView;
    /**
     * Set on every onScroll and read when scrolling stops; the footer row counts as a position
     * here.
     */
    private int mLastItemIndex; // 最后一个item索引
    private TopFeedAdapter mListAdapter;
    private SwipeRefreshLayout mRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHideTitle = true;

        mListAdapter = new TopFeedAdapter(getActivity());

        // The footer and adapter are built here so that initView can attach them; the footer
        // starts GONE so the first page shows only the loading view.
        mFootView = Utils.generateTextView(getActivity(),
                R.string.loading,
                0xff999999, 12.0F);
        mFootView.setBackgroundColor(Color.WHITE);
        mFootView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        // -1 is MATCH_PARENT, so the footer spans the list width and is 36dp high.
        mFootView.setLayoutParams(new AbsListView.LayoutParams(-1, dp2px(36)));
        mFootView.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_topfeed;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) mContentView.findViewById(R.id.feed_list_view);
        // Adding it as not selectable keeps taps on the footer away from onItemClick. It goes in
        // before setAdapter, which older ListView versions require.
        listView.addFooterView(mFootView, null, false);
        listView.setAdapter(mListAdapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        mRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoadingView();
        request();
    }

    private void request() {
        mIsDataLoading = true;
        // Page 1 is covered by the full-screen loading view or the refresh spinner, so the footer
        // is only shown for later pages.
        if (mPage > 1) {
            mFootView.setVisibility(View.VISIBLE);
        }

        Map<String, String> params = new HashMap<>();
        params.put("bbsid", String.valueOf(0));
        params.put("order", "lastupdate");
        params.put("page", String.valueOf(mPage));

        Command cmd = new Command("getTopics", params);
        // The fragment is both the success and the error listener, so whichever callback runs
        // clears mIsDataLoading and stops the spinners.
        NetworkRequest.getInstance().post("http://api.example/NewApi", Utils.getParams(cmd), TopFeedDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        setError();
        mFootView.setVisibility(View.GONE);
        // Undoes the increment from onScrollStateChanged so the next scroll retries the same page:
        // a failed page 3 leaves mPage at 2, and the next scroll asks for 3 again. Page 1 is never
        // lowered.
        if (mPage > 1) {
            mPage--;
        }
        mIsDataLoading = false;
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(TopFeedDoc response) {
        // Only the first entry of result is read; its data list holds this page's topics, which
        // are appended to the adapter.
        if (response != null && response.result != null && response.result.size() > 0) {
            TopFeedDoc.TopFeedData data = response.result.get(0);
            List<TopFeed> feeds = data.data;
            if (feeds != null && feeds.size() > 0) {
                mListAdapter.addData(feeds);
            } else {
                // An empty page after earlier ones leaves the footer visible with the
                // no-more-content text; an empty first page hides the footer instead.
                if (mListAdapter.getCount() > 0) {
                    mFootView.setText(R.string.no_more_content);
                } else {
                    mFootView.setVisibility(View.GONE);
                }
            }
        } else {
            if (mListAdapter.getCount() > 0) {
                mFootView.setText(R.string.no_more_content);
            }
        }

        mIsDataLoading = false;
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Context context = getActivity();

        TopFeed feed = mListAdapter.getItem(position);
        Bundle bundle = new Bundle();
        bundle.putInt("feed_id", feed.id);
        bundle.putString("feed_title", feed.title);
        bundle.putString("feed_type", feed.type);

        Intent intent = new Intent(context, FeedDetailsActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, 10 rows visible starting at position 40 give 49.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // The footer sits at position getCount(), right after the adapter rows, so equality
            // means the footer is on screen and the end of the list has been reached; with 20
            // topics that is index 20.
            if (mLastItemIndex == mListAdapter.getCount() && !mIsDataLoading) {
                mPage++;
                request();
            }
        }
    }

    @Override
    public void onRefresh() {
        // A page request that is still pending would otherwise append its topics to the freshly
        // cleared list, so cancelling comes before the reset.
        NetworkRequest.getInstance().cancelAll(this);
        mRefreshLayout.setRefreshing(true);
        mPage = 1;
        mListAdapter.clearData();
        request();
    }
}
