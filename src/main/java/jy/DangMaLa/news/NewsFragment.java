/*
 * Home feed of discounts, with a header for search and recently seen products. onActivityCreated
 * sends the first getDiscounts request. Each reply is appended to EcProductListAdapter, and its
 * last item's itime becomes the cursor for the next request. Scrolling onto the footer or pulling
 * to refresh sends further requests. onResume rebuilds the header grid from stored favorites and
 * scan history and, on the first run, attaches the header and adapter to the list. Taps go to the
 * search screen, to the product screen for a grid cell, or to CouponDetailActivity for a feed row.
 */
package jy.DangMaLa.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.coupon.EcProductListAdapter;
import jy.DangMaLa.coupon.bean.EcProduct;
import jy.DangMaLa.coupon.bean.EcProductDoc;
import jy.DangMaLa.find.TagGridLayout;
import jy.DangMaLa.news.db.RecordDao;
import jy.DangMaLa.product.Product;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * 当妈啦的视图
 */
public class NewsFragment extends BaseFragment implements View.OnClickListener
        ,AbsListView.OnScrollListener,AdapterView.OnItemClickListener,
        Response.Listener<EcProductDoc>, Response.ErrorListener, SwipeRefreshLayout.OnRefreshListener {
  private Context context;
  private ListView listView;
  private View mHeaderView;
  private TagGridLayout mTagGridLayout;
  private EcProductListAdapter mEcProductListAdapter;
  /**
   * Only decides whether the footer is shown; the request itself is paged by mItime.
   */
  private int mPage = 1;
  /**
   * Cursor sent as itime: empty for the first batch, then the itime of the last item received.
   */
  private String mItime = "";
  private TextView mFootView;
  /**
   * Blocks scroll-triggered requests while one is pending.
   */
  private boolean mIsDataLoading;
  /**
   * List position of the last visible row minus the header, compared with the adapter count to
   * detect that the footer is in view.
   */
  private int mLastItemIndex;
  private SwipeRefreshLayout mRefreshLayout;
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = getActivity();
    // The adapter is created here, before the list exists, so replies that arrive before
    // refrshHeader attaches it still go into it.
    mEcProductListAdapter = new EcProductListAdapter(context);
    // The header is inflated once and reused. refrshHeader adds it once and updates it in place on
    // every resume.
    mHeaderView =  LayoutInflater.from(context).inflate(R.layout.fragment_news_top,null);
    mFootView = Utils.generateTextView(context, R.string.loading, 0xff999999, 12);
    mFootView.setBackgroundColor(0xffffffff);
    mFootView.setGravity(Gravity.CENTER);
    mFootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,dp2px(36)));
    // Hidden until a batch after the first is requested.
    mFootView.setVisibility(View.GONE);
  }

  @Override protected int getLayoutId() {
    return R.layout.fragment_news;
  }

  @Override protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout);
    mRefreshLayout.setOnRefreshListener(this);

    listView = (ListView) mContentView.findViewById(R.id.product_list_view);
    // The footer is not selectable, so onItemClick never sees its position.
    listView.addFooterView(mFootView,null,false);
    listView.setOnScrollListener(this);
    listView.setOnItemClickListener(this);
    mHeaderView.findViewById(R.id.searcher).setOnClickListener(this);
    mTagGridLayout = (TagGridLayout) mHeaderView.findViewById(R.id.tag_grid_layout);
    setTitle(R.string.news);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    showLoadingView();
    request();
  }

  @Override public void onResume() {
    super.onResume();
    refrshHeader();
  }

  private void refrshHeader(){
    RecordDao recordDao = new RecordDao(context);
    List<Product> favoriteList = recordDao.findAllFavorite();
    List<Product> ScanList = recordDao.findAllScan();
    List<Product> lookList = new ArrayList<Product>();

    if(favoriteList != null && favoriteList.size() > 0){
      lookList.addAll(favoriteList);
      // Favorites come first; scan history is appended only when there are fewer than 6 favorites.
      // Example: 4 favorites and 5 scans make 9 entries, of which the first 6 are shown, 4
      // favorites and 2 scans.
      if(lookList.size() < 6 && ScanList != null && ScanList.size() > 0){
        lookList.addAll(ScanList);
      }
    }else {
      lookList.addAll(ScanList);
    }

    if (lookList != null && lookList.size() > 0) {
      int size = 0;
      if (lookList.size() >= 6) {
        size = 6;
      } else {
        size = lookList.size();
      }

      // The grid is cleared each time so that repeated resumes do not stack old cells.
      mTagGridLayout.removeAllViews();
      mTagGridLayout.setColumns(3);
      TagGridLayout.LayoutParams lp = new TagGridLayout.LayoutParams(TagGridLayout.LayoutParams.WRAP_CONTENT,
          TagGridLayout.LayoutParams.WRAP_CONTENT);
      for (int i = 0; i < size; i++) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_news_top_grid,null);
        view.setOnClickListener(this);
        // Each cell carries its Product as tag; the default branch of onClick reads it back to
        // open the product screen.
        view.setTag(lookList.get(i));
        ImageView ivtag = (ImageView) view.findViewById(R.id.image);
        // isfavorite equal to 1 selects the like badge; any other value selects the history badge.
        if(lookList.get(i).isfavorite ==1){
          ivtag.setBackgroundResource(R.drawable.like);
        }else{
          ivtag.setBackgroundResource(R.drawable.history);
        }
        ImageView iv = (ImageView) view.findViewById(R.id.iv_pic);
        if (lookList.get(i).icon != null)
          NetworkRequest.getInstance().getImageLoader()
              .get(lookList.get(i).icon, ImageLoader.getImageListener(iv, R.drawable.normal,  R.drawable.normal));

        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_name.setText(lookList.get(i).name);
        // With 3 columns, the horizontal divider is hidden for every cell when there is only one
        // row, and for cells 3 to 5 in the second row; size 5 keeps it on cells 0 to 2 and hides
        // it on 3 and 4.
        if(size <= 3){
          view.findViewById(R.id.line_horizontal).setVisibility(View.GONE);
        }
        if(i > 2) {
          view.findViewById(R.id.line_horizontal).setVisibility(View.GONE);
        }
        mTagGridLayout.addView(view,lp);
        // Any shown cell switches the header to the product area and hides the placeholder image;
        // with no entries the else branch does the reverse.
        mHeaderView.findViewById(R.id.product_com).setVisibility(View.VISIBLE);
        mHeaderView.findViewById(R.id.image).setVisibility(View.GONE);
      }
    } else {
      mHeaderView.findViewById(R.id.product_com).setVisibility(View.GONE);
      mHeaderView.findViewById(R.id.image).setVisibility(View.VISIBLE);

    }
    // The header is added only once, before the adapter is set, which keeps a single copy and
    // keeps older ListView versions working, since they expect headers to be added before
    // setAdapter.
    if (listView.getHeaderViewsCount() == 0) {
      listView.addHeaderView(mHeaderView);
      listView.setAdapter(mEcProductListAdapter);
    }
  }

  private void request() {
    mIsDataLoading = true;
    // The first batch shows the loading view; later ones show the footer line.
    if(mPage > 1){
      mFootView.setVisibility(View.VISIBLE);
    }
    Map<String, String> param = new HashMap<>();
    param.put("itime", mItime);
    Command cmd = new Command("getDiscounts", param);
    Map<String, String> params = Utils.getParams(cmd);
    NetworkRequest.getInstance().post("http://shop.example/NewApi", params, EcProductDoc.class, this, this);
  }

  @Override
  public void onResponse(EcProductDoc response) {
    if (response != null && response.result != null && response.result.size() > 0) {
      EcProductDoc.NewsProductData data = response.result.get(0);
      List<EcProduct> products = data.data;
      if (products != null && products.size() > 0) {
        // The next request continues after the last item of this batch.
        mItime = products.get(products.size() - 1).itime;
        mEcProductListAdapter.addData(products);
      }else {
        // An empty batch after earlier items turns the footer into the no-more message; with
        // nothing loaded the footer is hidden.
        if(mEcProductListAdapter.getCount() > 0){
          mFootView.setText(R.string.no_more_content);
        }else {
          mFootView.setVisibility(View.GONE);
        }

      }
    }else {
      if(mEcProductListAdapter.getCount() > 0){
        mFootView.setText(R.string.no_more_content);
      }
    }
    // The flag, loading view and refresh spinner are reset on every reply so a later scroll or
    // pull can start a new request.
    mIsDataLoading = false;
    hideLoadingView();
    mRefreshLayout.setRefreshing(false);
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    // Failure hides the footer and clears the flag without moving mItime, so scrolling to the
    // bottom again retries from the same cursor.
    mFootView.setVisibility(View.GONE);
    mIsDataLoading = false;
    hideLoadingView();
    mRefreshLayout.setRefreshing(false);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()){
      case R.id.searcher:
        Intent intent = new Intent();
        intent.setClass(context, ComPriceSearchActivity.class);
        startActivity(intent); break;

      default:
        Product product = (Product) view.getTag();
        Intent intent2 = new Intent(context, ComPriceProductActivity.class);
        Bundle b = new Bundle();
        // Only id and name are passed; the brand name is sent empty.
        b.putInt("product_id", Integer.valueOf(product.id));
        b.putString("product_brandname", "");
        b.putString("product_name", product.name);
        intent2.putExtras(b);
        startActivity(intent2);
        break;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Position 0 is the header, so rows are shifted by one: list position 3 is adapter item 2.
    if(position != 0){
      EcProduct product = mEcProductListAdapter.getItem(position-1);
      Intent intent = new Intent();
      intent.setClass(context, CouponDetailActivity.class);
      // The id goes as a string; CouponDetailActivity later parses it with Integer.parseInt for
      // sharing.
      intent.putExtra(CouponDetailActivity.ID,""+product.id);
      intent.putExtra(CouponDetailActivity.PRICEX,product.price);
      intent.putExtra(CouponDetailActivity.TITLE,product.title);
      intent.putExtra(CouponDetailActivity.PIC,product.picurl);
      intent.putExtra(CouponDetailActivity.CONTENT,product.content);
      intent.putExtra(CouponDetailActivity.SITE,product.site);
      intent.putExtra(CouponDetailActivity.GOURL,product.gourl);
      startActivity(intent);
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // The second minus one removes the header. With 20 items, the header is at 0, rows at 1 to 20
    // and the footer at 21, so seeing the footer gives 21 - 1 = 20, equal to the adapter count.
    mLastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // Fires only when scrolling stops with the footer in view and no request pending.
    if (scrollState == SCROLL_STATE_IDLE && mLastItemIndex == mEcProductListAdapter.getCount() && !mIsDataLoading) {
      mPage++;
      request();
    }
  }

  @Override
  public void onRefresh() {
    // cancelAll is called before the cursor, page and list are reset; the first batch is then
    // requested again, and the spinner stops in onResponse or onErrorResponse.
    NetworkRequest.getInstance().cancelAll(this);
    mRefreshLayout.setRefreshing(true);
    mPage=1;
    mItime = "";
    mEcProductListAdapter.clear();
    request();
  }
}
