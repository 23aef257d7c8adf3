/*
 * Shows the feeds of one subject as a paged list: onCreate reads the subject name and id from the
 * intent, builds the list with a hidden loading footer and requests page 1. Each request posts a
 * getTips command with the subject id and page number, and the reply arrives either in onResponse,
 * which appends the feeds, or in onErrorResponse, which rolls the page back. Stopping a scroll at
 * the footer loads the next page, and pull-to-refresh clears the list and restarts at page 1.
 * mIsDataLoading keeps scroll-triggered loads from overlapping.
 */
package jy.DangMaLa.tab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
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
import jy.DangMaLa.account.Feed;
import jy.DangMaLa.account.FeedDoc;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.home.FeedAdapter;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 专题详情
 */
public class SubjectSceneActivity extends BaseActivity implements Response.Listener<FeedDoc>, Response.ErrorListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private FeedAdapter mListAdapter;
    private TextView mFootView;
    /**
     * Position of the last visible row, footer included, set by onScroll and compared with the
     * adapter count to detect the end of the list.
     */
    private int mLastItemIndex;
    /**
     * True from request until a response or error arrives; while set, onScrollStateChanged starts
     * no further page.
     */
    private boolean mIsDataLoading;

    private String title;
    private int subjectid =-1;
    /**
     * 1-based page number sent to the server; incremented before each scroll load and rolled back
     * on error.
     */
    private int mPage = 1;
    private SwipeRefreshLayout mSwipeLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subjectscene);
        App.addActivity(this);

        // The launching intent must carry extras, since the bundle is used without a null check; a
        // missing subjectid reads as 0 and replaces the -1 default.
        Bundle bundle = getIntent().getExtras();
        title = bundle.getString("name");
        setTitle(title);


        new Bundle();
        subjectid = bundle.getInt("subjectid");


        mListAdapter = new FeedAdapter(this);
        // The footer shows the loading text, and later the no-more-content text; it stays hidden
        // for page 1.
        mFootView = Utils.generateTextView(this, R.string.loading, 0xFF999999, 12);
        mFootView.setBackgroundColor(0xFFFFFFFF);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dp2px(this, 36)));
        mFootView.setVisibility(View.GONE);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        mSwipeLayout.setOnRefreshListener(this);

        ListView listView = (ListView) findViewById(R.id.feed_list_view);
        listView.addFooterView(mFootView, null, false);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mListAdapter);

        showLoadingView();

        request();
    }

    public void request() {

        mIsDataLoading = true;
        // Only later pages show the footer; page 1 relies on the loading view shown in onCreate or
        // on the refresh spinner.
        if (mPage > 1) {
            mFootView.setVisibility(View.VISIBLE);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("subjectid",String.valueOf(subjectid));
        params.put("page", String.valueOf(mPage));

        // The subject id and page are wrapped in a getTips command and turned into form parameters
        // by Utils.getParams; the reply is parsed as FeedDoc.
        Command cmd = new Command("getTips", params);
        Map<String, String> param1 = Utils.getParams(cmd);

        NetworkRequest.getInstance().post("http://shop.example/NewApi", param1, FeedDoc.class, this, this);
    }


    @Override
    public void onErrorResponse(VolleyError volleyError) {

        setError();
        // After a failure the next scroll to the end asks for the same page again: if page 3
        // fails, mPage returns to 2 and the next load raises it to 3.
        if (mPage > 1) {
            mPage--;
        }
        mFootView.setVisibility(View.GONE);
        mIsDataLoading = false;
        mSwipeLayout.setRefreshing(false);
    }
    @Override
    public void onResponse(FeedDoc feedDoc) {

        if (feedDoc != null && feedDoc.result != null && feedDoc.result.size() > 0 ) {
            FeedDoc.FeedData  dataObj  = feedDoc.result.get(0);
            List<Feed> feeds = dataObj.data;
            if (feeds != null && feeds.size() > 0) {
                mListAdapter.addData(feeds);
            } else {
                // An empty page after existing rows turns the footer into the end-of-list notice;
                // with no rows at all the footer is hidden.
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
        // Cleared on every reply so the next scroll to the end can load again.
        mIsDataLoading = false;
        mSwipeLayout.setRefreshing(false);
        hideLoadingView();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.popActivityRemove(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Feed feed = (Feed) mListAdapter.getItem(position);
        Bundle bundle = new Bundle();
        bundle.putInt("feed_id", feed.id);
        bundle.putString("feed_title", feed.title);
        bundle.putString("feed_type", feed.type);
        Intent intent = new Intent(this, FeedDetailsActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Cancelling before the list is cleared matters, because a page still in flight would
        // otherwise reach onResponse and be appended after the new page 1.
        NetworkRequest.getInstance().cancelAll(this);

        mFootView.setVisibility(View.GONE);
        mSwipeLayout.setRefreshing(true);
        mPage = 1;
        mListAdapter.clearData();
        request();

    }
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        // Example: with 20 rows the footer sits at position 20; if onScroll computed 12 + 9 - 1 =
        // 20 and the scroll stops, page 2 becomes page 3 and is requested.
        if (scrollState == SCROLL_STATE_IDLE && mLastItemIndex == mListAdapter.getCount() && !mIsDataLoading) {
            mPage++;
            request();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Equals the adapter count when the footer row is on screen.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }
	 @Override
	public void onResume() {
		super.onResume();
		// Reports this screen view to Google Analytics through the tracker inherited from
		// BaseActivity.
		mTracker.setScreenName("囤货攻略-专题详情");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
