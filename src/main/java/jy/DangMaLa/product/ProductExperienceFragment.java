/*
 * Shows a paged list of feeds, filtered by either a category id or a search key from the fragment
 * arguments, inside a swipe-to-refresh list that has a second swipe layout for the empty state.
 * request() posts a getTips command for mPage. onResponse appends the results and switches between
 * the list and empty layouts, and onErrorResponse rolls the page back. Scrolling to the footer
 * raises mPage and loads the next page, with mIsDataLoading letting only one load run at a time.
 * onRefresh restarts from page 1, and tapping a feed opens FeedDetailsActivity with its id, title
 * and type.
 */
package jy.DangMaLa.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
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
import de.greenrobot.event.EventBus;
import jy.DangMaLa.home.FeedAdapter;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ProductExperienceFragment extends BaseFragment implements Response.Listener<FeedDoc>,
		Response.ErrorListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener {
	private int mCategoryId;
	private TextView mFootView;
	private FeedAdapter mListAdapter;
	/**
	 * Adapter position of the last visible row, set by onScroll; because the footer sits after the
	 * data rows, this equals the adapter count exactly when the footer is on screen.
	 */
	private int mLastItemIndex;
	/**
	 * True from request() until a response or error arrives, so a second page load cannot start
	 * while one is pending.
	 */
	private boolean mIsDataLoading;
	/**
	 * 1-based page number sent to the server; it is advanced before a page load and rolled back on
	 * failure.
	 */
	private int mPage = 1;
	private SwipeRefreshLayout mRefreshLayout;
	/**
	 * Shown instead of mRefreshLayout when there are no feeds, so the user can still pull to
	 * refresh an empty screen.
	 */
	private SwipeRefreshLayout mRefreshLayoutEmpty;
	private String searchString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHideTitle = true;
		// The fragment must be created with arguments; a missing category_id reads as 0.
		mCategoryId = getArguments().getInt("category_id");
		// When the search key is non-empty, request() sends it instead of the category id.
		searchString = getArguments().getString("searchkey");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_productexperience;
	}

	@Override
	protected void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mListAdapter = new FeedAdapter(getActivity());

		mFootView = Utils.generateTextView(getActivity(), R.string.loading,
				0xFF999999, 12);
		mFootView.setBackgroundColor(0xFFFFFFFF);
		mFootView.setGravity(Gravity.CENTER);
		mFootView.setLayoutParams(new AbsListView.LayoutParams(-1, Utils.dp2px(
				getActivity(), 36)));
		mFootView.setVisibility(View.GONE);

		// Set up refresh layout
		mRefreshLayout = (SwipeRefreshLayout) mContentView
				.findViewById(R.id.swipe_layout);
		mRefreshLayout.setOnRefreshListener(this);

		// Set up refresh layout
		mRefreshLayoutEmpty = (SwipeRefreshLayout) mContentView
				.findViewById(R.id.swipe_layout_empty);
		mRefreshLayoutEmpty.setOnRefreshListener(this);

		ListView listView = (ListView) mContentView
				.findViewById(R.id.feed_list_view);
		// Added as non-selectable so tapping it never reaches onItemClick; it stays hidden until a
		// later page is loading.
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
		NetworkRequest.getInstance().cancelAll(this);
		mRefreshLayout.setRefreshing(true);
		// Both layouts get the spinner because either one may be the visible one.
		mRefreshLayoutEmpty.setRefreshing(true);
		mPage = 1;
		mFootView.setVisibility(View.GONE);
		mListAdapter.clearData();
		request();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Example: with 10 feeds the footer is position 10; if 8 rows starting at 3 are
			// visible, onScroll stored 3 + 8 - 1 = 10, which matches getCount() and requests page
			// 2.
			if (mLastItemIndex == mListAdapter.getCount() && !mIsDataLoading) {
				mPage++;
				request();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mLastItemIndex = (firstVisibleItem + visibleItemCount - 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Context context = getActivity();
		Feed feed = mListAdapter.getItem(position);
		Bundle extras = new Bundle();
		extras.putInt("feed_id", feed.id);
		extras.putString("feed_title", feed.title);
		extras.putString("feed_type", feed.type);

		Intent intent = new Intent(context, FeedDetailsActivity.class);
		intent.putExtras(extras);
		startActivity(intent);
	}

	public void request() {
		mIsDataLoading = true;

		// The footer only appears for later pages; the first load relies on the full-screen
		// loading view instead.
		if (mPage > 1) {
			mFootView.setVisibility(View.VISIBLE);
		}

		Map<String, String> params = new HashMap<String, String>();
		// A search key takes precedence; classid is sent only when no search key was given.
		if (!TextUtils.isEmpty(searchString)) {
			params.put("searchkey", String.valueOf(searchString));
		} else {
			params.put("classid", String.valueOf(mCategoryId));
		}
		params.put("page", String.valueOf(mPage));
		Command cmd = new Command("getTips", params);

		Map<String, String> requestParams = Utils.getParams(cmd);
		NetworkRequest.getInstance().post("http://api.example/NewApi",
				requestParams, FeedDoc.class, this, this);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		setError();

		mFootView.setVisibility(View.GONE);
		// Undoes the increment from onScrollStateChanged, so the next scroll to the bottom asks
		// for the same page again.
		if (mPage > 1) {
			mPage--;
		}
		mIsDataLoading = false;
		mRefreshLayout.setRefreshing(false);
		mRefreshLayoutEmpty.setRefreshing(false);
	}

	@Override
	public void onResponse(FeedDoc response) {
		if (response != null && response.result != null
				&& response.result.size() > 0) {
			FeedDoc.FeedData data = response.result.get(0);
			List<Feed> feedList = data.data;
			if (feedList != null && feedList.size() > 0) {
				mListAdapter.addData(feedList);
				mRefreshLayout.setVisibility(View.VISIBLE);
				mRefreshLayoutEmpty.setVisibility(View.GONE);
				// Publishes the server's total count on the default EventBus, only when this page
				// actually held feeds.
				TipSizeEvent event = new TipSizeEvent(data.total);
				EventBus.getDefault().post(event);
			} else {
				// An empty page after earlier ones marks the end of the list, so the footer stays
				// visible with the no-more text; with nothing loaded at all, the empty layout is
				// shown instead.
				if (mListAdapter.getCount() > 0) {
					mRefreshLayout.setVisibility(View.VISIBLE);
					mRefreshLayoutEmpty.setVisibility(View.GONE);
					mFootView.setText(R.string.no_more_content);
				} else {
					mFootView.setVisibility(View.GONE);
					mRefreshLayout.setVisibility(View.GONE);
					mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// A missing or empty result is handled like an empty data list.
			if (mListAdapter.getCount() > 0) {
				mFootView.setText(R.string.no_more_content);
				mRefreshLayout.setVisibility(View.VISIBLE);
				mRefreshLayoutEmpty.setVisibility(View.GONE);
			} else {
				mFootView.setVisibility(View.GONE);
				mRefreshLayout.setVisibility(View.GONE);
				mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
			}
		}

		mIsDataLoading = false;

		hideLoadingView();
		mRefreshLayout.setRefreshing(false);
		mRefreshLayoutEmpty.setRefreshing(false);
	}

}
