/*
 * A paged, pull-to-refresh list of feeds fetched with the "getTips" command, optionally filtered
 * by the scene and age ids passed in as arguments. request() posts the current mPage. onResponse
 * appends the rows to the adapter, and onErrorResponse rolls the page number back. Coming to rest
 * on the last row while no load is running asks for the next page. A refresh resets to page 1 and
 * clears the list before asking again. mIsDataLoading is set in request and cleared in both
 * callbacks, so scrolling never starts a second page load while one is running.
 */
package jy.DangMaLa.home;

import android.content.Context;
import android.content.Intent;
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
import jy.DangMaLa.account.Feed;
import jy.DangMaLa.account.FeedDoc;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class FeedListFragment extends BaseFragment implements Response.Listener<FeedDoc>, Response.ErrorListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private FeedAdapter mListAdapter;
    /**
     * One-based page number: raised before a load-more and lowered again if that load fails.
     */
    private int mPage = 1;
    /**
     * Index of the last visible row, which onScroll updates and onScrollStateChanged compares.
     */
    private int mLastItemIndex;

    private boolean mIsDataLoading;

    private SwipeRefreshLayout mSwipeLayout;
    private TextView mFootView;

    private int mSceneId = -1;
    /**
     * Never changed here, so the adapter always shows the tag labels.
     */
    private boolean isHome = true;
    private int mAgeId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHideTitle = true;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A bundle without "scene_id" or "age_id" leaves that id at -1, so it does not filter.
            mSceneId = bundle.getInt("scene_id", -1);
            mAgeId = bundle.getInt("age_id", -1);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mListAdapter = new FeedAdapter(getActivity(), isHome);

        mFootView = Utils.generateTextView(getActivity(), R.string.loading, 0xff999999, 12f);
        mFootView.setBackgroundColor(0xffffffff);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dp2px(getActivity(), 36)));
        // Hidden until a page after the first is requested.
        mFootView.setVisibility(View.GONE);

        mSwipeLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout);
        mSwipeLayout.setOnRefreshListener(this);

        ListView listView = (ListView) mContentView.findViewById(R.id.feed_list_view);
        // The footer is added as not selectable, so taps on it never reach onItemClick.
        listView.addFooterView(mFootView, null, false);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mListAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        showLoadingView();
        request();
    }

    @Override
    public void onRefresh() {
        // Called with this fragment before the page and list are reset, then a fresh page-1
        // request is sent.
        NetworkRequest.getInstance().cancelAll(this);
        mSwipeLayout.setRefreshing(true);
        mPage = 1;
        mListAdapter.clearData();
        request();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // The footer counts as a visible row, so the test meets when the footer shows: with 20
        // feeds, a first visible row of 14 and 7 visible rows give 14 + 7 - 1 = 20, which equals
        // getCount().
        if (scrollState == SCROLL_STATE_IDLE && mLastItemIndex == mListAdapter.getCount() && !mIsDataLoading) {
            mPage++;
            request();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Index of the last row on screen, including the footer.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Context context = getActivity();

        // There is no header view, so the list position maps straight to an adapter index.
        Feed feed = mListAdapter.getItem(position);
        Bundle bundle = new Bundle();
        bundle.putInt("feed_id", feed.id);
        bundle.putString("feed_title", feed.title);
        bundle.putString("feed_type", feed.type);

        Intent intent = new Intent(context, FeedDetailsActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void request() {
        mIsDataLoading = true;
        // Page 1 relies on the loading view or the refresh spinner instead of the footer.
        if (mPage > 1) {
            mFootView.setVisibility(View.VISIBLE);
        }

        // "type" is sent only with a scene id.
        Map<String, String> map = new HashMap<>();
        map.put("page", String.valueOf(mPage));
        // For page 2 with scene 5 and age 3, the map holds page=2, type=0, tagid=5 and ageid=3.
        if(mSceneId!=-1) {
            map.put("type", "0");
            map.put("tagid", String.valueOf(mSceneId));
        }
        if(mAgeId!=-1){
            map.put("ageid", String.valueOf(mAgeId));
        }
        Command command = new Command("getTips", map);
        Map<String, String> params = Utils.getParams(command);
        NetworkRequest.getInstance().post("http://feeds.example/NewApi", params, FeedDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        setError();
        // Rolls back the page so the next idle scroll asks for the same page again; page 1 never
        // goes below 1.
        if (mPage > 1) {
            mPage--;
        }
        mFootView.setVisibility(View.GONE);
        mIsDataLoading = false;
        mSwipeLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(FeedDoc doc) {
        // Only the first entry of result is read.
        if (doc != null && doc.result != null && doc.result.size() > 0) {
            FeedDoc.FeedData data = doc.result.get(0);
            List<Feed> feedList = data.data;
            if (feedList != null && feedList.size() > 0) {
                mListAdapter.addData(feedList);
            } else {
                // An empty page switches the footer to a "no more" message when rows already
                // exist, and hides it when the list is empty.
                if (mListAdapter.getCount() > 0) {
                    mFootView.setText(R.string.no_more_content);
                } else {
                    mFootView.setVisibility(View.GONE);
                }
            }
        } else if (mListAdapter.getCount() > 0) {
            mFootView.setText(R.string.no_more_content);
        }
        // Clearing the flag lets the next idle scroll to the bottom start another request.
        mIsDataLoading = false;
        mSwipeLayout.setRefreshing(false);
        // Hides the loading view that onActivityCreated showed before the first request.
        hideLoadingView();
    }
}
