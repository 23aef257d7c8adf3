/*
 * Lists the user's own posts one page at a time. onCreate adds a header row for writing a new post
 * and a loading footer, then request() asks for page mPage. onResponse fills TopFeedAdapter or
 * shows the empty layout, and onScrollStateChanged asks for the next page when the last post comes
 * into view. mIsDataLoading and mPage are shared by these callbacks so only one page request runs
 * at a time. onRefresh, which is also fired by a PostSuccessEvent from EventBus, resets to page 1.
 */
package jy.DangMaLa.userinfo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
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
import jy.DangMaLa.account.MyPostEditActivity;
import jy.DangMaLa.account.PostSuccessEvent;
import jy.DangMaLa.details.FeedDetailsActivity;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.expense.TopFeedAdapter;
import jy.DangMaLa.expense.bean.TopFeed;
import jy.DangMaLa.expense.bean.TopFeedDoc;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class MyExperienceActivity extends BaseActivity implements AbsListView.OnScrollListener, 
        View.OnClickListener,SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,Response.ErrorListener,
        Response.Listener<TopFeedDoc>
{
	
	public static final int REQUEST_CODE_CAOGAO = 221;

    private SwipeRefreshLayout mRefreshLayout;
    private SwipeRefreshLayout mRefreshLayoutEmpty;
    private ListView mListView;
    private TopFeedAdapter mListAdapter;
    private TextView mFootView;
    /**
     * True from request() until either callback returns; it blocks a second page request while one
     * is in flight.
     */
    private boolean mIsDataLoading;
    /**
     * Adapter index of the last visible post, written by onScroll and read by
     * onScrollStateChanged.
     */
    private int mLastItemIndex;

    /**
     * 1-based page number sent to the server; it is raised before a scroll request and lowered
     * again if that request fails.
     */
    private int mPage = 1;
    
    private TextView textView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tip);
        setTitle("我的帖子");
        App.addActivity(this);
        // Undone in onDestroy; while registered, onEvent(PostSuccessEvent) can reload the list.
        EventBus.getDefault().register(this);
        mListAdapter = new TopFeedAdapter(this);

        mFootView = Utils.generateTextView(this, R.string.loading, 0xff999999, 12);
        mFootView.setBackgroundColor(Color.WHITE);
        mFootView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp2px(36)));
        // Stays hidden until a page after the first is requested.
        mFootView.setVisibility(View.GONE);
        
        mListView = (ListView) findViewById(R.id.feed_list_view);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        
		// header entry for writing a new post
		textView = Utils.generateTextView(this,R.string.tip_write , getResources().getColor(R.color.main_content_color), 16);
		textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		textView.setPadding(0, Utils.dp2px(this, 20), 0, Utils.dp2px(this, 5));
		// This header takes list position 0, so onItemClick subtracts one to reach adapter items.
		mListView.addHeaderView(textView);

        // Added as not selectable, so taps on the footer do not reach onItemClick.
        mListView.addFooterView(mFootView, null, false);
        
        // The header and footer are added before setAdapter, as older ListView versions require.
        mListView.setAdapter(mListAdapter);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);

        mRefreshLayoutEmpty = (SwipeRefreshLayout) findViewById(R.id.swipe_layout_empty);
        mRefreshLayoutEmpty.setOnRefreshListener(this);
        
        TextView tv_post = (TextView)findViewById(R.id.tv_post);
        tv_post.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_post.setOnClickListener(this);
        	

        showLoadingView();
        request();
    }

    private void request() {
        mIsDataLoading = true;
        // The footer shows only for page 2 and later; the first page relies on the loading view
        // and the refresh spinner.
        if (mPage > 1) {
            mFootView.setVisibility(View.VISIBLE);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(mPage));
        params.put("usertoken", Config.getUserToken(this));
        Command cmd = new Command("getMyTopics", params);
        NetworkRequest.getInstance().post("http://api.example/NewApi", Utils.getParams(cmd), TopFeedDoc.class, this, this);
    }
    @Override
    public void onErrorResponse(VolleyError error) {
        setError();
        // Rolling the page back makes the next scroll retry the failed page instead of skipping
        // it, e.g. a failed page 3 leaves mPage at 2, and the next idle scroll asks for 3 again.
        if (mPage > 1) {
            mPage--;
        }
        mFootView.setVisibility(View.GONE);
        mIsDataLoading = false;
        mRefreshLayout.setRefreshing(false);
        mRefreshLayoutEmpty.setRefreshing(false);
    }
    @Override
    public void onResponse(TopFeedDoc response) {
        if (response != null
                && response.result != null
                && response.result.size() > 0) {
            TopFeedDoc.TopFeedData data = response.result.get(0);
            List<TopFeed> feeds = data.data;

            // An empty page while posts are already shown means the end was reached, so the footer
            // stays visible with the no-more-content text. With nothing shown, the empty layout
            // replaces the list.
            if (feeds != null && feeds.size() > 0) {
                mListAdapter.addData(feeds);
                mRefreshLayout.setVisibility(View.VISIBLE);
                mRefreshLayoutEmpty.setVisibility(View.GONE);
                
            } else {
                if (mListAdapter.getCount() > 0) {
                    mRefreshLayout.setVisibility(View.VISIBLE);
                    mRefreshLayoutEmpty.setVisibility(View.GONE);
                    mFootView.setText(R.string.no_more_content);
                } else {
                    mRefreshLayout.setVisibility(View.GONE);
                    mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
                    mFootView.setVisibility(View.GONE);
                }
            }
        } else {
            if (mListAdapter.getCount() > 0) {
                mRefreshLayout.setVisibility(View.VISIBLE);
                mRefreshLayoutEmpty.setVisibility(View.GONE);
                mFootView.setText(R.string.no_more_content);
            } else {
                mRefreshLayout.setVisibility(View.GONE);
                mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
                mFootView.setVisibility(View.GONE);
            }
        }
        // Cleared on every response path so that scrolling can trigger the next page.
        mIsDataLoading = false;
        mRefreshLayout.setRefreshing(false);
        mRefreshLayoutEmpty.setRefreshing(false);
        hideLoadingView();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires only when scrolling stops with the last post in view and no request running.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && mLastItemIndex == mListAdapter.getCount()
                && !mIsDataLoading) {
            mPage ++;
            request();

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Two are taken off the last visible position, one for the header and one for the footer.
        // E.g. 10 posts fully visible occupy positions 0 to 11, and 0 + 12 - 2 = 10 equals
        // getCount, which triggers the next page.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1; // 减一个是footview;
		// Posts the result of Utils.isAdapterViewAttach to the default EventBus on every scroll
		// callback.
		EventBus.getDefault().post(Utils.isAdapterViewAttach(view));

    }


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_post:{ // 去发帖
			Bundle args = new Bundle();
			args.putInt("infotype", 1);
			args.putInt("srcid", 0);
			Intent intent = new Intent(this, MyPostEditActivity.class);
			intent.putExtras(args);
			startActivity(intent);
			break;}
		}
	}

	@Override
	public void onRefresh() {
        // Order matters here: pending requests are cancelled, then the page, footer and adapter
        // are reset before page 1 is requested, so the reload starts from an empty list.
        NetworkRequest.getInstance().cancelAll(this);
        mRefreshLayout.setRefreshing(true);
        mRefreshLayoutEmpty.setRefreshing(true);
		mPage = 1;
		mFootView.setVisibility(View.GONE);
		mListAdapter.clearData();
		request();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Bundle args = new Bundle();
		// Position 0 is the write-post header and opens an empty editor.
		if (position == 0) {
			args.putInt("infotype", 1);
			args.putInt("srcid", 0);
			Intent intent = new Intent(this, MyPostEditActivity.class);
			intent.putExtras(args);
			startActivity(intent);
		}else{


        	TopFeed feed = mListAdapter.getItem(position - 1);

			// isShow 2 reopens the post in MyPostEditActivity with its id, bbsid, text and title.
			// Infotype 1 always sends srcid 0, while other types pass their own infotype and
			// srcid. Any other isShow value opens FeedDetailsActivity.
			if(feed.isShow == 2){

				if(feed.infotype == 1){
					args.putInt("infotype", 1);
					args.putInt("srcid",0);
					args.putInt("id", feed.id);
					args.putInt("bbsid",feed.bbsid);
					args.putString("srctxt",feed.srctxt);
					args.putString("title",feed.title);
					Intent intent = new Intent(this, MyPostEditActivity.class);
					intent.putExtras(args);
					startActivity(intent);

				}else{

					args.putInt("infotype", feed.infotype);
					args.putInt("srcid",feed.srcid);
					args.putInt("id", feed.id);
					args.putInt("bbsid",feed.bbsid);
					args.putString("srctxt",feed.srctxt);
					args.putString("title",feed.title);


					Intent intent = new Intent(this, MyPostEditActivity.class);
					intent.putExtras(args);
					startActivity(intent);

				}

			}else{

				args.putInt("feed_id", feed.id);
				args.putString("feed_title", feed.title);
				args.putString("feed_type", feed.type);
				Intent intent = new Intent(this, FeedDetailsActivity.class);
				intent.putExtras(args);
				startActivity(intent);

			}

		}

	}
	
	public void onEvent(PostSuccessEvent event){
    	onRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        App.popActivityRemove(this);
    }
    

}
