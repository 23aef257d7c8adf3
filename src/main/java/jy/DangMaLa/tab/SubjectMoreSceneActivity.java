/*
 * Lists the tips of one subject class page by page. It loads the next page when the user scrolls
 * to the end and reloads from page one on pull-to-refresh. request posts a getTips command for
 * classid and mPage; onResponse appends the feeds from the first result block to the adapter, and
 * onErrorResponse rolls the page back. mIsDataLoading keeps scroll-triggered loads from
 * overlapping, and the footer row shows loading or no-more text for pages after the first. Tapping
 * a row opens that feed's detail screen.
 */
package jy.DangMaLa.tab;

import android.content.Intent;
import android.graphics.Color;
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

public class SubjectMoreSceneActivity extends BaseActivity implements Response.Listener<FeedDoc>, Response.ErrorListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	private TextView mFootView;
	private FeedAdapter mListAdapter;
	/**
	 * Read from the intent's classid extra; the -1 default is replaced before the first request.
	 */
	private int classid = -1;
	/**
	 * One-based number of the last page requested.
	 */
	private int mPage = 1;
	/**
	 * Adapter position of the last visible row, updated on every scroll callback.
	 */
	private int mLastItemIndex;
	private boolean mIsDataLoading;
	private SwipeRefreshLayout mSwipeLayout;
	private String title;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subjectscene);
		// Paired with App.popActivityRemove in onDestroy.
		App.addActivity(this);
		// 初始化参数
		Bundle bundle_ = this.getIntent().getExtras();
		// The starting intent must carry extras holding name and classid.
		title = bundle_.getString("name");
		setTitle(title);
		Bundle args = new Bundle();
		classid = bundle_.getInt("classid");
		mListAdapter = new FeedAdapter(this);
		mFootView = Utils.generateTextView(this, R.string.loading, 0xff999999, 12);
		mFootView.setBackgroundColor(Color.WHITE);
		mFootView.setGravity(Gravity.CENTER);

		mFootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dp2px(this, 36)));
		mFootView.setVisibility(View.GONE);

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
		mSwipeLayout.setOnRefreshListener(this);

		ListView listView = (ListView) findViewById(R.id.feed_list_view);
		// Added as a non-selectable footer, so it occupies the position just after the last feed
		// and cannot be clicked.
		listView.addFooterView(mFootView, null, false);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		listView.setAdapter(mListAdapter);

		// 显示loading页
		showLoadingView();
		
		request();
	}

	public void request() {
		mIsDataLoading = true;
		// The first page relies on the loading view or the swipe spinner instead of the footer.
		if (mPage > 1) {
			mFootView.setVisibility(View.VISIBLE);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("classid", String.valueOf(classid));
		params.put("page", String.valueOf(mPage));
		Command cmd = new Command("getTips", params);

		Map<String, String> args = Utils.getParams(cmd);

		NetworkRequest.getInstance().post("http://api.example/NewApi", args, FeedDoc.class, this, this);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		setError();

		mFootView.setVisibility(View.GONE);
		// Undoing the increment means the next scroll to the end asks for the same page again,
		// e.g. a failed page 3 is retried as page 3.
		if (mPage > 1) mPage--;
		mIsDataLoading = false;
		mSwipeLayout.setRefreshing(false);
	}

	@Override
	public void onResponse(FeedDoc response) {
		if (response != null && response.result != null && response.result.size() > 0) {
			FeedDoc.FeedData data = response.result.get(0);

			List<Feed> feeds = data.data;
			if (feeds != null && feeds.size() > 0) {
				mListAdapter.addData(feeds);
			} else if (mListAdapter.getCount() > 0) {
				mFootView.setText(R.string.no_more_content);
			} else {
				mFootView.setVisibility(View.GONE);
			}
		} else {
			if (mListAdapter.getCount() > 0) {
				mFootView.setText(R.string.no_more_content);
			}
		}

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
		Feed feed = mListAdapter.getItem(position);

		Bundle extras = new Bundle();
		extras.putInt("feed_id", feed.id);
		extras.putString("feed_title", feed.title);
		extras.putString("feed_type", feed.type);

		Intent i = new Intent(this, FeedDetailsActivity.class);
		i.putExtras(extras);
		startActivity(i);
	}

	@Override
	public void onRefresh() {
		NetworkRequest.getInstance().cancelAll(this);
		mFootView.setVisibility(View.GONE);
		mSwipeLayout.setRefreshing(true);
		// Paging restarts at one and the adapter is emptied before the request, so the reply fills
		// the list from scratch.
		mPage = 1;
		mListAdapter.clearData();
		request();
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		// More is loaded only when scrolling stops on the footer row. With 20 feeds the footer
		// sits at position 20, so a stop showing rows 12 to 20 gives mLastItemIndex 20, which
		// equals getCount, and page 2 is requested.
		if (scrollState == SCROLL_STATE_IDLE && mLastItemIndex == mListAdapter.getCount() && !mIsDataLoading) {
			mPage++;
			request();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// E.g. first visible row 12 with 9 visible rows gives 20.
		mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onResume() {
		super.onResume();
		mTracker.setScreenName("囤货攻略-专题详情");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

}
