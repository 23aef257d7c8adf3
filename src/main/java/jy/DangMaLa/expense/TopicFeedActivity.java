/*
 * Lists the topics of one board, whose id and name come from the starting intent's extras. It uses
 * the same paged "getTopics" request, ordered by "itime", and opens a topic's detail screen on
 * tap. onCreate builds the views and fetches page 1; when scrolling stops with the footer in view,
 * the next page loads, and a swipe refresh returns to page 1 with an emptied adapter. The right
 * icon in the title bar opens the post editor for this board, or the login screen when Config
 * reports no login. The activity is registered with App in onCreate and removed again in
 * onDestroy.
 */
package jy.DangMaLa.expense;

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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.MyPostEditActivity;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.expense.bean.TopFeed;
import jy.DangMaLa.expense.bean.TopFeedDoc;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class TopicFeedActivity extends BaseActivity implements Response.Listener<TopFeedDoc>, Response.ErrorListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Keys of the intent extras that callers supply and onCreate reads.
     */
    public static final String KEY_BBS_NAME = "bbs_name";
    public static final String KEY_BBS_ID = "bbs_id";

    /**
     * Board id sent as bbsid with every page and to the post editor; it is 0 when the extra is
     * absent, since Bundle.getInt defaults to 0.
     */
    private int bbsId;
    private String bbsName;

    /**
     * Current 1-based page; it is raised before a scroll-triggered load, reset by refresh and
     * stepped back when a later page fails.
     */
    private int mPage = 1;
    /**
     * Set in request and cleared by both callbacks; a scroll-triggered load only starts while it
     * is false.
     */
    private boolean mIsDataLoading;
    private TextView mFootView;
    private int mLastItemIndex; // 最后一个item索引
    private TopFeedAdapter mListAdapter;
    private SwipeRefreshLayout mRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topicfeed);
        App.addActivity(this);
        // getExtras must be non-null here, so this activity has to be started with the KEY_BBS_ID
        // and KEY_BBS_NAME extras.
        Bundle bundle = getIntent().getExtras();
        bbsId = bundle.getInt(KEY_BBS_ID);
        bbsName = bundle.getString(KEY_BBS_NAME);
        setTitle(bbsName);
        setRightViewIcon(R.drawable.tip_add);

        // initView must run before request, because the callbacks use mFootView, mListAdapter and
        // mRefreshLayout.
        initView();
        showLoadingView();
        request();
    }

    @Override
    public void onRightViewClicked(View v) {
        super.onRightViewClicked(v);
        // Posting needs a login, so a logged-out user gets a toast and the login screen instead of
        // the editor.
        if (!Config.isLogin(this)) {
            login();
        } else {
            Bundle bundle = new Bundle();
            // The editor always gets infotype 1 and srcid 0, plus this board's id as bbsid.
            bundle.putInt("infotype", 1);
            bundle.putInt("srcid", 0);
            bundle.putInt("bbsid", bbsId);

            Intent intent = new Intent(this, MyPostEditActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private void initView() {
        mListAdapter = new TopFeedAdapter(this);

        mFootView = Utils.generateTextView(this,
                R.string.loading,
                0xff999999, 12.0F);
        mFootView.setBackgroundColor(Color.WHITE);
        mFootView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(-1, dp2px(36)));
        mFootView.setVisibility(View.GONE);

        ListView listView = (ListView) findViewById(R.id.feed_list_view);
        // Not selectable, so a tap on the footer never reaches onItemClick with a position outside
        // the adapter.
        listView.addFooterView(mFootView, null, false);
        listView.setAdapter(mListAdapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);
    }

    private void request() {
        mIsDataLoading = true;
        // Only later pages use the footer; page 1 is covered by the loading view or the refresh
        // spinner.
        if (mPage > 1) {
            mFootView.setVisibility(View.VISIBLE);
        }

        Map<String, String> params = new HashMap<>();
        params.put("bbsid", String.valueOf(bbsId));
        params.put("order", "itime");
        params.put("page", String.valueOf(mPage));

        Command cmd = new Command("getTopics", params);
        NetworkRequest.getInstance().post("http://api.example/NewApi", Utils.getParams(cmd), TopFeedDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Undoes the scroll increment so the same page is retried: a failed page 4 leaves mPage at
        // 3, and the next scroll requests 4 again.
        if (mPage > 1) {
            mPage--;
        }
        setError();
        mFootView.setVisibility(View.GONE);
        mIsDataLoading = false;
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(TopFeedDoc response) {
        if (response != null && response.result != null && response.result.size() > 0) {
            TopFeedDoc.TopFeedData data = response.result.get(0);
            List<TopFeed> feeds = data.data;
            // Only result[0].data is used. A non-empty page is appended. An empty page either
            // marks the end in the footer or, when nothing has loaded yet, hides the footer.
            if (feeds != null && feeds.size() > 0) {
                mListAdapter.addData(feeds);
            } else {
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
        TopFeed feed = mListAdapter.getItem(position);
        Bundle bundle = new Bundle();
        bundle.putInt("feed_id", feed.id);
        bundle.putString("feed_title", feed.title);
        bundle.putString("feed_type", feed.type);

        Intent intent = new Intent(this, FeedDetailsActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // The footer occupies position getCount(), so equality means the footer is visible and
            // the end of the list has been reached; with 15 topics that is index 15.
            if (mLastItemIndex == mListAdapter.getCount() && !mIsDataLoading) {
                mPage++;
                request();
            }
        }
    }

    @Override
    public void onRefresh() {
        // A page request still pending would otherwise append to the list that is cleared below,
        // so cancelling comes before the reset.
        NetworkRequest.getInstance().cancelAll(this);
        mRefreshLayout.setRefreshing(true);
        // Unlike the scroll path, refresh also hides the footer left by earlier pages while page 1
        // reloads.
        mFootView.setVisibility(View.GONE);
        mPage = 1;
        mListAdapter.clearData();
        request();
    }

    private void login() {
        Utils.showToast(this, R.string.login_first);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Removes the registration made by App.addActivity in onCreate.
        App.popActivityRemove(this);
    }
}
