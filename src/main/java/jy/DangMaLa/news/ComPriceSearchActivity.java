/*
 * Shows a paged, searchable product list and records which product the user opens. onCreate builds
 * a footer holding a loading line and an end-of-results line, then sends the first page. Pressing
 * Enter in the keyword box starts a new search, and scrolling to the bottom asks for the next
 * page. request posts a getProducts command. onResponse or onErrorResponse then clears mLoading,
 * and mNoMore decides whether more pages may be fetched. Tapping a row opens the product screen
 * and writes a history record unless the product is already a favorite.
 */
package jy.DangMaLa.news;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.news.db.RecordDao;
import jy.DangMaLa.product.Product;
import jy.DangMaLa.product.ProductDoc;
import jy.DangMaLa.product.ProductListAdapter;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ComPriceSearchActivity extends BaseActivity implements
        Response.Listener<ProductDoc>, Response.ErrorListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
        View.OnClickListener {
    /**
     * Number of products asked for per page; a reply with fewer than this many is taken as the
     * last page.
     */
    private static final int PAGE_SIZE = 10;
    private ListView listView;
    private TextView mFootView;
    private ProductListAdapter mListAdapter;
    /**
     * One-based page number sent with each request; it is advanced before a scroll-triggered load
     * and stepped back on failure.
     */
    private int mPage = 1;
    private int mLastItemIndex;
    /**
     * True while a request is in flight, so the scroll handler does not send a second one.
     */
    private boolean mLoading;
    /**
     * Set once a short or empty page arrives, so further scrolling sends nothing until a new
     * search resets it.
     */
    private boolean mNoMore;
    /**
     * Footer container; mFootView and tv inside it are toggled separately to show either the
     * loading line or the end text.
     */
    private LinearLayout ll;
    /**
     * Last submitted keyword, compared with the box on Enter so that repeating the same text does
     * not reload.
     */
    private String searchString = "";

    private EditText metkeyword;
    private TextView tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comprice_search);
        setTitle("比价搜索");
        mFootView = Utils.generateTextView(ComPriceSearchActivity.this, R.string.loading, 0xff999999, 12);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(36)));
        ll = new LinearLayout(ComPriceSearchActivity.this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundResource(R.drawable.hightlight_bkg1);
        ll.setOnClickListener(this);

        tv = Utils.generateTextView(this, R.string.comprice_search_fooder, 0xff999999, 15);
        tv.setGravity(Gravity.CENTER);
        tv.setVisibility(View.GONE);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT);
        int p = Utils.dp2px(this, 30);
        layoutParams.setMargins(0, p, 0, p);
        ll.addView(mFootView);
        ll.addView(tv, layoutParams);
        ll.setVisibility(View.GONE);

        mListAdapter = new ProductListAdapter(this);
        listView = (ListView) findViewById(R.id.product_list_view);
        // The footer is not selectable as a list item, so onItemClick never gets its position;
        // taps on it reach onClick through the listener set on ll above.
        listView.addFooterView(ll, null, false);
        listView.setAdapter(mListAdapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        metkeyword = (EditText) findViewById(R.id.et_keyword);
        metkeyword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is handled and consumed; other keys return false so
                // the EditText still receives them.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (!searchString.equals(metkeyword.getText().toString().trim())) {
                        // The trimmed text is stored even when empty, but an empty one sends no
                        // request and leaves the current list as it is.
                        searchString = metkeyword.getText().toString().trim();
                        if (!TextUtils.isEmpty(searchString)) {
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(metkeyword.getWindowToken(), 0);
                            // A new search restarts at page 1, clears the end flag and empties the
                            // adapter before requesting, so results of the old keyword are not
                            // mixed in.
                            mPage = 1;
                            mNoMore = false;
                            mListAdapter.clearList();
                            request();
                        }
                    } else {
                        // Same text as the last search: only the keyboard is hidden and nothing is
                        // reloaded.
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(metkeyword.getWindowToken(), 0);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        // The first load is sent before any keyword is typed, with searchkey empty, and uses the
        // full-screen loading view.
        showLoadingView();
        request();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("正品比价");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void request() {
        mLoading = true;
        // Page 1 relies on the loading view from showLoadingView; later pages show the footer
        // instead.
        if (mPage > 1)
            ll.setVisibility(View.VISIBLE);
        Map<String, String> param = new HashMap<>();
        param.put("order", "buycount");
        param.put("pagesize", String.valueOf(PAGE_SIZE));
        param.put("page", String.valueOf(mPage));
        param.put("searchkey", searchString);
        Command cmd = new Command("getProducts", param);
        Map<String, String> params = Utils.getParams(cmd);
        // This activity is both listener and error listener, so the result arrives in onResponse
        // or onErrorResponse.
        NetworkRequest.getInstance().post("http://shop.example/NewApi", params, ProductDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mLoading = false;
        // Stepping back keeps mPage on the last page that loaded, so the next scroll to the bottom
        // asks for the failed page again; mNoMore is untouched, which allows that retry.
        if (mPage > 1)
            mPage--;
        hideLoadingView();
        ll.setVisibility(View.VISIBLE);
        mFootView.setVisibility(View.GONE);
        tv.setVisibility(View.VISIBLE);

    }

    @Override
    public void onResponse(ProductDoc response) {
        mLoading = false;
        // Assumed true until a full page proves otherwise, so a null reply, an empty result or a
        // null first entry all stop paging.
        mNoMore = true;
        if (response != null && response.result != null && response.result.size() > 0) {
            ProductDoc.ProductData data = response.result.get(0);
            if (data != null) {
                List<Product> products = data.data;
                if (products != null && products.size() > 0) {
                    mListAdapter.addData(products);
                    // With PAGE_SIZE 10, a reply of 7 products shows the end text and stops
                    // paging, while exactly 10 hides the footer and lets the next scroll request
                    // page mPage + 1.
                    if (products.size() < PAGE_SIZE) {
                        ll.setVisibility(View.VISIBLE);
                        mFootView.setVisibility(View.GONE);
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        mNoMore = false;
                        ll.setVisibility(View.GONE);
                    }
                } else {
                    // Whether or not earlier pages loaded, an empty page shows the end text and
                    // hides the loading line.
                    if (mListAdapter.getCount() > 0) {
                        ll.setVisibility(View.VISIBLE);
                        mFootView.setVisibility(View.GONE);
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        ll.setVisibility(View.VISIBLE);
                        mFootView.setVisibility(View.GONE);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            if (mListAdapter.getCount() > 0) {
                ll.setVisibility(View.VISIBLE);
                mFootView.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);

            } else {
                ll.setVisibility(View.VISIBLE);
                mFootView.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            }
        }
        // Runs on every path so the initial loading view does not stay up after the first reply.
        hideLoadingView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No header is added to this list, so position matches the adapter's rows directly.
        Product product = mListAdapter.getItem(position);
        Intent intent = new Intent(ComPriceSearchActivity.this, ComPriceProductActivity.class);
        Bundle b = new Bundle();
        b.putInt("product_id", product.id);
        b.putString("product_name", product.name);
        b.putString("product_brandname", product.brand);
        intent.putExtras(b);
        startActivity(intent);

        // The history write runs after startActivity: the scan record for this id is deleted
        // first, then a new one stamped with the current time is added only if the product is not
        // among the favorites.
        RecordDao recordDao = new RecordDao(this);
        recordDao.deleteScan(product.id);


        long itime = System.currentTimeMillis();
        Boolean isfavorite = false;

        List<Product> favoriteList = recordDao.findAllFavorite();
        // Linear pass over all favorites comparing ids; it stops at the first match.
        if (favoriteList != null && favoriteList.size() > 0) {
            for (Product favoriteProduct : favoriteList) {
                if (product.id == favoriteProduct.id) {
                    isfavorite = true;
                    break;
                }
            }
        }
        if (!isfavorite) {
            // The label joins brand and name with a space, so brand "A" and name "B" give "A B".
            recordDao.add(product.id, product.brand + " " + product.name, product.icon, 0, itime);
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int i) {
        if (i == SCROLL_STATE_IDLE) {
            // The list count includes the footer. Each time scrolling comes to rest with the last
            // row visible, the page number is advanced and a request is sent, unless one is
            // pending or the last page has arrived.
            if (!mLoading && !mNoMore && listView.getLastVisiblePosition() == listView.getCount() - 1) {//滚动到底
                //执行加载操作
                mPage++;
                request();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Reached by tapping the footer. It reads the box rather than searchString, so text not
        // yet submitted with Enter is used; a blank box shows a toast instead of opening the
        // product screen with search_key.
        String key = metkeyword.getText().toString().trim();
        if (TextUtils.isEmpty(key)) {
            Utils.showToast(ComPriceSearchActivity.this, getString(R.string.search_text));
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("search_key",metkeyword.getText().toString().trim());
            Intent intent = new Intent(ComPriceSearchActivity.this,ComPriceProductActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }

    }


}
