/*
 * Shows an endlessly scrolling list of discounted products fetched with the getDiscounts command.
 * onActivityCreated sends the first request. Each response appends its products to the adapter and
 * keeps the last product's itime as a cursor for the next request, so paging follows that cursor,
 * not a page number. Stopping a scroll with the footer in view asks for the next batch, and
 * pull-to-refresh clears the list and the cursor before asking again. request, both callbacks and
 * the scroll handler share mIsDataLoading so that only one load runs at a time.
 */
package jy.DangMaLa.coupon;

import android.content.Intent;
import android.graphics.Color;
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
import jy.DangMaLa.coupon.bean.EcProduct;
import jy.DangMaLa.coupon.bean.EcProductDoc;
import jy.DangMaLa.news.CouponDetailActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class EcCouponFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, ListView.OnScrollListener, AdapterView.OnItemClickListener, Response.Listener<EcProductDoc>, Response.ErrorListener {

    private ListView listView;

    private SwipeRefreshLayout mRefreshLayout;

    private EcProductListAdapter mEcProductListAdapter;

    private TextView mFootView;
    /**
     * Set by request() and cleared by either callback; while it is true, scrolling cannot start
     * another load.
     */
    private boolean mIsDataLoading;

    private int mLastItemIndex;
    /**
     * Counts loaded batches. Here it only decides whether the footer shows, because the request
     * sends mItime, not a page number.
     */
    private int mPage = 1;
    /**
     * Cursor taken from the last product received; the initial value asks for the first batch.
     */
    private String mItime = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHideTitle = true;
        mEcProductListAdapter = new EcProductListAdapter(getActivity());
        // The footer is built here, before initView, because initView attaches it to the list. It
        // stays hidden until a second or later batch is loading.
        mFootView = Utils.generateTextView(getActivity(), R.string.loading, 0xff999999, 12.0F);
        mFootView.setBackgroundColor(Color.WHITE);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, dp2px(36)));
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
        // Added as non-selectable, so taps on it never reach onItemClick. It sits at list position
        // getCount(), which the scroll check relies on.
        listView.addFooterView(mFootView, null, false);
        listView.setAdapter(mEcProductListAdapter);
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
        // The first batch uses the full-screen loading view instead of the footer.
        if (mPage > 1) {
            mFootView.setVisibility(View.VISIBLE);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("itime", mItime);
        Command cmd = new Command("getDiscounts", params);
        Map<String, String> requestParams = Utils.getParams(cmd);
        NetworkRequest.getInstance().post("http://api.example/NewApi", requestParams, EcProductDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        // Clears every loading indicator and the flag, so a later scroll or refresh can try again.
        mFootView.setVisibility(View.GONE);
        mIsDataLoading = false;
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);

    }

    @Override
    public void onResponse(EcProductDoc response) {

        if (response != null && response.result != null && response.result.size() > 0) {

            EcProductDoc.NewsProductData data = response.result.get(0);
            List<EcProduct> products = data.data;
            if (products != null && products.size() > 0) {
                // Only the first result group is read. Its last product's itime becomes the cursor
                // for the next request.
                mItime = products.get(products.size() - 1).itime;
                mEcProductListAdapter.addData(products);
            } else {
                // An empty batch after earlier data marks the end of the list; when nothing has
                // loaded at all, the footer is just hidden.
                if (mEcProductListAdapter.getCount() > 0) {
                    mFootView.setText(R.string.no_more_content);
                } else {
                    mFootView.setVisibility(View.GONE);
                }
            }
        } else {
            if (mEcProductListAdapter.getCount() > 0) {
                mFootView.setText(R.string.no_more_content);
            }
        }
        mIsDataLoading = false;
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EcProduct product = mEcProductListAdapter.getItem(position);
        Intent intent = new Intent();
        intent.setClass(getActivity(), CouponDetailActivity.class);
        intent.putExtra("id", "" + product.id);
        intent.putExtra("pricex", product.price);
        intent.putExtra("title", product.title);
        intent.putExtra("pic", product.picurl);
        intent.putExtra("content", product.content);
        intent.putExtra("site", product.site);
        intent.putExtra("gourl", product.gourl);
        startActivity(intent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Index of the last visible row, counting the footer. With 20 products and the footer on
        // screen, this becomes 20.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when scrolling stops, the footer is the last visible row (mLastItemIndex
        // equals the product count) and no request is pending.
        if (scrollState == SCROLL_STATE_IDLE && mLastItemIndex == mEcProductListAdapter.getCount() && !mIsDataLoading) {
            mPage = mPage + 1;
            request();
        }
    }

    @Override
    public void onRefresh() {
        // Clearing both the cursor and the adapter makes the next response start a fresh list
        // instead of appending.
        mRefreshLayout.setRefreshing(true);
        mPage = 1;
        mItime = "";
        mEcProductListAdapter.clear();
        request();
    }

}
