/*
 * Shows the user's liked products grouped by class. onCreate wires one ListView inside a swipe
 * layout, plus a second swipe layout for the empty state, shows the loading view and calls
 * request(). The BuyDoc reply arrives in onResponse, which flattens the classes into title rows
 * and product rows for BuyListAdapter and chooses which swipe layout is visible. Pulling either
 * layout repeats the same request. Tapping a product row opens its details, while the empty-state
 * link opens CategoryActivity.
 */
package jy.DangMaLa.userinfo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.find.CategoryActivity;
import jy.DangMaLa.product.NewProductDetailsActivity;
import jy.DangMaLa.stocklist.bean.BuyDoc;
import jy.DangMaLa.stocklist.bean.BuyInfo;
import jy.DangMaLa.stocklist.bean.ProductInfo;
import jy.DangMaLa.stocklist.view.RatingView;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * Acts as its own list-click, refresh, click and Volley listener, so every callback below shares
 * the adapter and the two swipe layouts.
 */
public class LikeActivity extends BaseActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        Response.ErrorListener, Response.Listener<BuyDoc> {

    private BuyListAdapter mListAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Holds the empty-state screen; onResponse keeps exactly one of mRefreshLayout and this layout
     * visible.
     */
    private SwipeRefreshLayout mRefreshLayoutEmpty;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_bought_class);
        setTitle("我喜欢的东东");
        // Registered with App here and removed in onDestroy, so the two calls must stay paired.
        App.addActivity(this);

        mListAdapter = new BuyListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.class_list);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);

        mRefreshLayoutEmpty = (SwipeRefreshLayout) findViewById(R.id.swipe_layout_empty);
        // Both layouts share onRefresh, so pulling either one reloads the same list.
        mRefreshLayoutEmpty.setOnRefreshListener(this);

        ImageView iv_empty = (ImageView)findViewById(R.id.iv_empty);
        TextView tv_promptinfo = (TextView)findViewById(R.id.tv_promptinfo);
        TextView tv_post = (TextView)findViewById(R.id.tv_post);
        tv_post.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        tv_post.setOnClickListener(this);
        tv_promptinfo.setText("看好的东东，在商品页面点击“喜欢”，就记录在这儿啦");
        iv_empty.setBackgroundResource(R.drawable.storeemptyimagelike);
        tv_post.setText("去逛逛");
        // The loading view is hidden only in onResponse; the error path calls setError instead.
        showLoadingView();
        request();
    }

    /**
     * Builds a getLikeList Command carrying the user token and posts it through the shared
     * NetworkRequest, asking for a BuyDoc; this activity gets both the success and the error
     * callback. No page parameter is sent and addData replaces the adapter contents, so each call
     * reloads the whole list.
     */
    private void request() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("usertoken", Config.getUserToken(this));
        Command cmd = new Command("getLikeList", params);
        NetworkRequest.getInstance().post("http://api.example/NewApi", Utils.getParams(cmd), BuyDoc.class, this, this);
    }


    /**
     * Stops both refresh spinners so a failed pull can be retried; the current list and the layout
     * visibility are left as they were.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        setError();
        mRefreshLayout.setRefreshing(false);
        mRefreshLayoutEmpty.setRefreshing(false);
    }

    /**
     * Only the first element of result is used. Every class adds one title row followed by its
     * products, e.g. class A with 2 products and class B with none give 4 rows: A, p1, p2, B. A
     * class without products still adds its title, so the empty screen appears only when there are
     * no classes at all.
     */
    @Override
    public void onResponse(BuyDoc response) {
        if (response != null
                && response.result != null
                && response.result.size() > 0) {
            BuyDoc.BuyData data = response.result.get(0);
            if (data != null) {
                List<BuyInfo> productInfoList = new ArrayList<BuyInfo>();
                List<ProductInfo> classList = data.data;
                // each class becomes a title row (id -1) followed by its products
                for (ProductInfo info : classList) {
                    BuyInfo item = new BuyInfo();
                    // id -1 is the marker getItemViewType uses to draw a title row, so a product
                    // carrying that id would be drawn as a title.
                    item.id = -1;
                    item.classname = info.classname;
                    productInfoList.add(item);
                    for (BuyInfo productInfo : info.products) {
                        productInfoList.add(productInfo);
                    }
                }

                if (productInfoList.size() > 0) {
                    // addData clears the adapter first, so a refresh replaces the rows rather than
                    // appending to them.
                    mListAdapter.addData(productInfoList);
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
        // The spinners are stopped on every path, including the empty ones, so a pull on the empty
        // layout always ends.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayoutEmpty.setRefreshing(false);
        hideLoadingView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Type 0 is a title row; only product rows open NewProductDetailsActivity, with the id,
        // name and brand in the extras.
        if (mListAdapter.getItemViewType(position) != 0) {
            BuyInfo buyInfo = mListAdapter.getItem(position);
            Bundle args = new Bundle();
            args.putInt("product_id", buyInfo.id);
            args.putString("product_name", buyInfo.proname);
            args.putString("product_brandname", buyInfo.brandname);
            Intent intent = new Intent(this, NewProductDetailsActivity.class);
            intent.putExtras(args);
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
        // Both spinners are set because either layout may be the visible one when the refresh
        // starts.
        mRefreshLayout.setRefreshing(true);
        mRefreshLayoutEmpty.setRefreshing(true);
        request();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The underlined empty-state link opens CategoryActivity.
            case R.id.tv_post: {
                Intent intetn = new Intent();
                intetn.setClass(this,CategoryActivity.class);
                startActivity(intetn);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.popActivityRemove(this);
    }

    /**
     * Holds one flat list in which title rows and product rows are told apart only by id == -1;
     * the two view types let ListView recycle each row kind separately.
     */
    private static class BuyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        private ImageLoader mImageLoader;

        private ArrayList<BuyInfo> mDataList;

        private static final int ITEM_TYPE_TITLE = 0;
        private static final int ITEM_TYPE_NORMAL = 1;
        /**
         * Must equal the number of distinct values getItemViewType returns, or a recycled view
         * could be handed to the wrong branch.
         */
        private static final int MAX_TYPE_COUNT = 2;

        public BuyListAdapter(Context context) {
            mDataList = new ArrayList<BuyInfo>();
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mImageLoader = NetworkRequest.getInstance().getImageLoader();
        }

        public void addData(List<BuyInfo> dataList) {
            mDataList.clear();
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
        public int getItemViewType(int position) {
            return mDataList.get(position).id == -1 ? ITEM_TYPE_TITLE : ITEM_TYPE_NORMAL;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The view type decides both which layout is inflated and which holder fields exist. A
            // title holder has only titleText and ll_edit set, so the binding branches below must
            // stay in step with the inflate branches.
            int type = getItemViewType(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                if (type == ITEM_TYPE_TITLE) {
                    convertView = mInflater.inflate(R.layout.item_layout_class_title, parent, false);
                    holder.titleText = (TextView) convertView.findViewById(R.id.class_title);
                    holder.ll_edit = (LinearLayout)convertView.findViewById(R.id.ll_edit);
                } else {
                    convertView = mInflater.inflate(R.layout.buy_item_layout, parent, false);
                    holder.imageView = (NetworkImageView) convertView.findViewById(R.id.product_icon);
                    holder.checkimage = (ImageView)convertView.findViewById(R.id.item_cb);
                    holder.nameText = (TextView) convertView.findViewById(R.id.product_name);
                    holder.priceText = (TextView) convertView.findViewById(R.id.product_price);

                    holder.ratingLayout = (RelativeLayout) convertView.findViewById(R.id.rating_layout);
                    holder.ratingView = (RatingView) convertView.findViewById(R.id.rating_view);

                    holder.countText = (TextView) convertView.findViewById(R.id.sales_count);
                }
                // The holder is stored as the tag so recycled rows skip the findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BuyInfo buyInfo = getItem(position);
            if (type == ITEM_TYPE_TITLE) {
                holder.titleText.setText(buyInfo.classname);
                // The edit area of the title layout is always hidden on this screen.
                holder.ll_edit.setVisibility(View.GONE);


            } else {

                holder.checkimage.setVisibility(View.GONE);
                String title = buyInfo.proname;
                String brandName = buyInfo.brandname;
                // The brand is prefixed with a space, e.g. brand "A" and name "B" show "A B".
                if (!TextUtils.isEmpty(brandName)) {
                    title = brandName + " " + title;
                }
                if (!TextUtils.isEmpty(title)) {
                    holder.nameText.setText(title);
                }

                holder.priceText.setText(mContext.getString(R.string.buy_price, String.valueOf(buyInfo.price)));

                if (!TextUtils.isEmpty(buyInfo.iconpic)) {
                    holder.imageView.setImageUrl(buyInfo.iconpic, NetworkRequest.getInstance().getImageLoader());
                }

                // The rating row shows only for a positive isgood; zero or below hides it, so a
                // recycled view does not keep an old rating.
                if (buyInfo.isgood > 0) {
                    holder.ratingView.setRating(buyInfo.isgood);
                    holder.ratingLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.ratingLayout.setVisibility(View.GONE);
                }

                // The score gets a percent sign before formatting, e.g. buycount 12 and score 85
                // are passed to R.string.buy_count as 12 and "85%".
                String score = buyInfo.score + "%";
                String buyCount = mContext.getString(R.string.buy_count, buyInfo.buycount, score);
                holder.countText.setText(buyCount);
                holder.countText.setVisibility(View.VISIBLE);

                // The price text filled above ends up hidden, which leaves the count line as the
                // visible summary.
                holder.priceText.setVisibility(View.GONE);
            }
            return convertView;
        }
    }


    /**
     * Shared by both row kinds; each kind fills only its own fields and the rest stay null.
     */
    private static class ViewHolder {
        public NetworkImageView imageView;
        public ImageView checkimage;
        public RatingView ratingView;
        public TextView nameText;
        public TextView priceText;
        public TextView countText;
        public TextView titleText;
        public LinearLayout ll_edit;
        public RelativeLayout ratingLayout;
    }
}
