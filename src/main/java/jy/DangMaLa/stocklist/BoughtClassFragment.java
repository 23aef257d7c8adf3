/*
 * Shows the signed-in user's to-buy product classes as a pull-to-refresh list with grouped
 * headings, and opens product screens from it. request() posts a "getToBuyClass" command, and
 * onResponse flattens the returned classes into one list: each class contributes a heading row
 * followed by its subclass rows. That list is handed to BoughtListAdapter, which renders heading
 * rows and item rows with separate layouts. Each item row also shows a grid of liked products.
 * After each response, only one of two swipe layouts is shown: one holds the list, the other the
 * empty state. Both trigger the same refresh.
 */
package jy.DangMaLa.stocklist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.BoughtItem;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.Favorite;
import jy.DangMaLa.account.ToBuyActivity;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.find.TagGridLayout;
import jy.DangMaLa.home.view.CircleProgressView;
import jy.DangMaLa.product.NewProductDetailsActivity;
import jy.DangMaLa.product.ProductListExperienceActivity;
import jy.DangMaLa.stocklist.bean.Bought;
import jy.DangMaLa.stocklist.bean.BoughtDoc;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Acts as its own Volley success and error listener, list item click handler, refresh handler and
 * click handler, so every callback here shares the fields below.
 */
public class BoughtClassFragment extends BaseFragment implements Response.Listener<BoughtDoc>,
        Response.ErrorListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private ListView listView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Wraps the empty-state view. onResponse and onRefresh always update it together with
     * mRefreshLayout, so both spinners start and stop at the same time.
     */
    private SwipeRefreshLayout mRefreshLayoutEmpty;
    private BoughtListAdapter mListAdapter;
    /**
     * Built once in initView and reused as the list header. onResponse adds it and onRefresh
     * removes it, so at most one copy is attached at a time.
     */
    private LinearLayout ll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHideTitle = true;
        Context context = getActivity();
        // Created once and reused across refreshes. Only its data is swapped, through addData and
        // clearData.
        mListAdapter = new BoughtListAdapter(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bought_class;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) mContentView.findViewById(R.id.class_list);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Posts the helper's result to the default EventBus on every scroll callback,
                // including small moves. Any subscriber receives it at scroll frequency.
                EventBus.getDefault().post(Utils.isAdapterViewAttach(view));
            }
        });

        mRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayoutEmpty = (SwipeRefreshLayout) mContentView.findViewById(R.id.swipe_layout_empty);
        mRefreshLayoutEmpty.setOnRefreshListener(this);
        // The progress header reads the stored user percent only here, when the view is created. A
        // refresh therefore reloads the list but leaves this percentage as it was.
        ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER);
        ll.setPadding(0, Utils.dp2px(getActivity(), 10), 0, Utils.dp2px(getActivity(), 10));
        CircleProgressView progressView = new CircleProgressView(getActivity());
        // The int cast drops any fraction, so a stored 42.9 shows as 42. The same truncated value
        // feeds the text below.
        progressView.setPercent((int) (Config.getUserInfo(getActivity()).percent));
        ll.addView(progressView, new LinearLayout.LayoutParams(Utils.dp2px(getActivity(), 50), Utils.dp2px(getActivity(), 50)));
        TextView textView = Utils.generateTextView(getActivity(), R.string.storage_progress, getResources().getColor(R.color.second_content_color), 14);
        // The formatted string gets the percent with a literal '%' appended, for example "42%".
        textView.setText(String.format(getResources().getString(R.string.storage_progress), (int) (Config.getUserInfo(getActivity()).percent) + "%"));
        textView.setPadding(Utils.dp2px(getActivity(), 15), 0, 0, 0);
        ll.addView(textView);

        TextView tv_post= (TextView) mContentView.findViewById(R.id.tv_post);
        tv_post.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_post.setOnClickListener(this);
        ((ImageView)mContentView.findViewById(R.id.iv_empty)).setBackgroundResource(R.drawable.no_tobuy);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The full-screen loading view is shown only on this first load. Later reloads from
        // onRefresh show the swipe spinners instead, and onResponse hides both kinds.
        showLoadingView();
        request();
    }

    private void request() {
        Map<String, String> params = new HashMap<>();
        params.put("usertoken", Config.getUserToken(getActivity()));
        Command cmd = new Command("getToBuyClass", params);
        // Passes this fragment as both listeners, so the reply is parsed into a BoughtDoc and ends
        // in either onResponse or onErrorResponse.
        NetworkRequest.getInstance().post("http://shop-api.example/NewApi", Utils.getParams(cmd), BoughtDoc.class, this, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the progress header; list rows are shifted by one
        if (position != 0 && mListAdapter.getItemViewType(position - 1) != 0){
            // Example: with rows [heading A, a1, a2], tapping list position 2 maps to adapter
            // index 1, which is a1. Its id and name become the extras for the product list screen.
            BoughtItem boughtItem = mListAdapter.getItem(position - 1);
            Bundle args = new Bundle();
            args.putInt("category_id", boughtItem.id);
            args.putString("category_name", boughtItem.name);
            Intent intent = new Intent(getActivity(), ProductListExperienceActivity.class);
            intent.putExtras(args);
            startActivity(intent);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Stops both spinners on failure, whichever layout is visible. Otherwise a pull-to-refresh
        // would keep spinning forever.
        setError();
        mRefreshLayout.setRefreshing(false);
        mRefreshLayoutEmpty.setRefreshing(false);
    }

    @Override
    public void onResponse(BoughtDoc response) {
        if (response != null && response.result != null && response.result.size() > 0){
            // Only the first BoughtData in the result is read. Any further entries are ignored.
            BoughtDoc.BoughtData data = response.result.get(0);
            if (data != null){
                List<BoughtItem> boughtItemList = new ArrayList<>();
                List<Bought> boughtList = data.data;
                // Flattens the class tree. Classes A (subclasses a1, a2) and B (subclass b1)
                // become [heading A, a1, a2, heading B, b1], five adapter rows.
                for (Bought bought : boughtList) {
                    // id -1 marks a class title row
                    BoughtItem parentItem = new BoughtItem();
                    parentItem.id = -1;
                    parentItem.name = bought.classname;
                    boughtItemList.add(parentItem);
                    for (BoughtItem boughtItem : bought.subclass) {
                        boughtItemList.add(boughtItem);
                    }
                }
                if (boughtItemList.size() > 0){
                    // The header is added before setAdapter, which older ListView versions
                    // require. onRefresh removes it before the next response, so it is never added
                    // twice.
                    listView.addHeaderView(ll);
                    listView.setAdapter(mListAdapter);
                    // Replaces, rather than appends to, whatever the adapter held.
                    mListAdapter.addData(boughtItemList);
                    // Any class list, even one whose classes have no subclasses, counts as
                    // non-empty, because heading rows are always added.
                    mRefreshLayout.setVisibility(View.VISIBLE);
                    mRefreshLayoutEmpty.setVisibility(View.GONE);
                }else {
                    mRefreshLayout.setVisibility(View.GONE);
                    mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
                }
            }else {
                mRefreshLayout.setVisibility(View.GONE);
                mRefreshLayoutEmpty.setVisibility(View.VISIBLE);
            }
        }else {
            mRefreshLayout.setVisibility(View.GONE);
            mRefreshLayoutEmpty.setVisibility(View.VISIBLE);

        }
        // Runs on every path, including the empty ones, so spinners and the loading view never
        // stay up after a reply.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayoutEmpty.setRefreshing(false);
        hideLoadingView();
    }

    @Override
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);
        mRefreshLayoutEmpty.setRefreshing(true);
        // The request is sent before the header and rows are cleared. The list empties at once and
        // stays empty until onResponse refills it.
        request();
        listView.removeHeaderView(ll);
        mListAdapter.clearData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_post:
                startActivity(new Intent(getActivity(), ToBuyActivity.class));
                break;
        }
    }

    /**
     * Heading rows fill only titleText. Item rows fill the other fields. imageContainer remembers
     * the pending icon request so a recycled row can cancel it.
     */
    private static final class ViewHolder {
        public CircleImageView imageView;
        public TextView nameText;
        public TextView descText;
        public TextView titleText;
        private TagGridLayout mTagGridLayout;
        private ImageLoader.ImageContainer imageContainer;
    }

    private static final class BoughtListAdapter extends BaseAdapter {

        /**
         * onItemClick compares against the literal 0, so this value must stay 0 for heading rows
         * to remain unclickable.
         */
        private static final int ITEM_TYPE_TITLE = 0;
        private static final int ITEM_TYPE_NORMAL = 1;
        private static final int MAX_TYPE_COUNT = 2;
        private ArrayList<BoughtItem> mDataList = new ArrayList<>();
        private Context mContext;
        private LayoutInflater mInflater;
        private ImageLoader mImageLoader;
        private float mDensity;

        public BoughtListAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mImageLoader = NetworkRequest.getInstance().getImageLoader();
            mDensity = mContext.getResources().getDisplayMetrics().density;
        }

        /**
         * Clears before adding, so calling this again shows only the new list and never duplicates
         * rows.
         */
        public void addData(List<BoughtItem> dataList) {
            mDataList.clear();
            mDataList.addAll(dataList);
            notifyDataSetChanged();
        }

        public void clearData(){
            mDataList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            return MAX_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // Uses the id -1 that onResponse gives to heading rows. A server item that itself had
            // id -1 would also render as a heading.
            return mDataList.get(position).id == -1 ? ITEM_TYPE_TITLE : ITEM_TYPE_NORMAL;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public BoughtItem getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just its position, so it stays stable only until the data changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder holder;
            // Because getViewTypeCount returns 2, ListView hands back only a convertView of the
            // same type. That means a reused holder always has the fields this type needs.
            if (convertView == null) {
                holder = new ViewHolder();
                if (type == ITEM_TYPE_TITLE) {
                    convertView = mInflater.inflate(R.layout.item_layout_class_title, parent, false);
                    holder.titleText = (TextView) convertView.findViewById(R.id.class_title);
                } else {
                    convertView = mInflater.inflate(R.layout.item_layout_bought, parent, false);
                    holder.imageView = (CircleImageView) convertView.findViewById(R.id.class_icon);
                    holder.nameText = (TextView) convertView.findViewById(R.id.class_name);
                    holder.descText = (TextView) convertView.findViewById(R.id.class_desc);
                    holder.mTagGridLayout = (TagGridLayout) convertView.findViewById(R.id.tag_grid_layout);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BoughtItem boughtItem = getItem(position);
            if (type == ITEM_TYPE_TITLE) {
                holder.titleText.setText(boughtItem.name);
            } else {
                // A recycled row may still have an icon request in flight for its previous item.
                // Cancelling it stops that late image from landing on this item.
                if (holder.imageContainer != null) {
                    holder.imageContainer.cancelRequest();
                    holder.imageContainer = null;
                }
                if (!TextUtils.isEmpty(boughtItem.pic)) {
                    holder.imageContainer = mImageLoader.get(boughtItem.pic, ImageLoader.getImageListener(holder.imageView, R.drawable.ic_placeholder, R.drawable.ic_placeholder));
                } else {
                    holder.imageView.setImageResource(R.drawable.ic_placeholder);
                }

                String name = boughtItem.name;
                // Empty or null names are set to an explicit "" so text from a recycled row's
                // previous item does not remain.
                if (!TextUtils.isEmpty(name)) {
                    holder.nameText.setText(name);
                } else {
                    holder.nameText.setText("");
                }

                String desc = boughtItem.desc;
                if (!TextUtils.isEmpty(desc)) {
                    holder.descText.setText(desc);
                } else {
                    holder.descText.setText("");
                }

                List<Favorite> favoriteList = boughtItem.liked;
                if (favoriteList != null && favoriteList.size() > 0) {
                    // The grid is cleared and rebuilt on every bind, so a recycled row never keeps
                    // cells from another item.
                    holder.mTagGridLayout.removeAllViews();
                    holder.mTagGridLayout.setColumns(4);
                    // Converts dp to pixels by hand. At density 2.0 the padding becomes 16 px and
                    // the cell height 60 dp becomes 120 px.
                    int padding = (int) (mDensity * 8);
                    TagGridLayout.LayoutParams lp = new TagGridLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (mDensity * 60));
                    lp.rightMargin = padding;
                    LinearLayout ll = new LinearLayout(mContext);
                    LinearLayout.LayoutParams lpll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    lpll.bottomMargin = padding;
                    // The first grid cell shows the liked count, for example the formatted string
                    // for 5 when the list has five favorites. It has the same listener as the
                    // images but no tag.
                    TextView textView = Utils.generateTextView(mContext, mContext.getString(R.string.people_liked, favoriteList.size()), mContext.getResources().getColor(R.color.light_text_color), 12);
                    textView.setGravity(Gravity.CENTER);
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_liked);
                    textView.setBackgroundResource(R.drawable.frame_rect_bkg);
                    textView.setPadding(0, padding, 0, padding);
                    textView.setOnClickListener(mOnImageClickListener);
                    ll.addView(textView, lpll);
                    holder.mTagGridLayout.addView(ll, lp);
                    // One image cell follows the count cell for each favorite, so five favorites
                    // give six cells in a grid set to four columns.
                    for (Favorite favorite : favoriteList) {
                        LinearLayout lls = new LinearLayout(mContext);
                        LinearLayout.LayoutParams lplls = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lplls.bottomMargin = padding;
                        ImageView imageView = new ImageView(mContext);
                        // The tag carries the Favorite to mOnImageClickListener. Its icon request
                        // is not stored, so it is never cancelled when the row is recycled.
                        imageView.setTag(favorite);
                        if (!TextUtils.isEmpty(favorite.iconpic)) {
                            mImageLoader.get(favorite.iconpic, ImageLoader.getImageListener(imageView, R.drawable.ic_placeholder, R.drawable.ic_placeholder));
                        }
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setOnClickListener(mOnImageClickListener);
                        lls.addView(imageView, lplls);
                        holder.mTagGridLayout.addView(lls, lp);
                    }
                    holder.mTagGridLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.mTagGridLayout.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        /**
         * Shared by all grid cells. It builds the product detail screen's extras from the Favorite
         * stored in the clicked view's tag.
         */
        private final View.OnClickListener mOnImageClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Views without a tag fall through and do nothing. This includes the liked-count
                // cell, whose tag is never set.
                if (v.getTag() != null) {
                    Favorite favorite = (Favorite) v.getTag();
                    Bundle args = new Bundle();
                    args.putInt("product_id", favorite.id);
                    args.putString("product_name", favorite.proname);
                    args.putString("product_brandname", favorite.brandname);
                    Intent intent = new Intent(mContext, NewProductDetailsActivity.class);
                    intent.putExtras(args);
                    mContext.startActivity(intent);
                }
            }
        };
    }
}
