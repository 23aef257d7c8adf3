/*
 * Shows a discount list that loads in pages keyed by a time cursor. onActivityCreated fires the
 * first request, each response is appended to the adapter and moves the cursor to the last item's
 * itime, and stopping a scroll at the footer asks for the next page. mIsDataLoading blocks
 * overlapping requests, and pull-to-refresh cancels pending requests, resets the cursor and clears
 * the list before reloading. Both callbacks clear the loading view and the refresh spinner.
 */
package jy.DangMaLa.tab;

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
import jy.DangMaLa.news.CouponDetailActivity;
import jy.DangMaLa.news.NewsProduct;
import jy.DangMaLa.news.NewsProductDoc;
import jy.DangMaLa.news.NewsProductListAdapter;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class EcCouponFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        Response.Listener<NewsProductDoc>, Response.ErrorListener {

    private NewsProductListAdapter mNewsProductListAdapter;
    
    /**
     * Counts pages only to decide whether the footer shows; the server request itself is keyed by
     * mItime.
     */
    private int mPage = 1;
    /**
     * An empty string asks for the first page; after each non-empty response it holds the last
     * item's itime.
     */
    private String mItime = "";

    private TextView mFootView;

    private boolean mIsDataLoading;


    private int mLastItemIndex;

    private SwipeRefreshLayout mRefreshLayout;

    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHideTitle = true;
        mNewsProductListAdapter = new NewsProductListAdapter(getActivity());

        // A footer row that shows under the list while later pages load and is reused to say that
        // no more content remains; it starts hidden.
        mFootView = Utils.generateTextView(getActivity(), R.string.loading, 0xff999999, 12);
        mFootView.setBackgroundColor(0xffffffff);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp2px(36)));

        mFootView.setVisibility(View.GONE);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_eccoupon;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) mContentView.findViewById(R.id.ecproduct_list_view);
        listView.setOnItemClickListener(this);
        // The footer is not selectable, so taps on it never reach onItemClick; it sits at position
        // getCount() in the list.
        listView.addFooterView(mFootView, null, false);
        listView.setAdapter(mNewsProductListAdapter);
        listView.setOnScrollListener(this);
        
        mRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoadingView();
        request();
    }

    private void request() {
        mIsDataLoading = true;
        // The first page relies on the full-screen loading view or the refresh spinner instead of
        // the footer.
        if (mPage > 1) {
            mFootView.setVisibility(View.VISIBLE);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("itime", mItime);
        Command cmd = new Command("getDiscounts", params);
        Map<String, String> mapParams = Utils.getParams(cmd);
        
        NetworkRequest.getInstance().post("http://api.example/NewApi", mapParams, NewsProductDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On failure the cursor is left unchanged, so the next request triggered by a scroll asks
        // for the same page again.
        mFootView.setVisibility(View.GONE);
        mIsDataLoading = false;
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(NewsProductDoc response) {
        if (response != null && response.result != null && response.result.size() > 0) {
            NewsProductDoc.NewsProductData productData = response.result.get(0);
            List<NewsProduct> productList = productData.data;
            if (productList != null && productList.size() > 0) {
                // Only a non-empty page moves the cursor, so an empty reply leaves it where it
                // was.
                mItime = productList.get(productList.size() - 1).itime;
                mNewsProductListAdapter.addData(productList);
            } else {
                // An empty page with rows already shown leaves the footer visible with the
                // no-more-content text; with no rows at all, the footer is hidden.
                if (mNewsProductListAdapter.getCount() > 0) {
                    mFootView.setText(R.string.no_more_content);
                } else {
                    mFootView.setVisibility(View.GONE);
                }
            }
        } else {
            // With a missing or empty result and no rows, the footer keeps whatever visibility it
            // already had.
            if (mNewsProductListAdapter.getCount() > 0) {
                mFootView.setText(R.string.no_more_content);
            }
        }

        mIsDataLoading = false;
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer is not selectable, so position always falls inside the adapter's list.
        NewsProduct news = mNewsProductListAdapter.getItem(position);
        
        Intent intent = new Intent();
        intent.setClass(getActivity(), CouponDetailActivity.class);
        intent.putExtra("id", news.id+"");
        intent.putExtra("pricex", news.price);
        intent.putExtra("title", news.title);
        intent.putExtra("pic", news.picurl);
        intent.putExtra("content", news.content);
        intent.putExtra("site", news.site);
        intent.putExtra("gourl", news.gourl);
        startActivity(intent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This is the index of the last visible row. For example, first 5 and 6 visible gives 10;
        // with 10 products the footer is at position 10, which matches getCount().
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Loading only when the list has come to rest on the footer, with no request in
            // flight, limits each scroll to one page.
            if (mLastItemIndex == mNewsProductListAdapter.getCount() && !mIsDataLoading) {
                mPage++;
                request();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Asks NetworkRequest to drop this fragment's pending requests first, so a late page
        // cannot append itself to the list cleared below.
        NetworkRequest.getInstance().cancelAll(this);
        mRefreshLayout.setRefreshing(true);
        mPage = 1;
        mItime = "";
        mNewsProductListAdapter.clear();
        request();
    }

}
