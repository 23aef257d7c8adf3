/*
 * Lets the user set up a shopping list from the hot categories in the configured category groups,
 * then submits it to the server. onCreate groups the hot categories under synthetic header rows
 * and hands them to ClassListAdapter. The adapter tracks, per list position, whether each row is
 * still to buy, has been marked bought, or is showing its bought/not-bought choice panel, and it
 * reports selection counts back through OnClassCheckListener to update the commit button. The
 * commit button posts two manageClassList commands in one request. On success the activity sets
 * its result, requests updateUserInfo (which saves the returned profile and posts a
 * LoginStatusEvent on the EventBus) and finishes.
 */
package jy.DangMaLa.account;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.find.Category;
import jy.DangMaLa.find.CategoryGroup;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the commit button's click handler, the adapter's count listener, and both Volley
 * callbacks for the list-creation request.
 */
public class ToBuyActivity extends BaseActivity implements
		View.OnClickListener, OnClassCheckListener,
		Response.Listener<String>,
		Response.ErrorListener {

	/**
	 * Passed to setResult only when the creation request returns code 0.
	 */
	public static final int RESULT_CODE_CREATE_SUCCESS = 1111;

	private ClassListAdapter mListAdapter;
	private Button mButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_to_buy);
		// Registers this activity with App; onDestroy undoes this through App.popActivityRemove.
		App.addActivity(this);
		setTitle("您的囤货清单已经开通");

		// Keyed by group name. Because this is a HashMap, the order of sections in the list
		// follows map iteration rather than the order of the configured groups.
		Map<String, ArrayList<Category>> categoryMap = new HashMap<String, ArrayList<Category>>();

		List<Category> dataList = new ArrayList<Category>();

		mButton = (Button) findViewById(R.id.btn_commit);
		mButton.setOnClickListener(this);

		ArrayList<CategoryGroup> categoryGroups = Config
				.getCategoryList(ToBuyActivity.this);

		// With no configured groups the activity just finishes and no list, dialog or button count
		// is set up.
		if (categoryGroups == null || categoryGroups.size() == 0) {
			finish();
		} else {

			for (CategoryGroup group : categoryGroups) {

				// Created lazily, so a group with no hot category never gets a map entry and
				// therefore never gets an empty section header.
				ArrayList<Category> categoryList = null;

				for (Category category : group.categoryList) {
					// Only categories with ishot == 1 are offered.
					if (category.ishot == 1) {
						if (categoryList == null) {
							categoryList = new ArrayList<Category>();
							categoryMap.put(group.name, categoryList);
						}
						categoryList.add(category);
					}
				}
			}

			Iterator<Map.Entry<String, ArrayList<Category>>> iterator = categoryMap
					.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry<String, ArrayList<Category>> entry = iterator.next();

				// Builds a synthetic header row. The id -1 is the marker the adapter uses to pick
				// the title view type, and getToBuyClassIds skips it. For example, group A with
				// two hot items and group B with one give rows like [A, a1, a2, B, b1].
				Category category = new Category();
				category.id = -1;
				category.name = entry.getKey();
				dataList.add(category);
				dataList.addAll(entry.getValue());
			}

			mListAdapter = new ClassListAdapter(this);
			mListAdapter.setOnCheckedListener(this);

			ListView listView = (ListView) findViewById(R.id.class_list);
			listView.setAdapter(mListAdapter);

			if (dataList.size() > 0) {

				mListAdapter.addData(dataList);

				// Counts the non-header rows. Since addData starts every row as selected, this is
				// the initial to-buy count shown on the button: 3 in the five-row example above.
				int count = 0;
				Iterator<Category> iterator1 = dataList.iterator();
				while (iterator1.hasNext()) {
					Category category = iterator1.next();
					if (category.id != -1) {
						count++;
					}
				}

				mButton.setText(getString(R.string.add_create_list, count));
			}

			Config.getBuySource(ToBuyActivity.this);

			// Shown every time the list is built, on top of the activity.
			showPopUp(this);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports a screen view to the analytics tracker on every resume, not just the first one.
		mTracker.setScreenName("开通囤货清单");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Sends type 1 with the ids still marked to buy and type 2 with the ids marked bought, both
	 * with opt "add". Utils.getParams combines the two commands so they go out in a single post.
	 * An empty to-buy selection stops with a toast and sends nothing; the bought list may be
	 * empty.
	 */
	private void submit() {
		String classIds = mListAdapter.getToBuyClassIds();
		String buyclassIds = mListAdapter.getBuyClassIds();
		if (TextUtils.isEmpty(classIds)) {
			Utils.showToast(this, R.string.things_not_selected);
		} else {
			// The progress indicator is hidden again in onResponse or onErrorResponse.
			showProgress();
			Map<String, String> params = new HashMap<String, String>();

			params.put("classids", classIds);
			params.put("type", "1");
			params.put("opt", "add");
			params.put("usertoken", Config.getUserToken(this));
			Command cmd1 = new Command("manageClassList", params);

			Map<String, String> params_1 = new HashMap<String, String>();

			params_1.put("classids", buyclassIds);
			params_1.put("type", "2");
			params_1.put("opt", "add");
			params_1.put("usertoken", Config.getUserToken(this));

			Command cmd2 = new Command("manageClassList", params_1);

			Map<String, String> requestParams = Utils.getParams(cmd1, cmd2);

			NetworkRequest.getInstance().post(
					"http://api.example/NewApi",
					requestParams, this, this);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		hideProgress();
		Utils.showToast(this, R.string.list_create_fail);
	}

	/**
	 * Expects a JSON object whose "result" array holds objects with a code; only the first entry
	 * is read, and 0 means success.
	 */
	@Override
	public void onResponse(String response) {

		hideProgress();

		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject obj = new JSONObject(response);
				JSONArray jArray = obj.optJSONArray("result");
				// A missing or empty result array shows nothing at all, not even the failure
				// toast.
				if (jArray != null && jArray.length() > 0) {
					obj = jArray.getJSONObject(0);
					int code = obj.optInt("code", -1);
					if (code == 0) {
						Utils.showToast(ToBuyActivity.this,
								R.string.list_create_success);
						mTracker.setScreenName("开通清单成功");
						mTracker.send(new HitBuilders.ScreenViewBuilder()
								.build());
						// The result is set before finish so the starting activity receives it.
						// upDateUserInfo's callbacks still run on this instance after finish.
						setResult(RESULT_CODE_CREATE_SUCCESS);
						upDateUserInfo();
						finish();
					} else {
						// A nonzero code shows the server's own msg text.
						Utils.showToast(this, obj.optString("msg"));
					}
				}
			} catch (JSONException e) {
				Utils.showToast(this, R.string.list_create_fail);
			}
		} else {
			Utils.showToast(this, R.string.list_create_fail);
		}

	}

	/**
	 * Posts updateUserInfo with iscreate=1. On code 0 it parses "data" into UserInfo, stores the
	 * raw JSON string through Config.saveUserInfo, and broadcasts a LoginStatusEvent so
	 * subscribers can refresh. Network errors, a missing "result" (getJSONArray throws) and parse
	 * failures are all dropped silently.
	 */
	private void upDateUserInfo() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("usertoken", Config.getUserToken(this));
		params.put("iscreate", "1");

		Command cmd = new Command("updateUserInfo", params);
		Map<String, String> requestParams = Utils.getParams(cmd);

		NetworkRequest.getInstance().post("http://api.example/NewApi", requestParams,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						hideProgress();

						if (!TextUtils.isEmpty(response)) {
							try {
								JSONArray jArray = new JSONObject(response)
										.getJSONArray("result");
								if (jArray != null && jArray.length() > 0) {
									JSONObject obj = jArray.getJSONObject(0);
									int code = obj.optInt("code", -1);
									if (code == 0) {
										String json = obj.optString("data", "");
										if (!TextUtils.isEmpty(json)) {
											Gson gson = new GsonBuilder()
													.create();
											UserInfo userInfo = gson.fromJson(
													json, UserInfo.class);
											Config.saveUserInfo(
													ToBuyActivity.this, json);
											LoginStatusEvent event = new LoginStatusEvent(
													userInfo);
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

	/**
	 * The adapter calls this whenever the to-buy count changes; it keeps the button label in step
	 * with the selection.
	 */
	@Override
	public void onClassChecked(int count) {
		mButton.setText(getString(R.string.add_create_list, count));
	}

	/**
	 * Keeps three SparseBooleanArrays keyed by list position. mStatusMap true means the row counts
	 * as to buy and its toggle is drawn selected. mToMap true means the row is marked bought. mMap
	 * true marks the single row whose choice panel is open. Header rows have entries too, but they
	 * are never read for ids.
	 */
	private static final class ClassListAdapter extends BaseAdapter {

		/**
		 * The two view types are section titles (id -1) and category rows; the ListView recycles
		 * convertViews only within the same type.
		 */
		private static final int MAX_TYPE_COUNT = 2;
		private static final int TYPE_CATEGORY_TITLE = 0;
		private static final int TYPE_CATEGORY = 1;

		private Context mContext;
		private LayoutInflater mInflater;
		private ImageLoader mImageLoader;
		private SparseBooleanArray mStatusMap;
		private SparseBooleanArray mMap;
		private SparseBooleanArray mToMap;
		private ArrayList<Category> mCategoryList;

		private OnClassCheckListener mListener;

		public ClassListAdapter(Context context) {
			mCategoryList = new ArrayList<Category>();
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mImageLoader = NetworkRequest.getInstance().getImageLoader();
		}

		public void setOnCheckedListener(OnClassCheckListener listener) {
			mListener = listener;
		}

		/**
		 * Appends the rows, then resets all three maps for indices 0 to len-1: every row starts as
		 * to buy, none as bought, and no panel is open. It ends with notifyDataSetChanged so the
		 * list redraws.
		 */
		public void addData(List<Category> dataList) {

			mCategoryList.addAll(dataList);

			int len = dataList.size();

			if (mStatusMap == null) {
				mStatusMap = new SparseBooleanArray(len);
			} else {
				mStatusMap.clear();
			}

			for (int i = 0; i < len; ++i) {
				mStatusMap.put(i, true);
			}

			if (mToMap == null) {
				mToMap = new SparseBooleanArray(len);
			} else {
				mToMap.clear();
			}

			for (int i = 0; i < len; ++i) {
				mToMap.put(i, false);
			}

			if (mMap == null) {
				mMap = new SparseBooleanArray(len);
			} else {
				mMap.clear();
			}

			for (int i = 0; i < len; ++i) {
				mMap.put(i, false);
			}
			
			notifyDataSetChanged();
		}

		/**
		 * Joins the ids of to-buy rows, skipping headers, and strips the trailing comma. For
		 * example, rows with ids 5 and 9 selected give "5,9"; no selection gives "".
		 */
		public String getToBuyClassIds() {
			StringBuilder builder = new StringBuilder();

			int len = getCount();
			Category category;

			for (int i = 0; i < len; ++i) {
				category = getItem(i);
				if (mStatusMap.get(i) && -1 != category.id) {
					builder.append(category.id).append(",");
				}
			}

			String result = builder.toString();
			if (!TextUtils.isEmpty(result)) {
				result = result.substring(0, result.length() - 1);
			}
			return result;
		}

		/**
		 * Uses the same joining over mToMap. No header check is made; only the ll_bought click on
		 * a category row sets mToMap true.
		 */
		public String getBuyClassIds() {
			StringBuilder builder = new StringBuilder();

			int len = getCount();
			Category category;

			for (int i = 0; i < len; ++i) {
				category = getItem(i);
				if (mToMap.get(i)) {
					builder.append(category.id).append(",");
				}
			}

			String result = builder.toString();
			if (!TextUtils.isEmpty(result)) {
				result = result.substring(0, result.length() - 1);
			}
			return result;
		}

		@Override
		public int getViewTypeCount() {
			return MAX_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			final Category category = mCategoryList.get(position);
			return category.id == -1 ? TYPE_CATEGORY_TITLE : TYPE_CATEGORY;
		}

		@Override
		public int getCount() {
			return mCategoryList.size();
		}

		@Override
		public Category getItem(int position) {
			return mCategoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates by view type and caches views in a ViewHolder. A title holder fills only
		 * titleText, and a category holder leaves titleText null, so each branch below reads only
		 * the fields its type set.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final int type = getItemViewType(position);

			ViewHolder holder;
			if (convertView == null) {

				holder = new ViewHolder();

				if (type == TYPE_CATEGORY_TITLE) {
					convertView = mInflater.inflate(
							R.layout.item_layout_class_title, parent, false);
					holder.titleText = (TextView) convertView
							.findViewById(R.id.class_title);
				} else {
					convertView = mInflater.inflate(R.layout.item_layout_class,
							parent, false);
					holder.imageView = (CircleImageView) convertView
							.findViewById(R.id.class_icon);
					holder.imageButton = (ImageButton) convertView
							.findViewById(R.id.class_status);
					holder.nameText = (TextView) convertView
							.findViewById(R.id.class_name);
					holder.infoText = (TextView) convertView
							.findViewById(R.id.class_info);
					holder.ll_notselect = (LinearLayout) convertView
							.findViewById(R.id.ll_notselect);
					holder.ll_bought = (LinearLayout) convertView
							.findViewById(R.id.ll_bought);
					holder.ll_notbought = (LinearLayout) convertView
							.findViewById(R.id.ll_notbought);

				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Category category = getItem(position);

			if (type == TYPE_CATEGORY_TITLE) {
				holder.titleText.setText(category.name);
			} else {

				// Cancels any image load still pending for a recycled row, so a late response
				// cannot paint the previous category's picture here.
				if (holder.imageContainer != null) {
					holder.imageContainer.cancelRequest();
					holder.imageContainer = null;
				}
				if (!TextUtils.isEmpty(category.pic)) {
					// The placeholder is used both while loading and on failure.
					holder.imageContainer = mImageLoader.get(category.pic, ImageLoader.getImageListener(holder.imageView,R.drawable.ic_placeholder, R.drawable.ic_placeholder));
				} else {
					holder.imageView.setImageResource(R.drawable.ic_placeholder);
				}
				holder.nameText.setText(category.name);
				if (!TextUtils.isEmpty(category.intro)) {
					holder.infoText.setText(category.intro);
				} else {
					// Cleared explicitly so a recycled row never keeps another category's intro.
					holder.infoText.setText("");
				}

				// The position tag tells the shared click listener which row was tapped; it is
				// reset on every bind because rows are recycled.
				holder.imageButton.setTag(position);
				holder.imageButton.setSelected(mStatusMap.get(position));
				holder.imageButton
						.setOnClickListener(mImageButtonClickedListener);

				// 显示状态
				if (mMap.get(position)) {

					// While its panel is open, the row's toggle is disabled until the user picks
					// bought or not bought.
					holder.ll_notselect.setVisibility(View.VISIBLE);
					holder.imageButton.setEnabled(false);

				} else {

					holder.ll_notselect.setVisibility(View.GONE);
					holder.imageButton.setEnabled(true);

				}
				// ！显示状态

				holder.ll_bought.setTag(position);
				holder.ll_notbought.setTag(position);
				// "Bought" moves the row out of the to-buy set into the bought set and closes the
				// panel. No count is reported to the listener here.
				holder.ll_bought.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						mStatusMap.put(position, false);
						mToMap.put(position, true);
						mMap.put(position, false);
						notifyDataSetChanged();

					}
				});
				// "Not bought" removes the row from the to-buy set without marking it bought, then
				// reports the new to-buy count, found by splitting the id list: "5,9" gives 2.
				holder.ll_notbought.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						mStatusMap.put(position, false);

						if (mListener != null) {
							String classIds = getToBuyClassIds();
							int len = 0;
							if (!TextUtils.isEmpty(classIds)) {
								String[] arr = classIds.split(",");
								if (arr != null && arr.length > 0) {
									len = arr.length;
								}
							}
							mListener.onClassChecked(len);
						}

						mMap.put(position, false);

						notifyDataSetChanged();
					}
				});

			}

			return convertView;
		}

		/**
		 * Every tap first closes all open panels. Tapping a row that is still to buy opens its
		 * panel instead of deselecting it. Tapping a row that is not to buy selects it again,
		 * clears its bought flag and reports the new count. For example: selected row, tap opens
		 * the panel, choose not bought deselects it, tap again reselects it.
		 */
		private final View.OnClickListener mImageButtonClickedListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Object tag = v.getTag();

				if (tag != null) {
					// Treats indices 0 to size-1 as keys, which matches the contiguous positions
					// addData puts in.
					for (int j = 0; j < mMap.size(); ++j) {
						mMap.put(j, false);
					}

					final int position = (Integer) tag;
					if (mStatusMap.get(position)) {
						mMap.put(position, true);
					} else {

						mStatusMap.put(position, true);
						mToMap.put(position, false);

						if (mListener != null) {
							String classIds = getToBuyClassIds();
							int len = 0;
							if (!TextUtils.isEmpty(classIds)) {
								String[] arr = classIds.split(",");
								if (arr != null && arr.length > 0) {
									len = arr.length;
								}
							}
							mListener.onClassChecked(len);

						}

					}

					notifyDataSetChanged();
				}
			}
		};

		/**
		 * imageContainer holds the image request in flight for this row, so a rebind can cancel
		 * it.
		 */
		private static final class ViewHolder {
			public TextView titleText;

			public CircleImageView imageView;
			public ImageButton imageButton;
			public TextView nameText;
			public TextView infoText;

			public LinearLayout ll_notselect;
			public LinearLayout ll_bought;
			public LinearLayout ll_notbought;
			public ImageLoader.ImageContainer imageContainer;
		}
	}

	@Override
	public void onClick(View v) {
		// The commit button is the only view wired to this listener.
		switch (v.getId()) {
		case R.id.btn_commit:
			submit();
			break;
		}
	}

	/**
	 * Shows a dialog 300dp wide holding popup_view, placed at the bottom of the window; its button
	 * only dismisses it.
	 */
	private static void showPopUp(Context mContext) {
		View contentView = LayoutInflater.from(mContext).inflate(
				R.layout.popup_view, null);
		final Dialog dialog = new Dialog(mContext, R.style.add_dialog);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(Utils.dp2px(mContext, 300),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(contentView, lp);
	
		Window dialogWindow = dialog.getWindow();

		WindowManager.LayoutParams lps = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.BOTTOM);
		lps.y = 160;

		Button button = (Button) contentView.findViewById(R.id.bton);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	/**
	 * Removes this activity from App's list, balancing App.addActivity in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.popActivityRemove(this);

	}
}
