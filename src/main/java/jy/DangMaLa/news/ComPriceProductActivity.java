/*
 * Shows a price comparison for one product, looked up either by product id or by a search key,
 * whichever the starting intent supplies. onCreate reads the extras and calls request().
 * onResponse fills the header, the tab titles and dataList, then shows tab 0. setCurrentItem and
 * LoadMore rebuild the adapter's flat row list from dataList, using the mode field for the current
 * tab. The product info that arrives also drives the favorite toggle, which uses the local
 * RecordDao, and the share dialog.
 */
package jy.DangMaLa.news;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.ShareDialog;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.find.TabGroupView;
import jy.DangMaLa.home.OnTabClickedListener;
import jy.DangMaLa.news.db.RecordDao;
import jy.DangMaLa.product.Product;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * 正品比价详情
 */
public class ComPriceProductActivity extends BaseActivity implements OnTabClickedListener,
        AdapterView.OnItemClickListener, Response.Listener<ComPriceProductDoc>, Response.ErrorListener, View.OnClickListener {

    /**
     * Intent extra keys read in onCreate; a non-null SEARCH_KEY switches the whole screen to
     * search mode, otherwise PRODUCT_ID is used.
     */
    public static final String PRODUCT_ID = "product_id";
    public static final String PRODUCT_BRANDNAME = "product_brandname";
    public static final String PRODUCT_NAME = "product_name";
    public static final String SEARCH_KEY = "search_key";


    private ComPriceProductListAdapter mListAdapter;
    private TabGroupView mTabGroupView;

    private int proid;
    private String mProductName;
    private String mProductBrandName;
    /**
     * Non-null selects search mode in request, onResponse tracking, initTop and postShare.
     */
    private String searchString;
    private ImageLoader mImageLoader;

    /**
     * Set only by initTop, so it stays null until a response carrying product info arrives;
     * onClick checks for that.
     */
    private ProInfo proInfo;

    private TextView mFavorite;
    private Boolean isFavorite = false;
    private RecordDao dao;
    private ShareDialog dialog;

    /**
     * One entry per tab, in the same order as the tab titles; null until onResponse sees a
     * priceData list.
     */
    private List<ComPriceProductDoc.ComPriceProduct.ComPriceProductData.PriceData.DataResult> dataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comprice_product);
        setTitle("正品比价");
        mImageLoader = NetworkRequest.getInstance().getImageLoader();
        Bundle extras = getIntent().getExtras();
        // getInt yields 0 when the extra is absent, which is the case in search mode.
        proid = extras.getInt(PRODUCT_ID);
        mProductName = extras.getString(PRODUCT_NAME);
        mProductBrandName = extras.getString(PRODUCT_BRANDNAME);
        searchString = extras.getString(SEARCH_KEY);
        dao = new RecordDao(this);
        mTabGroupView = (TabGroupView) findViewById(R.id.tab_group_view);
        mTabGroupView.setOnTabSelectedListener(this);

        mFavorite = (TextView) findViewById(R.id.favorite_text);
        mFavorite.setOnClickListener(this);

        mListAdapter = new ComPriceProductListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.product_list_view);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);
        // The loading view stays up until onResponse or onErrorResponse hides it.
        showLoadingView();
        request();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("比价详情");
        if (searchString != null) {
            // Custom dimension 2 is "Price_0_" plus the key in search mode; product mode joins
            // brand and name with no separator, e.g. id 12 gives "Price_12_" followed by brand
            // then name.
            mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(2, "Price_0" + "_" + searchString).build());
        } else {
            mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(2, "Price_" + proid + "_" + mProductBrandName + mProductName).build());
        }

    }

    /**
     * Sends exactly one of searchkey or proid in a "getPrice" command; this activity is both the
     * success and the error listener.
     */
    private void request() {
        Map<String, String> params = new HashMap<String, String>();
        if (searchString != null) {
            params.put("searchkey", searchString);
        } else {
            params.put("proid", proid + "");
        }
        Command command = new Command("getPrice", params);
        Map<String, String> p = Utils.getParams(command);
        NetworkRequest.getInstance().post("http://app.example/NewApi", p, ComPriceProductDoc.class, this, this);

    }

    /**
     * Index of the tab currently shown; LoadMore rebuilds rows from dataList.get(mode).
     */
    private int mode;

    @Override
    public void onResponse(ComPriceProductDoc response) {
        // Only the first element of the result list is used.
        if (response != null && response.result != null && response.result.size() > 0) {
            ComPriceProductDoc.ComPriceProduct.ComPriceProductData productData = response.result.get(0).data;
            if (productData != null) {
                // This local is handed to initTop, which stores it in the field of the same name.
                ProInfo proInfo = productData.proInfo;
                if (proInfo != null) {
                    initTop(proInfo);
                }
                List<ComPriceProductDoc.ComPriceProduct.ComPriceProductData.PriceData> products = productData.priceData;
                if (products != null) {
                    List<String> modelList = new ArrayList<>();
                    dataList = new ArrayList<>();
                    // modelList and dataList are filled in step, so tab i maps to dataList.get(i).
                    for (ComPriceProductDoc.ComPriceProduct.ComPriceProductData.PriceData priceData : products) {
                        modelList.add(priceData.model);
                        dataList.add(priceData.data);
                    }
                    // A single group named "全部" hides the tab bar; any other set of models becomes
                    // the tab titles.
                    if (modelList.size() == 1 && modelList.get(0).equalsIgnoreCase("全部")) {
                        mTabGroupView.setVisibility(View.GONE);
                    } else {
                        String[] array = new String[modelList.size()];
                        modelList.toArray(array);
                        mTabGroupView.setTitles(array);
                    }
                    // Shows the first tab straight away instead of waiting for a tab click.
                    setCurrentItem(0);
                }
            }
        }
        // Runs for empty or partial responses too, so the spinner never stays up after a reply.
        hideLoadingView();
    }

    /**
     * Enables the share icon and keeps the info for onClick and postShare. In search mode the
     * header shows the key; otherwise it shows the icon, the brand and name, and the buy count and
     * score, then restores the favorite state.
     */
    private void initTop(ProInfo info) {
        setRightViewIcon(R.drawable.share);
        proInfo = info;
        LinearLayout mLlSearch = (LinearLayout) this.findViewById(R.id.ll_search);
        LinearLayout mLlProduct = (LinearLayout) this.findViewById(R.id.ll_product);
        if (searchString != null) {
            mLlSearch.setVisibility(View.VISIBLE);
            mLlProduct.setVisibility(View.GONE);
            TextView title = (TextView) this.findViewById(R.id.name_search_text);
            title.setText(searchString);
        } else {
            mLlSearch.setVisibility(View.GONE);
            mLlProduct.setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) this.findViewById(R.id.avatar_view);
            if (!TextUtils.isEmpty(proInfo.iconpic)) {
                mImageLoader.get(proInfo.iconpic, ImageLoader.getImageListener(imageView,
                        android.R.color.transparent, android.R.color.transparent));
            }
            TextView title = (TextView) this.findViewById(R.id.name_text);
            title.setText(proInfo.brandname + " " + proInfo.proname);
            TextView infotext = (TextView) this.findViewById(R.id.personal_info_text);
            // The score gets a literal "%" appended, e.g. 98 becomes "98%".
            infotext.setText(String.format(this.getString(R.string.info_text), proInfo.buycount, String.valueOf(proInfo.score) + "%"));
            // Marks the favorite if any stored favorite has the same id; otherwise the default off
            // state is left as is.
            for (Product product : dao.findAllFavorite()) {
                if (product.id == proInfo.id) {
                    isFavorite = true;
                    mFavorite.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.likeon, 0, 0);
                }
            }
        }

    }

    /**
     * Flattens one tab into rows. Each company adds a title row (id "-1", company in from) and its
     * first offer. A company with more than one offer also adds a more row (id "-2") whose
     * salecount holds the offer count and whose index holds the 1-based company position. Example:
     * A with 3 offers and B with 1 gives title A, A's first offer, more(3, 1), title B, and B's
     * offer.
     */
    private void setCurrentItem(int i) {
        mode = i;
        List<ProsData> prosList = new ArrayList<>();
        int index = 0;
        for (ComPriceProductDoc.ComPriceProduct.ComPriceProductData.PriceData.Data datas : dataList.get(i)) {
            index++;
            ProsData item = new ProsData();
            item.id = "-1";
            item.from = datas.company;
            prosList.add(item);
            int k = 0;
            for (ProsData prosData : datas.pros) {
                if (k == 0) {
                    prosList.add(prosData);
                }
                k++;
            }
            if (k > 1) {
                ProsData items = new ProsData();
                items.id = "-2";
                items.salecount = k;
                items.index = index;
                prosList.add(items);
            }
        }
        // An empty tab shows the no-data text instead of a blank list.
        if (prosList.size() == 0) {
            findViewById(R.id.no_text).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.no_text).setVisibility(View.GONE);
        }
        // addData replaces the adapter's rows, so switching tabs discards any expansion.
        mListAdapter.addData(prosList);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideLoadingView();
    }

    @Override
    public void onTabSelected(int index) {
        setCurrentItem(index);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Title rows ignore clicks and more rows expand. Offer rows open gourl in MyWebActivity
        // with the source as the title and log the click.
        if (mListAdapter.getItemViewType(position) != ComPriceProductListAdapter.ITEM_TYPE_TITLE) {
            if (mListAdapter.getItemViewType(position) == ComPriceProductListAdapter.ITEM_TYPE_MORE) {
                LoadMore(position);
            } else {
                ProsData product = mListAdapter.getItem(position);
                Intent intent = new Intent();
                intent.setClass(this, MyWebActivity.class);
                intent.putExtra("url", product.gourl);
                intent.putExtra("title", product.from);
                startActivity(intent);
                mTracker.setScreenName("比价点出");
                mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(2, "OutPrice_" + product.id + "_" + product.gourl).build());

            }
        }
    }

    /**
     * Rebuilds the current tab with only the company at product.index fully expanded and all
     * others collapsed as in setCurrentItem, so expanding one company collapses any company
     * expanded before it. Continuing the example, more(3, 1) gives title A, three offers, title B,
     * B's offer.
     */
    private void LoadMore(int position) {
        ProsData product = mListAdapter.getItem(position);
        int j = 0;
        // Rows whose index is 0 do nothing.
        if (product.index != 0) {
            List<ProsData> prosList = new ArrayList<>();
            for (ComPriceProductDoc.ComPriceProduct.ComPriceProductData.PriceData.Data datas : dataList.get(mode)) {
                j++;
                ProsData item = new ProsData();
                item.id = "-1";
                item.from = datas.company;
                prosList.add(item);
                int k = 0;
                for (ProsData prosData : datas.pros) {
                    if (j == product.index) {
                        prosList.add(prosData);
                    } else {
                        if (k == 0) {
                            prosList.add(prosData);
                        }
                    }
                    k++;
                }
                if (j != product.index && k > 1) {
                    ProsData items = new ProsData();
                    items.id = "-2";
                    items.salecount = k;
                    items.index = j;
                    prosList.add(items);
                }
            }
            mListAdapter.addData(prosList);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.favorite_text:
                // Clicks before product info has loaded are ignored.
                if (proInfo == null) {
                    break;
                }

                // Toggles the icon and flag, deleting or adding the favorite record keyed by
                // proInfo.id.
                if (isFavorite) {
                    mFavorite.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.likeoff, 0, 0);
                    isFavorite = false;
                    dao.deleteFavorite(proInfo.id);
                } else {
                    mFavorite.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.likeon, 0, 0);
                    isFavorite = true;
                    long time = System.currentTimeMillis();
                    // proInfo must already be loaded when this branch runs.
                    dao.deleteScan(proid);
                    // Stores the display name as brand plus space plus name, the icon, the value 1
                    // and the current time.
                    dao.add(proInfo.id, proInfo.brandname + " " + proInfo.proname, proInfo.iconpic, 1, time);
                }

                break;
        }
    }

    @Override
    public void onRightViewClicked(View v) {
        super.onRightViewClicked(v);
        postShare();
        mTracker.send(new HitBuilders.EventBuilder().setCategory("当妈啦").setAction("点击分享菜单").build());
    }

    /**
     * Reuses the existing dialog when it is not showing; otherwise it builds a new one. Search
     * mode takes the text and id from proInfo, and product mode takes them from the intent extras
     * and proid.
     */
    private void postShare() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        } else {
            dialog = new ShareDialog("", this, "母婴囤货一键比价", searchString != null ? proInfo.brandname + proInfo.proname : mProductBrandName + mProductName, "http://app.example/price/", searchString != null ? proInfo.id : proid, proInfo.iconpic);
            dialog.show();

        }
    }
}
