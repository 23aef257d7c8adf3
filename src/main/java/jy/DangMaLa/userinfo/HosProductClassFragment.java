/*
 * Loads a grouped list of package classes from the server and flattens it into header rows and
 * item rows. It lets the user mark items bought or, in edit mode, add items to and remove them
 * from their list. onActivityCreated, pull-to-refresh and the login event call requestMy, and
 * onResponse turns the PackageDoc reply into two flat lists: all rows for edit mode, and only rows
 * with isdel 0 for normal mode. Each row-icon click sends a managePackage request; on success it
 * flips isdel or isbuy on the row object, redraws, and calls refreshUserInfo. The edit flag comes
 * from HosProductEditEvent through EventBus, which is registered in onCreate and unregistered in
 * onDestroy.
 */
package jy.DangMaLa.userinfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.LoginStatusEvent;
import jy.DangMaLa.account.UserInfo;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for both the refresh gesture and the PackageDoc request, so
 * requestMy passes this twice.
 */
public class HosProductClassFragment extends BaseFragment
	implements SwipeRefreshLayout.OnRefreshListener,
			Response.ErrorListener,
			Response.Listener<PackageDoc> {

	private ListView mListView;
	private HosProductClassAdapter mListAdapter;
	private SwipeRefreshLayout mRefreshLayout;
	
	// Full list including removed items, shown in edit mode
	private List<PackageChildInfo> packageChildInfoList;
	/**
	 * onResponse reads this to choose which list to show, and getView reads it to choose the
	 * icons; only onEvent(HosProductEditEvent) changes it.
	 */
	private Boolean edit = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mHideTitle = true;
		// This registration lets both onEvent methods receive edit and login events; it pairs with
		// the unregister call in onDestroy.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_hosproductclass;
	}

	@Override
	protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mListView = (ListView) mContentView.findViewById(R.id.class_list);
		mListAdapter = new HosProductClassAdapter(getActivity());
		mListView.setAdapter(mListAdapter);
		
		mRefreshLayout = (SwipeRefreshLayout)mContentView.findViewById(R.id.swipe_layout);
		mRefreshLayout.setOnRefreshListener(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loading view shown here is hidden by both onResponse and onErrorResponse.
		showLoadingView();
		requestMy();
	}
	
	/**
	 * Logged-in users send getMyPackage with their usertoken; otherwise getPackage is sent with an
	 * empty parameter map. Both replies come back to this fragment's onResponse or
	 * onErrorResponse.
	 */
	private void requestMy() {
		Map<String, String> params = new HashMap<String, String>();
		if (Config.isLogin(getActivity())) {
			params.put("usertoken", Config.getUserToken(getActivity()));
			Command cmd = new Command("getMyPackage", params);
			NetworkRequest.getInstance().post("https://api.example/NewApi", Utils.getParams(cmd), PackageDoc.class, this, this);
		} else {
			Command cmd = new Command("getPackage", params);
			NetworkRequest.getInstance().post("https://api.example/NewApi", Utils.getParams(cmd), PackageDoc.class, this, this);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Stops both the pull spinner and the first-load view, because either one may have started
		// the request.
		mRefreshLayout.setRefreshing(false);
		hideLoadingView();
		Utils.showToast(getActivity(), "操作失败，请稍后重试");
	}
	
	@Override
	public void onResponse(PackageDoc response) {
		// Only the first PackageData is read. A null or empty result leaves the adapter's current
		// rows in place, but the spinners below are still cleared.
		if (response != null && response.result != null
				&& response.result.size() > 0) {
			PackageDoc.PackageData data = response.result.get(0);
			if (data != null) {
				packageChildInfoList = new ArrayList<PackageChildInfo>();
				List<PackageChildInfo> packageChildInfoLists = new ArrayList<PackageChildInfo>();
				List<PackageInfo> packageInfoList = data.data;
				Iterator<PackageInfo> iterator = packageInfoList.iterator();
				while(iterator.hasNext()){
					PackageInfo packageInfo = iterator.next();
					// Each group becomes a header row marked by id -1, which getItemViewType uses
					// to pick the title layout; classid carries the group id for the header and
					// its children alike. Example: group 7 with children A (isdel 0) and B (isdel
					// 1) yields [header 7, A, B] in the full list and [header 7, A] in the
					// filtered list.
					PackageChildInfo parentItem = new PackageChildInfo();
					parentItem.id = -1;
					parentItem.classname = packageInfo.classname;
					parentItem.classid = packageInfo.id;
					packageChildInfoList.add(parentItem);
					packageChildInfoLists.add(parentItem);
					for(PackageChildInfo packageChildInfo : packageInfo.childclasses){
						packageChildInfo.classid = packageInfo.id;
						packageChildInfoList.add(packageChildInfo);
						// Only rows with isdel 0 reach the normal-mode list. Both lists hold the
						// same PackageChildInfo objects, so a later flag change shows in either
						// list.
						if(packageChildInfo.isdel == 0){
							packageChildInfoLists.add(packageChildInfo);
						}
					}
				}
				
				// Headers are always added, so this test fails only when data.data is empty; in
				// that case the old rows stay.
				if(packageChildInfoLists.size()>0){
					mListAdapter.addData(edit ? packageChildInfoList : packageChildInfoLists);
				}
				
			}
		}
		mRefreshLayout.setRefreshing(false);
		hideLoadingView();
	}
	
	@Override
	public void onRefresh() {
		// The onEvent handlers also call this method, and the spinner is not already running then,
		// so it is turned on here.
		mRefreshLayout.setRefreshing(true);
		requestMy();
	}
	
	/**
	 * Holds its own copy of whichever list addData receives and draws header rows and item rows
	 * with two different layouts.
	 */
	private final class HosProductClassAdapter extends BaseAdapter {
		
		private static final int ITEM_TYPE_TITLE = 0;
		private static final int ITEM_TYPE_NORMAL = 1;
		/**
		 * Must match the two values getItemViewType returns, so the ListView recycles title views
		 * and item views separately.
		 */
		private static final int MAX_TYPE_COUNT = 2;

		private ArrayList<PackageChildInfo> mDataList = new ArrayList<PackageChildInfo>();
		private Context mContext;
		
		public HosProductClassAdapter(Context context) {
			mContext = context;
			mDensity = mContext.getResources().getDisplayMetrics().density;
		}
		
		public void addData(List<PackageChildInfo> dataList) {
			// Replaces the rows instead of appending: the list is cleared first, and then only the
			// element references are copied in.
			mDataList.clear();
			mDataList.addAll(dataList);
			notifyDataSetChanged();
		}
		
		@Override
		public int getViewTypeCount() {
			return MAX_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			return (mDataList.get(position).id == -1?ITEM_TYPE_TITLE:ITEM_TYPE_NORMAL);
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public PackageChildInfo getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder holder;
			// A recycled convertView always has the same type as this position, because the view
			// types are kept apart, so the holder fields for that type are already set.
			if (convertView == null) {
				holder = new ViewHolder();
				if (type == ITEM_TYPE_TITLE) {
					convertView = mInflater.inflate(R.layout.item_layout_class_title, parent, false);
					holder.titleText = (TextView) convertView.findViewById(R.id.class_title);
					holder.ll_edit = (LinearLayout) convertView.findViewById(R.id.ll_edit);
				} else {
					convertView = mInflater.inflate(R.layout.item_layout_hosproductclass, parent, false);
					holder.checkimage = (ImageView) convertView.findViewById(R.id.item_cb);
					holder.nameText = (TextView) convertView.findViewById(R.id.class_name);
					holder.descText = (TextView) convertView.findViewById(R.id.class_desc);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final PackageChildInfo packageItem = getItem(position);
			
			if (type == ITEM_TYPE_TITLE) {
				holder.titleText.setText(packageItem.classname);
			}else{
				// In edit mode the icon toggles membership. isdel 1 shows the add icon and calls
				// addClass; any other value shows the delete icon and calls removeClass. The
				// listener is set on every bind because a recycled view still holds the listener
				// of its previous row.
				if(edit){
					if(packageItem.isdel == 1){
						holder.checkimage.setBackgroundResource(R.drawable.add_big);
						
						holder.checkimage.setOnClickListener(new OnClickListener(){
		
							@Override
							public void onClick(View view) {
								addClass(packageItem.id,position);
							}
						});	
					}else{
						holder.checkimage.setBackgroundResource(R.drawable.del);
						holder.checkimage.setOnClickListener(new OnClickListener(){
		
							@Override
							public void onClick(View view) {
								removeClass(packageItem.id,position);
							}
						});
					}
				} else {
					// Outside edit mode a row shows as checked only when isdel is 0 and isbuy is
					// 1. A click first requires login; when logged out, showDia offers the login
					// screen instead.
					if(packageItem.isdel == 0 && packageItem.isbuy == 1){
						holder.checkimage.setBackgroundResource(R.drawable.check_on);
						holder.checkimage.setOnClickListener(new OnClickListener(){
									
									@Override
									public void onClick(View view) {
										if (!Config.isLogin(mContext)) {
											showDia();
											return;
										}
										removeBuy(packageItem.id,position);
									}
								});
					}else{
						holder.checkimage.setBackgroundResource(R.drawable.check_off);
						holder.checkimage.setOnClickListener(new OnClickListener(){
									
									@Override
									public void onClick(View view) {
										if (!Config.isLogin(mContext)) {
											showDia();
											return;
										}
										addBuy(packageItem.id,position);
									}
								});
					}
				}
				
				String name = packageItem.classname;
				if (!TextUtils.isEmpty(name)) {
					holder.nameText.setText(name);
				}
				String desc = packageItem.intro;
				// An empty intro clears and hides the description, so the row shows only the name.
				if (!TextUtils.isEmpty(desc)) {
					holder.descText.setText(desc);
					holder.descText.setVisibility(View.VISIBLE);
				} else {
					holder.descText.setText("");
					holder.descText.setVisibility(View.GONE);
				}
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Sends managePackage with opt remove for the row's id. The row object is captured before the
	 * request, and on code 0 its isdel becomes 1, so edit mode then shows the add icon. A non-zero
	 * code shows the server's msg; bad JSON, an empty body or a network error shows a generic
	 * failure toast. The progress view is hidden on every reply path.
	 */
	private void removeClass(int id,final int position){
		showProgress();
		final PackageChildInfo item = mListAdapter.mDataList.get(position);
		Map<String, String> params = new HashMap<String, String>();
		params.put("usertoken", Config.getUserToken(getActivity()));
		params.put("opt", "remove");
		params.put("id", String.valueOf(id));
		Command cmd = new Command("managePackage", params);
		NetworkRequest.getInstance().post("https://api.example/NewApi", Utils.getParams(cmd),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						hideProgress();
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject jobj = new JSONObject(response);
								JSONArray jArray = jobj.getJSONArray("result");
								if (jArray != null && jArray.length() > 0) {
									JSONObject data = jArray.getJSONObject(0);
									int code = data.optInt("code", -1);
									if (code == 0) {
										Utils.showToast(getActivity(), "待产包项目\"" + item.classname + "\"已经从清单中删除");
										item.isdel = 1;
										mListAdapter.notifyDataSetChanged();
										
										refreshUserInfo();
										
										return;
									}
									Utils.showToast(getActivity(), data.optString("msg"));
									return;
								}
							} catch (JSONException e) {
								Utils.showToast(getActivity(), "操作失败，请稍后重试");
							}
						} else {
							Utils.showToast(getActivity(), "操作失败，请稍后重试");
						}
					}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgress();
				Utils.showToast(getActivity(), "操作失败，请稍后重试");
			}
		});
		
	}
	
	/**
	 * Works like removeClass but with opt add. On code 0 it sets isdel to 0 on whichever row is at
	 * position when the reply arrives, then redraws and refreshes the user info.
	 */
	private void addClass(int id,final int position){
		showProgress();
		Map<String, String> params = new HashMap<String, String>();
		params.put("usertoken", Config.getUserToken(getActivity()));
		params.put("opt", "add");
		params.put("id", String.valueOf(id));
		
		Command cmd = new Command("managePackage", params);
		NetworkRequest.getInstance().post("https://api.example/NewApi", Utils.getParams(cmd),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						hideProgress();
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject jobj = new JSONObject(response);
								JSONArray jArray = jobj.getJSONArray("result");
								if (jArray != null && jArray.length() > 0) {
									JSONObject data = jArray.getJSONObject(0);
									int code = data.optInt("code", -1);
									if (code == 0) {
										Utils.showToast(getActivity(), "待产包项目\"" + mListAdapter.mDataList.get(position).classname + "\"已经添加到您的清单");
										mListAdapter.mDataList.get(position).isdel = 0;
										mListAdapter.notifyDataSetChanged();
										
										refreshUserInfo();
										
										return;
									}
									Utils.showToast(getActivity(), data.optString("msg"));
									return;
								}
							} catch (JSONException e) {
								Utils.showToast(getActivity(), "操作失败，请稍后重试");
							}
						} else {
							Utils.showToast(getActivity(), "操作失败，请稍后重试");
						}
					}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgress();
				Utils.showToast(getActivity(), "操作失败，请稍后重试");
			}
		});
		
	}
	
	/**
	 * Sends opt nobuy and on code 0 clears isbuy, so the row shows check_off. Unlike addClass and
	 * removeClass, a non-zero code returns without any toast.
	 */
	private void removeBuy(int id,final int position){
		showProgress();
		Map<String, String> params = new HashMap<String, String>();
		params.put("usertoken", Config.getUserToken(getActivity()));
		params.put("opt", "nobuy");
		params.put("id", String.valueOf(id));
		
		Command cmd = new Command("managePackage", params);
		NetworkRequest.getInstance().post("https://api.example/NewApi", Utils.getParams(cmd),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						hideProgress();
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject jobj = new JSONObject(response);
								JSONArray jArray = jobj.getJSONArray("result");
								if (jArray != null && jArray.length() > 0) {
									JSONObject data = jArray.getJSONObject(0);
									int code = data.optInt("code", -1);
									if (code == 0) {
										mListAdapter.mDataList.get(position).isbuy = 0;
										mListAdapter.notifyDataSetChanged();
										
										refreshUserInfo();
									}
									return;
								}
							} catch (JSONException e) {
								Utils.showToast(getActivity(), "操作失败，请稍后重试");
							}
						} else {
							Utils.showToast(getActivity(), "操作失败，请稍后重试");
						}
					}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgress();
				Utils.showToast(getActivity(), "操作失败，请稍后重试");
			}
		});
		
	}
	
	/**
	 * Sends opt buy and sets isbuy to 1 on code 0; getView then shows check_on if the row also has
	 * isdel 0.
	 */
	private void addBuy(int id,final int position){
		showProgress();
		Map<String, String> params = new HashMap<String, String>();
		params.put("usertoken", Config.getUserToken(getActivity()));
		params.put("opt", "buy");
		params.put("id", String.valueOf(id));
		
		Command cmd = new Command("managePackage", params);
		NetworkRequest.getInstance().post("https://api.example/NewApi", Utils.getParams(cmd),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						hideProgress();
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject jobj = new JSONObject(response);
								JSONArray jArray = jobj.getJSONArray("result");
								if (jArray != null && jArray.length() > 0) {
									JSONObject data = jArray.getJSONObject(0);
									int code = data.optInt("code", -1);
									if (code == 0) {
										mListAdapter.mDataList.get(position).isbuy = 1;
										mListAdapter.notifyDataSetChanged();
										
										refreshUserInfo();
									}
									return;
								}
							} catch (JSONException e) {
								Utils.showToast(getActivity(), "操作失败，请稍后重试");
							}
						} else {
							Utils.showToast(getActivity(), "操作失败，请稍后重试");
						}
					}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgress();
				Utils.showToast(getActivity(), "操作失败，请稍后重试");
			}
		});
		
	}
	
	/**
	 * Caches the child views of one row: title rows fill only titleText and ll_edit, and item rows
	 * fill only the other three fields.
	 */
	private static final class ViewHolder {
		public TextView titleText;
		public ImageView checkimage;
		public TextView nameText;
		public TextView descText;
		public LinearLayout ll_edit;
	}
	
	/**
	 * Runs after each successful managePackage change and does nothing when logged out. It saves
	 * the data string from the first result entry with Config.saveUserInfo and then posts a
	 * HosProductEvent. Empty data, bad JSON and network errors are ignored without any message.
	 */
	private void refreshUserInfo() {
		if (!Config.isLogin(getActivity())) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("usertoken", Config.getUserToken(getActivity()));
		Command cmd = new Command("getUserInfo", params);
		NetworkRequest.getInstance().post("https://api.example/NewApi", Utils.getParams(cmd),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject jobj = new JSONObject(response);
								JSONArray jArray = jobj.getJSONArray("result");
								if (jArray != null && jArray.length() > 0) {
									JSONObject data = jArray.getJSONObject(0);
									String json = data.optString("data", "");
									if (!TextUtils.isEmpty(json)) {
										Config.saveUserInfo(getActivity(), json);
										HosProductEvent event = new HosProductEvent();
										EventBus.getDefault().post(event);
									}

								}
							} catch (JSONException e) {}
						}
					}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {}
		});
	}
	
	/**
	 * Turning edit on shows the cached full list at once, with no request. Turning it off calls
	 * onRefresh, which reloads from the server, and onResponse then picks the filtered list.
	 * Before any load has succeeded, packageChildInfoList is null and the rows stay as they are.
	 */
	public void onEvent(HosProductEditEvent event) {
		edit = event.getisEdit();
		if(edit){
			if (packageChildInfoList != null) {
				mListAdapter.addData(packageChildInfoList);
			}
		}else{
			onRefresh();
		}
		mListAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * Starts LoginActivity with key_from set to key_from_userinfo in the intent extras.
	 */
	private void login() {
		Utils.showToast(getActivity(), R.string.login_first);
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		Bundle args = new Bundle();
		args.putString("key_from", "key_from_userinfo");
		intent.putExtras(args);
		startActivity(intent);
	}
	
	/**
	 * A non-null UserInfo triggers a reload, so requestMy now sends the getMyPackage call with the
	 * token.
	 */
	public void onEvent(LoginStatusEvent event) {
		UserInfo userInfo = event.getUserInfo();
		if (userInfo != null) {
			onRefresh();
		}
	}

	
	/**
	 * The neutral button only closes the dialog; the positive button calls login.
	 */
	private void showDia() {
		new AlertDialog.Builder(getActivity()).setMessage("快登录或注册，使用入院待产包清单吧")
				.setNeutralButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton("确认", new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						login();
					}
				}).show();
	}
}
