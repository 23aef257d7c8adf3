/*
 * Shows one user's posts as a paged feed list with pull-to-refresh, using the user id from the
 * fragment arguments. `request` posts a "getTips" command for the current `mPage`. `onResponse`
 * appends each returned page to the adapter and switches between the list layout and the
 * empty-prompt layout. An idle scroll that reaches the footer advances `mPage` and requests again.
 * `mIsDataLoading` keeps those loads from overlapping, and `onRefresh` resets to page 1 with an
 * emptied adapter.
 */
package jy.DangMaLa.stocklist;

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
import de.greenrobot.event.EventBus;
import jy.DangMaLa.home.FeedAdapter;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class OthetTipExperienceFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, Response.Listener<FeedDoc>, Response.ErrorListener,
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    public static final String USER_ID = "user_id";
    private ListView mListView;
    private FeedAdapter mListAdapter;
    /**
     * One-based page number: raised by an idle scroll to the footer, lowered again when that
     * request fails, and set back to 1 by refresh.
     */
    private int mPage = 1;
    /**
     * Position of the last visible row, footer included; `onScroll` writes it and
     * `onScrollStateChanged` reads it.
     */
    private int mLastItemIndex;
    /**
     * True from each `request` until its response or error arrives, so a further scroll to the
     * footer cannot start a second page load meanwhile.
     */
    private boolean mIsDataLoading;
    private int mUserid;
    private TextView mFootView;
    private TextView textView;

    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Wraps the empty prompt, while `mRefreshLayout` wraps the list; the response handler shows
     * exactly one of them, and both are started and stopped refreshing together.
     */
    private SwipeRefreshLayout mRefreshLayoutEmpty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHideTitle = true;
        // Expects arguments carrying `USER_ID`, as the profile pager supplies; `getArguments()` is
        // used without a null check.
        mUserid = getArguments().getInt(USER_ID);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_other_tip;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListAdapter = new FeedAdapter(getActivity());

        mListView = (ListView) mContentView.findViewById(R.id.feed_list_view);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        // Footer label shown only while a page after the first is loading, or with the end-of-list
        // text once an empty page arrives.
        mFootView = Utils.generateTextView(getActivity(), R.string.loading, 0xff999999, 12.0F);
        mFootView.setBackgroundColor(0xffffffff);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(36)));
        mFootView.setVisibility(View.GONE);
        textView = Utils.generateTextView(getActivity(), R.string.tip_write, getResources().getColor(R.color.second_content_color), 14);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, Utils.dp2px(getActivity(), 20), 0, Utils.dp2px(getActivity(), 20));

        // Passing `false` makes the footer unselectable, so it never reaches `onItemClick`. Before
        // KitKat, footers had to be added before `setAdapter`.
        mListView.addFooterView(mFootView, null, false);
        mListView.setAdapter(mListAdapter);

        mRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);

        mRefreshLayoutEmpty = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout_empty);
        mRefreshLayoutEmpty.setOnRefreshListener(this);

        TextView tvPromptInfo = (TextView) mContentView.findViewById(R.id.tv_promptinfo);
        tvPromptInfo.setText("咦，Ta还没有发表经验");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load starts here, once the views built in `initView` are available.
        showLoadingView();
        request();
    }

    private void request() {
        mIsDataLoading = true;
        // Page 1 is covered by the full loading view or the refresh spinner, so the footer is
        // shown only for later pages.
        if (mPage > 1) {
            mFootView.setVisibility(View.VISIBLE);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(mPage));
        params.put("userid", String.valueOf(mUserid));
        Command cmd = new Command("getTips", params);

        NetworkRequest.getInstance().post("http://app-api.example/NewApi",
                Utils.getParams(cmd), FeedDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        setError();
        // The page number rolls back so the next idle scroll to the footer retries the same page.
        // For example, if loading page 3 fails, `mPage` returns to 2 and the next scroll asks for
        // 3 again.
        if (mPage > 1) {
            mPage--;
        }
        mFootView.setVisibility(View.GONE);
        mIsDataLoading = false;
        mRefreshLayout.setRefreshing(false);
        mRefreshLayoutEmpty.setRefreshing(false);
    }

    @Override
    public void onResponse(FeedDoc response) {
        if (response != null && response.result != null && response.result.size() > 0) {
            // Only the first entry of `result` is read; its `data` list is the page of feeds.
            FeedDoc.FeedData data = response.result.get(0);
            List<Feed> feeds = data.data;
            if (feeds != null && feeds.size() > 0) {
                mListAdapter.addData(feeds);
                mRefreshLayout.setVisibility(View.VISIBLE);
                mRefreshLayoutEmpty.setVisibility(View.GONE);
            } else if (mListAdapter.getCount() > 0) {
                mRefreshLayout.setVisibility(View.VISIBLE);
                mRefreshLayoutEmpty.setVisibility(View.GONE);
                mFootView.setText(R.string.no_more_content);
            } else {
                mRefreshLayout.setVisibility(View.GONE);
                mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
                mFootView.setVisibility(View.GONE);
            }
        } else if (mListAdapter.getCount() > 0) {
            mRefreshLayout.setVisibility(View.VISIBLE);
            mRefreshLayoutEmpty.setVisibility(View.GONE);
            mFootView.setText(R.string.no_more_content);
        } else {
            mRefreshLayout.setVisibility(View.GONE);
            mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
            mFootView.setVisibility(View.GONE);
        }
        // Every response path ends here, allowing the next load and stopping both spinners.
        mIsDataLoading = false;
        mRefreshLayout.setRefreshing(false);
        mRefreshLayoutEmpty.setRefreshing(false);
        hideLoadingView();
    }

    @Override
    public void onRefresh() {
        // Pending requests are cancelled before page 1 is reloaded into the cleared adapter.
        NetworkRequest.getInstance().cancelAll(this);
        mRefreshLayout.setRefreshing(true);
        mRefreshLayoutEmpty.setRefreshing(true);
        mPage = 1;
        mFootView.setVisibility(View.GONE);
        mListAdapter.clearData();
        request();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight into the adapter because the list has no header and the
        // footer cannot be clicked.
        Feed feed = (Feed) mListAdapter.getItem(position);
        Bundle bundle = new Bundle();
        bundle.putInt("feed_id", feed.id);
        bundle.putString("feed_title", feed.title);
        bundle.putString("feed_type", feed.type);
        Intent intent = new Intent(getActivity(), FeedDetailsActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // For example, first visible 6 and 5 visible gives 10; with 10 feeds loaded, index 10 is
        // the footer.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
        // Posts the attach check on the default bus; `ScanOtherStockActivity.onEvent(Boolean)`
        // passes such values to its drag layout's touch mode.
        EventBus.getDefault().post(Utils.isAdapterViewAttach(view));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // the footer sits at index getCount(), so reaching it loads the next page
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && mLastItemIndex == mListAdapter.getCount()
                && !mIsDataLoading) {
            // The page advances before the request, and `onErrorResponse` undoes this if the
            // request fails.
            mPage++;
            request();
        }
    }
}
