/*
 * Shows the signed-in user's bought items as one list grouped under category headers, loaded from
 * the server and reloadable by swiping. request() posts a "getBuyList" command carrying the user
 * token, and Volley delivers the parsed BuyDoc to onResponse or onErrorResponse. onResponse
 * flattens each returned category into a header row marked with id -1, followed by that category's
 * products, and hands the flat list to the adapter. It then shows either the list layout or the
 * empty-state layout. The adapter, getView and onItemClick tell headers from products only by that
 * -1 id.
 */
package jy.DangMaLa.stocklist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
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
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.details.FeedDetailsActivity;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.product.ProductAddToBuyActivity;
import jy.DangMaLa.product.ProductCommentActivity;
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

public class BuyFragment extends BaseFragment implements Response.Listener<BuyDoc>, Response.ErrorListener,
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	/**
	 * mRefreshLayout wraps the list and mRefreshLayoutEmpty wraps the empty-state view. onResponse
	 * makes exactly one of them visible, and both share this fragment as their refresh listener.
	 */
	private SwipeRefreshLayout mRefreshLayout, mRefreshLayoutEmpty;
	private BuyListAdapter mListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHideTitle = true;
		// One adapter serves the fragment's whole life. Each later response replaces its contents
		// rather than building a new adapter.
		mListAdapter = new BuyListAdapter(getActivity());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_bought_class;
	}

	@Override
	protected void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ListView classList = (ListView) mContentView
				.findViewById(R.id.class_list);
		classList.setAdapter(mListAdapter);
		classList.setOnItemClickListener(this);
		// On every onScroll call, including the one AbsListView makes as soon as the listener is
		// set, this posts the result of Utils.isAdapterViewAttach for this list to the default
		// EventBus.
		classList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				EventBus.getDefault().post(Utils.isAdapterViewAttach(view));
			}
		});
		mRefreshLayout = (SwipeRefreshLayout) mContentView
				.findViewById(R.id.swipe_layout);
		mRefreshLayout.setOnRefreshListener(this);
		mRefreshLayoutEmpty = (SwipeRefreshLayout) mContentView
				.findViewById(R.id.swipe_layout_empty);
		mRefreshLayoutEmpty.setOnRefreshListener(this);
		ImageView iv_empty = (ImageView) mContentView.findViewById(R.id.iv_empty);
		TextView tv_promptinfo = (TextView) mContentView.findViewById(R.id.tv_promptinfo);
		TextView tv_post = (TextView) mContentView.findViewById(R.id.tv_post);
		tv_post.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_post.setOnClickListener(this);
		// The empty-state prompt, image and link text are set in code because the same
		// fragment_bought_class layout is also used by the liked-items list with different texts.
		tv_promptinfo.setText("已买的东东记在这儿，方便管理和统计");
		iv_empty.setBackgroundResource(R.drawable.no_buylist);
		tv_post.setText("+添加已买");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Type 0 is a category header, so a tap on a header does nothing.
		if (mListAdapter.getItemViewType(position) != 0) {
			BuyInfo info = mListAdapter.getItem(position);
			Context mContext = getActivity();
			Bundle bundle = new Bundle();
			// A positive isgood (the value getView shows as a rating) opens the review detail page
			// keyed by the record id. Otherwise the comment screen opens for the product, with
			// proid as product_id and the record id passed as a string.
			if(info.isgood > 0){
				Bundle mBundle = new Bundle();
				mBundle.putInt("feed_id", info.id);
				mBundle.putString("feed_title", "点评详情");
				mBundle.putString("feed_type", "review");
				Intent intent = new Intent(mContext, FeedDetailsActivity.class);
				intent.putExtras(mBundle);
				startActivity(intent);
			}else{
				bundle.putInt("product_id", info.proid);
				bundle.putString("product_image", info.iconpic);
				bundle.putString("product_brand", info.brandname);
				bundle.putString("product_name", info.protitle);
				bundle.putString("record_id", String.valueOf(info.id));
				Intent intent = new Intent(mContext, ProductCommentActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Initial load: the loading view comes first, then the request, whose result arrives later
		// through onResponse or onErrorResponse.
		showLoadingView();
		request();
	}

	private void request() {
		Map<String, String> map = new HashMap<String, String>();
		// The only parameter is the stored user token. BuyDoc.class tells the request how to parse
		// the reply, and this fragment receives both the success and the error callbacks.
		map.put("usertoken", Config.getUserToken(getActivity()));
		Command command = new Command("getBuyList", map);
		NetworkRequest.getInstance().post("https://shop.example/NewApi",
				Utils.getParams(command), BuyDoc.class, this, this);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Both spinners are stopped because either layout may have started the refresh.
		setError();
		mRefreshLayout.setRefreshing(false);
		mRefreshLayoutEmpty.setRefreshing(false);
	}

	@Override
	public void onResponse(BuyDoc doc) {
		// Only the first element of doc.result is read. A null doc, a null or empty result, or a
		// null first element all lead to the empty-state layout.
		if (doc != null && doc.result != null && doc.result.size() > 0) {
			BuyDoc.BuyData data = doc.result.get(0);
			if (data != null) {
				// Flattening example: category A with 2 products and category B with 1 product
				// gives the rows [A header, a1, a2, B header, b1], 5 rows in all. Each header is a
				// new BuyInfo whose only data is classname.
				List<BuyInfo> mList = new ArrayList<BuyInfo>();
				List<ProductInfo> result = data.data;
				for (ProductInfo info : result) {
					BuyInfo item = new BuyInfo();
					item.id = -1;
					item.classname = info.classname;
					mList.add(item);
					for (BuyInfo pInfo : info.products) {
						mList.add(pInfo);
					}
				}
				// A category with no products still adds its header row, so mList is empty only
				// when data.data lists no categories.
				if (mList.size() > 0) {
					// addData replaces the adapter's rows, so a refresh does not duplicate them.
					// When mList is empty the adapter is not touched and only the layouts switch.
					mListAdapter.addData(mList);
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
		// Every success path ends here, so the spinners stop and the loading view is hidden
		// whichever layout was chosen.
		mRefreshLayout.setRefreshing(false);
		mRefreshLayoutEmpty.setRefreshing(false);
		hideLoadingView();
	}

	@Override
	public void onRefresh() {
		// Both layouts are marked refreshing so the spinner shows on whichever one is visible. The
		// repeated request replaces the list when it answers.
		mRefreshLayout.setRefreshing(true);
		mRefreshLayoutEmpty.setRefreshing(true);
		request();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the underlined empty-state link is registered for clicks. It opens the
		// add-bought-item screen with an empty category_id extra.
		case R.id.tv_post:
			Intent intent = new Intent(getActivity(),ProductAddToBuyActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("category_id","");
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		}

	}

	/**
	 * Renders the flat row list with two layouts: item_layout_class_title for headers and
	 * buy_item_layout for products. It keeps one ViewHolder per row view so recycled views skip
	 * findViewById.
	 */
	private static class BuyListAdapter extends BaseAdapter {
		private static final int ITEM_TYPE_TITLE = 0;
		private static final int ITEM_TYPE_NORMAL = 1;
		private static final int MAX_TYPE_COUNT = 2;
		private ArrayList<BuyInfo> mDataList;
		private LayoutInflater mInflater;
		private ImageLoader mImageLoader;
		private Context mContext;

		/**
		 * This clears and refills the list instead of appending. notifyDataSetChanged makes the
		 * ListView ask again for the count and the rows.
		 */
		public void addData(List<BuyInfo> list) {
			mDataList.clear();
			mDataList.addAll(list);
			notifyDataSetChanged();
		}

		public void clearData() {
			mDataList.clear();
			notifyDataSetChanged();
		}

		public BuyListAdapter(Context context) {
			mDataList = new ArrayList<BuyInfo>();
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			// Product icons load through the shared ImageLoader of the NetworkRequest singleton.
			mImageLoader = NetworkRequest.getInstance().getImageLoader();
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public int getItemViewType(int position) {
			// The -1 id set in onResponse is the only marker. Any row whose id equals -1 is drawn
			// and treated as a header.
			return mDataList.get(position).id == -1 ? ITEM_TYPE_TITLE
					: ITEM_TYPE_NORMAL;
		}

		@Override
		public int getViewTypeCount() {
			// This must match the two values getViewTypeCount allows (0 and 1). The ListView then
			// hands getView only recycled views of the same type, so the holder in the tag has the
			// right fields.
			return MAX_TYPE_COUNT;
		}

		@Override
		public BuyInfo getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change whenever addData replaces the list.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder holder;
			// A new view gets a holder filled only with the fields its row type needs. The holder
			// is stored as the tag and read back when the ListView passes the view in again.
			if (convertView == null) {
				holder = new ViewHolder();
				if (type == ITEM_TYPE_TITLE) {
					convertView = mInflater.inflate(
							R.layout.item_layout_class_title, parent, false);
					holder.titleText = (TextView) convertView
							.findViewById(R.id.class_title);
				} else {
					convertView = mInflater.inflate(R.layout.buy_item_layout,
							parent, false);
					holder.imageView = (CircleImageView) convertView
							.findViewById(R.id.product_icon);
					holder.nameText = (TextView) convertView
							.findViewById(R.id.product_name);
					holder.priceText = (TextView) convertView
							.findViewById(R.id.product_price);
					holder.ratingLayout = (RelativeLayout) convertView
							.findViewById(R.id.rating_layout);
					holder.ratingView = (RatingView) convertView
							.findViewById(R.id.rating_view);
					holder.countText = (TextView) convertView
							.findViewById(R.id.sales_count);
					holder.tvbuyinfo = (TextView) convertView
							.findViewById(R.id.tv_buyinfo);
					holder.infolayout = (RelativeLayout) convertView
							.findViewById(R.id.info_layout);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			BuyInfo info = getItem(position);
			if (type == ITEM_TYPE_TITLE) {
				holder.titleText.setText(info.classname);
			} else {
				String productName = info.proname;
				String brandName = info.brandname;
				// The brand is put in front of the name, so brand "Acme" and name "Cup" give "Acme
				// Cup". An empty result falls to the branch that sets "", so a reused row never
				// keeps the previous item's name.
				if (!TextUtils.isEmpty(brandName)) {
					productName = brandName + " " + productName;
				}
				if (!TextUtils.isEmpty(productName)) {
					holder.nameText.setText(productName);
				} else {
					holder.nameText.setText("");
				}
				holder.priceText.setText(mContext.getString(R.string.buy_price,
						String.valueOf(info.price)));
				// A reused row may still have an image request for its previous item. Cancelling
				// it stops that old image from arriving after this item's image.
				if (holder.imageContainer != null) {
					holder.imageContainer.cancelRequest();
					holder.imageContainer = null;
				}
				if (!TextUtils.isEmpty(info.iconpic)) {
					// The listener shows the placeholder while loading and on error. The container
					// is kept so the next bind of this row can cancel it.
					holder.imageContainer = mImageLoader.get(info.iconpic, ImageLoader.getImageListener(holder.imageView,
							R.drawable.ic_placeholder,
							R.drawable.ic_placeholder));
				} else {
					holder.imageView.setImageResource(R.drawable.ic_placeholder);
				}
				// Rows are reused, so both branches set the visibility of both the rating layout
				// and the info layout. A rated item shows its rating in place of the info block.
				if (info.isgood > 0) {
					holder.ratingView.setRating(info.isgood);
					holder.ratingLayout.setVisibility(View.VISIBLE);
					holder.infolayout.setVisibility(View.GONE);
				} else {
					holder.ratingLayout.setVisibility(View.GONE);
					holder.infolayout.setVisibility(View.VISIBLE);
				}
				// In this list every bind hides the sales count and shows the price.
				holder.countText.setVisibility(View.GONE);
				holder.priceText.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * Holds the cached child views of one row. Header rows fill only titleText; product rows fill
	 * the other views, plus imageContainer once an icon load starts.
	 */
	private static class ViewHolder {
		public CircleImageView imageView;
		public TextView nameText;
		public TextView countText;
		public TextView priceText;
		public TextView tvbuyinfo;
		public TextView titleText;
		public RatingView ratingView;
		public RelativeLayout ratingLayout;

		public RelativeLayout infolayout;
		/**
		 * The image load started for the item this row last showed. It is null when that item had
		 * no icon URL or before the first load.
		 */
		public ImageLoader.ImageContainer imageContainer;


	}
}
