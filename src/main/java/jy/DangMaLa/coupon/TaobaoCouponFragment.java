/*
 * Shows a paged list of discounted items for one class id given by the hosting tab, using the
 * getDiscountsTaoBao command with explicit page numbers. The load cycle works as follows: the
 * first request goes out when the activity is created, the next page loads when an idle scroll
 * reaches the footer, and pull-to-refresh reloads everything. mIsDataLoading keeps requests from
 * overlapping. Tapping an item opens its detail through the Alibaba trade SDK. A successful
 * payment reports the first paid order through a sendActionLog request whose result is ignored.
 */
package jy.DangMaLa.coupon;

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
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.coupon.bean.TaobaoProduct;
import jy.DangMaLa.coupon.bean.TaobaoProductDoc;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class TaobaoCouponFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, ListView.OnScrollListener, AdapterView.OnItemClickListener, Response.Listener<TaobaoProductDoc>, Response.ErrorListener {

    private ListView listView;

    private SwipeRefreshLayout mRefreshLayout;

    private TaobaoProductListAdapter mTaobaoProductListAdapter;
    /**
     * Class id read from the taoclass_id argument; it stays 0 when the fragment has no arguments.
     */
    private int mTaoclassId;
    private TextView mFootView;
    private boolean mIsDataLoading;

    private int mLastItemIndex;
    /**
     * Sent as the page parameter; it goes up before each scroll-triggered load and resets to 1 on
     * refresh.
     */
    private int mPage = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHideTitle = true;
        Bundle args = getArguments();
        if (args != null) {
            mTaoclassId = args.getInt("taoclass_id");
        }
        mTaobaoProductListAdapter = new TaobaoProductListAdapter(getActivity());
        mFootView = Utils.generateTextView(getActivity(), R.string.loading, 0xff999999, 12.0F);
        mFootView.setBackgroundColor(Color.WHITE);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, dp2px(36)));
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
        // The non-selectable footer sits at position getCount(), which the scroll check compares
        // against.
        listView.addFooterView(mFootView, null, false);
        listView.setAdapter(mTaobaoProductListAdapter);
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
        // Page 1 uses the full-screen loading view; later pages show the footer.
        if (mPage > 1) {
            mFootView.setVisibility(View.VISIBLE);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(mPage));
        params.put("classid", String.valueOf(mTaoclassId));
        Command cmd = new Command("getDiscountsTaoBao", params);
        Map<String, String> requestParams = Utils.getParams(cmd);
        NetworkRequest.getInstance().post("http://api.example/NewApi", requestParams, TaobaoProductDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        // Clears every loading indicator and the flag so another load can start.
        mFootView.setVisibility(View.GONE);
        mIsDataLoading = false;
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);

    }

    @Override
    public void onResponse(TaobaoProductDoc response) {

        if (response != null && response.result != null && response.result.size() > 0) {

            TaobaoProductDoc.NewsTaobaoProductData data = response.result.get(0);
            List<TaobaoProduct> products = data.data;
            // No cursor is kept; the next page is chosen by mPage alone.
            if (products != null && products.size() > 0) {
                mTaobaoProductListAdapter.addData(products);
            } else {
                // An empty page after earlier data means the end was reached, and the footer says
                // so; with no data at all, the footer is hidden.
                if (mTaobaoProductListAdapter.getCount() > 0) {
                    mFootView.setText(R.string.no_more_content);
                } else {
                    mFootView.setVisibility(View.GONE);
                }
            }
        } else {
            if (mTaobaoProductListAdapter.getCount() > 0) {
                mFootView.setText(R.string.no_more_content);
            }
        }
        mIsDataLoading = false;
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final TaobaoProduct product = mTaobaoProductListAdapter.getItem(position);
        // Item type 1 is the default. A siteSrc equal to the literal below switches it to 2 before
        // it is passed to the SDK.
        int itemTypei = 1;//默认1
        if ("天猫".equals(product.siteSrc)) {
            itemTypei = 2;
        }

        TaokeParams taokeParams = new TaokeParams();
        taokeParams.pid = "YOUR_TAOKE_PID";

        // Opens the item detail for taoId, which Long.valueOf parses, so a non-numeric id throws
        // before the SDK is called. The callback reports the payment outcome.
        AlibabaSDK.getService(ItemService.class).showTaokeItemDetailByItemId(getActivity(), new TradeProcessCallback() {
            @Override
            public void onPaySuccess(TradeResult tradeResult) {
                Toast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT).show();
                // Only the first paid order is logged, and nothing is sent when the list is empty.
                if (tradeResult.paySuccessOrders.size() > 0) {
                    sendActionLog(tradeResult.paySuccessOrders.get(0));
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                //如果用户已经支付成功，但是联网确认支付结果失败的错误回调
                if (code == ResultCode.QUERY_ORDER_RESULT_EXCEPTION.code) {
                    Toast.makeText(getActivity(), "确认交易订单失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, null, Long.valueOf(product.taoId), itemTypei, null, taokeParams);

    }

    /**
     * Posts a buy event with the user id, device id and the order number with a taobao_ prefix.
     * The user id falls back to 0 when Config returns -1. Both listeners are empty, so success and
     * failure are ignored.
     */
    public void sendActionLog(Long num) {
        int id = 0;
        if (Config.getUserId(getActivity()) != -1) {
            id = Config.getUserId(getActivity());
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "buy");
        params.put("userid", String.valueOf(id));
        params.put("deviceid", Utils.getDeviceid(getActivity()));
        params.put("data", "taobao_" + num);
        params.put("platform", "android");

        Command cmd = new Command("sendActionLog", params);
        NetworkRequest.getInstance().post("http://api.example/NewApi", Utils.getParams(cmd), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Counts the footer, so with 10 items and the footer visible this is 10.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page only when scrolling stops with the footer as the last visible row
        // and no request pending.
        if (scrollState == SCROLL_STATE_IDLE && mLastItemIndex == mTaobaoProductListAdapter.getCount() && !mIsDataLoading) {
            mPage = mPage + 1;
            request();
        }
    }

    @Override
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);
        mPage = 1;
        // Clearing the adapter before requesting page 1 makes the response rebuild the list
        // instead of appending after old rows.
        mTaobaoProductListAdapter.clear();
        request();
    }

}
