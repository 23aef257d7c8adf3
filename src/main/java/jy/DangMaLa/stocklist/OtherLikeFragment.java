/*
 * Shows another user's liked items as a pull-to-refresh list grouped by class. After the activity
 * is created it posts a getLikeListById command for the user id from its arguments. onResponse
 * flattens the reply, a class title row and then that class's products, into one list for
 * BuyListAdapter. One SwipeRefreshLayout wraps the list and another wraps the empty-state prompt;
 * both refresh through this fragment, and every onResponse branch shows exactly one of them.
 * Product rows show a buy count and score instead of a price, and tapping one opens the product
 * detail screen.
 */
package jy.DangMaLa.stocklist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.product.NewProductDetailsActivity;
import jy.DangMaLa.stocklist.bean.BuyDoc;
import jy.DangMaLa.stocklist.bean.BuyInfo;
import jy.DangMaLa.stocklist.bean.ProductInfo;
import jy.DangMaLa.stocklist.view.RatingView;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class OtherLikeFragment extends BaseFragment
		implements Response.Listener<BuyDoc>, Response.ErrorListener, AdapterView.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Argument key for the viewed user's int id; the creator must supply it.
	 */
	public static final String USER_ID = "user_id";
	public static final String KEY_BUY_TYPE = "buy_type";
	public static final int TYPE_BOUGHT = 0xe9;
	public static final int TYPE_LIKE = 0xea;
	private static  int mType = TYPE_BOUGHT;

	private SwipeRefreshLayout mRefreshLayout;
	/**
	 * Holds the empty-state prompt and still lets the user pull to refresh when the list is empty.
	 */
	private SwipeRefreshLayout mRefreshLayoutEmpty;
	private BuyListAdapter mListAdapter;
	/**
	 * Set once in onCreate and sent as userid with each request.
	 */
	private int mUserid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHideTitle = true;
		mListAdapter = new BuyListAdapter(getActivity());
		// Arguments must be present; an absent USER_ID yields 0, and 0 is then used as the user
		// id.
		mUserid = getArguments().getInt(USER_ID);

	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_otherbought_class;
	}

	@Override
	protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = (ListView) mContentView.findViewById(R.id.class_list);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Each scroll callback posts the result of Utils.isAdapterViewAttach for this list
				// to the default EventBus.
				EventBus.getDefault().post(Utils.isAdapterViewAttach(view));
			}
		});

		mRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout);
		mRefreshLayout.setOnRefreshListener(this);

		mRefreshLayoutEmpty = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout_empty);
		mRefreshLayoutEmpty.setOnRefreshListener(this);
		
	      TextView tv_promptinfo = (TextView)mContentView.findViewById(R.id.tv_promptinfo);
		ImageView iv_no=(ImageView)mContentView.findViewById(R.id.iv_no);
		// Gives the shared empty-state layout this screen's own prompt and image.
		tv_promptinfo.setText("咦，Ta还没有添加喜欢东东");
		iv_no.setBackgroundResource(R.drawable.storeemptyimagelike);
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Title rows have nothing to open, so clicks on them return early.
		int type = mListAdapter.getItemViewType(position);
		if (type == BuyListAdapter.ITEM_TYPE_TITLE) {
			return;
		}
		BuyInfo buyInfo = mListAdapter.getItem(position);
		Context context = getActivity();
		Bundle bundle = new Bundle();

		// Here the product detail is keyed by the row's id rather than proid, and there is no
		// review branch.
		bundle.putInt("product_id", buyInfo.id);
		bundle.putString("product_name", buyInfo.proname);
		bundle.putString("product_brandname", buyInfo.brandname);
		Intent intent = new Intent(context, NewProductDetailsActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loading view is dismissed in onResponse.
		showLoadingView();
		request();
	}

	private void request() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", String.valueOf(mUserid));
		String method = "getLikeListById";
		Command cmd = new Command(method, params);
		// This fragment handles both success and failure callbacks.
		NetworkRequest.getInstance().post("http://shop-api.example/NewApi", Utils.getParams(cmd), BuyDoc.class, this, this);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Only the spinners are reset here; existing rows and layout visibility stay unchanged.
		setError();
		mRefreshLayout.setRefreshing(false);
		mRefreshLayoutEmpty.setRefreshing(false);
	}

	@Override
	public void onResponse(BuyDoc response) {
		// Reads just the first result element; a null reply or an empty result shows the
		// empty-state layout.
		if ((response != null) && (response.result != null) && (response.result.size()>0)) {
			BuyDoc.BuyData buyData = response.result.get(0);
			if (buyData != null) {
				List<BuyInfo> buyInfoList = new ArrayList<BuyInfo>();
				List<ProductInfo> productList = buyData.data;
				// Example: classes X (q1) and Y (q2, q3) become [X, q1, Y, q2, q3]. A class
				// without products still adds a title row, which keeps the list non-empty.
				for (ProductInfo productInfo : productList) {
					// an id of -1 marks a class title row
					BuyInfo title = new BuyInfo();
					// id -1 is the title marker the adapter checks, so it must not appear on a
					// real product.
					title.id = -1;
					title.classname = productInfo.classname;
					buyInfoList.add(title);
					List<BuyInfo> buyList = productInfo.products;
					for (BuyInfo buyInfo : buyList) {
						buyInfoList.add(buyInfo);
					}
				}
				if (buyInfoList.size() > 0) {
					mListAdapter.addData(buyInfoList);
					mRefreshLayout.setVisibility(View.VISIBLE);
					mRefreshLayoutEmpty.setVisibility(View.GONE);
				} else {
					mRefreshLayout.setVisibility(View.GONE);
					mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
				}
			} else {
				mRefreshLayout.setVisibility(View.GONE);
				mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
			}
		} else {
			mRefreshLayout.setVisibility(View.GONE);
			mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
		}
		// Runs on every path, so neither spinner is left spinning after a reply.
		mRefreshLayout.setRefreshing(false);
		mRefreshLayoutEmpty.setRefreshing(false);
		hideLoadingView();
	}

	@Override
	public void onRefresh() {
		// Set on both layouts, since either one may be the visible one.
		mRefreshLayout.setRefreshing(true);
		mRefreshLayoutEmpty.setRefreshing(true);
		request();
		// Clears the current rows during the reload; addData later swaps in the new rows, clearing
		// again first.
		mListAdapter.clearData();
	}

	/**
	 * Adapter for title and product rows, distinguished by id -1, with view reuse through
	 * ViewHolder tags.
	 */
	private static class BuyListAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		private ImageLoader mImageLoader;
		/**
		 * Display-order rows; addData swaps the whole contents.
		 */
		private ArrayList<BuyInfo> mDataList = new ArrayList<BuyInfo>();

		private static final int ITEM_TYPE_TITLE = 0;
		private static final int ITEM_TYPE_NORMAL = 1;
		/**
		 * Matches the two values getItemViewType can return, so recycled views are pooled per
		 * kind.
		 */
		private static final int MAX_TYPE_COUNT = 2;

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
			return (mDataList.get(position).id == -1) ? ITEM_TYPE_TITLE : ITEM_TYPE_NORMAL;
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
			// Returns the position itself, so ids are not stable across data replacement.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder holder = null;
			// ListView only hands back a convertView of the matching type, so a reused holder fits
			// this row's kind.
			if (convertView == null) {
				holder = new ViewHolder();
				if (type == ITEM_TYPE_TITLE) {
					convertView = mInflater.inflate(R.layout.other_item_layout_class_title, parent, false);
					holder.titleText = (TextView) convertView.findViewById(R.id.class_title);

				} else {
					convertView = mInflater.inflate(R.layout.other_buy_item_layout, parent, false);
					holder.imageView = (CircleImageView) convertView.findViewById(R.id.product_icon);
					holder.nameText = (TextView) convertView.findViewById(R.id.product_name);
					holder.priceText = (TextView) convertView.findViewById(R.id.product_price);

					holder.ratingLayout = (RelativeLayout) convertView.findViewById(R.id.rating_layout);
					holder.ratingView = (RatingView) convertView.findViewById(R.id.rating_view);
					holder.countText = (TextView) convertView.findViewById(R.id.sales_count);
				}

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			BuyInfo buyInfo = getItem(position);
			if (type == ITEM_TYPE_TITLE) {
				holder.titleText.setText(buyInfo.classname);
			} else {
				String name = buyInfo.proname;
				String brandname = buyInfo.brandname;
				if (!TextUtils.isEmpty(brandname)) {
					// With brand "Acme" and proname "Lotion" the row reads "Acme Lotion"; with no
					// brand it reads just "Lotion".
					name = brandname + " " + name;
				}
				if (!TextUtils.isEmpty(name)) {
					holder.nameText.setText(name);
				} else {
					holder.nameText.setText("");
				}
				holder.priceText.setText(mContext.getString(R.string.buy_price, String.valueOf(buyInfo.price)));

				// Cancels any icon request still pending from the row's previous item, so that an
				// old image cannot overwrite this one.
				if (holder.imageContainer != null) {
					holder.imageContainer.cancelRequest();
					holder.imageContainer = null;
				}
				if (!TextUtils.isEmpty(buyInfo.iconpic)) {
					holder.imageContainer = mImageLoader.get(buyInfo.iconpic,
							ImageLoader.getImageListener(holder.imageView, R.drawable.ic_placeholder, R.drawable.ic_placeholder));
				} else {
					holder.imageView.setImageResource(R.drawable.ic_placeholder);
				}
				// Rated rows show the rating view filled from isgood; unrated rows hide the block.
				if (buyInfo.isgood>0) {
					holder.ratingView.setRating(buyInfo.isgood);
					holder.ratingLayout.setVisibility(View.VISIBLE);
				} else {
					holder.ratingLayout.setVisibility(View.GONE);
				}
				// The score gets a percent sign appended, e.g. score 85 becomes "85%", and is
				// formatted with buycount into the buy_count string.
				String percent=buyInfo.score+"%";
				String countStr = mContext.getString(R.string.buy_count,
						buyInfo.buycount,percent);
				holder.countText.setText(countStr);
				holder.countText.setVisibility(View.VISIBLE);
				// The count line replaces the price on this screen; both visibilities are set on
				// every bind so recycled rows stay correct.
				holder.priceText.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Title rows use only titleText and product rows use the other views; imageContainer tracks
	 * the in-flight icon load so it can be cancelled when the row is reused.
	 */
	private static class ViewHolder {
		public CircleImageView imageView;
		public TextView nameText;
		public TextView priceText;
		public TextView countText;
		public RelativeLayout ratingLayout;
		public RatingView ratingView;
		public TextView titleText;
		public ImageLoader.ImageContainer imageContainer;
	}
}
