/*
 * Lists the products of one category, ten per page ordered by buycount, so the user can pick one
 * and go on to ProductAddActivity with its details. onCreate builds a footer that holds a loading
 * label and an end-of-list label, wires up the list and the keyword box, then fires the first
 * request. request posts a getProducts command with the current page and search key. onResponse
 * appends the results and sets mNoMore when a page is short or empty, while onErrorResponse rolls
 * the page back. Scrolling to the footer while idle, not loading and not exhausted raises mPage
 * and requests again, and a new keyword resets the page and clears the list first.
 */
package jy.DangMaLa.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 选择已买商品
 */
public class ProductAddToBuyActivity extends BaseActivity
		implements
			Response.Listener<ProductDoc>,
			Response.ErrorListener,
			OnItemClickListener, OnScrollListener, OnClickListener {
	private ProductListAdapter mListAdapter;
	private ListView listView;
	private EditText metkeyword;
	public static ProductAddToBuyActivity instence;
	public static final String CATEGORY_ID = "category_id";	
    private String mCategoryId;
    private LinearLayout ll;
	private TextView tv;
	private TextView mFootView;
	private static final int PAGE_SIZE = 10;
	/**
	 * One-based page number sent as "page". Only onScrollStateChanged raises it, and a new search
	 * resets it to 1.
	 */
	private int mPage = 1;
	/**
	 * Search key sent with every request. It starts empty so the first load is unfiltered, and the
	 * Enter handler compares it with the box text to decide whether a new search is needed.
	 */
	private String searchString="";
	private int mLastItemIndex;
	/**
	 * True from request until either callback fires, so the scroll listener can't start a second
	 * page while one is in flight.
	 */
	private boolean mLoading;
	/**
	 * Set once a page comes back with fewer than PAGE_SIZE items or none. Only a new search clears
	 * it, and while it is set no further pages are requested.
	 */
	private boolean mNoMore;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_add_to_buy);
		App.addActivity(this);
		this.setTitle(this.getResources().getString(R.string.search_product_title));
		instence = this;
		
		// The launching intent must carry CATEGORY_ID in its extras, because getExtras() is
		// dereferenced directly; the id then goes out as classid on every request.
		mCategoryId = getIntent().getExtras().getString(CATEGORY_ID);
		
		mFootView = Utils.generateTextView(this, R.string.loading, 0xff999999, 12);			
		mFootView.setGravity(Gravity.CENTER);
		mFootView.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT , dp2px(36)));
		// Footer container: mFootView shows while a later page loads, and tv shows once the list
		// ends or a request fails. The whole footer starts hidden, and clicking it opens
		// ProductAddActivity without a product.
		ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundResource(R.drawable.hightlight_bkg);
		ll.setOnClickListener(this);
		tv = Utils.generateTextView(this, R.string.search_product_fooder, 0xff999999, 15);			
		tv.setGravity(Gravity.CENTER);
		tv.setVisibility(View.GONE);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		int paddingtop = Utils.dp2px(this, 30);
		layoutParams.setMargins(0, paddingtop, 0, paddingtop);
		ll.addView(mFootView);
		ll.addView(tv, layoutParams);
		ll.setVisibility(View.GONE);
		mListAdapter = new ProductListAdapter(this);
		listView = (ListView) findViewById(R.id.product_list_view);
		// The footer is added before setAdapter, which older platform versions require, and is
		// marked unselectable so taps reach ll's own click listener rather than onItemClick.
		listView.addFooterView(ll,null, false);
		listView.setAdapter(mListAdapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		
		//进行搜索操作的时候调用处理方法
		 metkeyword = (EditText) findViewById(R.id.et_keyword);
		 metkeyword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode
                         && event.getAction() == KeyEvent.ACTION_DOWN) {
						// Pressing Enter with unchanged text only hides the keyboard, so repeating
						// a search doesn't reload the same results.
						if (searchString.equals(metkeyword.getText().toString().trim())) {
							InputMethodManager imm = (InputMethodManager) ProductAddToBuyActivity.this
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(metkeyword.getWindowToken(),
									0);
						} else {
							searchString = metkeyword.getText().toString()
									.trim();
							// An emptied box still overwrites searchString but starts no request,
							// so the current list stays until the next nonempty search.
							if (!TextUtils.isEmpty(searchString)) {
								
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
								if (imm.isActive()) {   
									metkeyword.requestFocus();
								imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
								}
								// A new search restarts at page one with the end flag cleared and
								// the adapter emptied, so the new results aren't appended after
								// the old ones.
								mPage = 1;
								mNoMore = false;
								 mListAdapter.clearList();
								request();
							}
						}
					// Returning true consumes Enter so the EditText doesn't also handle it.
					return true;
				}
				return false;
			}
		});

		
		
		
		
		showLoadingView();
		request();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mTracker.setScreenName("选择已买商品");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	
	
	private void request() {
		
		// Only later pages show the footer's loading label; the first load in onCreate uses
		// showLoadingView instead.
		if(mPage>1){
			ll.setVisibility(View.VISIBLE);
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("classid", String.valueOf(mCategoryId));
		params.put("order", "buycount");
		params.put("pagesize", String.valueOf(PAGE_SIZE));
		params.put("page", String.valueOf(mPage));
		params.put("searchkey", searchString);
		Command cmd = new Command("getProducts", params);
		mLoading = true;
		NetworkRequest.getInstance().post("http://shop.example/NewApi", Utils.getParams(cmd),ProductDoc.class, this, this);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Rolling mPage back makes the next scroll to the bottom retry the failed page. For
		// example, a failure on page 3 leaves mPage at 2, and the next scroll raises it to 3
		// again; mNoMore stays false, so the retry is allowed.
		mLoading = false;
		if (mPage > 1) {
			mPage--;
		}
		hideLoadingView();
		ll.setVisibility(View.VISIBLE);
		mFootView.setVisibility(View.GONE);
		tv.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResponse(ProductDoc response) {
		mLoading = false;
		// Only the first ProductData in result is read, and its data list holds this page's
		// products.
		if (response != null && response.result != null && response.result.size() > 0) {
			ProductDoc.ProductData data = response.result.get(0);
			if (data != null) {
				List<Product> productList = data.data;
				if (productList != null && productList.size() > 0) {
					mListAdapter.addData(productList);
					// A short page ends the list. With PAGE_SIZE 10, a page of 7 sets mNoMore and
					// swaps the footer to tv, while a full page of 10 hides the footer until the
					// next scroll.
					if(productList.size()<PAGE_SIZE){
						mNoMore = true;
						ll.setVisibility(View.VISIBLE);
						mFootView.setVisibility(View.GONE);
						tv.setVisibility(View.VISIBLE);
					}else{
						ll.setVisibility(View.GONE);
					}
				} else {
					mNoMore = true;
					if(mListAdapter.getCount() > 0){
						ll.setVisibility(View.VISIBLE);
						mFootView.setVisibility(View.GONE);
						tv.setVisibility(View.VISIBLE);
					}else{
						ll.setVisibility(View.VISIBLE);
						mFootView.setVisibility(View.GONE);
						tv.setVisibility(View.VISIBLE);
					}
					
				}
			}
		} else {
			// A null or empty result also counts as the end, and the footer then shows tv whether
			// or not earlier pages filled the list.
			mNoMore = true;
			if (mListAdapter.getCount() > 0) {
				ll.setVisibility(View.VISIBLE);
				mFootView.setVisibility(View.GONE);
				tv.setVisibility(View.VISIBLE);
			}else{
				ll.setVisibility(View.VISIBLE);
				mFootView.setVisibility(View.GONE);
				tv.setVisibility(View.VISIBLE);
			}
		}
		hideLoadingView();
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int postion,
			long id) {
		Product product = mListAdapter.getItem(postion);
		Bundle bundle = new Bundle();
		bundle.putInt("product_id", product.id);
		bundle.putString("product_image", product.icon);
		String brandName = product.brand;
		// Falls back to brandEN when brand is empty, so the next screen gets a brand name whenever
		// either one is set.
		if (TextUtils.isEmpty(brandName)) {
			brandName = product.brandEN;
		}
		bundle.putString("product_brand",brandName); 
		bundle.putString("product_name", product.name);
		bundle.putString("product_classid", mCategoryId);
		Intent intent = new Intent(this, ProductAddActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动到底部时加载下一页
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE  && view.getLastVisiblePosition() == view.getCount()-1
				&& !mLoading && !mNoMore) {
			mPage++;
			request();
		}
	}
	@Override
	public void onClick(View view) {
		Bundle bundle = new Bundle();
		// Only the category id goes along, unlike onItemClick, which also passes the product's id,
		// image, brand and name.
		bundle.putString("product_classid", mCategoryId);
		Intent intent = new Intent(this, ProductAddActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.popActivityRemove(this);
	}
	
	
}
