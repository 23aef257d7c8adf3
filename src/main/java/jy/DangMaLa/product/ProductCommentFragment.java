/*
 * Shows a product's reviews in a paged list with pull-to-refresh. The product details come from
 * the fragment arguments. request posts a "getReviews" command for page mPage, and onResponse
 * appends each returned page to ProductCommentAdapter, then picks whether the list layout or the
 * empty-state layout is visible. Scrolling to the footer while idle advances mPage and requests
 * again, and a failed request rolls mPage back. The header row opens the review-adding screen
 * after a login check, and every other row opens that review's detail screen.
 */
package jy.DangMaLa.product;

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

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.details.Comment;
import jy.DangMaLa.details.CommentDoc;
import jy.DangMaLa.details.FeedDetailsActivity;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.stocklist.ScanOtherStockActivity;
import jy.DangMaLa.stocklist.view.RatingView;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class ProductCommentFragment extends BaseFragment implements Response.Listener<CommentDoc>, Response.ErrorListener,
	AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
	/**
	 * Sent as "pagesize" in every request, so each page holds at most this many reviews.
	 */
	private static final int PAGE_SIZE = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHideTitle = true;
		mListAdapter = new ProductCommentAdapter(getActivity());
		// getArguments() must be non-null here. The id is sent with every request, and the name,
		// brands and icon are passed on by addProduct.
		mProductId = getArguments().getInt("productid");
		mProductName = getArguments().getString("productname");
		mProductBrandName = getArguments().getString("productbrand");
		mProductBrandEN = getArguments().getString("productbranden");
		mProductIcon = getArguments().getString("producticon");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_productcomment;
	}

	@Override
	protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The footer starts hidden. request shows it only for pages after the first, and
		// onResponse may change its text to no_more_content once no more data comes back.
		mFootView = Utils.generateTextView(getActivity(), R.string.loading, 0xff999999, 12);
		mFootView.setBackgroundColor(0xffffffff);
		mFootView.setGravity(Gravity.CENTER);
		mFootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp2px(36)));
		mFootView.setVisibility(View.GONE);

		ListView listView = (ListView) mContentView.findViewById(R.id.comment_list);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		
		textView = Utils.generateTextView(getActivity(), "+写点评，赚金币", getResources().getColor(R.color.main_content_color), 16);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(0, Utils.dp2px(getActivity(), 20), 0, Utils.dp2px(getActivity(), 20));
		
		// The header is list position 0, so onItemClick and onScroll subtract one to turn list
		// positions into adapter indices.
		listView.addHeaderView(textView);
		
		// The footer is added as not selectable, so tapping it does not reach onItemClick.
		listView.addFooterView(mFootView, null, false);
		listView.setAdapter(mListAdapter);
		mListView = listView;
		
		mRefreshLayout = (SwipeRefreshLayout)mContentView.findViewById(R.id.swipe_layout);
		mRefreshLayout.setOnRefreshListener(this);
		
		// Both refresh layouts share the same listener. onResponse decides which one is visible,
		// and every completion path stops the spinner on both.
		mRefreshLayoutEmpty = (SwipeRefreshLayout)mContentView.findViewById(R.id.swipe_layout_empty);
		mRefreshLayoutEmpty.setOnRefreshListener(this);
	}

	/**
	 * This is the 1-based page number for the next request. The scroll handler increments it,
	 * onRefresh resets it to 1, and onErrorResponse decrements it.
	 */
	private int mPage = 1;
	private boolean mIsDataLoading;
	private SwipeRefreshLayout mRefreshLayout;
	private SwipeRefreshLayout mRefreshLayoutEmpty;
	private ListView mListView;
	private TextView textView;
	
	private static class ViewHolder {
		public CircleImageView imageView;
		public TextView nameText;
		public TextView leaveNameText;
		public TextView timeText;
		public TextView contentText;
		public RatingView ratingView;
		public LinearLayout picture_layout;
		public TextView commentCountText;
		public TextView viewCountText;
	}
	
	/**
	 * Holds the comments from every page loaded so far. addData appends a page and clearData
	 * empties the list, and both notify the ListView.
	 */
	private static class ProductCommentAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private ImageLoader mImageLoader;
		private ArrayList<Comment> mDataList = new ArrayList<Comment>();

		public ProductCommentAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mImageLoader = NetworkRequest.getInstance().getImageLoader();
		}

		/**
		 * 追加要显示的评论
		 */
		public void addData(List<Comment> dataList) {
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
		public Comment getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the adapter index.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// A new row is inflated only when ListView has no recycled view. Otherwise the
			// ViewHolder stored in the tag is reused, so every field below must be reset for the
			// current item.
			if (convertView == null) {
				viewHolder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.comment_item_layout, parent, false);

				viewHolder.imageView = (CircleImageView) convertView.findViewById(R.id.avatar_view);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.name_text);
				viewHolder.leaveNameText = (TextView) convertView.findViewById(R.id.leavename_text);
				viewHolder.timeText = (TextView) convertView.findViewById(R.id.time_text);
				viewHolder.contentText = (TextView) convertView.findViewById(R.id.content_text);
				viewHolder.ratingView = (RatingView) convertView.findViewById(R.id.rating_view);
				viewHolder.picture_layout = (LinearLayout) convertView.findViewById(R.id.picture_layout);

				viewHolder.commentCountText = (TextView) convertView.findViewById(R.id.comment_count);
				viewHolder.viewCountText = (TextView) convertView.findViewById(R.id.view_count);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Comment item = getItem(position);

			Utils.setAvatarView(mContext, viewHolder.imageView, item.avatar, item.userId);
			// The listener reads the comment from the tag, so it opens the page of the user whose
			// comment is bound to this row now.
			viewHolder.imageView.setTag(item);
			viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Comment item = (Comment) v.getTag();
					Intent scanOtherStockIntent = new Intent(mContext, ScanOtherStockActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("user_id", item.userId);
					scanOtherStockIntent.putExtras(bundle);
					mContext.startActivity(scanOtherStockIntent);
				}
			});
			
			String username = item.username;

			// On an empty name the field is hidden, so a recycled row does not keep showing the
			// previous item's name.
			if (!TextUtils.isEmpty(username)) {
				viewHolder.nameText.setText(username);
				viewHolder.nameText.setVisibility(View.VISIBLE);
			} else {
				viewHolder.nameText.setVisibility(View.GONE);
			}

			String levelname = item.levelName;

			if (!TextUtils.isEmpty(levelname)) {
				viewHolder.leaveNameText.setText(levelname);
				viewHolder.leaveNameText.setVisibility(View.VISIBLE);
			} else {
				viewHolder.leaveNameText.setVisibility(View.GONE);
			}
			
			String time = item.time;

			if (!TextUtils.isEmpty(time)) {
				viewHolder.timeText.setText(mContext.getResources().getString(R.string.time_at, time));
				viewHolder.timeText.setVisibility(View.VISIBLE);
			} else {
				viewHolder.timeText.setVisibility(View.GONE);
			}

			// The content field is preferred, and say is used only when content is empty.
			String content = item.content;
			if (TextUtils.isEmpty(content)) {
				content = item.say;
			}
			if (!TextUtils.isEmpty(content)) {
				viewHolder.contentText.setText(content);
			}

			viewHolder.ratingView.setRating(item.isgood);
			
			final List<String> pictureUrlList = item.pics;
			if (pictureUrlList != null && pictureUrlList.size() > 0) {
				// Images left from an earlier binding of this recycled row are removed before the
				// new ones are added.
				viewHolder.picture_layout.removeAllViews();
				
				float gap = mContext.getResources().getDisplayMetrics().density;
				ImageLoader imageLoader = NetworkRequest.getInstance().getImageLoader();
				int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
				int pictureMargin = (int) (gap * 10);
				// The width leaves room for five margins and splits the rest three ways. For
				// example, at density 2 on a 1080px screen the margin is 20, and (1080-100)/3
				// gives 326px per square image.
				final int imageSize = (int)(screenWidth - 5*pictureMargin)*1/3;
				
				int pictureCount = pictureUrlList.size();
				// At most three pictures are shown, even when more URLs are present.
				if(pictureCount>3){
					pictureCount = 3;
				}

				for (int i = 0; i < pictureCount; i++) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageSize, imageSize);
					// Every image except the last gets a right margin, so the row ends flush.
					if(i<pictureCount-1){
						lp.rightMargin = pictureMargin;
					}
					NetworkImageView pictureView = new NetworkImageView(mContext);
					
					pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					pictureView.setImageUrl(pictureUrlList.get(i), imageLoader);
					
					viewHolder.picture_layout.addView(pictureView, lp);
				}
				
				viewHolder.picture_layout.setVisibility(View.VISIBLE);
			} else {
				viewHolder.picture_layout.setVisibility(View.GONE);
			}
			
			// The counts are concatenated into Strings because setText(int) would treat the number
			// as a resource id.
			viewHolder.commentCountText.setText(""+item.comments);
			viewHolder.viewCountText.setText(""+item.reviews);
			
			return convertView;
		}
	}
	
	private ProductCommentAdapter mListAdapter;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header, which starts the review-adding flow.
		if(position == 0){
			addProduct();
		}else{
			// Subtracting one skips the header. The footer is not selectable, so this index stays
			// inside the adapter.
			final Comment item = mListAdapter.getItem(position-1);
			
			Bundle bundle = new Bundle();
			bundle.putInt("feed_id", item.id);
			bundle.putString("feed_title", "点评详情");
			bundle.putString("feed_type", "review");
			Intent itemIntent = new Intent(getActivity(), FeedDetailsActivity.class);
			itemIntent.putExtras(bundle);
			startActivity(itemIntent);
		}
	}
	
	private int mLastItemIndex;

	private int mProductId;
	private String mProductName;
	private String mProductBrandName;
	private String mProductBrandEN;
	private String mProductIcon;
	private TextView mFootView;

	private void addProduct(){
		// Users who are not logged in are sent to the login screen instead of the add screen.
		if(!Config.isLogin(getActivity())){//未登录的情况
			goLogin();
			return;
		}
		
		Bundle bundle = new Bundle();
		bundle.putInt("product_id", mProductId);
		bundle.putString("product_image", mProductIcon);
		
		// The English brand name is used when the main brand name is empty.
		String productBrand = mProductBrandName;
		if(TextUtils.isEmpty(productBrand)){
			productBrand = mProductBrandEN;
		}
		
		bundle.putString("product_brand", productBrand);
		bundle.putString("product_name", mProductName);
		
		Intent intent = new Intent(getActivity(), ProductAddActivity.class);
		intent.putExtras(bundle);
		
		startActivity(intent);
	}
	
	private void goLogin(){
		Utils.showToast(getActivity(), R.string.login_first);
		
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The first page is loaded once the host activity exists, and the loading view covers the
		// wait.
		showLoadingView();
		request();
	}

	private void request() {
		// Checked by onScrollStateChanged so it does not start another page while this one is
		// pending.
		mIsDataLoading = true;

		// The first page relies on the loading view or refresh spinner, so the footer appears only
		// while a later page loads.
		if (mPage > 1) {
			mFootView.setVisibility(View.VISIBLE);
		}

		Map<String, String> params = new HashMap<String, String>();
		
		params.put("proid", String.valueOf(mProductId));
		params.put("pagesize", String.valueOf(PAGE_SIZE));
		params.put("page", String.valueOf(mPage));
		params.put("type", "0");
		
		Command cmd = new Command("getReviews", params);

		// Both the success and error callbacks are this fragment, and the body is parsed as
		// CommentDoc.
		NetworkRequest.getInstance().post("http://api.example/NewApi", Utils.getParams(cmd), CommentDoc.class, this, this);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		setError();
		
		// Rolls the page back so the next idle scroll retries the same page. For example, if page
		// 3 fails, mPage becomes 2, and the next scroll increments it to 3 again.
		if (mPage > 1) {
			mPage--;
		}
		
		mFootView.setVisibility(View.GONE);
		mIsDataLoading = false;
		
		mRefreshLayout.setRefreshing(false);
		mRefreshLayoutEmpty.setRefreshing(false);
	}

	@Override
	public void onResponse(CommentDoc response) {
		// An empty or missing result leaves the current list as it is.
		if (null == response || null == response.result || response.result.size() <= 0) {
			mFootView.setVisibility(View.GONE);
			mIsDataLoading = false;
			mRefreshLayout.setRefreshing(false);
			mRefreshLayoutEmpty.setRefreshing(false);
			hideLoadingView();
			return;
		}

		// Only the first entry of result is read, and its list holds the page's comments.
		CommentDoc.CommentData data = response.result.get(0);

		if (data != null) {
			List<Comment> list = data.list;

			if (list != null && list.size() > 0) {
				// A non-empty page is appended, and the list layout replaces the empty-state
				// layout.
				mListAdapter.addData(list);
				
				mRefreshLayout.setVisibility(View.VISIBLE);
				mRefreshLayoutEmpty.setVisibility(View.GONE);
			} else {
				// 数据已经加载完毕
				if (mListAdapter.getCount() > 0) {
					mRefreshLayout.setVisibility(View.VISIBLE);
					mRefreshLayoutEmpty.setVisibility(View.GONE);
					
					// Once the list has items and no more come back, the footer stays visible and
					// shows the no-more-content text.
					mFootView.setText(R.string.no_more_content);
				} else {
					// If nothing was ever loaded, the empty-state layout is shown instead, so
					// pull-to-refresh still works there.
					mRefreshLayout.setVisibility(View.GONE);
					mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
					mFootView.setVisibility(View.GONE);
				}
			}
		} else {
			// 数据已经加载完毕
			if (mListAdapter.getCount() > 0) {
				mRefreshLayout.setVisibility(View.VISIBLE);
				mRefreshLayoutEmpty.setVisibility(View.GONE);
				
				mFootView.setText(R.string.no_more_content);
			} else {
				mRefreshLayout.setVisibility(View.GONE);
				mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
				mFootView.setVisibility(View.GONE);
			}
		}

		// Clearing the flag lets the next idle scroll at the bottom request another page.
		mIsDataLoading = false;
		
		mRefreshLayout.setRefreshing(false);
		mRefreshLayoutEmpty.setRefreshing(false);
		
		hideLoadingView();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// mLastItemIndex equals the item count only when the footer row is the last one visible. A
		// new page is requested only when the list has stopped scrolling and no request is
		// pending.
		if (scrollState == SCROLL_STATE_IDLE && mLastItemIndex == mListAdapter.getCount() && !mIsDataLoading) {
			mPage++;
			request();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, with 10 items the footer is list position 11. With firstVisibleItem 5 and
		// visibleItemCount 7, the result is 5+7-2=10, which equals getCount().
		mLastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1; // 减1是因为上面有一个header
		
		// A DraglayoutEvent carrying the attach flag is posted on the default EventBus on every
		// scroll callback.
		final boolean isAttach = Utils.isAdapterViewAttach(view);
        
        final DraglayoutEvent event = new DraglayoutEvent(isAttach);
    	EventBus.getDefault().post(event);
	}

	@Override
	public void onRefresh() {
		// Pending requests are cancelled before the page is reset and the adapter cleared, so the
		// reload starts from page 1 on an empty list.
		NetworkRequest.getInstance().cancelAll(this);
		mRefreshLayout.setRefreshing(true);
		mRefreshLayoutEmpty.setRefreshing(true);
		
		mPage = 1;
		mFootView.setVisibility(View.GONE);
		mListAdapter.clearData();
		request();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// A screen-view hit is sent to the analytics tracker each time the fragment resumes.
		mTracker.setScreenName("查看产品点评");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
