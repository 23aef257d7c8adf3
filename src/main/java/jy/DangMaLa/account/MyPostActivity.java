/*
 * Shows the signed-in user's own posts in a pull-to-refresh list and opens a post's details on
 * tap. onCreate builds the list and fires the first request. request posts a getMyTips command
 * with the user token, and onResponse appends the first result's feed list to the adapter. A pull
 * to refresh sends the same request again and empties the adapter. Both response callbacks stop
 * the refresh spinner, and the success path also hides the loading view.
 */
package jy.DangMaLa.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.home.FeedAdapter;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class MyPostActivity extends BaseActivity implements Response.Listener<FeedDoc>,Response.ErrorListener,AdapterView.OnItemClickListener,SwipeRefreshLayout.OnRefreshListener {

    private FeedAdapter mListAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tip);
        setTitle(R.string.my_post_title);
        setRightViewIcon(R.drawable.ic_add_item);
        // The adapter is the only store of loaded feeds; item clicks read the tapped feed back
        // from it by position.
        mListAdapter = new FeedAdapter(this);
        ListView listView = (ListView)findViewById(R.id.feed_list_view);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mListAdapter);
        mRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);
        request();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("我的图文经验");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    @Override
    public void onRightViewClicked(View v) {
        startActivity(new Intent(this, MyPostEditActivity.class));
    }
    
    /**
     * Only page 1 is ever requested, so the list holds at most one page from the server.
     */
    private void request() {
        showLoadingView();
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", "1");
        params.put("usertoken", Config.getUserToken(this));
        Command cmd = new Command("getMyTips", params);
        NetworkRequest.getInstance().post("http://app.example/NewApi", Utils.getParams(cmd), FeedDoc.class, this, this);
    }
    
    @Override
    public void onErrorResponse(VolleyError error) {
        setError();
        mRefreshLayout.setRefreshing(false);
    }
    
    @Override
    public void onResponse(FeedDoc response) {
        // A null response, an empty result or an empty data list leaves the adapter as it is; the
        // loading view and spinner are still cleared below.
        if (response != null && response.result != null && response.result.size() > 0) {
            FeedDoc.FeedData res = response.result.get(0);
            List<Feed> data = res.data;
            if (data != null && data.size() > 0) {
                mListAdapter.addData(data);
            }
        }
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Feed feed = mListAdapter.getItem(position);
        Bundle args = new Bundle();
        args.putInt("feed_id", feed.id);
        args.putString("feed_title", feed.title);
        args.putString("feed_type", feed.type);
        Intent intent = new Intent(this, FeedDetailsActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // The adapter is cleared right after the request is queued, and Volley delivers the
        // response later on the main thread. So the fresh page replaces the old list instead of
        // being appended to it.
        mRefreshLayout.setRefreshing(true);
        request();
        mListAdapter.clearData();
    }

}
