/*
 * Shows an expecting mother's to-buy list, with a header of two progress rings and a grouped
 * category list that can be edited in place. onCreate fills the header from the intent extras and
 * calls request(); onResponse flattens the server's groups into one adapter list where a title row
 * (id -1) precedes its sub-categories. In edit mode, deletions and dialog additions change
 * mDataList and boughtList at once and record their ids in removeids and addids. Leaving edit mode
 * sends those ids through manageClassList, and on success fetchUserInfo refreshes the stored
 * UserInfo. The EventBus event ProductAddSelsetEvent then marks the row that started the add as
 * checked.
 */
package jy.DangMaLa.userinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.BoughtItem;
import jy.DangMaLa.account.BoughtItemList;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.Favorite;
import jy.DangMaLa.account.UserInfo;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.find.Category;
import jy.DangMaLa.find.CategoryGroup;
import jy.DangMaLa.find.TagGridLayout;
import jy.DangMaLa.home.view.CircleProgressView1;
import jy.DangMaLa.home.view.CircleProgressView2;
import jy.DangMaLa.product.ClassSelectDialog;
import jy.DangMaLa.product.NewProductDetailsActivity;
import jy.DangMaLa.product.ProductAddToBuyActivity;
import jy.DangMaLa.product.ProductListExperienceActivity;
import jy.DangMaLa.stocklist.bean.Bought;
import jy.DangMaLa.stocklist.bean.BoughtDoc;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.OnClassMenuItemSelectListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own network listener, list click handler, refresh handler, button handler
 * and receiver of ClassSelectDialog choices, so all of these share the fields below.
 */
public class BoughtClassActivity extends BaseActivity implements Response.Listener<BoughtDoc>, Response.ErrorListener,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, OnClassMenuItemSelectListener {

    private ListView listView;

    private View headerView;

    private TextView tv_mybuy;

    private SwipeRefreshLayout mRefreshLayout;

    private BoughtListAdapter mListAdapter;

    /**
     * Adapter index of the row whose add flow was last opened, either from a row tap or from a
     * checkbox tap; onEvent marks this index as checked when the add is confirmed.
     */
    private int select;

    /**
     * Switches getView between normal mode (checkboxes) and edit mode (delete icons and per-group
     * add buttons); onRightViewClicked toggles it.
     */
    private Boolean edit = false;

    private CircleProgressView1 mCircleProgressView1;

    private CircleProgressView2 mCircleProgressView2;

    /**
     * Holds the views of one recycled row; title rows fill only titleText and ll_edit, normal rows
     * only the other fields, so a holder must be read with the row type it was made for.
     */
    private static final class ViewHolder {
        public NetworkImageView imageView;
        public ImageView checkimage;
        public TextView nameText;
        public TextView titleText;
        public TextView descText;
        public LinearLayout ll_edit;
        private TagGridLayout mTagGridLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tobought_class);

        EventBus.getDefault().register(this);

        setTitle("准妈妈囤货清单");
        setRightViewText("管理");//右边的管理按钮

        App.addActivity(this);
        Bundle bundle = getIntent().getExtras();
        // per feeds the percent ring and day the day ring; both come from the caller's extras.
        float per = bundle.getFloat("per");
        int day = bundle.getInt("day");
        mListAdapter = new BoughtListAdapter(this);
        listView = (ListView) findViewById(R.id.class_list);
        listView.setOnItemClickListener(this);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);

        // The header is inflated once and kept, because onRefresh removes it and onResponse adds
        // it back on every load.
        headerView = LayoutInflater.from(this).inflate(R.layout.buy_header_layout, null);
        mCircleProgressView1 = (CircleProgressView1) headerView.findViewById(R.id.circle_progress_view1);
        mCircleProgressView2 = (CircleProgressView2) headerView.findViewById(R.id.circle_progress_view2);

        mCircleProgressView1.setPercent(per, "%");
        ((TextView) headerView.findViewById(R.id.tv_progress)).setText("" + per);

        // A positive day counts down to the due date; zero or below counts days since birth and
        // shows the absolute value, so day -30 shows 30 under "已出生" and day 0 shows 0.
        if (day > 0) {
            mCircleProgressView2.setPercent(day, "天");
            ((TextView) headerView.findViewById(R.id.tv_text)).setText("距离预产期");
            ((TextView) headerView.findViewById(R.id.tv_day)).setText("" + day);
        } else {
            mCircleProgressView2.setPercent(-day, "天");
            ((TextView) headerView.findViewById(R.id.tv_text)).setText("已出生");
            ((TextView) headerView.findViewById(R.id.tv_day)).setText("" + -day);
        }

        tv_mybuy = (TextView) findViewById(R.id.tv_mybuy);
        tv_mybuy.setOnClickListener(this);

        UserInfo userInfo = Config.getUserInfo(this);
        if (userInfo != null) {
            tv_mybuy.setText(getString(R.string.look_buy, userInfo.buyclasscount));
        }
        showLoadingView();
        // The loading view stays until onResponse hides it.
        request();
    }

    /**
     * Posts the getToBuyClass command with the user token; the activity itself receives a
     * BoughtDoc result or the error.
     */
    private void request() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("usertoken", Config.getUserToken(this));
        Command cmd = new Command("getToBuyClass", params);
        NetworkRequest.getInstance().post("http://app.example/NewApi", Utils.getParams(cmd), BoughtDoc.class, this, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In edit mode a row tap does nothing, and rows act only through their icons and buttons.
        if (!edit) {
            // ListView position 0 is the header, so adapter index is position - 1; the header and
            // title rows don't open anything.
            if (position == 0 || mListAdapter.getItemViewType(position - 1) == BoughtListAdapter.ITEM_TYPE_TITLE) {
                return;
            }
            // Kept so a confirmed add from ProductListExperienceActivity can check this row
            // through onEvent.
            select = position - 1;
            BoughtItem item = mListAdapter.getItem(position - 1);
            Bundle bundle = new Bundle();
            bundle.putInt("category_id", item.id);
            bundle.putString("category_name", item.name);
            Intent intent = new Intent(this, ProductListExperienceActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        setError();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(BoughtDoc response) {
        // Only the first result entry is used, and an empty or missing result leaves the list
        // hidden but still ends the loading and refresh state.
        if (response != null && response.result != null && response.result.size() > 0) {
            BoughtDoc.BoughtData data = response.result.get(0);
            if (data != null) {
                // Flattens groups into one list, for example a group with classid 3 and subclasses
                // A and B gives [title(3, num 2), A, B].
                List<BoughtItem> subList = new ArrayList<BoughtItem>();
                boughtList = data.data;
                for (Bought bought : boughtList) {
                    BoughtItem item = new BoughtItem();
                    // id -1 marks a title row for getItemViewType, and classid lets edits find the
                    // group's title row by matching classid.
                    item.id = -1;
                    item.name = bought.classname;
                    item.classid = bought.classid;

                    subList.add(item);
                    int passCount = 0;
                    // Each sub-item is tagged with its group's classid so deletions and dialog
                    // additions can find the title row whose count to change.
                    for (BoughtItem subitem : bought.subclass) {
                        subitem.classid = bought.classid;
                        subList.add(subitem);
                        passCount++;
                    }
                    item.num = passCount;
                }

                if (subList.size() > 0) {
                    // The header is added back here because onRefresh removed it before the new
                    // request.
                    listView.addHeaderView(headerView);
                    listView.setAdapter(mListAdapter);
                    mListAdapter.addData(subList);

                    mRefreshLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        mRefreshLayout.setRefreshing(false);

        hideLoadingView();
    }

    @Override
    public void onRefresh() {
        // The header and rows are cleared straight away, and onResponse rebuilds both when the new
        // data arrives.
        mRefreshLayout.setRefreshing(true);
        request();
        listView.removeHeaderView(headerView);
        mListAdapter.clearData();
    }

    /**
     * Backs the list with a flat mDataList of title and normal rows; getView binds them
     * differently by edit mode and by the two index-keyed flag maps.
     */
    private final class BoughtListAdapter extends BaseAdapter {

        private static final int ITEM_TYPE_TITLE = 0;
        private static final int ITEM_TYPE_NORMAL = 1;
        private static final int MAX_TYPE_COUNT = 2;

        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<BoughtItem> mDataList;
        private ImageLoader mImageLoader;
        private float mDensity;
        /**
         * Maps an adapter index to whether that row is already checked as bought; it is keyed by
         * index, so removals and insertions must shift or reset it.
         */
        private HashMap<Integer, Boolean> isSelected;
        /**
         * Maps an adapter index to whether the row shows the delete icon in edit mode; it is
         * filled with true for every index when edit mode starts and cleared when it ends.
         */
        private HashMap<Integer, Boolean> isEditSelected;

        public BoughtListAdapter(Context context) {
            mDataList = new ArrayList<BoughtItem>();
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mImageLoader = NetworkRequest.getInstance().getImageLoader();
            mDensity = mContext.getResources().getDisplayMetrics().density;
            isSelected = new HashMap<Integer, Boolean>();
            isEditSelected = new HashMap<Integer, Boolean>();
        }

        /**
         * Starts every row unchecked; getView unboxes these values, so each index in mDataList
         * needs an entry.
         */
        private void initDate() {
//初始化数据
            for (int i = 0; i < mDataList.size(); i++) {
                isSelected.put(i, false);
            }
        }

        /**
         * Replaces all rows and resets every checked flag to false.
         */
        public void addData(List<BoughtItem> dataList) {
            mDataList.clear();
            mDataList.addAll(dataList);
            initDate();//初始化存放checkbox是否选中的集合

            notifyDataSetChanged();
        }

        public void clearData() {
            mDataList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            return MAX_TYPE_COUNT;
        }

        /**
         * The sentinel id -1 set in onResponse makes a row a title row.
         */
        @Override
        public int getItemViewType(int position) {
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
            return position;
        }

        /**
         * getViewTypeCount returns 2, so a recycled convertView always has the layout and holder
         * fields of this row's type.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final int type = getItemViewType(position);

            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();

                if (type == ITEM_TYPE_TITLE) {
                    convertView = mInflater.inflate(R.layout.item_layout_class_title, parent, false);
                    viewHolder.titleText = (TextView) convertView.findViewById(R.id.class_title);
                    viewHolder.ll_edit = (LinearLayout) convertView.findViewById(R.id.ll_edit);
                } else {
                    convertView = mInflater.inflate(R.layout.item_layout_bought, parent, false);
                    viewHolder.checkimage = (ImageView) convertView.findViewById(R.id.item_cb);
                    viewHolder.imageView = (NetworkImageView) convertView.findViewById(R.id.class_icon);
                    viewHolder.nameText = (TextView) convertView.findViewById(R.id.class_name);
                    viewHolder.descText = (TextView) convertView.findViewById(R.id.class_desc);
                    viewHolder.mTagGridLayout = (TagGridLayout) convertView.findViewById(R.id.tag_grid_layout);
                }

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final BoughtItem boughtItem = getItem(position);

            if (type == ITEM_TYPE_TITLE) {
                // A title row shows the group name and its to-buy count, for example "奶粉(2待买)".
                viewHolder.titleText.setText(boughtItem.name + "(" + boughtItem.num + "待买" + ")");
                if (edit) {
                    viewHolder.ll_edit.setVisibility(View.VISIBLE);
                    // Pull-to-refresh is off while editing, so a refresh can't clear mDataList
                    // during edits; it is switched back on when a title row is bound outside edit
                    // mode.
                    mRefreshLayout.setEnabled(false);

                    // The add button lists the categories of this group that are neither already
                    // in the group nor in the user's buyclass list.
                    viewHolder.ll_edit.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectClassId = boughtItem.classid;
                            ArrayList<CategoryGroup> mCategoryGroupList = Config.getCategoryList(mContext);
                            ArrayList<Integer> boughtItemIdList = new ArrayList<Integer>();
                            for (Bought bought : boughtList) {
                                if (boughtItem.classid == bought.classid) {
                                    for (BoughtItem subItem : bought.subclass) {
                                        boughtItemIdList.add(subItem.id);
                                    }
                                }
                            }

                            UserInfo userInfo = Config.getUserInfo(mContext);
                            // buyclass is a comma-separated list of category ids from the stored
                            // UserInfo; those ids are also left out of the dialog.
                            if (userInfo != null && !TextUtils.isEmpty(userInfo.buyclass)) {
                                String[] buyclassstrs = userInfo.buyclass.split("\\,");
                                for (String string : buyclassstrs) {
                                    boughtItemIdList.add(Integer.parseInt(string));
                                }
                            }

                            for (CategoryGroup categoryGroup : mCategoryGroupList) {
                                if (categoryGroup.id == boughtItem.classid) {
                                    ArrayList<Category> categoryList = new ArrayList<Category>();
                                    for (Category category : categoryGroup.categoryList) {
                                        if (!boughtItemIdList.contains(category.id)) {
                                            categoryList.add(category);
                                        }
                                    }

                                    // The activity is the dialog's listener, so a chosen category
                                    // arrives in onMenuItemSelected, which uses selectClassId set
                                    // above.
                                    ClassSelectDialog dialog = new ClassSelectDialog(mContext, categoryList, BoughtClassActivity.this);
                                    dialog.show();
                                }
                            }
                        }
                    });
                } else {
                    viewHolder.ll_edit.setVisibility(View.GONE);
                    mRefreshLayout.setEnabled(true);
                }
            } else {
                if (edit) {//编辑状态
                    // In edit mode every row is flagged true by onRightViewClicked or
                    // onMenuItemSelected, so each normal row gets the delete icon.
                    if (isEditSelected.get(position)) {
                        viewHolder.checkimage.setBackgroundResource(R.drawable.del);
                        viewHolder.checkimage.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                detelClassId = boughtItem.id;
                                // A delete cancels a pending add of the same id instead of queuing
                                // a remove, so the server never gets both.
                                if (addids.contains("" + detelClassId)) {
                                    addids.remove("" + detelClassId);
                                } else {
                                    removeids.add("" + detelClassId);
                                }
                                // Removing a row shifts the checked flags down one. For example,
                                // {0:f,1:t,2:f,3:t} with index 1 deleted becomes {0:f,1:f,2:t}.
                                // isEditSelected is all true in edit mode, so it needs no shift.
                                mDataList.remove(position);
                                for (int i = position; i < mDataList.size(); i++) {
                                    isSelected.put(i, isSelected.get(i + 1));
                                }
                                isSelected.remove(mDataList.size());
                                // boughtList is rebuilt without the deleted id so the add dialog
                                // offers that category again.
                                List<Bought> NewboughtList = new ArrayList<Bought>();
                                for (Bought bought : boughtList) {
                                    BoughtItemList boughtItemList = new BoughtItemList();
                                    for (BoughtItem subItem : bought.subclass) {
                                        if (subItem.id != detelClassId) {
                                            boughtItemList.add(subItem);
                                        }
                                    }
                                    bought.subclass = boughtItemList;
                                    NewboughtList.add(bought);
                                }
                                boughtList = NewboughtList;

                                // Title rows come before their sub-items and carry the same
                                // classid, so the first match is the group's title. For example,
                                // [T3(num 2), A, T5] after deleting B gives index 0 and num 2
                                // becomes 1.
                                int index = 0;
                                for (BoughtItem item : mDataList) {
                                    if (boughtItem.classid == item.classid) {
                                        break;
                                    }
                                    index++;
                                }

                                mListAdapter.mDataList.get(index).num = mListAdapter.mDataList.get(index).num - 1;
                                notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    // A checked row is already added, so its checkbox can't be clicked; an
                    // unchecked one opens ProductAddToBuyActivity for that category.
                    if (isSelected.get(position)) {
                        viewHolder.checkimage.setBackgroundResource(R.drawable.check_on);
                        viewHolder.checkimage.setClickable(false);
                    } else {
                        viewHolder.checkimage.setBackgroundResource(R.drawable.check_off);
                        viewHolder.checkimage.setClickable(true);
                        viewHolder.checkimage.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Remembers the index so onEvent can check this row when the add
                                // is confirmed.
                                select = position;
                                Intent intent = new Intent(mContext, ProductAddToBuyActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("category_id", "" + boughtItem.id);//当前的类别id
                                intent.putExtras(bundle);
                                mContext.startActivity(intent);
                            }
                        });
                    }
                }

                String imageUrl = boughtItem.pic;
                if (!TextUtils.isEmpty(imageUrl)) {
                    viewHolder.imageView.setImageUrl(imageUrl, NetworkRequest.getInstance().getImageLoader());
                }

                String title = boughtItem.name;
                if (!TextUtils.isEmpty(title)) {
                    viewHolder.nameText.setText(title);
                }

                String desc = boughtItem.desc;
                if (!TextUtils.isEmpty(desc)) {
                    viewHolder.descText.setText(desc);
                } else {
                    viewHolder.descText.setText("");
                }

                List<Favorite> likeList = boughtItem.liked;

                // The grid is rebuilt on every bind: first a "people liked" count cell, then one
                // 50dp image cell per Favorite, four to a row.
                if (likeList != null && likeList.size() > 0) {
                    viewHolder.mTagGridLayout.removeAllViews();
                    viewHolder.mTagGridLayout.setColumns(4);

                    // For example, at density 2.0 the padding is 17px and each cell is 100px
                    // square.
                    int padding = (int) (mDensity * 8.5);

                    TagGridLayout.LayoutParams lp = new TagGridLayout.LayoutParams(TagGridLayout.LayoutParams.WRAP_CONTENT, (int) (50 * mDensity));
                    lp.bottomMargin = padding;

                    LinearLayout ll = new LinearLayout(mContext);
                    LinearLayout.LayoutParams lpll = new LinearLayout.LayoutParams((int) (50 * mDensity), (int) (50 * mDensity));
                    TextView textView = Utils.generateTextView(mContext, mContext.getString(R.string.people_liked,
                            likeList.size()), mContext.getResources().getColor(R.color.light_text_color),
                            12);
                    textView.setGravity(Gravity.CENTER);
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_liked);
                    textView.setBackgroundResource(R.drawable.frame_rect_bkg);
                    textView.setPadding(0, padding, 0, padding);
                    // This text view has no tag, so mOnImageClickListener ignores clicks on it.
                    textView.setOnClickListener(mOnImageClickListener);
                    ll.addView(textView, lpll);
                    viewHolder.mTagGridLayout.addView(ll, lp);

                    for (Favorite favorite : likeList) {
                        LinearLayout lls = new LinearLayout(mContext);
                        LinearLayout.LayoutParams lplls = new LinearLayout.LayoutParams((int) (50 * mDensity), (int) (50 * mDensity));
                        ImageView imageView = new ImageView(mContext);
                        // The Favorite is stored as the tag so the shared click listener can open
                        // that product's details.
                        imageView.setTag(favorite);
                        if (!TextUtils.isEmpty(favorite.iconpic)) {
                            mImageLoader.get(favorite.iconpic,
                                    ImageLoader.getImageListener(imageView,
                                            R.drawable.ic_placeholder, R.drawable.ic_placeholder));
                        }
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setBackgroundResource(R.drawable.frame_rect_bkg);
                        imageView.setPadding(1, 1, 1, 1);
                        imageView.setOnClickListener(mOnImageClickListener);
                        lls.addView(imageView, lplls);
                        viewHolder.mTagGridLayout.addView(lls, lp);
                    }
                    viewHolder.mTagGridLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mTagGridLayout.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        /**
         * One listener is shared by all grid cells and reads the product from the view's tag;
         * views with no tag do nothing.
         */
        private final OnClickListener mOnImageClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Object object = v.getTag();
                if (object != null) {
                    Favorite item = (Favorite) object;
                    Bundle bundle = new Bundle();
                    bundle.putInt("product_id", item.id);
                    bundle.putString("product_name", item.proname);
                    bundle.putString("product_brandname", item.brandname);
                    Intent intent = new Intent(mContext, NewProductDetailsActivity.class);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            }
        };
    }

    /**
     * The server's grouped data, changed by deletions and additions so the add dialog can leave
     * out categories already in a group.
     */
    List<Bought> boughtList;

    @Override
    public void onMenuItemSelected(Category category) {

        // An add cancels a pending removal of the same id, which mirrors the delete handler.
        addClassId = category.id;

        if (removeids.contains("" + addClassId)) {
            removeids.remove("" + addClassId);
        } else {
            addids.add("" + addClassId);
        }

        //确定要购买类别在listView中的位置
        int index = 0;
        // The loop stops at the first row of the selected group, its title row, so index is where
        // the count changes and the new item goes in just below it.
        menuitem = new BoughtItem();
        for (BoughtItem boughtItem : mListAdapter.mDataList) {
            if (selectClassId == boughtItem.classid) {
                menuitem.id = category.id;
                menuitem.name = category.name;
                menuitem.desc = category.intro;
                menuitem.pic = category.pic;
                menuitem.classid = selectClassId;
                break;
            }
            index++;
        }

        // Appends the new category to its group in boughtList so the dialog won't offer it again.
        List<Bought> NewboughtList = new ArrayList<Bought>();
        for (Bought bought : boughtList) {
            if (bought.classid == selectClassId) {
                BoughtItemList boughtItem = new BoughtItemList();
                boughtItem.addAll(bought.subclass);
                boughtItem.add(menuitem);
                bought.subclass = boughtItem;
            }
            NewboughtList.add(bought);
        }
        boughtList = NewboughtList;

        // For example, with the title at index 3 and num 1, num becomes 2 and the new row is
        // inserted at index 4.
        mListAdapter.mDataList.get(index).num = mListAdapter.mDataList.get(index).num + 1;
        mListAdapter.mDataList.add(index + 1, menuitem);

        // The insert moves all later indexes, so the flags are reset: every row shows the delete
        // icon and no row stays checked.
        for (int i = 0; i < mListAdapter.mDataList.size(); i++) {
            mListAdapter.isSelected.put(i, false);
            mListAdapter.isEditSelected.put(i, true);
        }

        mListAdapter.notifyDataSetChanged();

    }

    /**
     * Group classid of the title row whose add button was last tapped; onMenuItemSelected reads
     * it.
     */
    int selectClassId;
    /**
     * The row built for the category chosen last in the dialog.
     */
    BoughtItem menuitem;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_mybuy:
                startActivity(new Intent(this, BuyActivity.class));
                break;
            default:
                break;

        }
    }

    /**
     * Posted by EventBus when an add to the to-buy list is confirmed; it checks the row at select
     * and shows buycount from the stored UserInfo.
     */
    public void onEvent(ProductAddSelsetEvent event) {
        mListAdapter.isSelected.put(select, true);
        mListAdapter.notifyDataSetChanged();
        UserInfo userInfo = Config.getUserInfo(this);
        if (userInfo != null) {
            tv_mybuy.setText(getString(R.string.look_buy, userInfo.buycount));
        }

    }

    /**
     * Category ids waiting to be added or removed, sent as comma-joined lists when edit mode ends;
     * each list is cleared after sending.
     */
    List<String> addids = new ArrayList<String>();
    List<String> removeids = new ArrayList<String>();
    int addClassId;
    int detelClassId;

    @Override
    public void onRightViewClicked(View v) {
        super.onRightViewClicked(v);

        // Leaving edit mode sends the queued adds and removes as two separate requests, and
        // entering it flags every row for the delete icon.
        if (edit) {
            edit = false;
            setRightViewText("管理");
            mListAdapter.isEditSelected.clear();
            mListAdapter.notifyDataSetChanged();

            if (addids.size() > 0) {
                String ids = "";

                // Joins without a trailing comma, for example ["12","15"] gives "12,15".
                for (int i = 0; i < addids.size(); i++) {
                    if (i == addids.size() - 1) {
                        ids = ids + addids.get(i);
                    } else {
                        ids = ids + addids.get(i) + ",";
                    }
                }

                addClass(ids);
            }

            if (removeids.size() > 0) {
                String ids = "";

                for (int i = 0; i < removeids.size(); i++) {
                    if (i == removeids.size() - 1) {
                        ids = ids + removeids.get(i);
                    } else {
                        ids = ids + removeids.get(i) + ",";
                    }
                }

                removeClass(ids);
            }

            // The lists are cleared straight after the requests go out, whatever the server
            // answers later.
            addids.clear();
            removeids.clear();

        } else {
            edit = true;
            setRightViewText("完成");

            for (int i = 0; i < mListAdapter.mDataList.size(); i++) {
                mListAdapter.isEditSelected.put(i, true);
            }

            mListAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Posts manageClassList with opt "add" for the joined ids; only a first result with code 0
     * refreshes the stored user info, and any other code, a parse error or a network error changes
     * nothing locally.
     */
    private void addClass(String ids) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("classids", ids);
        params.put("type", String.valueOf(1));
        params.put("opt", "add");
        params.put("usertoken", Config.getUserToken(this));

        Command cmd = new Command("manageClassList", params);
        Map<String, String> requestParams = Utils.getParams(cmd);
        NetworkRequest.getInstance().post("http://app.example/NewApi", requestParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject result = new JSONObject(response);
                        JSONArray jArray = result.getJSONArray("result");
                        if (jArray != null && jArray.length() > 0) {
                            JSONObject data = jArray.getJSONObject(0);
                            int code = data.optInt("code", -1);
                            if (code == 0) {
                                fetchUserInfo();
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }

        });
    }

    /**
     * Same as addClass but with opt "remove"; the rows were already taken out of the list locally
     * when deleted.
     */
    private void removeClass(String ids) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("classids", ids);
        params.put("type", String.valueOf(1));
        params.put("opt", "remove");
        params.put("usertoken", Config.getUserToken(this));

        Command cmd = new Command("manageClassList", params);
        Map<String, String> requestParams = Utils.getParams(cmd);
        NetworkRequest.getInstance().post("http://app.example/NewApi", requestParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject result = new JSONObject(response);
                        JSONArray jArray = result.getJSONArray("result");
                        if (jArray != null && jArray.length() > 0) {
                            JSONObject data = jArray.getJSONObject(0);
                            int code = data.optInt("code", -1);
                            if (code == 0) {
                                fetchUserInfo();
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }

        });
    }

    /**
     * Reloads the user profile so later reads of Config.getUserInfo, such as the buyclass filter
     * in the add dialog, see the server's current lists; it does nothing when not logged in.
     */
    private void fetchUserInfo() {
        if (Config.isLogin(this)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("usertoken", Config.getUserToken(this));

            Command cmd = new Command("getUserInfo", params);
            Map<String, String> requestParams = Utils.getParams(cmd);
            NetworkRequest.getInstance().post("http://app.example/NewApi", requestParams, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject result = new JSONObject(response);
                            JSONArray jArray = result.getJSONArray("result");
                            if (jArray != null && jArray.length() > 0) {
                                JSONObject data = jArray.getJSONObject(0);
                                int code = data.optInt("code", -1);
                                if (code == 0) {
                                    String json = data.optString("data", "");
                                    if (!TextUtils.isEmpty(json)) {
                                        Gson gson = new GsonBuilder().create();
                                        UserInfo userInfo = gson.fromJson(json, UserInfo.class);
                                        // A token already stored locally replaces whatever token
                                        // the response carries before it is saved.
                                        String token = Config.getUserToken(BoughtClassActivity.this);
                                        if (!TextUtils.isEmpty(token)) {
                                            userInfo.usertoken = token;
                                        }
                                        Config.saveToken(BoughtClassActivity.this, userInfo.usertoken);
                                        Config.saveUserId(BoughtClassActivity.this, userInfo.id);
                                        // The raw JSON is saved, not the changed object, so the
                                        // stored info keeps the server's token field.
                                        Config.saveUserInfo(BoughtClassActivity.this, json);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }

            });
        }
    }

    /**
     * Unregisters from EventBus to match the register in onCreate, so no further events reach this
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        App.popActivityRemove(this);
    }

}
