/*
 * Lists the products of one category, ordered by buy count and ten to a page, with pull-to-refresh
 * and scroll-to-bottom paging driven by the footer row and mIsDataLoading. The title bar's right
 * button opens a drop-down menu. Its entries depend on login state, the user's baby state and
 * whether this category is already in the stored to-buy or bought class lists. onMenuItemSelected
 * maps the chosen index back through the same conditions, so it and initDropDownMenu must be
 * changed together. A successful add or remove calls fetchUserInfo, which saves fresh user info
 * for building the next menu.
 */
package jy.DangMaLa.product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.ToBuyActivity;
import jy.DangMaLa.account.UserInfo;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.DropDownMenu;
import jy.DangMaLa.view.OnMenuItemSelectListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @功能描述 : 产品列表页面
 */
public class ProductListActivity extends BaseActivity implements
		Response.Listener<ProductDoc>, Response.ErrorListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, OnMenuItemSelectListener {
	/**
	 * Sent as pagesize with every page request.
	 */
	private static final int PAGE_SIZE = 10;

	private int mCategoryId;
	private String categoryName;
	private TextView mFootView;
	private ProductListAdapter mListAdapter;
	private int mLastItemIndex;
	private boolean mIsDataLoading;
	private int mPage = 1;

	private SwipeRefreshLayout mRefreshLayout;
	/**
	 * Snapshot taken when a logged-in user opens the menu; onMenuItemSelected reads it without
	 * reloading.
	 */
	private UserInfo userInfo;
	/**
	 * Set by initDropDownMenu from the comma-separated lists in userInfo; together with babystate,
	 * these flags decide which menu is shown and what each index means.
	 */
	private boolean isTobuyclass = false;
	private boolean isBuyclass = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_product_list);
		// Registered here and removed in onDestroy; the two calls must stay paired.
		App.addActivity(this);

		setRightViewIcon(R.drawable.ic_add_item);
		Bundle args = getIntent().getExtras();
		// The intent must carry extras; a missing category_id reads as 0, and the name becomes
		// both the title and the analytics dimension.
		mCategoryId = args.getInt("category_id");
		categoryName= args.getString("category_name");
		setTitle(categoryName);

		// Set up refresh layout
		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
		mRefreshLayout.setOnRefreshListener(this);

		mFootView = Utils.generateTextView(this, R.string.loading, 0xFF999999,
				12);
		mFootView.setBackgroundColor(0xFFFFFFFF);
		mFootView.setGravity(Gravity.CENTER);
		mFootView.setLayoutParams(new AbsListView.LayoutParams(-1, dp2px(36)));
		mFootView.setVisibility(View.GONE);

		mListAdapter = new ProductListAdapter(this);

		ListView listView = (ListView) findViewById(R.id.product_list_view);
		listView.addFooterView(mFootView, null, false);
		listView.setOnScrollListener(this);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(this);
		showLoadingView();
		// First page load; the footer stays hidden because mPage is still 1.
		request();
	}

	@Override
	public void onResume() {
		super.onResume();
		mTracker.setScreenName("产品列表");
		// Custom dimension 2 carries the category name with a Class_ prefix.
		mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(2,
				"Class_" + categoryName).build());
	}

	// 添加删除类
	private void addClass(String type, String opt, int successresId,
			int failresId) {
		// Posts manageClassList for this category with the given list type and opt; callers pass
		// "1" with to-buy messages and "2" with bought messages. hideProgress runs on every path.
		// A code of 0 shows the success text and refreshes user info, and another code shows the
		// server's msg. An empty body or unparsable JSON shows the failure text, while an empty
		// result array shows nothing.
		showProgress();
		Map<String, String> params = new HashMap<String, String>();
		params.put("classids", String.valueOf(mCategoryId));
		params.put("type", type);
		params.put("opt", opt);
		params.put("usertoken", Config.getUserToken(this));
		Command cmd = new Command("manageClassList", params);
		Map<String, String> requestParams = Utils.getParams(cmd);
		NetworkRequest.getInstance().post("http://api.example/NewApi",
				requestParams, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						hideProgress();
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject jObject = new JSONObject(response);
								JSONArray jArray = jObject
										.getJSONArray("result");
								if (jArray != null && jArray.length() > 0) {
									JSONObject data = jArray.getJSONObject(0);
									// A missing code reads as -1, so it takes the failure branch
									// with the server's message.
									int code = data.optInt("code", -1);
									if (code == 0) {
										Utils.showToast(ProductListActivity.this,
												successresId);
										// Refreshes the stored tobuyclass and buyclass lists so
										// the next menu reflects this change.
										fetchUserInfo();
									} else {
										Utils.showToast(ProductListActivity.this,
												data.optString("msg"));
									}
								}
							} catch (JSONException e) {
								Utils.showToast(ProductListActivity.this,
										failresId);
							}
						} else {
							Utils.showToast(ProductListActivity.this,
									failresId);
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgress();
						Utils.showToast(ProductListActivity.this, failresId);
					}
				});
	}

	@Override
	public void onRightViewClicked(View v) {
		// Logged-out users get the plain add menu without reading stored user info; any pick from
		// it leads to login() in onMenuItemSelected.
		if (!Config.isLogin(this)) {
			DropDownMenu dropDownMenu = new DropDownMenu(this, getResources()
					.getStringArray(R.array.add_menu_new));
			dropDownMenu.setDropDownMenuListener(this);
			dropDownMenu.showAsDropDown(findViewById(R.id.right_view));
		} else {
			initDropDownMenu();
		}

	}

	// 显示下拉菜单内容
	private void initDropDownMenu() {
		userInfo = Config.getUserInfo(this);

		// 判断是否是待购或是已购
		isTobuyclass = false;
		// Matching is by exact string: with tobuyclass "3,12" and mCategoryId 12, the piece "12"
		// matches and isTobuyclass becomes true, while "112" would not match. Both flags are reset
		// first so a value from an earlier call does not carry over.
		String[] tobuystrarray = userInfo.tobuyclass.split("\\,");
		for (String string : tobuystrarray) {
			if (string.equals("" + mCategoryId)) {
				isTobuyclass = true;
				break;
			}
		}
		isBuyclass = false;
		String[] buystrarray = userInfo.buyclass.split("\\,");
		for (String string : buystrarray) {
			if (string.equals("" + mCategoryId)) {
				isBuyclass = true;
				break;
			}
		}
		// With babystate 0, the menu is chosen in priority order: to-buy removal, bought removal,
		// then the add menu. Babystate 1 only tells bought from not bought, and any other
		// babystate shows no menu.
		if (userInfo.babystate == 0) {
			if (isTobuyclass) {
				DropDownMenu dropDownMenu = new DropDownMenu(this,
						getResources().getStringArray(R.array.add_menu_tobuy));
				dropDownMenu.setDropDownMenuListener(this);
				dropDownMenu.showAsDropDown(findViewById(R.id.right_view));
			} else if (isBuyclass) {
				DropDownMenu dropDownMenu = new DropDownMenu(
						this,
						getResources().getStringArray(R.array.add_menu_canclebuy));
				dropDownMenu.setDropDownMenuListener(this);
				dropDownMenu.showAsDropDown(findViewById(R.id.right_view));
			} else {
				DropDownMenu dropDownMenu = new DropDownMenu(this,
						getResources().getStringArray(R.array.add_menu_new));
				dropDownMenu.setDropDownMenuListener(this);
				dropDownMenu.showAsDropDown(findViewById(R.id.right_view));
			}

		} else if (userInfo.babystate == 1) {
			if (isBuyclass) {
				DropDownMenu dropDownMenu = new DropDownMenu(
						this,
						getResources().getStringArray(R.array.add_menu_canclebuy));
				dropDownMenu.setDropDownMenuListener(this);
				dropDownMenu.showAsDropDown(findViewById(R.id.right_view));
			} else {
				DropDownMenu dropDownMenu = new DropDownMenu(this,
						getResources().getStringArray(R.array.add_menu_buy));
				dropDownMenu.setDropDownMenuListener(this);
				dropDownMenu.showAsDropDown(findViewById(R.id.right_view));
			}

		}
	}

	@Override
	public void onMenuItemSelected(int index) {
		if (!Config.isLogin(this)) {
			login();
		} else {
			// Mirrors initDropDownMenu's branches, so the meaning of an index follows the array
			// that was shown: in the to-buy menu, index 0 removes the category from to-buy and any
			// other index opens the add-to-buy screen.
			if (userInfo.babystate == 0) {
				if (isTobuyclass) {
					if (index == 0) {
						addClass("1", "remove",
								R.string.remove_to_buy_success,
								R.string.remove_to_buy_fail);
					} else {
						goToProductAddToBuy();
					}
				} else if (isBuyclass) {
					// In the bought-removal menu, every index removes the category from the bought
					// list.
					addClass("2", "remove", R.string.remove_bought_success,
							R.string.remove_bought_fail);
				} else {
					if (index == 0) {
						// For index 0 of the add menu, users whose iscreate is 0 are sent to
						// ToBuyActivity instead of having the class added directly.
						if (userInfo.iscreate == 0) {
							Intent intent = new Intent(this,
									ToBuyActivity.class);
							startActivity(intent);
						} else {
							addClass("1", "add", R.string.add_to_buy_success,
									R.string.add_to_buy_fail);
						}
					} else {
						goToProductAddToBuy();
					}
				}
			} else if (userInfo.babystate == 1) {
				// With babystate 1, any index removes the category from bought if present;
				// otherwise it opens the add-to-buy screen.
				if (isBuyclass) {
					addClass("2", "remove", R.string.remove_bought_success,
							R.string.remove_bought_fail);
				} else {
					goToProductAddToBuy();
				}
			}
		}

	}

	// 添加目标类界面
	private void goToProductAddToBuy() {
		Intent intent = new Intent(this, ProductAddToBuyActivity.class);
		Bundle args = new Bundle();
		// Passed as a String, unlike the int category_id this activity receives.
		args.putString("category_id", "" + mCategoryId);
		intent.putExtras(args);
		startActivity(intent);
	}

	private void login() {
		Utils.showToast(this, R.string.login_first);
		Intent login = new Intent(this, LoginActivity.class);
		startActivity(login);
	}

	@Override
	public void onRefresh() {
		NetworkRequest.getInstance().cancelAll(this);
		mRefreshLayout.setRefreshing(true);
		mPage = 1;
		request();
		// request() only posts and its response arrives later, so clearing the adapter here still
		// empties the list before new rows are added.
		mListAdapter.clear();

	}

	private void request() {
		mIsDataLoading = true;
		if (mPage > 1) {
			mFootView.setVisibility(View.VISIBLE);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("classid", String.valueOf(mCategoryId));
		params.put("order", "buycount");
		params.put("pagesize", String.valueOf(PAGE_SIZE));
		params.put("page", String.valueOf(mPage));
		Command cmd = new Command("getProducts", params);

		Map<String, String> requestParams = Utils.getParams(cmd);
		NetworkRequest.getInstance().post("http://api.example/NewApi",
				requestParams, ProductDoc.class, this, this);

	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Undoes the page advance so a later scroll to the bottom asks for the same page again.
		if (mPage > 1) {
			mPage--;
		}
		mFootView.setVisibility(View.GONE);
		mIsDataLoading = false;
		hideLoadingView();
		mRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onResponse(ProductDoc response) {
		if (response != null && response.result != null
				&& response.result.size() > 0) {
			ProductDoc.ProductData productData = response.result.get(0);
			// A null first entry leaves the footer as it is, but the load still ends below.
			if (productData != null) {
				List<Product> productList = productData.data;
				if (productList != null && productList.size() > 0) {
					mListAdapter.addData(productList);
					mFootView.setVisibility(View.GONE);
				} else {
					// An empty page after earlier ones marks the end: the footer stays visible
					// with the no-more text.
					if (mListAdapter.getCount() > 0) {
						mFootView.setText(R.string.no_more_content);
					} else {
						mFootView.setVisibility(View.GONE);
					}
				}
			}

		} else {
			if (mListAdapter.getCount() > 0) {
				mFootView.setText(R.string.no_more_content);
			} else {
				mFootView.setVisibility(View.GONE);
			}
		}

		mIsDataLoading = false;
		hideLoadingView();
		mRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Example: after page 1, the 10 rows put the footer at position 10; with 9 rows
			// starting at 2 visible, 2 + 9 - 1 = 10 equals getCount(), so page 2 is requested
			// unless a load is already running.
			if (mLastItemIndex == mListAdapter.getCount() && !mIsDataLoading) {
				mPage++;
				request();
			}
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mLastItemIndex = (firstVisibleItem + visibleItemCount - 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer is not selectable, so position always indexes a product row.
		Product product = mListAdapter.getItem(position);
		Bundle args = new Bundle();
		args.putInt("product_id", product.id);
		args.putString("product_name", product.name);
		args.putString("product_brandname", product.brand);
		Intent intent = new Intent(this, NewProductDetailsActivity.class);
		intent.putExtras(args);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.popActivityRemove(this);
	}

	// 获取用户信息
	private void fetchUserInfo() {
		// Does nothing when logged out. On code 0 with non-empty data, it parses UserInfo and
		// saves the token, user id and raw JSON; every failure is ignored, leaving the stored info
		// unchanged.
		if (Config.isLogin(this)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("usertoken", Config.getUserToken(this));
			Command cmd = new Command("getUserInfo", params);

			Map<String, String> requestParams = Utils.getParams(cmd);
			NetworkRequest.getInstance().post("http://api.example/NewApi",
					requestParams, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							if (!TextUtils.isEmpty(response)) {
								try {
									JSONObject jObject = new JSONObject(
											response);
									JSONArray jArray = jObject
											.getJSONArray("result");
									if (jArray != null && jArray.length() > 0) {
										JSONObject data = jArray
												.getJSONObject(0);
										int code = data.optInt("code", -1);
										if (code == 0) {
											String json = data.optString("data",
													"");
											if (!TextUtils.isEmpty(json)) {
												Gson gson = new GsonBuilder()
														.create();
												UserInfo userInfo = gson
														.fromJson(json,
																UserInfo.class);
												String token = Config
														.getUserToken(ProductListActivity.this);
												// A locally stored token wins over the one in the
												// payload, and the payload's token is used only when
												// none is stored.
												if (!TextUtils.isEmpty(token)) {
													userInfo.usertoken = token;
												}
												Config.saveToken(
														ProductListActivity.this,
														userInfo.usertoken);
												Config.saveUserId(
														ProductListActivity.this,
														userInfo.id);
												Config.saveUserInfo(
														ProductListActivity.this,
														json);
											}
										}
									}
								} catch (JSONException e) {
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
		}

	}
}
