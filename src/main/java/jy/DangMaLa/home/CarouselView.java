/*
 * Shows a title bar with the app name, a paging image carousel below it and a dot indicator over
 * the carousel's bottom edge. The carousel is filled from a network post sent during construction.
 * The response handler takes the first result entry's item list, stores its size in mPageCount,
 * appends the items to the adapter and starts auto-advance. A Handler message then moves the pager
 * one position forward every six seconds and schedules the next move. Auto-advance resumes on
 * attach only once items are loaded and is cancelled on detach. The adapter reports a fixed large
 * count and maps each position onto the loaded items by modulo, so paging wraps around the list.
 */
package jy.DangMaLa.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.model.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class CarouselView extends RelativeLayout implements
        Response.Listener<CarouselDoc>, Response.ErrorListener {
    /**
     * Delay in milliseconds between automatic switches, used for the first scheduled message and
     * for each reschedule.
     */
    private static final long TIME_GAP = 6000;

    private CirclePageIndicator mIndicator;
    private ViewPager mViewPager;
    private CarouselAdapter mPagerAdapter;
    /**
     * Index into the loaded items (0..mPageCount-1), not the pager position; e.g. pager position 7
     * with 3 items gives 1.
     */
    private int mCurrentPage;
    /**
     * Stays 0 until a non-empty response arrives; while it is 0, auto-switch does not start and
     * the page listener skips its modulo.
     */
    private int mPageCount;

    /**
     * The "what" code of the switch message; removeMessages uses it to cancel a pending switch.
     */
    private static final int MSG_SWITCH = 233;
    /**
     * Each message advances the pager by one and posts the next one, so the chain keeps running
     * until stopAutoSwitch removes the pending message; the message code is not checked.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int index = mViewPager.getCurrentItem();
            mViewPager.setCurrentItem((index + 1));
            sendEmptyMessageDelayed(MSG_SWITCH, TIME_GAP);
        }
    };

    private final ViewPager.OnPageChangeListener mPageChangeListener 
        = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Guards the modulo against division by zero when a page is selected before any items
            // have loaded.
            if (mPageCount > 0) {
                mCurrentPage = position % mPageCount;
                mIndicator.setCurrentPage(mCurrentPage);
            }
        }
    };

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.WHITE);
        // The generated id lets the pager be placed BELOW the title view inside this
        // RelativeLayout.
        int textViewId = Utils.generateViewId();
        TextView textView = Utils.generateTextView(context, R.string.app_name, Color.WHITE, 18);
        textView.setBackgroundColor(getResources().getColor(R.color.main_color));
        textView.setId(textViewId);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, dp2px(48)));

        mPagerAdapter = new CarouselAdapter(context);
        mViewPager = new ViewPager(context);
        // A fixed id is needed because the indicator's ALIGN_BOTTOM rule refers to it.
        mViewPager.setId(R.id.carousel_view_pager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        // mCurrentPage is still 0 here, so the pager starts at position 0.
        mViewPager.setCurrentItem(mCurrentPage);
        LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, dp2px(130));
        lps.addRule(RelativeLayout.BELOW, textViewId);
        addView(mViewPager, lps);

        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The indicator overlaps the pager's bottom edge, centred horizontally and 6dp above that
        // edge.
        lp.addRule(ALIGN_BOTTOM, R.id.carousel_view_pager);
        lp.addRule(CENTER_HORIZONTAL);
        lp.bottomMargin = dp2px(6);
        mIndicator = new CirclePageIndicator(context);
        addView(mIndicator, lp);

        // The request is sent once per constructed view, and this view receives both the success
        // and the error callback.
        Command cmd = new Command("getIndexFocus", new HashMap<String, Object>());
        NetworkRequest.post("http://api.example/NewApi", Utils.getParams(cmd), 
                CarouselDoc.class, this, this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If items are already loaded, switching resumes here; otherwise onResponse starts it when
        // the data arrives.
        startAutoSwitch();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the pending switch so that no message keeps moving the pager after the view
        // leaves the window.
        stopAutoSwitch();
    }

    /**
     * Removes any pending message before posting, so repeated calls (on attach and on response)
     * leave one switch chain rather than several; does nothing while no items are loaded.
     */
    public void startAutoSwitch() {
        if (mPageCount != 0) {
            mHandler.removeMessages(MSG_SWITCH);
            mHandler.sendEmptyMessageDelayed(MSG_SWITCH, TIME_GAP);
        }
    }

    public void stopAutoSwitch() {
        mHandler.removeMessages(MSG_SWITCH);
    }

    /**
     * Errors are ignored: the carousel stays empty and auto-switch never starts.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onResponse(CarouselDoc response) {
        // Only the first result entry is used; a null or empty response leaves the view unchanged.
        if (response != null && response.result != null && response.result.size() > 0) {
            CarouselDoc.CarouselData data = response.result.get(0);
            if (data != null) {
                List<Carousel> carousels = data.data;
                if (carousels != null && carousels.size() > 0) {
                    // The count is set before addData and startAutoSwitch so that both the page
                    // listener and the switch guard already see it.
                    mPageCount = carousels.size();
                    mIndicator.setPageCount(mPageCount);
                    // addData appends to the adapter's list rather than replacing it.
                    mPagerAdapter.addData(carousels);
                    startAutoSwitch();
                } else {
                    // Child index 1 is the ViewPager, because the title view was added first at
                    // index 0. An empty item list therefore removes the pager.
                    removeViewAt(1);
                }
            }
        }
    }

    /**
     * Converts dp to pixels, rounded to nearest; e.g. 130dp at density 1.5 gives 195 + 0.5 =
     * 195.5, truncated to 195.
     */
    private int dp2px(int d) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return (int) (d * dm.density + 0.5f);
    }

    private static final class CarouselAdapter extends PagerAdapter {
        /**
         * The view tag holds the item index set in instantiateItem. A type of "null" does nothing.
         * "tip" opens the detail screen, with data parsed as an int feed id (a non-numeric value
         * throws NumberFormatException). Any other type only sends the tracking event. The cast
         * requires the context to be a MainActivity.
         */
        private final View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                Carousel carousel = mCarousels.get(index);
                if (!"null".equals(carousel.type)) {
                    if ("tip".equals(carousel.type)) {
                        Bundle extras = new Bundle();
                        extras.putInt("feed_id", Integer.parseInt(carousel.data));
                        extras.putString("feed_title", carousel.title);
                        extras.putString("feed_type", carousel.type);
                        Intent intent = new Intent(mContext, FeedDetailsActivity.class);
                        intent.putExtras(extras);
                        mContext.startActivity(intent);
                    }
                    ((MainActivity) mContext).mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("当妈啦")
                            .setAction("点击焦点图")
                            .setCustomDimension(2, "Focus_" + carousel.title + "_" + carousel.data)
                            .build());
                }
            }
        };

        private ImageLoader mImageLoader;
        private LayoutInflater mInflater;
        private Context mContext;
        /**
         * Owned by the adapter and only grown through addData.
         */
        private ArrayList<Carousel> mCarousels = new ArrayList<>();

        public CarouselAdapter(Context context) {
            mContext = context;
            mImageLoader = NetworkRequest.getImageLoader();
            mInflater = LayoutInflater.from(mContext);
        }

        public void addData(List<Carousel> carousels) {
            mCarousels.addAll(carousels);
            // Together with getItemPosition returning POSITION_NONE, this makes the pager rebuild
            // every existing page, including ones created before data arrived.
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = null;
            // Before data arrives, no view is added and null is returned.
            if (mCarousels.size() != 0) {
                // Maps the virtual position onto the items; e.g. position 5 with 3 items gives
                // index 2.
                int index = position % mCarousels.size();
                Carousel carousel = mCarousels.get(index);

                // Inflated without a root because container.addView below attaches it. The tag
                // stores the item index, not the position, so clicks resolve to the right item.
                itemView = mInflater.inflate(R.layout.carousel_item_view, null);
                itemView.setTag(index);
                itemView.setOnClickListener(mOnItemClickListener);

                NetworkImageView imageView = (NetworkImageView) itemView
                        .findViewById(R.id.image_view);
                imageView.setImageUrl(carousel.picurl, mImageLoader);
                container.addView(itemView);
            }
            return itemView;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is reported as changed, so each notifyDataSetChanged recreates all pages.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // A fixed virtual count lets swiping and auto-advance run far past the item count,
            // wrapping through the modulo in instantiateItem.
            return 2000;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so identity comparison
            // matches them.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
