/*
 * Shows a list of Taobao and Tmall deals that loads in pages keyed by page number. The first
 * request runs in onActivityCreated, stopping a scroll at the footer asks for page mPage+1, and
 * each reply is appended through the adapter. A failed page rolls mPage back, so the same page is
 * requested again. Tapping a row opens the item through the Alibaba trade SDK's Taoke detail page
 * and shows the trade outcome in a toast. Pull-to-refresh cancels pending requests, resets to page
 * 1 and clears the list.
 */
package jy.DangMaLa.tab;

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
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.trade.ItemService;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.model.TradeResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.news.NewsTaobaoProduct;
import jy.DangMaLa.news.NewsTaobaoProductDoc;
import jy.DangMaLa.news.NewsTaobaoProductListAdapter;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class TaobaoCouponFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        Response.Listener<NewsTaobaoProductDoc>, Response.ErrorListener {

    private NewsTaobaoProductListAdapter mNewsTaobaoProductListAdapter;
    
    /**
     * The 1-based page number sent to the server; it also decides whether the footer shows.
     */
    private int mPage = 1;

    private TextView mFootView;

    /**
     * True from request() until either callback runs; it blocks a second load triggered by
     * scrolling.
     */
    private boolean mIsDataLoading;


    private int mLastItemIndex;

    private SwipeRefreshLayout mRefreshLayout;

    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHideTitle = true;
        mNewsTaobaoProductListAdapter = new NewsTaobaoProductListAdapter(getActivity());

        mFootView = Utils.generateTextView(getActivity(), R.string.loading, 0xff999999, 12);
        mFootView.setBackgroundColor(0xffffffff);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp2px(36)));

        mFootView.setVisibility(View.GONE);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_taobaocoupon;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) mContentView.findViewById(R.id.taobaoproduct_list_view);
        listView.setOnItemClickListener(this);
        // The footer is not selectable, so it never reaches onItemClick; it sits at position
        // getCount().
        listView.addFooterView(mFootView, null, false);
        listView.setAdapter(mNewsTaobaoProductListAdapter);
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
        // Page 1 relies on the loading view or the refresh spinner instead of the footer.
        if (mPage > 1) {
            mFootView.setVisibility(View.VISIBLE);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(mPage));
        Command cmd = new Command("getDiscountsTaoBao", params);
        Map<String, String> mapParams = Utils.getParams(cmd);
        
        NetworkRequest.getInstance().post("http://api.example/NewApi", mapParams, NewsTaobaoProductDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Undoes the increment from onScrollStateChanged. For example, if page 3 fails, mPage
        // returns to 2 and the next scroll asks for 3 again; page 1 is never lowered.
        if (mPage > 1) {
            mPage--;
        }
        mFootView.setVisibility(View.GONE);
        mIsDataLoading = false;
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(NewsTaobaoProductDoc response) {
        if (response != null && response.result != null && response.result.size() > 0) {
            NewsTaobaoProductDoc.NewsTaobaoProductData productData = response.result.get(0);
            List<NewsTaobaoProduct> productList = productData.data;
            if (productList != null && productList.size() > 0) {
                mNewsTaobaoProductListAdapter.addData(productList);
            } else {
                // An empty page after earlier rows marks the end: the footer stays visible with
                // the no-more-content text. With no rows at all, the footer is hidden.
                if (mNewsTaobaoProductListAdapter.getCount() > 0) {
                    mFootView.setText(R.string.no_more_content);
                } else {
                    mFootView.setVisibility(View.GONE);
                }
            }
        } else {
            // With a missing or empty result and no rows, the footer keeps its current state.
            if (mNewsTaobaoProductListAdapter.getCount() > 0) {
                mFootView.setText(R.string.no_more_content);
            }
        }

        mIsDataLoading = false;
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NewsTaobaoProduct news = mNewsTaobaoProductListAdapter.getItem(position);
        // item type: 1 for Taobao, 2 for Tmall
        int cid = 1;
        // Only rows whose siteSrc equals this exact string open as item type 2; every other value,
        // including a null siteSrc, stays 1.
        if ("天猫".equals(news.siteSrc)) {
            cid = 2;
        }
        TaokeParams taokeParams = new TaokeParams();
        taokeParams.pid = "YOUR_TAOKE_PID";
        // Opens the item detail through the SDK, and the callback only shows toasts. taoId is
        // parsed with Long.valueOf, which throws NumberFormatException if it is null or not a
        // decimal integer.
        AlibabaSDK.getService(ItemService.class).showTaokeItemDetailByItemId(getActivity(), new TradeProcessCallback() {
            @Override
            public void onPaySuccess(TradeResult tradeResult) {
                //支付成功后，会回调此函数
                Toast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onFailure(int code, String msg) {
                //支付失败后，会回调此函数
                if (code == ResultCode.QUERY_ORDER_RESULT_EXCEPTION.code) {
                    Toast.makeText(getActivity(), "确认交易订单失败", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "交易取消", Toast.LENGTH_SHORT).show();
                }
            }
        }, null, Long.valueOf(news.taoId), cid, null, taokeParams);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, first 15 and 6 visible gives 20, which matches getCount() for 20 products,
        // with the footer at position 20.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Loads only when the list comes to rest on the footer with no request pending, so
            // each fling asks for at most one page.
            if (mLastItemIndex == mNewsTaobaoProductListAdapter.getCount() && !mIsDataLoading) {
                mPage++;
                request();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Asks NetworkRequest to drop this fragment's pending requests, so a late page cannot
        // append itself to the list cleared below.
        NetworkRequest.getInstance().cancelAll(this);
        mRefreshLayout.setRefreshing(true);
        mPage = 1;
        mNewsTaobaoProductListAdapter.clear();
        request();
    }

}
