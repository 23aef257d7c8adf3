/*
 * Shows the user's liked products as one list grouped under category headers, loaded with a
 * "getLikeList" command and reloadable by swiping. The response is flattened into header rows with
 * id -1, each followed by its products, and one of two layouts is shown: the list or an empty
 * state. Product rows show a buy count and score percentage instead of a price. Tapping a product
 * opens its detail page, and the empty-state link opens a category browser.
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
import de.greenrobot.event.EventBus;
import jy.DangMaLa.find.CategoryActivity;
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

public class LikeFragment extends BaseFragment implements Response.Listener<BuyDoc>, Response.ErrorListener,
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	/**
	 * One refresh layout wraps the list and the other wraps the empty-state view. onResponse keeps
	 * exactly one of them visible, and this fragment listens to both.
	 */
	private SwipeRefreshLayout mRefreshLayout, mRefreshLayoutEmpty;
	private BuyListAdapter mListAdapter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHideTitle = true;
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
		// The empty-state texts and image are set here because the fragment_bought_class layout
		// they belong to is shared with the bought-items list.
		tv_promptinfo.setText("看好的东东，在商品页面点击“喜欢”，就记录在这儿啦");
		iv_empty.setBackgroundResource(R.drawable.storeemptyimagelike);
		tv_post.setText("去逛逛");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Header rows (type 0) ignore taps.
		if (mListAdapter.getItemViewType(position) != 0) {
			BuyInfo info = mListAdapter.getItem(position);
			Context context = getActivity();
			Bundle bundle = new Bundle();
			// In this list the row's own id is sent as product_id, together with the name and
			// brand the details screen receives.
			bundle.putInt("product_id", info.id);
			bundle.putString("product_name", info.proname);
			bundle.putString("product_brandname", info.brandname);
			Intent intent = new Intent(context, NewProductDetailsActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first fetch happens here, after the loading view is shown. Later fetches come only
		// from onRefresh.
		showLoadingView();
		request();
	}

	private void request() {
		Map<String, String> map = new HashMap<String, String>();
		// The single parameter is the user token. The reply is parsed as a BuyDoc, the same type
		// the bought-items list uses.
		map.put("usertoken", Config.getUserToken(getActivity()));
		Command command = new Command("getLikeList", map);
		NetworkRequest.getInstance().post("https://shop.example/NewApi",
				Utils.getParams(command), BuyDoc.class, this, this);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Either layout may have started the refresh, so both spinners stop on failure.
		setError();
		mRefreshLayout.setRefreshing(false);
		mRefreshLayoutEmpty.setRefreshing(false);
	}

	@Override
	public void onResponse(BuyDoc doc) {
		// Only doc.result.get(0) is read. A missing doc, result list or first element shows the
		// empty state.
		if (doc != null && doc.result != null && doc.result.size() > 0) {
			BuyDoc.BuyData data = doc.result.get(0);
			if (data != null) {
				// Each category adds a header BuyInfo with id -1 and its classname, then its
				// products in order. Two categories holding 3 and 0 products give 1 + 3 + 1 = 5
				// rows.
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
				if (mList.size() > 0) {
					// The adapter's rows are replaced, not appended, so pulling to refresh never
					// doubles the list.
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
		// Reached from every success branch, so the spinners and the loading view end whatever the
		// outcome.
		mRefreshLayout.setRefreshing(false);
		mRefreshLayoutEmpty.setRefreshing(false);
		hideLoadingView();
	}

	@Override
	public void onRefresh() {
		// Whichever layout is on screen shows the spinner. onResponse or onErrorResponse turns
		// both off again.
		mRefreshLayout.setRefreshing(true);
		mRefreshLayoutEmpty.setRefreshing(true);
		request();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The empty-state link starts CategoryActivity with no extras.
		case R.id.tv_post:
			Intent intetn =new Intent();
			intetn.setClass(getActivity(),CategoryActivity.class);
			getActivity().startActivity(intetn);
			break;
		}
		
	}

	/**
	 * Draws the flat header/product list. A recycled view always matches its row's type because
	 * getViewTypeCount returns 2.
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
		 * Clears and refills the list in one step, then notifies the ListView to rebind.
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
			mImageLoader = NetworkRequest.getInstance().getImageLoader();
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public int getItemViewType(int position) {
			// A row is a header exactly when its id equals the -1 marker set in onResponse.
			return mDataList.get(position).id == -1 ? ITEM_TYPE_TITLE
					: ITEM_TYPE_NORMAL;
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
			// Positions serve as ids, so they are not stable across a replace.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder holder;
			// The holder is built once per new view, with only the fields of its row type, and
			// stored in the tag for later reuse.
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
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			BuyInfo info = getItem(position);
			if (type == ITEM_TYPE_TITLE) {
				holder.titleText.setText(info.classname);
			} else {
				// With a non-empty brand the name becomes "brand name". An empty result clears the
				// text so a reused row shows no stale name.
				String productName = info.proname;
				String brandName = info.brandname;
				if (!TextUtils.isEmpty(brandName)) {
					productName = brandName + " " + productName;
				}
				if (!TextUtils.isEmpty(productName)) {
					holder.nameText.setText(productName);
				} else {
					holder.nameText.setText("");
				}
				// The formatted price is still written even though this list hides priceText
				// further down.
				holder.priceText.setText(mContext.getString(R.string.buy_price,
						String.valueOf(info.price)));
				// Cancels any icon load left over from this reused row's previous item, so a late
				// response cannot overwrite the new icon.
				if (holder.imageContainer != null) {
					holder.imageContainer.cancelRequest();
					holder.imageContainer = null;
				}
				if (!TextUtils.isEmpty(info.iconpic)) {
					// The placeholder shows while loading and on error. The container is stored so
					// the next bind can cancel it.
					holder.imageContainer = mImageLoader.get(info.iconpic, ImageLoader.getImageListener(holder.imageView,
							R.drawable.ic_placeholder,
							R.drawable.ic_placeholder));
				} else {
					holder.imageView.setImageResource(R.drawable.ic_placeholder);
				}
				// Only the rating layout is toggled here; this row layout's holder keeps no info
				// layout.
				if (info.isgood > 0) {
					holder.ratingView.setRating(info.isgood);
					holder.ratingLayout.setVisibility(View.VISIBLE);
				} else {
					holder.ratingLayout.setVisibility(View.GONE);
				}
				// The score gets a percent sign before formatting, so score 85 and buycount 12
				// reach the buy_count string as 12 and "85%".
				String percent = info.score + "%";
				String count = mContext.getString(R.string.buy_count,
						info.buycount, percent);
				holder.countText.setText(count);
				// Every bind sets both visibilities, so this list always shows the count line and
				// never the price.
				holder.countText.setVisibility(View.VISIBLE);
				holder.priceText.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Holds a row's cached views: titleText for headers, and the other views for products.
	 * imageContainer holds the icon load for the row's current item, or null.
	 */
	private static class ViewHolder {
		public CircleImageView imageView;
		public TextView nameText;
		public TextView countText;
		public TextView priceText;
		public TextView titleText;
		public RatingView ratingView;
		public RelativeLayout ratingLayout;
		public ImageLoader.ImageContainer imageContainer;
	}
}
