/*
 * Shows a two-image carousel that advances itself every six seconds, with a page-dot indicator
 * pinned to its bottom-right corner. The adapter reports 2000 positions but maps each one to one
 * of two images by position modulo 2, so moving forward keeps alternating the images. A Handler
 * message loop drives the auto-advance: each message moves the pager one item ahead and re-posts
 * itself. Attaching to the window restarts that loop and detaching cancels it. The page-change
 * listener folds the pager position back to 0 or 1 for the indicator.
 */
package jy.DangMaLa.stocklist.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jy.DangMaLa.R;
import jy.DangMaLa.home.view.CirclePageIndicator;

public class GuideView extends RelativeLayout {
	/**
	 * Delay between automatic page advances, in milliseconds.
	 */
	private static final long TIME_GAP = 6000L;
	private static final int MSG_SWITCH = 233;

	private ViewPager mViewPager;

	private CirclePageIndicator mIndicator;
	private CarouselAdapter mPagerAdapter;

	private int mCurrentPage;
	private int mPageCount = 2;
	
    /**
     * Created without a Looper argument, so it runs on the thread that constructs the view; each
     * handled message advances one item and schedules the next, keeping the loop going until
     * stopAutoSwitch removes the pending message.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
        	int currentItem = mViewPager.getCurrentItem();
        	mViewPager.setCurrentItem(currentItem + 1);
            sendEmptyMessageDelayed(MSG_SWITCH, TIME_GAP);
        }
    };
    
	public GuideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public GuideView(Context context) {
		this(context, null);
	}

	public GuideView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init(Context context) {
		setBackgroundColor(Color.WHITE);

		mPagerAdapter = new CarouselAdapter(context);

		mViewPager = new ViewPager(context);
		mViewPager.setId(R.id.carousel_view_pager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		// mCurrentPage is still 0 here, so the pager starts on position 0, which shows
		// lead_login_2.
		mViewPager.setCurrentItem(mCurrentPage);
		
		LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, dp2px(300));
		addView(mViewPager, lps);

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    // ALIGN_BOTTOM refers to the pager through the id set above, so the indicator sits over
	    // the pager's lower right corner rather than the whole view's.
	    lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.carousel_view_pager);
	    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    lp.bottomMargin = dp2px(6);
	    lp.rightMargin = dp2px(10);
		
	    mIndicator = new CirclePageIndicator(context);
		addView(mIndicator, lp);
		
		// Matches the two images the adapter cycles through, since onPageSelected folds positions
		// by this same count.
		mIndicator.setPageCount(mPageCount);
		
		// The timer starts here and again on attach; because startAutoSwitch clears any pending
		// message first, the two calls leave only one timer running.
		startAutoSwitch();
	}
	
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
        if (mPageCount != 0) {
            // Removing before sending keeps at most one MSG_SWITCH queued, however often this is
            // called.
            mHandler.removeMessages(MSG_SWITCH);
            mHandler.sendEmptyMessageDelayed(MSG_SWITCH, TIME_GAP);
        }
    }
	
    public void stopAutoSwitch() {
        mHandler.removeMessages(MSG_SWITCH);
    }
    
    private int dp2px(int d) {
        // Rounds to the nearest pixel: at density 1.5, dp2px(6) gives 9.0 + 0.5 = 9.5, truncated
        // to 9.
        return (int)(getResources().getDisplayMetrics().density * d + 0.5f);
    }
    
    private static final class CarouselAdapter extends PagerAdapter {
        private Context mContext;

        public CarouselAdapter(Context context) {
            mContext = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	// Even positions show lead_login_2 and odd ones lead_login_1; for example position 7
        	// gives 1.
        	int currentpage = position % 2;
            ImageView itemView = new ImageView(mContext);
            if (currentpage == 0) {
            	itemView.setImageResource(R.drawable.lead_login_2);
			} else if (currentpage == 1) {
				itemView.setImageResource(R.drawable.lead_login_1);
			}
            
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            itemView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            itemView.setLayoutParams(params);

            container.addView(itemView);
            return itemView;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager treat every page as changed on
            // notifyDataSetChanged, so it destroys and recreates them.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // A large count lets the user and the timer keep moving forward while only the two
            // images repeat.
            return 2000;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }
    
	private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		public void onPageSelected(int position) {
			if (mPageCount > 0) {
				// For example, position 5 with two pages gives indicator page 1.
				mCurrentPage = position % mPageCount;
				mIndicator.setCurrentPage(mCurrentPage);
			}
		}
	};
}
