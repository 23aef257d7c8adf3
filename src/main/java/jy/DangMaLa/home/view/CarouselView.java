/*
 * Shows a header bar above an auto-advancing image pager and a dot indicator aligned to the
 * pager's bottom edge. The constructor builds the views and then posts a request whose parsed
 * reply arrives in onResponse or onErrorResponse. A non-empty reply sets mPageCount, sizes the
 * indicator, hands the items to the adapter and starts the timer. The adapter reports a huge
 * virtual page count and maps every position back to a real item by modulo, so the pager can keep
 * moving forward. mPageCount is the state that the page listener, startAutoSwitch and the
 * wrap-around arithmetic all depend on.
 */
package jy.DangMaLa.home.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.home.MainActivity;
import jy.DangMaLa.home.bean.Carousel;
import jy.DangMaLa.home.bean.CarouselDoc;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class CarouselView extends RelativeLayout implements Response.Listener<CarouselDoc>,Response.ErrorListener
{

	private ViewPager mViewPager;
	private CarouselAdapter mPagerAdapter;
	private CirclePageIndicator mIndicator;

	/**
	 * Delay in milliseconds before the first switch and between each later switch.
	 */
	private static final long TIME_GAP = 6000L;
	private static final int MSG_SWITCH = 233;

	/**
	 * Number of real items. It stays 0 until a non-empty response arrives, and while it is 0 the
	 * page listener and startAutoSwitch do nothing.
	 */
	private int mPageCount;
	private int mCurrentPage;
	SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Handler with no Looper argument, so it runs on the thread that builds the view. Each
	 * MSG_SWITCH moves one page forward and posts the next one, so the chain repeats every
	 * TIME_GAP until stopAutoSwitch removes the pending message.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int index = mViewPager.getCurrentItem();
			// No bounds check is needed because the adapter's count is Integer.MAX_VALUE; going
			// back to the first item comes from the modulo in instantiateItem.
			mViewPager.setCurrentItem(index + 1);
			sendEmptyMessageDelayed(MSG_SWITCH, TIME_GAP);
		}
	};

	public CarouselView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CarouselView(Context context) {
		this(context, null);
	}

	public CarouselView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init(Context context){

		setBackgroundColor(Color.WHITE);

		// The generated id lets the pager be laid out BELOW this header.
		final int topId = Utils.generateViewId();
		RelativeLayout top = new RelativeLayout(context);

		top.setBackgroundColor(getResources().getColor(R.color.main_color));
		top.setId(topId);

		TextView textView = Utils.generateTextView(context,R.string.app_name, Color.WHITE,18|TypedValue.COMPLEX_UNIT_SP);
		textView.setGravity(Gravity.CENTER);

		ImageView iv = new ImageView(context);
		iv.setImageResource(R.drawable.home_search);
		// The cast requires that the view was created with a MainActivity as its context;
		// otherwise the click throws ClassCastException.
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity)context).mNavigationBar.onClick(1);
				((MainActivity)context).mTracker.send(new HitBuilders.EventBuilder().setCategory("当妈啦").setAction("搜索").build());
			}
		});

		iv.setVisibility(GONE);
		RelativeLayout.LayoutParams textlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textlp.addRule(CENTER_IN_PARENT);
		top.addView(textView,textlp);
		RelativeLayout.LayoutParams ivlp = new RelativeLayout.LayoutParams(dp2px(24),dp2px(24));
		ivlp.addRule(ALIGN_PARENT_RIGHT);
		ivlp.addRule(CENTER_VERTICAL);
		ivlp.rightMargin = dp2px(10);
		top.addView(iv,ivlp);
		// The header is 48dp tall and becomes child index 0; the pager added next becomes index 1,
		// which onResponse relies on.
		addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, dp2px(48)));
		mPagerAdapter = new CarouselAdapter(context);

		mViewPager = new ViewPager(context);
		// A fixed resource id is needed because the indicator's ALIGN_BOTTOM rule refers to it.
		mViewPager.setId(R.id.carousel_view_pager);

		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		// start in the middle of the virtual page range so the carousel can scroll both ways
		mViewPager.setCurrentItem(Integer.MAX_VALUE / 2);

		LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, dp2px(130));
		lps.addRule(RelativeLayout.BELOW, topId);
		addView(mViewPager,lps);

		LayoutParams lp = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The indicator sits over the pager's bottom edge, centred and 6dp up.
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.carousel_view_pager);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.bottomMargin = dp2px(6);

		mIndicator = new CirclePageIndicator(context);
		addView(mIndicator, lp);

		// The command has no parameters. Because this view is passed as both listeners, the reply
		// comes back asynchronously to onResponse or onErrorResponse.
		Command cmd = new Command("getIndexFocus",new HashMap<String,String>());

		NetworkRequest.getInstance().post("http://carousel-api.example/NewApi", Utils.getParams(cmd), CarouselDoc.class, this, this);
	}

	private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Guards the modulo against division by zero before data arrives. With 5 items, the
			// start position Integer.MAX_VALUE / 2 = 1073741823 gives 1073741823 % 5 = 3.
			if (mPageCount > 0) {
				mCurrentPage = position % mPageCount;
				mIndicator.setCurrentPage(mCurrentPage);
			}
		}
	};

	/**
	 * Attach and detach are paired so that switch messages stop while the view is off screen and
	 * resume when it returns.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startAutoSwitch();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopAutoSwitch();
	}

	public void startAutoSwitch() {
		// While there are no items it does nothing; onResponse calls it again once mPageCount is
		// set.
		if (mPageCount != 0) {
			// Removing the pending message first keeps repeated calls, from attach and from
			// onResponse, from queueing two chains that would switch twice as often.
			mHandler.removeMessages(MSG_SWITCH);
			mHandler.sendEmptyMessageDelayed(MSG_SWITCH, TIME_GAP);
		}
	}

	public void stopAutoSwitch() {
		mHandler.removeMessages(MSG_SWITCH);
	}

	/**
	 * Static nested adapter, so it keeps its own Context; onClick casts that Context to
	 * MainActivity.
	 */
	private static final class CarouselAdapter extends PagerAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		private ImageLoader mImageLoader;
		/**
		 * addData appends to this list and never replaces it.
		 */
		private ArrayList<Carousel> mCarousels = new ArrayList<Carousel>();
		private final OnClickListener mOnItemClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the real index stored in instantiateItem, not the virtual pager
				// position.
				int index = (Integer) v.getTag();
				Carousel carousel = mCarousels.get(index);
				// Compares against the text "null". Only "tip" entries open the detail screen, and
				// every entry that passes this check sends an analytics event.
				if(!"null".equals(carousel.type)){
					if("tip".equals(carousel.type)){
						Bundle extras = new Bundle();
						// data must be a decimal integer; anything else makes parseInt throw
						// NumberFormatException.
						extras.putInt("feed_id", Integer.parseInt(carousel.data));
						extras.putString("feed_title", carousel.title);
						extras.putString("feed_type", carousel.type);
						Intent intent = new Intent(mContext,FeedDetailsActivity.class);
						intent.putExtras(extras);
						mContext.startActivity(intent);
					}
					((MainActivity)mContext).mTracker.send(new HitBuilders.EventBuilder().setCategory("当妈啦").setAction("点击焦点图").setCustomDimension(2,"Focus_"+carousel.title+"_"+carousel.data).build());

				}
			}
		};

		public CarouselAdapter(Context context) {
			mContext = context;
			mImageLoader = NetworkRequest.getInstance().getImageLoader();
			mInflater = LayoutInflater.from(mContext);
		}

		/**
		 * Together with POSITION_NONE from getItemPosition, notifyDataSetChanged rebuilds every
		 * live page, so pages instantiated empty before data arrived get replaced.
		 */
		public void addData(List<Carousel> carousels){
			mCarousels.addAll(carousels);
			notifyDataSetChanged();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View itemView = null;
			// With no data it returns null and adds nothing to the container.
			if(mCarousels.size()!=0){
				// For example, position 12 with 5 items gives index 2.
				final int index = position % mCarousels.size();
				Carousel carousel = mCarousels.get(index);
				// Inflated with no parent and added to the container by hand, as the PagerAdapter
				// contract requires.
				itemView = mInflater.inflate(R.layout.carousel_item_view,null);
				itemView.setTag(Integer.valueOf(index));
				itemView.setOnClickListener(mOnItemClickListener);

				NetworkImageView imageView = (NetworkImageView)itemView.findViewById(R.id.image_view);
				imageView.setImageUrl(carousel.picurl, mImageLoader);

				container.addView(itemView);
			}
			return itemView;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * The virtual count, combined with starting at the middle position, makes the carousel
		 * appear endless in both directions.
		 */
		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// The key object returned by instantiateItem is the page view itself.
			return view == o;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
	}

	/**
	 * Errors are ignored, so mPageCount stays 0 and the pager shows no pages and never
	 * auto-switches.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {

	}

	@Override
	public void onResponse(CarouselDoc response) {
		// Only the first element of result is used.
		if(response!=null&&response.result!=null&& response.result.size()>0){
			CarouselDoc.CarouselData data =  response.result.get(0);
			if(data!=null){
				List<Carousel> carousels = data.data;
				// On an empty list the child at index 1 is removed; this depends on the order of
				// addView calls in init.
				if(carousels!=null&& carousels.size()>0){
					// The count is set before addData so that the page listener's modulo is valid
					// once pages appear.
					mPageCount = carousels.size();
					mIndicator.setPageCount(mPageCount);
					mPagerAdapter.addData(carousels);
					// This is needed because attaching may have happened while mPageCount was
					// still 0.
					startAutoSwitch();
				}else{
					// no items: drop the view pager
					this.removeViewAt(1);
				}
			}
		}
	}

	/**
	 * Rounds to the nearest pixel, for example density 2.75 and 10dp gives 27.5 + 0.5, which
	 * truncates to 28.
	 */
	private int dp2px(int d){
		return (int)(getResources().getDisplayMetrics().density * d + 0.5f);
	}
}
