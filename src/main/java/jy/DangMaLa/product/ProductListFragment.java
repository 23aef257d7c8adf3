/*
 * Shows a paged, pull-to-refresh list of products for one category or one search keyword, ordered
 * by buy count. request() posts getProducts for mPage, and this fragment receives either the
 * parsed ProductDoc or the error; each page is appended to the adapter. Scrolling to the footer
 * while idle advances mPage and requests again, and mIsDataLoading blocks overlapping loads. A
 * pull on either refresh layout resets to page 1 and clears the list. Each non-empty page posts
 * ProductSizeEvent with the server's total so the host can label its tab.
 */
package jy.DangMaLa.product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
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
import de.greenrobot.event.EventBus;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 商品列表
 */
public class ProductListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        Response.Listener<ProductDoc>, Response.ErrorListener {

    private static final int PAGE_SIZE = 10;

    /**
     * One-based page number; it is incremented before a load-more request and rolled back when
     * that request fails.
     */
    private int mPage = 1;
    private ListView listView;
    private int mCategoryId;
    /**
     * Index of the last visible row, footer included, saved by onScroll for the idle check.
     */
    private int mLastItemIndex;
    /**
     * True from request() until a response or error arrives, so scrolling cannot start a second
     * page request while one is pending.
     */
    private boolean mIsDataLoading;
    private NewProductListAdapter mListAdapter;

    private TextView mFootView;
    private String searchString;// 搜索字符串
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Wraps the empty-state view; the code shows only one of the two layouts at a time, and both
     * use this fragment as refresh listener.
     */
    private SwipeRefreshLayout mRefreshLayoutEmpty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHideTitle = true;
        mListAdapter = new NewProductListAdapter(getActivity());
        // Built once here; it is shown only while later pages load or to display the no-more text.
        mFootView = Utils.generateTextView(getActivity(), R.string.loading, 0xff999999, 12);
        mFootView.setBackgroundColor(0xffffffff);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(36)));
        mFootView.setVisibility(View.GONE);
        // The host's adapter supplies either searchkey or category_id; with only searchkey
        // present, mCategoryId is 0 and request() does not send it.
        mCategoryId = getArguments().getInt("category_id");
        searchString = getArguments().getString("searchkey");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_product_list;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 产品列表
        listView = (ListView) mContentView.findViewById(R.id.product_list_view);
        listView.setOnItemClickListener(this);
        // Added as non-selectable and before setAdapter, so item clicks never land on it and older
        // ListView versions accept it.
        listView.addFooterView(mFootView, null, false);
        listView.setAdapter(mListAdapter);
        listView.setOnScrollListener(this);

        // SwipeRefreshLayout
        mRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);

        mRefreshLayoutEmpty = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout_empty);
        mRefreshLayoutEmpty.setOnRefreshListener(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoadingView();
        // The first page loads under the full-screen loading view, which onResponse hides.
        request();

    }

    private void request() {
        mIsDataLoading = true;
        // The footer appears only for later pages; page 1 relies on the loading view or the
        // refresh spinner.
        if (mPage > 1) {
            mFootView.setVisibility(View.VISIBLE);
        }
        Map<String, String> params = new HashMap<String, String>();
        // The search key takes precedence over the category id.
        if (!TextUtils.isEmpty(searchString)) {
            params.put("searchkey", String.valueOf(searchString));
        } else {
            params.put("classid", String.valueOf(mCategoryId));
        }
        params.put("order", "buycount");
        params.put("pagesize", String.valueOf(PAGE_SIZE));
        params.put("page", String.valueOf(mPage));
        Command command = new Command("getProducts", params);
        Map<String, String> requestBody = Utils.getParams(command);
        NetworkRequest.getInstance().post("http://api.example/NewApi", requestBody, ProductDoc.class, this, this);
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        setError();
        // Example: if a page 3 load fails, mPage goes back to 2, and the next idle scroll at the
        // bottom requests page 3 again; page 1 is never decremented.
        if (mPage > 1) {
            mPage--;
        }
        mFootView.setVisibility(View.GONE);
        mIsDataLoading = false;
        mRefreshLayout.setRefreshing(false);
        mRefreshLayoutEmpty.setRefreshing(false);
    }

    @Override
    public void onResponse(ProductDoc response) {

        // Only result[0] is read, and its data is appended rather than replacing the list, because
        // onRefresh clears the adapter before page 1.
        if (response != null && response.result != null && response.result.size() > 0) {
            ProductDoc.ProductData productData = response.result.get(0);
            if (productData != null) {
                List<Product> productList = productData.data;

                if (productList != null && productList.size() > 0) {
                    // 添加更多数据
                    mListAdapter.addData(productList);
                    mFootView.setVisibility(View.GONE);
                    mRefreshLayout.setVisibility(View.VISIBLE);
                    mRefreshLayoutEmpty.setVisibility(View.GONE);
                    ProductSizeEvent event = new ProductSizeEvent(productData.total);
                    EventBus.getDefault().post(event);
                } else {
                    // An empty page after earlier data marks the end: the footer text changes and
                    // stays visible. With no data at all, the empty layout is shown instead.
                    if (mListAdapter.getCount() > 0) {
                        mRefreshLayout.setVisibility(View.VISIBLE);
                        mRefreshLayoutEmpty.setVisibility(View.GONE);
                        mFootView.setText(R.string.no_more_content);
                    } else {
                        mFootView.setVisibility(View.GONE);
                        mRefreshLayout.setVisibility(View.GONE);
                        mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            if (mListAdapter.getCount() > 0) {
                mFootView.setText(R.string.no_more_content);
                mRefreshLayout.setVisibility(View.VISIBLE);
                mRefreshLayoutEmpty.setVisibility(View.GONE);
            } else {
                mFootView.setVisibility(View.GONE);
                mRefreshLayout.setVisibility(View.GONE);
                mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
            }
        }
        // Runs for every parsed response so that scrolling can trigger the next page.
        mIsDataLoading = false;
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
        mRefreshLayoutEmpty.setRefreshing(false);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position maps straight to the adapter because there is no header and the footer
        // cannot be clicked.
        Product mProduct = mListAdapter.getItem(i);
        Bundle mBundle = new Bundle();
        mBundle.putInt("product_id", mProduct.id);
        mBundle.putString("product_name", mProduct.name);
        mBundle.putString("product_brandname", mProduct.brand);

        Intent mIntent = new Intent(getActivity(), NewProductDetailsActivity.class);
        mIntent.putExtras(mBundle);
        startActivity(mIntent);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItemIndex, int visibleItemCount, int totalItemCount) {
        // Example: 5 as the first visible row with 6 rows visible gives 10; with 10 products the
        // footer sits at index 10, which equals getCount() in onScrollStateChanged.
        mLastItemIndex = firstVisibleItemIndex + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Loads more only after scrolling stops with the footer as the last visible row and no
        // request pending.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mLastItemIndex == mListAdapter.getCount() && !mIsDataLoading) {
            mPage++;
            request();
        }
    }

    @Override
    public void onRefresh() {
        // Asks NetworkRequest to cancel this fragment's requests before the adapter is cleared, so
        // an older page is not appended to the fresh list.
        NetworkRequest.getInstance().cancelAll(this);
        mRefreshLayout.setRefreshing(true);
        // Both spinners are set because either layout may be the one that was pulled.
        mRefreshLayoutEmpty.setRefreshing(true);
        mPage = 1;
        mFootView.setVisibility(View.GONE);
        mListAdapter.clear();
        request();
    }
}
