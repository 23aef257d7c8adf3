/*
 * Shows price comparisons for one product, grouped by model into tabs and by seller within each
 * model, plus a strip of coupon rows taken from the fragment arguments. onActivityCreated starts a
 * getPrice request for the product id and inflates one clickable row per discount. onResponse
 * splits the reply into parallel lists of model names and seller lists, then selects the first
 * model. setCurrentItem flattens a model's sellers into adapter rows: a title row per seller, its
 * first offer, and a "more" row when it has several offers; tapping a "more" row makes LoadMore
 * rebuild the same model's rows with that seller expanded. Offer rows open their link in
 * MyWebActivity, and tab changes reach setCurrentItem through onTabSelected.
 */
package jy.DangMaLa.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.find.TabGroupView;
import jy.DangMaLa.home.OnTabClickedListener;
import jy.DangMaLa.news.ComPriceProductDoc;
import jy.DangMaLa.news.ComPriceProductDoc.ComPriceProduct;
import jy.DangMaLa.news.ComPriceProductDoc.ComPriceProduct.ComPriceProductData;
import jy.DangMaLa.news.ComPriceProductDoc.ComPriceProduct.ComPriceProductData.PriceData;
import jy.DangMaLa.news.ComPriceProductDoc.ComPriceProduct.ComPriceProductData.PriceData.Data;
import jy.DangMaLa.news.ComPriceProductDoc.ComPriceProduct.ComPriceProductData.PriceData.DataResult;
import jy.DangMaLa.news.ComPriceProductListAdapter;
import jy.DangMaLa.news.CouponDetailActivity;
import jy.DangMaLa.news.ProInfo;
import jy.DangMaLa.news.ProsData;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

public class ProductBijiaFragment extends BaseFragment implements
        OnTabClickedListener, OnScrollListener, OnItemClickListener,
        ErrorListener, Listener<ComPriceProductDoc> {
    public static final String PRODUCT_ID = "product_id";
    public static final String PRODUCT_NAME = "product_name";
    public static final String PRODUCT_BRANDNAME = "product_brandname";
    private ComPriceProductListAdapter mListAdapter;
    private ListView mListView;
    private TabGroupView mTabGroupView;
    private LinearLayout ll_empty;
    private TextView bton;
    private TextView tv_promptinfo;
    private LinearLayout mLlcoupon;
    /**
     * Coupon entries passed in the "product" argument; when this is null or empty, the coupon
     * strip is hidden.
     */
    List<Discount> discounts;

    /**
     * Filled together by onResponse, so index i in both lists refers to the same model, and that
     * index is also the tab index.
     */
    private List<String> modelList;
    private List<DataResult> dataList;

    /**
     * Index of the model whose rows are showing. setCurrentItem sets it, and LoadMore reads it to
     * rebuild that model.
     */
    private int mode;
    private int proid;
    private String emptyMode;

    private ProInfo proInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHideTitle = true;
        mListAdapter = new ComPriceProductListAdapter(getActivity());
        // Reads the "productid" and "product" argument keys. The product id is sent as proid and
        // appended to the URL that the empty-view button opens.
        proid = getArguments().getInt("productid");
        discounts = (List<Discount>) getArguments().getSerializable("product");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_productbijia;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mLlcoupon = (LinearLayout) mContentView.findViewById(R.id.ll_coupon);
        mTabGroupView = (TabGroupView) mContentView
                .findViewById(R.id.tab_group_view);
        mTabGroupView.setOnTabSelectedListener(this);
        mListView = (ListView) mContentView
                .findViewById(R.id.product_list_view);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mListAdapter);

        ll_empty = (LinearLayout) mContentView.findViewById(R.id.ll_empty);

        bton = (TextView) mContentView.findViewById(R.id.bton);
        // The empty-view button opens a web page built from the product id in MyWebActivity.
        bton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MyWebActivity.class);
                intent.putExtra("url", "http://shop.example/taobao_jump/" + proid);
                startActivity(intent);
            }
        });

        tv_promptinfo = (TextView) mContentView
                .findViewById(R.id.tv_promptinfo);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position,
            long id) {
        // Title rows (type 0) do nothing. Any row type other than 0 and 2 is treated as an offer,
        // which opens its gourl with its from field as the page title.
        int type = mListAdapter.getItemViewType(position);
        // 0: 商家标题行, 2: 查看更多行
        if (type != 0) {
            if (type == 2) {
                LoadMore(position);
            } else {
                ProsData pd = mListAdapter.getItem(position);
                Intent intent = new Intent();
                intent.setClass(getActivity(), MyWebActivity.class);
                intent.putExtra("url", pd.gourl);
                intent.putExtra("title", pd.from);
                startActivity(intent);

            }
        }
    }

    private void LoadMore(int position) {
        ProsData pd = mListAdapter.getItem(position);
        // The "more" rows built here carry a one-based seller position in index, so they always
        // pass this check, and rows left at 0 do nothing.
        if (pd.index != 0) {
            int count = 0;
            List<ProsData> list = new ArrayList<ProsData>();
            // Rebuilds the current model's rows the same way setCurrentItem does, except that the
            // seller whose position equals pd.index lists all its offers and gets no "more" row.
            // For sellers A (3 offers), B (1) and C (2), tapping A's "more" row (index 1) gives: A
            // title, A's 3 offers, B title, B1, C title, C1, and C's "more" row with salecount 2
            // and index 3.
            for (jy.DangMaLa.news.ComPriceProductDoc.ComPriceProduct.ComPriceProductData.PriceData.Data prodata : dataList
                    .get(mode)) {
                count++;

                ProsData pData = new ProsData();
                pData.id = "-1";
                pData.from = prodata.company;
                list.add(pData);

                // cou counts this seller's offers and becomes salecount on the "more" row; a
                // seller with a single offer gets no such row.
                int cou = 0;
                for (ProsData prosData : prodata.pros) {
                    if (count == pd.index) {
                        list.add(prosData);
                    } else {
                        if (cou == 0) {
                            list.add(prosData);
                        }
                    }
                    cou++;
                }
                if (count != pd.index) {
                    if (cou > 1) {
                        ProsData pData1 = new ProsData();
                        pData1.id = "-2";// 查看更多
                        pData1.salecount = cou;
                        pData1.index = count;
                        list.add(pData1);

                    }
                }

            }
            mListAdapter.addData(list);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The price request starts before the coupon rows are built, since those rows come from
        // the arguments and don't wait for the reply.
        showLoadingView();
        request();
        if (discounts != null && discounts.size() > 0) {
            for (int i = 0; i < discounts.size(); i++) {
                View view = LayoutInflater.from(getActivity()).inflate(
                        R.layout.product_detail_coupon, null, false);
                ((TextView) view.findViewById(R.id.tv_title))
                        .setText(discounts.get(i).title);
                // Copied into a final local so each click listener opens its own discount rather
                // than reading the loop variable later.
                final Discount discount = discounts.get(i);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(),
                                CouponDetailActivity.class);
                        intent.putExtra("id", "" + discount.id);
                        intent.putExtra("pricex", discount.price);
                        intent.putExtra("title", discount.title);
                        intent.putExtra("pic", discount.picUrl);
                        intent.putExtra("content", discount.content);
                        intent.putExtra("site", discount.site);
                        intent.putExtra("gourl", discount.goUrl);
                        startActivity(intent);
                    }
                });
                mLlcoupon.addView(view);
            }
            mLlcoupon.setVisibility(View.VISIBLE);
        } else {
            mLlcoupon.setVisibility(View.GONE);
        }
    }

    private void request() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("proid", "" + proid);
        Command cmd = new Command("getPrice", params);
        // Utils.getParams turns the command into post parameters. The reply is parsed as
        // ComPriceProductDoc and delivered to onResponse, and failures go to onErrorResponse.
        Map<String, String> p = Utils.getParams(cmd);

        NetworkRequest.getInstance().post("http://shop.example/NewApi", p,ComPriceProductDoc.class, this, this);
    }

    @Override
    public void onResponse(ComPriceProductDoc response) {
        if (response != null) {
            if (response.result != null && response.result.size() > 0) {
                List<ComPriceProduct> comdata = response.result;
                // Only the first ComPriceProduct's data is read.
                ComPriceProductData products = comdata.get(0).data;
                if (products != null) {
                    ProInfo proInfo = products.proInfo;
                    List<PriceData> prices = products.priceData;
                    if (prices != null) {

                        modelList = new ArrayList<String>();
                        dataList = new ArrayList<DataResult>();
                        for (PriceData priceData : prices) {
                            modelList.add(priceData.model);
                            dataList.add(priceData.data);
                        }
                        // temnum counts the models with no sellers. When it equals the model
                        // count, every model is empty and ll_empty replaces the tabs and the list;
                        // an empty price list also matches, with 0 of 0. For example, three models
                        // with 0, 2 and 0 sellers give temnum 2 of 3, so the content is shown.
                        int temnum = 0;
                        for (DataResult data : dataList) {
                            if (data.size() == 0) {
                                temnum++;
                            }
                        }
                        if (temnum == dataList.size()) {
                            mTabGroupView.setVisibility(View.GONE);
                            mListView.setVisibility(View.GONE);
                            ll_empty.setVisibility(View.VISIBLE);
                        } else {
                            // A single model needs no tab strip, so its rows are shown straight
                            // away. Several models become tab titles in reply order, and the first
                            // one is selected.
                            if (modelList.size() == 1) {
                                mTabGroupView.setVisibility(View.GONE);
                                setCurrentItem(0);
                            } else {
                                String[] tabParams = new String[modelList.size()];
                                modelList.toArray(tabParams);
                                mTabGroupView.setTitles(tabParams);
                                mTabGroupView.setVisibility(View.VISIBLE);
                                setCurrentItem(0);
                            }
                        }
                    }
                }
            }
        }
        hideLoadingView();
    }

    /**
     * dataList must already be filled by onResponse before any call, including calls from
     * onTabSelected.
     */
    private void setCurrentItem(int position) {
        mode = position;
        int count = 0;

        List<ProsData> list = new ArrayList<ProsData>();

        DataResult resultPrice = dataList.get(position);
        // A model with exactly one seller shows all that seller's offers under one title row, with
        // no "more" row.
        if (resultPrice.size() == 1) {
            Data datas = resultPrice.get(0);
            ProsData pData = new ProsData();
            pData.id = "-1";
            pData.from = datas.company;
            list.add(pData);

            for (ProsData prosData : datas.pros) {
                list.add(prosData);
            }
        } else {
            // With several sellers, each gets a title row (id "-1", seller name in from) followed
            // by its first offer. count is the seller's one-based position, stored in the "more"
            // row's index so LoadMore knows which seller to expand. For example, two sellers with
            // 1 and 4 offers give: title, offer, title, offer, and a "more" row with salecount 4
            // and index 2.
            for (Data datas : dataList.get(position)) {
                count++;
                ProsData pData = new ProsData();
                pData.id = "-1";
                pData.from = datas.company;
                list.add(pData);

                int i = 0;
                for (ProsData prosData : datas.pros) {
                    if (i == 0) {
                        list.add(prosData);
                    }
                    i++;
                }
                if (i > 1) {
                    ProsData pData1 = new ProsData();
                    pData1.id = "-2";
                    pData1.salecount = i;
                    pData1.index = count;
                    list.add(pData1);
                }

            }
        }

        // The list can only be empty when the model has no sellers, since every seller adds a
        // title row. In that case the empty view shows a prompt that this model isn't sold by
        // large self-operated shops.
        if (list.size() > 0) {
            mListView.setVisibility(View.VISIBLE);
            ll_empty.setVisibility(View.GONE);
            mListAdapter.addData(list);
        } else {
            mListView.setVisibility(View.GONE);
            ll_empty.setVisibility(View.VISIBLE);
            emptyMode = modelList.get(position);
            tv_promptinfo.setText("此型号暂无大型自营电商在售");
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed request only removes the loading view; the tabs, list and empty view stay as
        // they were, and nothing retries.
        hideLoadingView();
    }

    @Override
    public void onTabSelected(int position) {
        setCurrentItem(position);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Every scroll callback posts a DraglayoutEvent carrying Utils.isAdapterViewAttach for the
        // list, for EventBus subscribers.
        DraglayoutEvent event = new DraglayoutEvent(
                Utils.isAdapterViewAttach(view));
        EventBus.getDefault().post(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("查看产品比价");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
