/*
 * Shows the signed-in user's bought items grouped by class, loaded with a "getBuyList" command and
 * flattened into one list in which synthetic rows with id -1 act as class headers. Swiping to
 * refresh, returning from the review screen and a ProductAddSelsetEvent all re-run the same
 * request, and each response replaces the whole list. The right title button flips the shared edit
 * flag, which the adapter reads on every bind to show add-class and delete controls. Delete clicks
 * store ids in selectClassId/selectProductId before removeClass or removeProduct sends them. A
 * successful removal drops the row locally and re-fetches user info, which is broadcast as a
 * UserInfoChangeEvent.
 */
package jy.DangMaLa.userinfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.UserInfo;
import jy.DangMaLa.account.UserInfoChangeEvent;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.find.Category;
import jy.DangMaLa.find.CategoryGroup;
import jy.DangMaLa.product.ClassSelectDialog;
import jy.DangMaLa.product.ProductAddToBuyActivity;
import jy.DangMaLa.stocklist.bean.BuyDoc;
import jy.DangMaLa.stocklist.bean.BuyInfo;
import jy.DangMaLa.stocklist.bean.ProductInfo;
import jy.DangMaLa.stocklist.view.RatingView;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.OnClassMenuItemSelectListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every listener itself, so the activity is passed as the Volley listener and error
 * listener for the list request, the list's click and refresh listener, and the menu listener
 * handed to ClassSelectDialog.
 */
public class BuyActivity extends BaseActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, Response.ErrorListener, Response.Listener<BuyDoc>, OnClassMenuItemSelectListener {
	/**
	 * One layout wraps the list and the other wraps the empty placeholder; onResponse keeps
	 * exactly one visible, so both are always stopped or started together and whichever is shown
	 * displays the spinner.
	 */
	private SwipeRefreshLayout mRefreshLayout, mRefreshLayoutEmpty;
	private BuyListAdapter mListAdapter;
	/**
	 * Read by onItemClick and by the adapter on every getView; only onRightViewClicked changes it.
	 */
	private Boolean edit = false;
	/**
	 * Any result for this request code triggers a refresh, whatever the resultCode.
	 */
	public static final int REQUEST_CODE_REVIEW = 7001;
	/**
	 * Written by the row click listeners just before a confirmation dialog or ClassSelectDialog
	 * opens, and read by removeClass and removeProduct once the user confirms, so the last clicked
	 * row decides what is sent.
	 */
	int selectClassId, selectProductId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_bought_class);
		// Registration lets onEvent receive ProductAddSelsetEvent; it is paired with the
		// unregister in onDestroy.
		EventBus.getDefault().register(this);
		setTitle("我已买的东东");
		setRightViewText("管理");
		// Paired with App.popActivityRemove in onDestroy.
		App.addActivity(this);
		mListAdapter = new BuyListAdapter(BuyActivity.this);
		ListView listView = (ListView) findViewById(R.id.class_list);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(this);
		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
		mRefreshLayout.setOnRefreshListener(this);
		mRefreshLayoutEmpty = (SwipeRefreshLayout) findViewById(R.id.swipe_layout_empty);
		mRefreshLayoutEmpty.setOnRefreshListener(this);
		
		ImageView iv_empty = (ImageView) findViewById(R.id.iv_empty);
		TextView tv_promptinfo = (TextView) findViewById(R.id.tv_promptinfo);
		TextView tv_post = (TextView) findViewById(R.id.tv_post);
		tv_post.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_post.setOnClickListener(this);
		tv_promptinfo.setText("已买的东东记在这儿，方便管理和统计");
		iv_empty.setBackgroundResource(R.drawable.no_buylist);
		tv_post.setText("+添加已买");
		// The loading view stays up until onResponse hides it; the error path calls setError
		// instead.
		showLoadingView();
		request();

	}

	/**
	 * Sends the user token with showClass=1; the body is parsed into BuyDoc and delivered back to
	 * onResponse or onErrorResponse on this activity.
	 */
	private void request() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("usertoken", Config.getUserToken(BuyActivity.this));
		params.put("showClass", String.valueOf(1));
		Command cmd = new Command("getBuyList", params);
		NetworkRequest.getInstance().post("http://api.example/NewApi", Utils.getParams(cmd), BuyDoc.class, this, this);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// The current list is left as it was; only the spinners of both layouts are stopped.
		setError();
		mRefreshLayout.setRefreshing(false);
		mRefreshLayoutEmpty.setRefreshing(false);
	}

	@Override
	public void onResponse(BuyDoc response) {
		// A null response, a null result or an empty result all fall back to the empty
		// placeholder; otherwise only the first element of result is used.
		if (response == null || response.result == null || response.result.size() <= 0) {
			mRefreshLayout.setVisibility(View.GONE);
			mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
		}else{
			BuyDoc.BuyData data = response.result.get(0);
			if(data != null){
				List<BuyInfo> buyInfoList = new ArrayList<BuyInfo>();
				List<ProductInfo> productInfoList = data.data;
				// Flattens each class into one header row (id -1) followed by its products; for
				// example, class A with two products and class B with none become four rows: A,
				// product, product, B.
				for(ProductInfo info : productInfoList){
					BuyInfo item = new BuyInfo();
					item.id = -1;
					item.classname = info.classname;
					item.classid = info.classid;
					buyInfoList.add(item);
					for(BuyInfo buyInfo : info.products){
						buyInfoList.add(buyInfo);
					}
				}
				// A class with no products still adds its header, so one such class is enough to
				// show the list rather than the placeholder.
				if(buyInfoList.size() > 0){
					// addData replaces rather than appends, so repeated refreshes do not duplicate
					// rows.
					mListAdapter.addData(buyInfoList);
					mRefreshLayout.setVisibility(View.VISIBLE);
					mRefreshLayoutEmpty.setVisibility(View.GONE);
				}   else{
					mRefreshLayout.setVisibility(View.GONE);
					mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
				}
			}else{
				mRefreshLayout.setVisibility(View.GONE);
				mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
			}
		}
		// Runs on every branch, so spinners stop and the loading view hides whether data arrived
		// or not.
		mRefreshLayout.setRefreshing(false);
		mRefreshLayoutEmpty.setRefreshing(false);
		hideLoadingView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header rows, and every row while in edit mode, ignore taps; in edit mode only the add
		// and delete controls inside rows respond.
		if(mListAdapter.getItemViewType(position) == 0||edit) {
			return;
		}
		BuyInfo buyInfo = mListAdapter.getItem(position);
		// A row with id 0 stands for a class without a recorded product and opens the add screen
		// preset to that class id; any other product opens its review detail for a result, so the
		// list refreshes on return.
		if(buyInfo.id == 0){
			Bundle args = new Bundle();
			args.putString("category_id", "" + buyInfo.classid);
			Intent intent = new Intent(this, ProductAddToBuyActivity.class);
			intent.putExtras(args);
			startActivity(intent);
		}else {
			Bundle extras = new Bundle();
			extras.putInt("id", buyInfo.id);
			extras.putString("url", buyInfo.iconpic);
			Intent intent = new Intent(this, ProductReviewDetailActivity.class);
			intent.putExtras(extras);
			startActivityForResult(intent, REQUEST_CODE_REVIEW);
		}
	}

	@Override
	public void onRefresh() {
		// Both spinners are set explicitly because onRefresh is also called from onActivityResult
		// and onEvent, not only from a swipe gesture.
		mRefreshLayout.setRefreshing(true);
		mRefreshLayoutEmpty.setRefreshing(true);
		request();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_post:
			Intent intent = new Intent(BuyActivity.this,ProductAddToBuyActivity.class);
			Bundle args = new Bundle();
			// Passes an empty category_id, unlike the other two paths to the add screen, which
			// pass a class or category id.
			args.putString("category_id", "");
			intent.putExtras(args);
			startActivity(intent);
			break;


		default:
			break;
		}

	}

	@Override
	public void onMenuItemSelected(Category category) {
		Intent intent = new Intent(this, ProductAddToBuyActivity.class);
		Bundle args = new Bundle();
		args.putString("category_id", "" + category.id);
		intent.putExtras(args);
		startActivity(intent);
	}

	/**
	 * Shared by both row types: header rows fill only titleText and ll_edit, product rows fill the
	 * rest, and the unused fields stay null.
	 */
	private static class ViewHolder {
		public NetworkImageView imageView;
		public TextView titleText, nameText, priceText, countText, tvbuyinfo;
		public LinearLayout ll_edit;
		public ImageView checkimage;
		public RelativeLayout infolayout, ratingLayout;
		public RatingView ratingView;
	}

	private class BuyListAdapter extends BaseAdapter {
		private static final int ITEM_TYPE_TITLE = 0;

		private static final int ITEM_TYPE_NORMAL = 1;

		/**
		 * Two view types make ListView recycle header and product views separately, which getView
		 * relies on when it reuses a tagged holder for the same type.
		 */
		private static final int MAX_TYPE_COUNT = ITEM_TYPE_NORMAL + 1;

		/**
		 * Besides addData, removeClass and removeProduct remove entries from this list directly.
		 */
		private ArrayList<BuyInfo> mDataList = new ArrayList<BuyInfo>();

		private Context mContext;

		private LayoutInflater mInflater;

		private ImageLoader mImageLoader;

		public BuyListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);

			mImageLoader = NetworkRequest.getInstance().getImageLoader();

		}

		public void addData(List<BuyInfo> dataList) {
			mDataList.clear();
			mDataList.addAll(dataList);
			notifyDataSetChanged();
		}

		public void clearData() {
			mDataList.clear();

			notifyDataSetChanged();
		}


		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public int getItemViewType(int position) {
			// The id -1 marker is set only on the header rows built in onResponse.
			return mDataList.get(position).id == -1 ? ITEM_TYPE_TITLE : ITEM_TYPE_NORMAL;
		}

		@Override
		public int getViewTypeCount() {
			return MAX_TYPE_COUNT;
		}

		@Override
		public BuyInfo getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id, so ids are not stable across refreshes or
			// removals.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder holder;
			// A fresh view is inflated per type and its holder is stored as the tag; recycled
			// views get their holder back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();

				if (type == ITEM_TYPE_TITLE) {
					convertView = mInflater.inflate(R.layout.item_layout_class_title, parent, false);
					holder.titleText = (TextView) convertView.findViewById(R.id.class_title);
					holder.ll_edit = (LinearLayout) convertView.findViewById(R.id.ll_edit);
				} else {
					convertView = mInflater.inflate(R.layout.buy_item_layout, parent, false);
					holder.imageView = (NetworkImageView) convertView.findViewById(R.id.product_icon);
					holder.checkimage = (ImageView) convertView.findViewById(R.id.item_cb);
					holder.nameText = (TextView) convertView.findViewById(R.id.product_name);
					holder.priceText = (TextView) convertView.findViewById(R.id.product_price);
					holder.ratingLayout = (RelativeLayout) convertView.findViewById(R.id.rating_layout);
					holder.ratingView = (RatingView) convertView.findViewById(R.id.rating_view);
					holder.countText = (TextView) convertView.findViewById(R.id.sales_count);
					holder.tvbuyinfo = (TextView) convertView.findViewById(R.id.tv_buyinfo);
					holder.infolayout = (RelativeLayout) convertView.findViewById(R.id.info_layout);
				}

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			final BuyInfo buyInfo = getItem(position);
			if (type == ITEM_TYPE_TITLE) {
				holder.titleText.setText(buyInfo.classname);
				// In edit mode a header shows ll_edit, which offers the categories of that class
				// that the user has not already bought.
				if (edit) {
					holder.ll_edit.setVisibility(View.VISIBLE);
					holder.ll_edit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectClassId = buyInfo.classid;
							ArrayList<CategoryGroup> mCategoryGroupList = Config.getCategoryList(mContext);
							ArrayList<Integer> boughtItemIdList = new ArrayList<Integer>();
							UserInfo userInfo = Config.getUserInfo(mContext);
							// buyclass holds comma-separated category ids, for example "3,7" gives
							// [3, 7]; when it is empty every category of the class is offered.
							if(!TextUtils.isEmpty(userInfo.buyclass)) {
								String[] buyclassstrs = userInfo.buyclass.split("\\,");
								for (String string : buyclassstrs) {
									boughtItemIdList
											.add(Integer.parseInt(string));
								}
							}
							// 得到选中类别
							ArrayList<Category> categoryList = new ArrayList<Category>();
							// Stops at the first group whose id matches the header's class.
							for (CategoryGroup categoryGroup : mCategoryGroupList) {
								if (categoryGroup.id == buyInfo.classid) {
									for (Category category : categoryGroup.categoryList) {
										if (!boughtItemIdList.contains(category.id)) {
											categoryList.add(category);
										}
									}
									break;
								}
							}
							ClassSelectDialog dialog = new ClassSelectDialog(mContext, categoryList, BuyActivity.this);
							dialog.show();								}
					});
					// Binding any header in edit mode disables swipe refresh on both layouts, and
					// binding one outside edit mode re-enables it; toggling edit rebinds the
					// visible headers, so the refresh state follows the flag.
					mRefreshLayout.setEnabled(false);
					mRefreshLayoutEmpty.setEnabled(false);
				} else {
					holder.ll_edit.setVisibility(View.GONE);
					mRefreshLayout.setEnabled(true);
					mRefreshLayoutEmpty.setEnabled(true);
				}
			} else {
				// In edit mode a product row shows a delete icon; its click records proid and
				// classid first, because the confirm callbacks read them from the activity fields.
				if (edit) {
					holder.checkimage.setVisibility(View.VISIBLE);
					holder.checkimage.setBackgroundResource(R.drawable.del);
					holder.checkimage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectProductId = buyInfo.proid;
							selectClassId = buyInfo.classid;
							// A placeholder row (id 0) removes its whole class through
							// removeClass, while a real product removes only that product through
							// removeProduct; both pass the position captured when the row was
							// bound.
							if(buyInfo.id == 0){
								new AlertDialog.Builder(mContext).setIcon(R.drawable.ic_launcher).setTitle("删除提示").setMessage("是否要从已买清单中删除" + buyInfo.classname + "类别").setNeutralButton("否", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).setPositiveButton("是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									removeClass(position);
								}
							}).show();
							}else{
								new AlertDialog.Builder(mContext).setIcon(R.drawable.ic_launcher).setTitle("删除提示").setMessage("是否要从已买清单中删除这个商品").setNeutralButton("否", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).setPositiveButton("是", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										removeProduct(position);
									}
								}).show();
							}
						}
					});
				} else {
					holder.checkimage.setVisibility(View.GONE);
				}
				// With a brand the name reads "brand proname", for example brand "A" and product
				// "B" give "A B".
				String title = buyInfo.proname;
				
				String brandName = buyInfo.brandname;
				if (!TextUtils.isEmpty(brandName)) {
					title = brandName + " " + title;
				} 
				if (!TextUtils.isEmpty(title)) {
					holder.nameText.setText(title);
				} 
				// Without an icon URL the image is cleared with a null URL and the placeholder
				// background is shown instead.
				if (!TextUtils.isEmpty(buyInfo.iconpic)) {
					holder.imageView.setImageUrl(buyInfo.iconpic, NetworkRequest.getInstance().getImageLoader());
				} else {
					holder.imageView.setImageUrl(null, NetworkRequest.getInstance().getImageLoader());
					holder.imageView.setBackgroundResource(R.drawable.ic_placeholder_big);
				}
				// Placeholder rows hide the rating and info layouts and use the price text as a
				// prompt to fill in the product.
				if(buyInfo.id == 0){
					holder.ratingLayout.setVisibility(View.GONE);
					holder.infolayout.setVisibility(View.GONE);
					holder.priceText.setText("点击补全您已买的商品");
				}else{
					holder.priceText.setText(mContext.getString(R.string.buy_price, String.valueOf(buyInfo.price)));
					// A positive isgood shows the rating in place of the info layout; zero or less
					// shows the info layout.
					if (buyInfo.isgood > 0) {
						holder.ratingView.setRating(buyInfo.isgood);
						holder.ratingLayout.setVisibility(View.VISIBLE);
						holder.infolayout.setVisibility(View.GONE);
					} else {
						holder.ratingLayout.setVisibility(View.GONE);
						holder.infolayout.setVisibility(View.VISIBLE);
					}
				}
				// Set on every bind, because recycled views may come from any product row.
				holder.countText.setVisibility(View.GONE);
				holder.priceText.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

	}


	/**
	 * Sends manageClassList with opt=remove, type 2 and classids taken from selectClassId; the raw
	 * string reply is parsed here rather than mapped to a bean.
	 */
	private void removeClass(final int position){
		showProgress();
		Map<String, String> params = new HashMap<String, String>();
		params.put("classids", String.valueOf(selectClassId));
		params.put("type", String.valueOf(2));
		params.put("opt", "remove");
		params.put("usertoken", Config.getUserToken(this));
		Command cmd = new Command("manageClassList", params);
		Map<String, String> requestParams = Utils.getParams(cmd);
		NetworkRequest.getInstance().post("http://api.example/NewApi", requestParams, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						hideProgress();

						// An empty body or a JSON error gives a failure toast, a non-zero code
						// shows the server's msg, and an empty result array shows nothing.
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject resultObject = new JSONObject(response);
								JSONArray jArray = resultObject.getJSONArray("result");
								if ( null != jArray && jArray.length() > 0) {
									JSONObject data = jArray.getJSONObject(0);
									int code = data.optInt("code", -1);
									if (code == 0) {
										Utils.showToast(BuyActivity.this, R.string.remove_bought_success);
										// Only the row at the given position is removed locally,
										// then user info is re-fetched so that buyclass, used by
										// the add-class dialog, follows the change.
										mListAdapter.mDataList.remove(position);
										mListAdapter.notifyDataSetChanged();
										fetchUserInfo();
									} else {
										Utils.showToast(BuyActivity.this, data.optString("msg"));
									}
								}
							} catch (JSONException e) {
								Utils.showToast(BuyActivity.this, R.string.remove_bought_fail);
							}

						} else {
							Utils.showToast(BuyActivity.this, R.string.remove_bought_fail);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgress();
						Utils.showToast(BuyActivity.this, R.string.remove_bought_fail);
					}
				});
	}

	/**
	 * Sends removeBuy with proid taken from selectProductId; the reply is parsed the same way as
	 * in removeClass.
	 */
	private void removeProduct(final int position){
		showProgress();
		Map<String, String> params = new HashMap<String, String>();
		params.put("proid", String.valueOf(selectProductId));
		params.put("usertoken", Config.getUserToken(this));
		Command cmd = new Command("removeBuy", params);
		Map<String, String> requestParams = Utils.getParams(cmd);
		NetworkRequest.getInstance().post("http://api.example/NewApi", requestParams, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						hideProgress();
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject resultObject = new JSONObject(response);
								JSONArray jArray = resultObject.getJSONArray("result");
								// Unlike removeClass, an empty or missing result array here also
								// gives a failure toast.
								if (null != jArray && jArray.length() > 0) {
									JSONObject data = jArray.getJSONObject(0);

									int code = data.optInt("code", -1);
									if (code == 0) {
										Utils.showToast(BuyActivity.this, R.string.buy_remove_success);
										// Drops the row locally instead of reloading the list,
										// then re-fetches user info.
										mListAdapter.mDataList.remove(position);
										mListAdapter.notifyDataSetChanged();
										fetchUserInfo();
									} else {
										Utils.showToast(BuyActivity.this, data.optString("msg", ""));
									}
								} else {
									Utils.showToast(BuyActivity.this, R.string.buy_remove_fail);
								}
							} catch (JSONException e) {
								Utils.showToast(BuyActivity.this, R.string.buy_remove_fail);
							}

						} else {
							Utils.showToast(BuyActivity.this, R.string.buy_remove_fail);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgress();
						Utils.showToast(BuyActivity.this, R.string.buy_remove_fail);
					}
				});
	}

	/**
	 * Runs only while logged in; the reply's data field is parsed into UserInfo, stored, and
	 * posted as a UserInfoChangeEvent, while any failure or non-zero code is silently ignored.
	 */
	private void fetchUserInfo() {

		if (Config.isLogin(BuyActivity.this)) {

			Map<String, String> params = new HashMap<String, String>();
			params.put("usertoken", Config.getUserToken(BuyActivity.this));

			Command cmd = new Command("getUserInfo", params);
			Map<String, String> requestParams = Utils.getParams(cmd);
			NetworkRequest.getInstance().post("http://api.example/NewApi", requestParams, new Response.Listener<String>() {
						@Override
						public void onResponse(final String response) {
							if (!TextUtils.isEmpty(response)) {
								try {
									JSONObject resultObject = new JSONObject(response);
									JSONArray jArray = resultObject.getJSONArray("result");
									if (null != jArray && jArray.length() > 0) {
										JSONObject data = jArray.getJSONObject(0);

										int code = data.optInt("code", -1);
										if (code == 0) {
											String json = data.optString("data", "");
											if (!TextUtils.isEmpty(json)) {

												Gson gson = new GsonBuilder().create();
												UserInfo userInfo = gson.fromJson(json, UserInfo.class);

												// A non-empty local token overrides the one in the
												// reply before it is saved again, so saveToken keeps
												// the current token whenever one exists.
												String token = Config.getUserToken(BuyActivity.this);
												if (!TextUtils.isEmpty(token)) {
													userInfo.usertoken = token;
												}

												Config.saveToken(BuyActivity.this, userInfo.usertoken);
												Config.saveUserId(BuyActivity.this, userInfo.id);

												// The raw data JSON is saved, not a re-serialised
												// UserInfo, so the saved copy does not carry the
												// token override.
												Config.saveUserInfo(BuyActivity.this, json);

												UserInfoChangeEvent event = new UserInfoChangeEvent(userInfo);
												EventBus.getDefault().post(event);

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
	@Override
	public void onRightViewClicked(View v) {
		super.onRightViewClicked(v);
		if (edit) {
			edit = false;
			setRightViewText("管理");
			mListAdapter.notifyDataSetChanged();
		} else {
			edit = true;
			setRightViewText("完成");
			mListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_REVIEW) {
			onRefresh();
		}
	}

	/**
	 * EventBus delivers ProductAddSelsetEvent to this onEvent method; a product added elsewhere
	 * triggers the same full reload as a swipe.
	 */
	public void onEvent(ProductAddSelsetEvent event){
		onRefresh();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		App.popActivityRemove(this);
	}	
}
