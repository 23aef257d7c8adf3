/*
 * Shows the user's private-message conversations as a paged list with pull-to-refresh and
 * load-more on scroll. request posts getMsgList for page mPage, and onResponse appends the first
 * result's rows. The scroll listener asks for the next page once the footer row comes into view
 * and no load is running. mPage, mIsDataLoading and the footer view are shared state: each request
 * sets the flag, both callbacks clear it, and refresh resets everything to page 1. Tapping a row
 * opens PrivateLetterContentActivity for that conversation.
 */
package jy.DangMaLa.account;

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
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class PrivateLetterListActivity extends BaseActivity implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener,SwipeRefreshLayout.OnRefreshListener,Response.ErrorListener,Response.Listener<MsgListDoc> {
	
	private MsgListAdapter mListAdapter;
	private TextView mFootView;
	private int mPage = 1;
    private SwipeRefreshLayout mRefreshLayout;
	/**
	 * True from each request until its response or error arrives, which blocks a second load-more
	 * in the meantime.
	 */
	private boolean mIsDataLoading;
	private int mLastItemIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privateletterlist);
		App.addActivity(this);
        setTitle("私信列表");
        
        mListAdapter = new MsgListAdapter(this);
        
        mFootView = Utils.generateTextView(this, R.string.loading, 0xff999999, 12);
        mFootView.setBackgroundColor(Color.WHITE);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp2px(36)));
        mFootView.setVisibility(View.GONE);
        
		ListView listView = (ListView)findViewById(R.id.letterlist_view);
		// The footer can't be selected and sits at position getCount(), which the end-of-list
		// check relies on.
		listView.addFooterView(mFootView, null, false);
		listView.setAdapter(mListAdapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		
		mRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_layout);
		mRefreshLayout.setOnRefreshListener(this);
        
        showLoadingView();
        request();
	}
	
	private void request() {
		mIsDataLoading = true;
		// The footer shows its loading text only for pages after the first; page 1 uses the full
		// loading view or the refresh spinner instead.
		if (mPage > 1) {
			mFootView.setVisibility(View.VISIBLE);
		}
		
		Map<String, String> params = new HashMap<String, String>();
        params.put("usertoken", Config.getUserToken(this));
        params.put("page", String.valueOf(mPage));
        Command command = new Command("getMsgList", params);
        
        NetworkRequest.getInstance().post("http://app.example/NewApi", Utils.getParams(command), MsgListDoc.class, this, this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.popActivityRemove(this);
	}

	@Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Msg msg = mListAdapter.getItem(position);
		if (msg.newMsg == 1) {
			// For a row flagged with new messages, saves the current time minus 24 hours
			// (86,400,000 ms) through Config.saveUserPauseTime.
			Config.saveUserPauseTime(this, System.currentTimeMillis() - 24 * 60 * 60 * 1000);
		}
        Bundle args = new Bundle();
        args.putString(PrivateLetterContentActivity.ID_TO_ID, msg.oneToOne);
        args.putString(PrivateLetterContentActivity.NAME, msg.userName);
        args.putInt(PrivateLetterContentActivity.ID, msg.userId);
        Intent intent = new Intent(this, PrivateLetterContentActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }
    
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // mLastItemIndex equals the adapter count only when the footer is the last visible
            // row, meaning the user has scrolled to the end. Example: with 20 rows the footer is
            // at 20. First visible 12 with 9 visible gives 12 + 9 - 1 = 20, so page 2 loads.
            if (mLastItemIndex == mListAdapter.getCount() && !mIsDataLoading) {
                mPage++;
                request();
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onRefresh() {
        NetworkRequest.getInstance().cancelAll(this);
        mRefreshLayout.setRefreshing(true);
        mPage = 1;
        mFootView.setVisibility(View.GONE);
        mListAdapter.clearData();
        request();
    }
    
    @Override
    public void onErrorResponse(VolleyError error) {
        setError();
        // Rolls back the page increment so the same page is retried on the next scroll to the end.
        if (mPage > 1) {
            mPage--;
        }
        mFootView.setVisibility(View.GONE);
        mIsDataLoading = false;
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(MsgListDoc response) {
        if (response != null && response.result != null && response.result.size() > 0) {
            MsgListDoc.MsgListData res = response.result.get(0);
            List<Msg> data = res.data;
            if (data != null && data.size() > 0) {
                mListAdapter.addData(data);
            } else {
                // An empty page with rows already shown leaves the footer visible with the no-more
                // text. With no rows at all, the footer is hidden.
                if (mListAdapter.getCount() > 0) {
                    mFootView.setText(R.string.no_more_content);
                } else {
                    mFootView.setVisibility(View.GONE);
                }
            }
        } else if (mListAdapter.getCount() > 0) {
            mFootView.setText(R.string.no_more_content);
                
        }
        mIsDataLoading = false;
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }
}
