/*
 * Drives the home tab, which is a paged, pull-to-refresh list of feed posts under two carousel
 * headers. request posts a timeline query, passing the exptime of the last loaded feed as the
 * itime cursor. onResponse then inserts date separator rows with id -1 and hands the rows to
 * HomeFeedAdapter. Scrolling to the footer loads the next page, and onRefresh resets the cursor,
 * page and adapter. A leave time kept in Config decides whether returning to the tab or showing it
 * again refreshes the feed and fetchConfig's carousel numbers. A separate CarouselView2 outside
 * the list is shown once the list scrolls past its first row.
 */
package jy.DangMaLa.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.Feed;
import jy.DangMaLa.account.FeedDoc;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.home.view.CarouselView;
import jy.DangMaLa.home.view.CarouselView2;
import jy.DangMaLa.home.view.CustomSwipeToRefresh;
import jy.DangMaLa.product.ConfigDoc;
import jy.DangMaLa.product.ConfigInfo;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class HomeFragment extends BaseFragment implements Response.Listener<FeedDoc>,
        Response.ErrorListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private Context context;
    private ListView listView;
    private HomeFeedAdapter mFeedAdapter;

    /**
     * Starts at 1 and is reset by onRefresh; request shows the footer only for pages above 1, and
     * onResponse treats page 1 specially when inserting separators.
     */
    private int mPage = 1;
    private TextView mFootView;
    /**
     * Last visible adapter position with the two headers and the footer taken off; it is written
     * in onScroll and read in onScrollStateChanged.
     */
    private int mLastItemIndex;
    /**
     * True while a timeline request is in flight, so that scrolling does not start a second page
     * load.
     */
    private boolean mIsDataLoading;

    /**
     * Paging cursor holding the exptime of the last feed received; an empty string asks for the
     * first page.
     */
    private String mItime = "";

    private Tracker mTracker;

    // 下拉刷新
    private CustomSwipeToRefresh mSwipeLayout;

    private CarouselView mCarouselView;

    /**
     * Second list header; it is refreshed together with view after fetchConfig succeeds.
     */
    private CarouselView2 mCarouselView1;

    private LinearLayout ll_con;

    /**
     * CarouselView2 placed in ll_con outside the ListView and shown by onScroll once the list has
     * scrolled past its first row.
     */
    private CarouselView2 view;


    private boolean isHome = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();

        mHideTitle = true; // 隐藏标题
        // Get tracker.
        App application = (App) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        // The adapter, footer and carousels are built here, before initView, so they exist when
        // the list is assembled.
        mFeedAdapter = new HomeFeedAdapter(context);
        mFootView = Utils.generateTextView(context, R.string.loading, 0xff999999, 12);
        mFootView.setBackgroundColor(0xffffffff);
        mFootView.setGravity(Gravity.CENTER);
        // The footer is 36dp high and stays hidden until a page after the first is requested.
        mFootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp2px(36)));
        mFootView.setVisibility(View.GONE);


        mCarouselView = new CarouselView(context);
        mCarouselView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        mCarouselView1 = new CarouselView2(context);
        mCarouselView1.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    // 初始化View对象
    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ll_con = (LinearLayout) mContentView.findViewById(R.id.ll_con);

        view = new CarouselView2(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Adds the copy that sits outside the list; onScroll controls its visibility through
        // ll_con.
        ll_con.addView(view);
        listView = (ListView) mContentView.findViewById(R.id.feed_list_view);

        // Headers are added before setAdapter and are not selectable, which is why onItemClick
        // skips positions 0 and 1 and subtracts 2.
        listView.addHeaderView(mCarouselView, null, false);
        listView.addHeaderView(mCarouselView1, null, false);
        // A footer that is not selectable never reaches onItemClick; its position is what
        // onScroll's index works against.
        listView.addFooterView(mFootView, null, false);
        listView.setAdapter(mFeedAdapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        // 下拉刷新
        mSwipeLayout = (CustomSwipeToRefresh) mContentView.findViewById(R.id.swipe_layout);
        mSwipeLayout.setOnRefreshListener(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoadingView();
        // Loads the first page, with mItime empty and mPage at 1.
        request();
    }

    // 从其它界面返回时，按需刷新数据
    @Override
    public void onResume() {
        super.onResume();

        // 统计页面浏览，附带渠道信息
        try {
            // Sends a screen-view hit that carries the channel from the manifest meta-data as
            // custom dimension 1; if the package lookup fails, only the hit is skipped and the
            // refresh check below still runs.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String msg = ai.metaData.getString("UMENG_CHANNEL");
            mTracker.setScreenName("首页Tab");
            mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, msg).build());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Refreshes only when the stored leave time is above Config.FIFTH_MIN and is earlier than
        // now; onPause and onHiddenChanged store that time.
        if (Config.getHomePauseTime(context) > Config.FIFTH_MIN && System.currentTimeMillis() > Config.getHomePauseTime(context)) {
            onRefresh();
            fetchConfig();
        }
    }

    // 记录离开时间
    @Override
    public void onPause() {
        super.onPause();
        Config.saveHomePauseTime(context, System.currentTimeMillis());
    }

    // 隐藏时记录时间，重新显示时按需刷新数据
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // Hiding the tab counts as leaving it, so the same check as in onResume runs when the
            // tab is shown again.
            Config.saveHomePauseTime(context, System.currentTimeMillis());
        } else {
            if (Config.getHomePauseTime(context) > Config.FIFTH_MIN && System.currentTimeMillis() > Config.getHomePauseTime(context)) {
                onRefresh();
                fetchConfig();
            }
        }
    }


    // 获取配置并保存购买来源
    private void fetchConfig() {
        Map<String, String> params = new HashMap<>();
        Command cmd = new Command("getConfig", params);

        // Posts the getConfig command with no parameters; errors are ignored, so the stored buy
        // source and the carousel numbers stay as they were.
        NetworkRequest.getInstance().post("http://feed-api.example/NewApi", Utils.getParams(cmd), ConfigDoc.class,
                new Response.Listener<ConfigDoc>() {
                    @Override
                    public void onResponse(ConfigDoc response) {
                        if (response != null && response.result != null && response.result.size() > 0) {
                            ConfigDoc.ConfigData condata = response.result.get(0);
                            if (condata != null) {
                                ConfigInfo configinfo = condata.data;
                                if (configinfo != null) {
                                    // Stores the first result's config and the time it was
                                    // fetched, then has both CarouselView2 instances reread their
                                    // numbers.
                                    Config.saveBuySource(getActivity(), configinfo);
                                    Config.saveBuySourceFetchTime(getActivity(), System.currentTimeMillis());

                                    mCarouselView1.setNum(getActivity());
                                    view.setNum(getActivity());
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
    }


    @Override
    public void onRefresh() {
        // Turns the spinner on in code because onResume and onHiddenChanged call this without a
        // swipe gesture.
        mSwipeLayout.setRefreshing(true);
        mItime = "";
        mPage = 1;
        // The cursor, page and rows are reset together, so the next response is handled as a fresh
        // page 1.
        mFeedAdapter.clearData();
        request();
    }

    private void request() {
        mIsDataLoading = true;
        if (mPage > 1) {
            mFootView.setVisibility(View.VISIBLE);
        }

        Map<String, String> params = new HashMap<String, String>();

        params.put("itime", mItime);
        // The "1" is sent as given on every page; only itime changes between requests.
        params.put("exptime", String.valueOf(1));
        Command cmd = new Command("getIndexTimeLine", params);

        Map<String, String> requestParams = Utils.getParams(cmd);
        // The response goes to this fragment's onResponse or onErrorResponse, and both clear
        // mIsDataLoading and the refresh spinner.
        NetworkRequest.getInstance().post("http://feed-api.example/NewApi", requestParams, FeedDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mFootView.setVisibility(View.GONE);
        mIsDataLoading = false;
        mSwipeLayout.setRefreshing(false);
        hideLoadingView();
    }

    @Override
    public void onResponse(FeedDoc response) {
        if (response != null && response.result != null && response.result.size() > 0) {
            FeedDoc.FeedData feedData = response.result.get(0);
            List<Feed> feeds = feedData.data;

            if (feeds != null && feeds.size() > 0) {


                List<Feed> feedLists = new ArrayList<>();

                // Page 1 always opens with a separator: "今日精选" (today's picks) if the first feed
                // is dated today, otherwise that feed's date.
                if (mPage == 1) {

                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    Feed f = new Feed();
                    f.id = -1;
                    if (Utils.longDate(feeds.get(0).exptime).equals(Utils.longDate(df.format(new Date())))) {
                        f.title = "今日精选";
                    } else {
                        f.title = Utils.stringYMDDate(feeds.get(0).exptime);
                    }
                    feedLists.add(f);

                    long firstTime = Utils.longDate(feeds.get(0).exptime);

                    // A separator is inserted each time a feed's date drops below the last one
                    // seen. Example: feeds dated D, D, D-1 give the rows [D], f1, f2, [D-1], f3.
                    for (Feed feed : feeds) {
                        if (Utils.longDate(feed.exptime) < firstTime) {
                            firstTime = Utils.longDate(feed.exptime);
                            Feed fe = new Feed();
                            fe.id = -1;
                            fe.title = Utils.stringYMDDate(feed.exptime);
                            feedLists.add(fe);
                        }
                        feedLists.add(feed);
                    }


                } else if (Utils.longDate(feeds.get(0).exptime) < Utils.longDate(mItime)) {

                    Feed f = new Feed();
                    f.id = -1;
                    f.title = Utils.stringYMDDate(feeds.get(0).exptime);
                    feedLists.add(f);

                    long firstTime = Utils.longDate(feeds.get(0).exptime);

                    for (Feed feed : feeds) {
                        if (Utils.longDate(feed.exptime) < firstTime) {
                            firstTime = Utils.longDate(feed.exptime);
                            Feed fe = new Feed();
                            fe.id = -1;
                            fe.title = Utils.stringYMDDate(feed.exptime);
                            feedLists.add(fe);
                        }
                        feedLists.add(feed);
                    }

                } else {
                    long firstTime = Utils.longDate(feeds.get(0).exptime);

                    for (Feed feed : feeds) {
                        if (Utils.longDate(feed.exptime) < firstTime) {
                            firstTime = Utils.longDate(feed.exptime);
                            Feed fe = new Feed();
                            fe.id = -1;
                            fe.title = Utils.stringYMDDate(feed.exptime);
                            feedLists.add(fe);
                        }
                        feedLists.add(feed);
                    }
                }

                // Moves the cursor to the last feed of this page so that the next request
                // continues after it.
                mItime = feeds.get(feeds.size() - 1).exptime;
                mFeedAdapter.addData(feedLists);

            } else {
                // An empty page means the end of the feed when rows are already shown; with no
                // rows at all, the footer is hidden instead.
                if (mFeedAdapter.getCount() > 0) {
                    mFootView.setText(R.string.no_more_content);
                } else {
                    mFootView.setVisibility(View.GONE);
                }
            }
        } else {
            if (mFeedAdapter.getCount() > 0) {
                mFootView.setText(R.string.no_more_content);
            }
        }
        // Runs for every successful response, data or not, so that paging can be triggered again.
        mIsDataLoading = false;
        mSwipeLayout.setRefreshing(false);
        hideLoadingView();
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page when scrolling stops with the footer in view and no request is
        // running.
        if (SCROLL_STATE_IDLE == scrollState && mLastItemIndex == mFeedAdapter.getCount() && !mIsDataLoading) {
            ++mPage;
            request();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 10 feed rows the footer sits at position 12; first 5 and count 8 give 5 +
        // 8 - 3 = 10, which equals getCount, so the footer is on screen.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1 - 1; // 减去头2+尾1

        // Once the first header has scrolled off, the carousel copy in ll_con is shown above the
        // list.
        if (firstVisibleItem >= 1) {
            ll_con.setVisibility(View.VISIBLE);
        } else {
            ll_con.setVisibility(View.GONE);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Context context = getActivity();
        // Positions 0 and 1 are the headers, so adapter index is position - 2; separator rows (id
        // -1) do not open details.
        if (position != 0 && position != 1 && mFeedAdapter.getItem(position - 2).id != -1) {
            Feed feed = mFeedAdapter.getItem(position - 2);

            Bundle bundle = new Bundle();
            bundle.putInt("feed_id", feed.id);
            bundle.putString("feed_title", feed.title);
            bundle.putString("feed_type", feed.type);
            Intent i = new Intent(context, FeedDetailsActivity.class);
            i.putExtras(bundle);
            startActivity(i);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Resets the stored leave time to 0; that value is what the checks in onResume and
        // onHiddenChanged compare with Config.FIFTH_MIN.
        Config.saveHomePauseTime(context, 0);
    }


}
