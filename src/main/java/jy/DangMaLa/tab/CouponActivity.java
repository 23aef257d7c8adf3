/*
 * Shows a pull-to-refresh list of discounted products fetched page by page from a remote API, and
 * opens a detail screen when a product is tapped. request posts a getDiscounts command carrying
 * the itime of the last item received. onResponse appends the returned items and advances that
 * cursor, while onErrorResponse just ends the loading state. Scroll callbacks detect when the
 * footer row comes into view and ask for the next page, guarded by mIsDataLoading so scrolling
 * does not start a second request while one is pending. Refresh resets the cursor and the adapter
 * before requesting from the start.
 */
package jy.DangMaLa.tab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.coupon.EcProductListAdapter;
import jy.DangMaLa.coupon.bean.EcProduct;
import jy.DangMaLa.coupon.bean.EcProductDoc;
import jy.DangMaLa.news.CouponDetailActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class CouponActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, Response.Listener<EcProductDoc>,
        Response.ErrorListener {

    private ListView listView;
    private TextView textView;
    private EcProductListAdapter mEcProductListAdapter;
    private TextView mFootView;
    /**
     * Adapter index of the last visible row, adjusted for the header; it equals the item count
     * exactly when the footer is visible.
     */
    private int mLastItemIndex;
    private boolean mIsDataLoading;
    private SwipeRefreshLayout mRefreshLayout;
    
    /**
     * Only decides whether the footer shows during a request; paging itself is driven by mItime.
     */
    private int mPage = 1;
    /**
     * Empty on the first load and after refresh; otherwise the itime of the last product received,
     * sent as the cursor for the next page.
     */
    private String mItime = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);

        mEcProductListAdapter = new EcProductListAdapter(this);

        textView = Utils.generateTextView(this, R.string.todaydiscount, R.color.second_content_color, 14);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.todaydiscount, 0, 0, 0);
        textView.setCompoundDrawablePadding(dp2px(8));
        textView.setPadding(dp2px(10), dp2px(7), 0, dp2px(5));
        // The header shows today's discount count from the stored buy source, or 0 when none is
        // stored.
        if(Config.getBuySource(this)!=null){
            textView.setText(String.format(getString(R.string.todaydiscount), Config.getBuySource(this).todayDiscount));
        }else {
            textView.setText(String.format(getString(R.string.todaydiscount), 0));
        }
        textView.setBackgroundResource(R.color.background);

        mFootView = Utils.generateTextView(this, R.string.loading, 0xFF999999, 12);
        mFootView.setBackgroundColor(0xFFFFFFFF);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp2px(36)));
        mFootView.setVisibility(View.GONE);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);
        listView = (ListView) findViewById(R.id.copuon_list_view);
        // Header and footer are added as non-selectable, and the header shifts list positions by
        // one, which onItemClick and onScroll account for.
        listView.addHeaderView(textView, null, false);
        listView.addFooterView(mFootView, null, false);
        listView.setAdapter(mEcProductListAdapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        setTitle(R.string.rank);
        showLoadingView(); 
        request();
    }
    @Override
	public void onResume() {
		super.onResume();
		mTracker.setScreenName("今日特惠");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());  
	}
    private void request() {
    	mIsDataLoading = true;
    	// The first page relies on the full-screen loading view instead of the footer.
    	if (mPage > 1) {
			mFootView.setVisibility(View.VISIBLE);
		}
    	
    	Map<String, String> dataMap = new HashMap<String, String>();
    	dataMap.put("itime", mItime);
    	Command cmd = new Command("getDiscounts", dataMap);
    	Map<String, String> params = Utils.getParams(cmd);
    	
    	String url = "http://shop.example/NewApi";
    	NetworkRequest.getInstance().post(url, params, EcProductDoc.class, this, this);
    }

	@Override
	public void onErrorResponse(VolleyError error) {
		mFootView.setVisibility(View.GONE);
		mIsDataLoading = false;
		hideLoadingView();
		mRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onResponse(EcProductDoc response) {
		// Only the first entry of result is read.
		if (response != null && response.result != null && response.result.size() > 0) {
    		EcProductDoc.NewsProductData productData = response.result.get(0);
    		List<EcProduct> data = productData.data;
    		if (data != null && data.size() > 0) {
    			// For example, if the last of 20 items has itime T, the next request sends itime
    			// T.
    			mItime = data.get(data.size() - 1).itime;
    			mEcProductListAdapter.addData(data);
			} else {
				if (mEcProductListAdapter.getCount() > 0) {
					//共下载完所有数据，页脚显示没有更多内容
					mFootView.setText(R.string.no_more_content);
				} else {
					// An empty first page leaves nothing to announce, so the footer is hidden.
					mFootView.setVisibility(View.GONE);
				}
			}
		} else {
			//服务器异常或者没有数据返回，页脚显示没有更多内容
			if (mEcProductListAdapter.getCount() > 0) {
				mFootView.setText(R.string.no_more_content);
			} 
		}
		
		// Runs after every successful response, so a later scroll can trigger another page.
		mIsDataLoading = false;
		hideLoadingView();
		mRefreshLayout.setRefreshing(false);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		 // Position 0 is the header; subtracting one maps list positions to adapter items.
		 if(position!=0){  
	            EcProduct ecProduct = mEcProductListAdapter.getItem(position-1);  
	            Intent intent=new Intent();  
	            intent.setClass(this, CouponDetailActivity.class);  
	            intent.putExtra("id", ecProduct.id + "");  
	            intent.putExtra("pricex", ecProduct.price);  
	            intent.putExtra("title", ecProduct.title);  
	            intent.putExtra("pic", ecProduct.picurl);  
	            intent.putExtra("content", ecProduct.content);  
	            intent.putExtra("site", ecProduct.site);  
	            intent.putExtra("gourl", ecProduct.gourl);
	            startActivity(intent);  
	        }  
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// One is subtracted to get the last visible index and one for the header. With 20 items
		// the footer is list position 21, so showing rows 12 to 21 gives 12 + 10 - 2 = 20, which
		// matches the count.
		mLastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page only when scrolling stops with the footer in view and no request
		// pending.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && mLastItemIndex == mEcProductListAdapter.getCount()
                && !mIsDataLoading) {
        	mPage += 1;
        	request();
        }
	}
	
	@Override
	public void onRefresh() {
		// Dropping pending requests first keeps a response from the old paging state from being
		// appended after the clear.
		NetworkRequest.getInstance().cancelAll(this);
		mRefreshLayout.setRefreshing(true);
		mPage = 1;
		mItime = "";
		mEcProductListAdapter.clear();
		request();
	}
}
