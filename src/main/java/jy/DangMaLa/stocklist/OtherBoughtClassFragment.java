/*
 * Shows another user's to-buy list grouped by category, with a header that shows their storage
 * progress. When the activity is created, the fragment shows a loading view and posts a
 * "getToBuyClassById" command for the user id. onResponse flattens each category into a title row
 * followed by its sub-items, and hands that list to the adapter. It switches between the list
 * layout and the empty-prompt layout, both of which share one pull-to-refresh handler. The adapter
 * draws title and item rows, and for items with liked products builds a tile grid whose icons open
 * the product details screen.
 */
package jy.DangMaLa.stocklist;

import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.R;
import jy.DangMaLa.account.BoughtItem;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.Favorite;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.find.TagGridLayout;
import jy.DangMaLa.home.view.CircleProgressView;
import jy.DangMaLa.product.NewProductDetailsActivity;
import jy.DangMaLa.product.ProductListExperienceActivity;
import jy.DangMaLa.stocklist.bean.Bought;
import jy.DangMaLa.stocklist.bean.BoughtDoc;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class OtherBoughtClassFragment extends BaseFragment implements Response.Listener<BoughtDoc>,
		Response.ErrorListener, AdapterView.OnItemClickListener , SwipeRefreshLayout.OnRefreshListener{
	/**
	 * Argument keys; onCreate reads each one with getInt, so a missing key yields 0.
	 */
	public static final String STATE = "state";
	public static final String USER_ID = "user_id";
	public static final String PERCENT = "Percent";
	private ListView listView;
	private int mUserid;
	private BoughtListAdapter mListAdapter;
	/**
	 * Header row holding the progress circle and its text, built once in initView and reused
	 * across refreshes.
	 */
	private LinearLayout ll;
	private int percent;
	private int babyState;
	/**
	 * The list sits in one refresh layout and the empty prompt in the other; after each response
	 * only one of them stays visible.
	 */
	private SwipeRefreshLayout mRefreshLayout;
	private SwipeRefreshLayout mRefreshLayoutEmpty;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHideTitle = true;
		// getArguments() must be non-null here or onCreate throws.
		mUserid = getArguments().getInt(USER_ID);
		percent = getArguments().getInt(PERCENT);
		babyState = getArguments().getInt(STATE);
		Context context = getActivity();
		// The adapter exists before any view, but it is attached to the list only once a non-empty
		// response arrives.
		mListAdapter = new BoughtListAdapter(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_otherbought_class;
	}

	@Override
	protected void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		listView = (ListView) mContentView.findViewById(R.id.class_list);
		listView.setOnItemClickListener(this);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            	// Posts an event on every onScroll callback, not just on state changes, so
            	// subscribers receive a steady stream while scrolling.
            	EventBus.getDefault().post(Utils.isAdapterViewAttach(view));
            }
        });
		
        mRefreshLayout = (SwipeRefreshLayout)mContentView.findViewById(R.id.swipe_layout);
		mRefreshLayout.setOnRefreshListener(this);
		
		mRefreshLayoutEmpty = (SwipeRefreshLayout)mContentView.findViewById(R.id.swipe_layout_empty);
		mRefreshLayoutEmpty.setOnRefreshListener(this);
		
		ll = new LinearLayout(getActivity());
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER);
		ll.setPadding(0, Utils.dp2px(getActivity(), 10), 0, Utils.dp2px(getActivity(), 10));

		CircleProgressView mProgressView = new CircleProgressView(getActivity());
		mProgressView.setPercent(percent, babyState);
		ll.addView(mProgressView, new LinearLayout.LayoutParams(Utils.dp2px(getActivity(), 50), 
				Utils.dp2px(getActivity(), 50)));

		TextView text_title = Utils.generateTextView(getActivity(), R.string.storage_progress,
				getResources().getColor(R.color.second_content_color), 14);
		// The percent is formatted into the string resource, e.g. 40 becomes "40%".
		text_title.setText(String.format(getResources().getString(R.string.storage_progress), 
				percent + "%"));
		
		text_title.setPadding(Utils.dp2px(getActivity(), 15), 0, 0, 0);
		ll.addView(text_title);
		
		((TextView) mContentView.findViewById(R.id.tv_promptinfo)).setText("咦，Ta还没有添加待买东东");
		((ImageView) mContentView.findViewById(R.id.iv_no)).setBackgroundResource(R.drawable.no_tobuy);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loading view stays up until onResponse hides it; the error path calls setError
		// instead.
		showLoadingView();
		request();
	}

	private void request() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", String.valueOf(mUserid));
		Command cmd = new Command("getToBuyClassById", params);
		// The same fragment receives both the parsed BoughtDoc and any Volley error.
		NetworkRequest.getInstance().post("http://shop-api.example/NewApi",
				Utils.getParams(cmd), BoughtDoc.class, this, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The header occupies list position 0, so adapter indexes are shifted by one (position 3
		// maps to adapter index 2); taps on the header or on category title rows are ignored.
		if ((position == 0) || (mListAdapter.getItemViewType(position - 1) == 0)) {
			// Do nothing if click the title item
			return;
		}
	
		BoughtItem item = mListAdapter.getItem(position - 1);
		
		Bundle bundle = new Bundle();
		// The tapped row's id and name are passed as the category to open.
		bundle.putInt("category_id",
				item.id);
		bundle.putString("category_name",
				item.name);
		Intent intent = new Intent(getActivity(), ProductListExperienceActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		setError();
		// Both spinners are stopped because a refresh may have started from either layout.
		mRefreshLayout.setRefreshing(false);
		mRefreshLayoutEmpty.setRefreshing(false);
	}

	@Override
	public void onResponse(BoughtDoc response) {
		if (response != null && response.result != null && response.result.size() > 0) {
			// Only the first entry of result is used; any further entries are ignored.
			BoughtDoc.BoughtData data = response.result.get(0);
			if (data != null) {
				List<BoughtItem> mDataList = new ArrayList<>();
				List<Bought> listBoughtClass = data.data;
				for (Bought childItem : listBoughtClass) {
					BoughtItem title = new BoughtItem();
					// An id of -1 marks a category title row, and getItemViewType depends on this
					// marker to pick the title layout.
					title.id = -1;
					title.name = childItem.classname;
					
					mDataList.add(title);

					// Sub-items follow their category title in order; for example, categories A (2
					// items) and B (1 item) produce five rows: A, a1, a2, B, b1.
					for (BoughtItem item : childItem.subclass) {
						mDataList.add(item);
					}
				}
				
				// A category with no sub-items still adds its title row, so the list counts as
				// non-empty whenever at least one category exists.
				if (mDataList.size() > 0) {
					// The header is added before setAdapter; older platform versions reject
					// headers added after an adapter is set.
					listView.addHeaderView(ll);
					listView.setAdapter(mListAdapter);
					mListAdapter.addData(mDataList);
					mRefreshLayout.setVisibility(View.VISIBLE);
					mRefreshLayoutEmpty.setVisibility(View.GONE);
				}else{//no data
					mRefreshLayout.setVisibility(View.GONE);
					mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
				}
			}else{//no data
				mRefreshLayout.setVisibility(View.GONE);
				mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
			}
		}else{//no data
			mRefreshLayout.setVisibility(View.GONE);
			mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
		}
		// Spinners are stopped and the loading view is hidden on every branch, including the
		// no-data ones.
		mRefreshLayout.setRefreshing(false);
		mRefreshLayoutEmpty.setRefreshing(false);
		hideLoadingView();
	}
	
	@Override
    public void onRefresh() {
		// Either layout can trigger the refresh, so both are set spinning to stay in step.
		mRefreshLayout.setRefreshing(true);
		mRefreshLayoutEmpty.setRefreshing(true);
		request();
		// The header is removed and the rows cleared right away, so onResponse can add the header
		// again without it already being attached; the list stays empty while the request is in
		// flight.
		listView.removeHeaderView(ll);
		mListAdapter.clearData();
    }

	/**
	 * Serves a flat list in which title rows (id -1) and item rows are mixed, using two recyclable
	 * view types.
	 */
	private final static class BoughtListAdapter extends BaseAdapter {
		private static final int MAX_TYPE_COUNT = 2;
		private static final int ITEM_TYPE_TITLE = 0;
		private static final int ITEM_TYPE_NORMAL = 1;
		
		private Context mContext;
		/**
		 * Screen density converts dp values to pixels; for example, 8 dp at density 2 gives 16 px.
		 */
		private float mDensity;
		private ArrayList<BoughtItem> mDataList = new ArrayList<BoughtItem>();
		private LayoutInflater mInflater;
		private ImageLoader mImageLoader;
		
		public BoughtListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mImageLoader = NetworkRequest.getInstance().getImageLoader();
			mDensity = mContext.getResources().getDisplayMetrics().density;
		}
		
		public void addData(List<BoughtItem> dataList) {
			// addData replaces the existing contents rather than appending to them.
			mDataList.clear();
			mDataList.addAll(dataList);
			notifyDataSetChanged();
		}
		
		public void clearData() {
			mDataList.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getViewTypeCount() {
			return MAX_TYPE_COUNT;
		}
		
		@Override
		public int getItemViewType(int position) {
			return mDataList.get(position).id == -1 ? ITEM_TYPE_TITLE : ITEM_TYPE_NORMAL;
		}
		
		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public BoughtItem getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder holder;
			// getViewTypeCount returns 2, so a recycled view always has the same type as the row,
			// and its holder has the matching fields set.
			if (convertView == null) {
				holder = new ViewHolder();
				if (type == ITEM_TYPE_TITLE) {
					convertView = mInflater.inflate(
							R.layout.other_item_layout_class_title,
							parent, false);
					holder.titleText = (TextView) convertView
							.findViewById(R.id.class_title);
				} else {
					convertView = mInflater.inflate(
							R.layout.other_item_layout_bought, parent, false);
					holder.imageView = (CircleImageView) convertView
							.findViewById(R.id.class_icon);
					holder.nameText = (TextView) convertView
							.findViewById(R.id.class_name);
					holder.descText = (TextView) convertView
							.findViewById(R.id.class_desc);
					holder.mTagGridLayout = (TagGridLayout) convertView.findViewById(R.id.tag_grid_layout);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			BoughtItem item = getItem(position);
			if (type == ITEM_TYPE_TITLE) {
				holder.titleText.setText(item.name);
			} else {
				// Cancels the image request left over from the previous row bound to this recycled
				// view, so a late image cannot land on the wrong row.
				if (holder.imageContainer != null) {
					holder.imageContainer.cancelRequest();
					holder.imageContainer = null;
				}
				// An empty picture URL shows the placeholder instead of starting a request.
				if (!TextUtils.isEmpty(item.pic))
					holder.imageContainer = mImageLoader.get(
							item.pic,
							ImageLoader.getImageListener(holder.imageView,
									R.drawable.ic_placeholder,
									R.drawable.ic_placeholder));
				else
					holder.imageView.setImageResource(R.drawable.ic_placeholder);
				String name = item.name;
				if (!TextUtils.isEmpty(name))
					holder.nameText.setText(name);
				else
					holder.nameText.setText("");
				String desc = item.desc;
				if (!TextUtils.isEmpty(desc))
					holder.descText.setText(desc);
				else
					holder.descText.setText("");
				
				List<Favorite> list = item.liked;
				if (list != null && list.size() > 0) {
					// A recycled grid may still hold tiles from an earlier row, so it is emptied
					// before rebuilding.
					holder.mTagGridLayout.removeAllViews();
					holder.mTagGridLayout.setColumns(4);
					int margin = (int) (8 * mDensity);
					TagGridLayout.LayoutParams layoutParams = new TagGridLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							(int) (60 * mDensity));
					layoutParams.rightMargin = margin;
					
					LinearLayout ll = new LinearLayout(mContext);
					LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					ll_lp.bottomMargin = margin;
					// The first tile shows how many people liked the item; it has no tag, so the
					// shared click listener ignores taps on it.
					TextView like = Utils.generateTextView(mContext, mContext.getString(R.string.people_liked, list.size()), mContext.getResources().getColor(R.color.light_text_color), 12);
					like.setGravity(Gravity.CENTER);
					like.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_liked);
					like.setBackgroundResource(R.drawable.frame_rect_bkg);
					like.setPadding(0, margin, 0, margin);
					like.setOnClickListener(mOnImageClickListener);
					ll.addView(like, ll_lp);
					
					holder.mTagGridLayout.addView(ll,
							layoutParams);
					
					for (Favorite favorite : list) {
						LinearLayout ll1 = new LinearLayout(mContext);
						LinearLayout.LayoutParams ll_lp1 = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						ll_lp1.bottomMargin = margin;
						
						ImageView imageView = new ImageView(mContext);
						// The Favorite is stored as the tag so the click listener can read the
						// product id, name and brand.
						imageView.setTag(favorite);
						// A favorite with an empty icon URL gets no image request and its tile
						// stays blank.
						if (!TextUtils.isEmpty(favorite.iconpic)) {
							mImageLoader.get(
									favorite.iconpic,
									ImageLoader.getImageListener(imageView,
											R.drawable.ic_placeholder,
											R.drawable.ic_placeholder));
						}
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						imageView.setOnClickListener(mOnImageClickListener);
						ll1.addView(imageView, ll_lp1);
						holder.mTagGridLayout.addView(ll1,
								layoutParams);
					}
					holder.mTagGridLayout.setVisibility(View.VISIBLE);
				} else {
					holder.mTagGridLayout.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		/**
		 * Caches the child views of one row; title rows set only titleText, and item rows set the
		 * other fields.
		 */
		private static final class ViewHolder {
			public TextView titleText;
			public CircleImageView imageView;
			public TextView nameText;
			public TextView descText;
			private TagGridLayout mTagGridLayout;
			/**
			 * Handle for the row's current image request, kept so the request can be cancelled
			 * when the view is reused.
			 */
			public ImageLoader.ImageContainer imageContainer;
		}

		/**
		 * One listener shared by every tile in every row; it opens product details for whichever
		 * tile was tapped.
		 */
		private final View.OnClickListener mOnImageClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only product icon tiles carry a Favorite tag, so this check skips the like-count
				// tile.
				if (v.getTag() != null) {
					Favorite favorite = (Favorite)v.getTag();
					Bundle bundle = new Bundle();
					bundle.putInt("product_id", favorite.id);
					bundle.putString("product_name", favorite.proname);
					bundle.putString("product_brandname", favorite.brandname);
					Intent intent = new Intent(mContext, NewProductDetailsActivity.class);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			}

		};
	}

}
