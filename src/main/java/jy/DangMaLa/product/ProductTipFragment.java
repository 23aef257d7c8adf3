/*
 * A paged, pull-to-refresh list of tips for the product whose id arrives in the "productid"
 * argument. request posts "getTips" for mPage, and onResponse appends the returned feeds to the
 * adapter. When the list stops scrolling with its footer as the last row, the next page is loaded.
 * mIsDataLoading keeps a second request from starting while one is in flight. Two
 * SwipeRefreshLayouts, one wrapping the list and one the empty state, are toggled so that only one
 * is visible. Refresh clears the adapter and starts again from page 1.
 */
package jy.DangMaLa.product;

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

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.Feed;
import jy.DangMaLa.account.FeedDoc;
import jy.DangMaLa.account.MyPostEditActivity;
import jy.DangMaLa.details.FeedDetailsActivity;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.home.FeedAdapter;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ProductTipFragment extends BaseFragment implements Response.Listener<FeedDoc>, Response.ErrorListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

	private int mProductId;
	/**
	 * A 1-based page counter. It is raised before loading more, lowered again on error, and reset
	 * to 1 on refresh.
	 */
	private int mPage = 1;
	private SwipeRefreshLayout mRefreshLayout;
	private SwipeRefreshLayout mRefreshLayoutEmpty;
	private boolean mIsDataLoading;
	/**
	 * The adapter index of the last visible row, kept by onScroll and compared against the adapter
	 * count when scrolling stops.
	 */
	private int mLastItemIndex;
	private TextView mFootView;
	private ListView mListView;
	private FeedAdapter mListAdapter;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mHideTitle = true;
		mListAdapter = new FeedAdapter(getActivity());
		// getArguments must be non-null and should hold "productid"; a missing key yields 0.
		mProductId = getArguments().getInt("productid");
	}

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_producttip;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 初始化页脚
        mFootView = Utils.generateTextView(getActivity(), R.string.loading, 0xff999999, 12);
        mFootView.setBackgroundColor(0xffffffff);
        mFootView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mFootView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, dp2px(36)));
        // The footer starts hidden; request shows it only when loading pages after the first.
        mFootView.setVisibility(View.GONE);

        mListView = (ListView) mContentView.findViewById(R.id.comment_list);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);

        TextView textView = Utils.generateTextView(getActivity(), "+写选购&使用攻略，赢达人福利", getResources().getColor(R.color.main_content_color), 16);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, Utils.dp2px(getActivity(), 20), 0, Utils.dp2px(getActivity(), 20));
        // This header prompt sits at list position 0, which is why onItemClick and onScroll both
        // shift positions by one.
        mListView.addHeaderView(textView);

        // Passing false for isSelectable means the footer never raises onItemClick.
        mListView.addFooterView(mFootView, null, false);
        mListView.setAdapter(mListAdapter);

        // Both layouts share this fragment as their refresh listener. Callbacks therefore clear
        // the spinner on both, whichever one is visible.
        mRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayoutEmpty = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout_empty);
        mRefreshLayoutEmpty.setOnRefreshListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header prompt, which opens the post editor with infotype 1 and srcid
        // 0. It waits for a result under REQUEST_CODE.
        if (position == 0) {
            Bundle extras = new Bundle();
            extras.putInt("infotype", 1);
            extras.putInt("srcid", 0);
            Intent intent = new Intent(getActivity(), MyPostEditActivity.class);
            intent.putExtras(extras);
            startActivityForResult(intent, REQUEST_CODE);
        } else {
            // Feed rows start at position 1 because of the header, so position 3 maps to adapter
            // item 2.
            Feed feed = mListAdapter.getItem(position - 1);
            Bundle extras = new Bundle();
            extras.putInt("feed_id", feed.id);
            extras.putString("feed_title", feed.title);
            extras.putString("feed_type", feed.type);

            Intent intent = new Intent(getActivity(), FeedDetailsActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loading view shown here is hidden in onResponse. The error path calls setError
		// instead.
		showLoadingView();
		request();
	}

	/**
	 * Sets the loading flag first so onScrollStateChanged cannot queue a duplicate page. The
	 * footer's "loading" text appears only for page 2 onward, because page 1 uses the loading view
	 * or the refresh spinner.
	 */
	private void request() {
		mIsDataLoading = true;
		if (mPage > 1) {
			mFootView.setVisibility(View.VISIBLE);
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("proid", String.valueOf(mProductId));
		params.put("page", String.valueOf(mPage));
		Command cmd = new Command("getTips", params);
		NetworkRequest.getInstance().post("http://shop.example/NewApi", Utils.getParams(cmd), FeedDoc.class, this, this);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		setError();
		// Undoes the increment made in onScrollStateChanged. The next scroll to the end then asks
		// for the same page again.
		if (mPage > 1) {
			mPage--;
		}
        mFootView.setVisibility(View.GONE);
        mIsDataLoading = false;
        mRefreshLayout.setRefreshing(false);
        mRefreshLayoutEmpty.setRefreshing(false);
	}

	@Override
    public void onResponse(FeedDoc feedDoc) {
        if (feedDoc == null || feedDoc.result == null || feedDoc.result.size() <= 0) {
            // An empty result with rows already shown means the pages have run out. The footer
            // switches to "no more content" and keeps its current visibility. With no rows at all,
            // the empty-state layout replaces the list.
            if (mListAdapter.getCount() > 0) {
                mFootView.setText(R.string.no_more_content);
                mRefreshLayout.setVisibility(View.VISIBLE);
                mRefreshLayoutEmpty.setVisibility(View.GONE);
            } else {
                mRefreshLayout.setVisibility(View.GONE);
                mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
                mFootView.setVisibility(View.GONE);
            }
        } else {
            FeedDoc.FeedData feedData = feedDoc.result.get(0);
            List<Feed> feedList = feedData.data;
            if (feedList == null || feedList.size() <= 0) {
                if (mListAdapter.getCount() > 0) {
                    mRefreshLayout.setVisibility(View.VISIBLE);
                    mRefreshLayoutEmpty.setVisibility(View.GONE);
                    mFootView.setText(R.string.no_more_content);
                } else {
                    mFootView.setVisibility(View.GONE);
                    mRefreshLayout.setVisibility(View.GONE);
                    mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
                }
            } else {
                // New feeds are appended, never replaced, so pages accumulate until onRefresh
                // clears the adapter.
                mListAdapter.addData(feedList);
                mRefreshLayout.setVisibility(View.VISIBLE);
                mRefreshLayoutEmpty.setVisibility(View.GONE);
            }
        }
        mIsDataLoading = false;
        mRefreshLayout.setRefreshing(false);
        mRefreshLayoutEmpty.setRefreshing(false);
        // Every successful response, including empty ones, clears the loading flag and both
        // spinners and hides the loading view.
        hideLoadingView();
    }

	@Override
	public void onRefresh() {
		// Pending requests are cancelled through NetworkRequest with this fragment as the
		// argument. Only then are the page reset to 1 and the adapter cleared before page 1 is
		// requested again.
		NetworkRequest.getInstance().cancelAll(this);
		mRefreshLayout.setRefreshing(true);
		mRefreshLayoutEmpty.setRefreshing(true);

		mPage = 1;
		mFootView.setVisibility(View.GONE);
		mListAdapter.clearData();
		request();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The last visible list position, minus one for the header. With 10 feeds, the header is
		// 0, feeds are 1 to 10 and the footer is 11. When the footer is the last visible row, this
		// gives 11 - 1 = 10, which equals the adapter count.
		mLastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;    // header view
		// On every scroll callback, this posts the result of Utils.isAdapterViewAttach for the
		// list to the default EventBus as a DraglayoutEvent.
		DraglayoutEvent draglayoutEvent = new DraglayoutEvent(Utils.isAdapterViewAttach(view));
        EventBus.getDefault().post(draglayoutEvent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Loads more only once scrolling has stopped, the footer row is the last one visible,
			// and no request is in flight.
			if(mLastItemIndex == mListAdapter.getCount() && !mIsDataLoading) {
				mPage++;
				request();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reports a screen view to the analytics tracker each time the fragment resumes.
		mTracker.setScreenName("查看产品攻略 ");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

    /**
     * Request code for the post editor launched from the header row; onActivityResult checks it.
     */
    public static final int REQUEST_CODE = 221;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes from page 1 only when the editor returns with RESULT_CODE_CAOGAO. Any other
        // result leaves the list as it is.
        if (requestCode == REQUEST_CODE && resultCode == MyPostEditActivity.RESULT_CODE_CAOGAO) {
            // 刷新Tip
            onRefresh();
        }
    }
}
