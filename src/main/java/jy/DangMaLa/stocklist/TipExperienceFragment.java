/*
 * Lists the user's own topics, fetched page by page with the getMyTopics command. Each reply is
 * appended to a TopFeedAdapter shown in a ListView, which has a "write topic" header row and a
 * loading footer. Two SwipeRefreshLayouts swap between the list and an empty state, and both
 * restart loading from page 1. mPage, mIsDataLoading and mLastItemIndex coordinate request, the
 * response callbacks and the scroll listener. Reaching the footer while idle loads the next page.
 * Taps open the editor, resume a draft, or show topic details. A PostSuccessEvent or an editor
 * result reloads the list.
 */
package jy.DangMaLa.stocklist;

import android.content.Intent;
import android.graphics.Paint;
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

/**
 * 话题
 */
public class TipExperienceFragment extends BaseFragment implements ListView.OnItemClickListener,
        Response.Listener<TopFeedDoc>,
        Response.ErrorListener,
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener {

    /**
     * Request code for every MyPostEditActivity launch; onActivityResult reloads the list only for
     * this code.
     */
    public static final int REQUEST_CODE_CAOGAO = 221;
    private ListView mListView;
    private int mPage = 1;
    private TopFeedAdapter mListAdapter;
    /**
     * Last visible row in adapter terms, corrected for the header; set in onScroll and read in
     * onScrollStateChanged.
     */
    private int mLastItemIndex;
    /**
     * Keeps scroll-triggered paging from starting a second request while one is pending.
     */
    private boolean mIsDataLoading;
    private SwipeRefreshLayout mRefreshLayout,mRefreshLayoutEmpty;
    private TextView mFootView,textView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        mHideTitle=true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tip;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListAdapter = new TopFeedAdapter(getActivity());
        mFootView = Utils.generateTextView(getActivity(), R.string.loading, 0xFF999999, 12);
        mFootView.setBackgroundColor(0xFFFFFFFF);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                dp2px(36)));
        mFootView.setVisibility(View.GONE);
        mListView = (ListView) mContentView.findViewById(R.id.feed_list_view);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        textView = Utils.generateTextView(getActivity(), R.string.tip_write, getResources().getColor(R.color.main_content_color), 16);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, Utils.dp2px(getActivity(),20), 0, Utils.dp2px(getActivity(),5));
        // The header occupies list position 0, so onItemClick and onScroll shift positions by one.
        // Header and footer are added before setAdapter, which older ListView versions require.
        mListView.addHeaderView(textView);
        // Passing false makes the footer not selectable, so taps on it never reach onItemClick.
        mListView.addFooterView(mFootView, null, false);
        mListView.setAdapter(mListAdapter);
        mRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayoutEmpty = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout_empty);
        mRefreshLayoutEmpty.setOnRefreshListener(this);
        TextView tv_post= (TextView) mContentView.findViewById(R.id.tv_post);
        tv_post.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_post.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoadingView();
        request();
    }

    private void request() {
        mIsDataLoading = true;
        // The footer appears only while a later page loads; page 1 uses the loading view or the
        // refresh spinners instead.
        if(mPage>1) {
            mFootView.setVisibility(View.VISIBLE);
        }
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(mPage));
        params.put("usertoken", Config.getUserToken(getActivity()));
        Command cmd = new Command("getMyTopics", params);
        NetworkRequest.getInstance().post("http://server.example/NewApi", Utils.getParams(cmd),
                TopFeedDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        setError();
        if (mPage > 1) {
            // Rolling back the page number makes the next scroll retry the page that failed; page
            // 1 stays at 1.
            mPage--;
        }
        mFootView.setVisibility(View.GONE);
        mIsDataLoading = false;
        mRefreshLayout.setRefreshing(false);
        mRefreshLayoutEmpty.setRefreshing(false);
    }

    @Override
    public void onResponse(TopFeedDoc response) {
        // New feeds are appended. An empty page with items already shown turns the footer into "no
        // more content". An empty first page swaps to the empty layout.
        if (response != null && response.result != null && response.result.size() > 0) {
            TopFeedDoc.TopFeedData data = response.result.get(0);
            List<TopFeed> feeds = data.data;
            if (feeds != null && feeds.size() > 0) {
                mListAdapter.addData(feeds);
                mRefreshLayout.setVisibility(View.VISIBLE);
                mRefreshLayoutEmpty.setVisibility(View.GONE);
            } else {
                if (mListAdapter.getCount() > 0) {
                    mRefreshLayout.setVisibility(View.VISIBLE);
                    mRefreshLayoutEmpty.setVisibility(View.GONE);
                    mFootView.setText(R.string.no_more_content);
                }else{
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
            }else{
                mRefreshLayout.setVisibility(View.GONE);
                mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
                mFootView.setVisibility(View.GONE);
            }
        }
        // Reset on every reply so scroll paging and pull-to-refresh can run again.
        mIsDataLoading = false;
        mRefreshLayout.setRefreshing(false);
        mRefreshLayoutEmpty.setRefreshing(false);
        hideLoadingView();
    }

    @Override
    public void onRefresh() {
        // Pending requests are cancelled before the page counter and adapter are reset, so the
        // reload starts from page 1 on an empty list.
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
        Bundle bundle=new Bundle();
        // Position 0 is the header, which starts a new topic: infotype 1 with srcid 0.
        if(position==0) {//写话题
            bundle.putInt("infotype",1);
            bundle.putInt("srcid",0);
            Intent intent=new Intent(getActivity(),MyPostEditActivity.class);//去发布
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_CAOGAO);
        } else {
            // Subtracting 1 skips the header row to reach the adapter index.
            TopFeed feed=mListAdapter.getItem(position-1);
            if(feed.isShow==2) {//草稿
                // Topic drafts always reopen with srcid 0. Other drafts keep their own infotype
                // and srcid.
                if(feed.infotype==1){//话题草稿
                    bundle.putInt("infotype",1);
                    bundle.putInt("srcid", 0);
                    bundle.putInt("id", feed.id);
                    bundle.putInt("bbsid", feed.bbsid);
                    bundle.putString("srctxt", feed.srctxt);
                    bundle.putString("title", feed.title);
                    Intent intent= new Intent(getActivity(),MyPostEditActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent,REQUEST_CODE_CAOGAO);
                }else{
                    bundle.putInt("infotype", feed.infotype);
                    bundle.putInt("srcid", feed.srcid);
                    bundle.putInt("id", feed.id);
                    bundle.putInt("bbsid", feed.bbsid);
                    bundle.putString("srctxt", feed.srctxt);
                    bundle.putString("title", feed.title);
                    Intent intent=new Intent(getActivity(),MyPostEditActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent ,REQUEST_CODE_CAOGAO);
                }
            } else {
                bundle.putInt("feed_id",feed.id);
                bundle.putString("feed_title",feed.title);
                bundle.putString("feed_type",feed.type);
                Intent intent=new Intent(getActivity(),FeedDetailsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_post://去发布
                Bundle bundle=new Bundle();
                bundle.putInt("infotype",1);
                bundle.putInt("srcid",0);
                Intent intent=new Intent(getActivity(),MyPostEditActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_CAOGAO);
                break;

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // The first -1 turns a count into the last visible position, and the second removes the
        // header. Example: with 10 feeds, first 5 and 7 visible, the last position is 11 (the
        // footer), which gives 10 and matches getCount.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
        boolean isAdapterViewAttach=Utils.isAdapterViewAttach(view);
        // Posted on every scroll event to Boolean subscribers such as StorelistFragment, which
        // uses it for DragTopLayout's touch mode.
        EventBus.getDefault().post(isAdapterViewAttach);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page only after scrolling stops with the footer as the last visible row
        // and no request pending.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && mLastItemIndex == mListAdapter.getCount() && !mIsDataLoading) {
            mPage++;
            request();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the editor returns MyPostEditActivity.RESULT_CODE_CAOGAO; other
        // results leave the list as it is.
        if(requestCode ==REQUEST_CODE_CAOGAO && resultCode == MyPostEditActivity.RESULT_CODE_CAOGAO) {
            onRefresh();
        }
    }

    /**
     * A successful post elsewhere reloads the list from page 1.
     */
    public void onEvent(PostSuccessEvent event) {
        onRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
