/*
 * Runs a paged checklist quiz over the hot categories from Config.getCategoryList. Each group with
 * at least one category whose ishot is 1 becomes a page, and each page starts with a made-up title
 * row whose id is -1. onCreate builds dataLists and shows page 1. onClick moves currentPage back
 * or forward, replaces the inner ListAdapter's rows with that page's list and updates the back and
 * forward controls. The check icons in the adapter flip isSelect on the Category objects that
 * dataLists holds, so choices stay across pages. On the last page the forward button gathers the
 * chosen and unchosen ids of all pages and a percentage, and starts StoctTestComActivity with
 * them.
 */
package jy.DangMaLa.userinfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.find.Category;
import jy.DangMaLa.find.CategoryGroup;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class StockTestActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_back;
    private TextView tv_forward;
    private TextView tv_page;
    /**
     * Page number starting at 1; the page shown is dataLists.get(currentPage - 1).
     */
    private int currentPage = 1;

    private ListAdapter mListAdapter;

    /**
     * Comma-joined ids of the chosen categories; resultToBuyClassIds below holds the unchosen
     * ones. Both have the trailing comma cut off.
     */
    private String resultBuyClassIds;
    private String resultToBuyClassIds;

    /**
     * Comma-joined id lists, filled anew each time the result is requested from the last page.
     */
    private StringBuilder builderToBuyClassIds = new StringBuilder();
    private StringBuilder builderBuyClassIds = new StringBuilder();
    /**
     * One list per page, each starting with its title row; it gets its pages only in onCreate.
     */
    private List<List<Category>> dataLists;
    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    public static StockTestActivity instence;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stocktest);
        setTitle("囤货进度小测验");
        App.addActivity(this);
        instence = this;
        ListView listView = (ListView) findViewById(R.id.class_list);
        mListAdapter = new ListAdapter(this);
        listView.setAdapter(mListAdapter);

        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);
        // The back controls start hidden because the quiz opens on page 1.
        tv_back.setVisibility(View.GONE);
        findViewById(R.id.iv_back).setVisibility(View.GONE);
        tv_back.setText("<后退");
        tv_forward = (TextView) findViewById(R.id.tv_forward);
        tv_forward.setOnClickListener(this);
        tv_forward.setText("继续>");
        tv_page = (TextView) findViewById(R.id.tv_page);

        // Collect the hot categories of each group, keyed by "name:intro" of the group
        Map<String, ArrayList<Category>> map = new LinkedHashMap<String, ArrayList<Category>>();
        ArrayList<CategoryGroup> categoryGroups = Config.getCategoryList(this);
        dataLists = new ArrayList<List<Category>>();
        for (CategoryGroup item : categoryGroups) {

            // list is made only when the group's first hot category turns up, so a group with no
            // hot categories gets no map entry and no page.
            ArrayList<Category> list = null;
            for (Category categorylist : item.categoryList) {

                if (categorylist.ishot == 1) {
                    if (list == null) {
                        list = new ArrayList<Category>();
                        // LinkedHashMap keeps the pages in the groups' order.
                        map.put(item.name + ":" + item.intro, list);
                    }

                    list.add(categorylist);

                }

            }
        }
        // One page per group; the first row (id -1) is the group's title
        for (Map.Entry<String, ArrayList<Category>> item : map.entrySet()) {
            Category category = new Category();
            category.id = -1;
            // A limit of -1 keeps a trailing empty part, e.g. "A:" splits to ["A", ""], so str[1]
            // exists even when intro is empty.
            String[] str = item.getKey().split("\\:", -1);
            category.name = str[0];
            category.intro = str[1];
            List<Category> datalist = new ArrayList<Category>();
            datalist.add(category);
            datalist.addAll(item.getValue());
            dataLists.add(datalist);
        }

        // With no pages nothing is listed and the label reads 第1/0页.
        if (dataLists.size() > 0) {
            mListAdapter.addData(dataLists.get(currentPage - 1));
        }
        tv_page.setText("第" + currentPage + "/" + dataLists.size() + "页");

    }

    @Override
    public void onLeftViewClicked(View v) {
        // The title bar's left button goes through the same exit prompt as the back key.
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_back:
            // tv_back is visible only from page 2 on, so currentPage stays at 1 or more.
            --currentPage;
            if (currentPage == 1) {
                tv_back.setVisibility(View.GONE);
                findViewById(R.id.iv_back).setVisibility(View.GONE);
            }
            // Leaving the last page brings back the forward label, its weight of 1, the page label
            // and the forward arrow that the last page hid.
            tv_forward.setText("继续>");
            tv_forward.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tv_page.setVisibility(View.VISIBLE);
            findViewById(R.id.iv_forward).setVisibility(View.VISIBLE);
            tv_page.setText("第" + currentPage + "/" + dataLists.size() + "页");
            mListAdapter.addData(dataLists.get(currentPage - 1));
            break;
        case R.id.tv_forward:
            // Every page has at least one non-title row, so once past this check classNum1 ends at
            // 1 or more and the percentage never divides by zero.
            if (dataLists.isEmpty()) {
                break;
            }
            int classNum = 0;
            int classNum1 = 0;

            if (currentPage == dataLists.size()) {
                builderBuyClassIds.setLength(0);
                builderToBuyClassIds.setLength(0);
                for (List<Category> items : dataLists) {
                    for (Category item : items) {

                        // Title rows are skipped; every other row counts toward classNum1, and the
                        // chosen ones also toward classNum.
                        if (item.id != -1) {
                            if (item.isSelect) {
                                builderBuyClassIds.append(item.id).append(",");
                                classNum++;
                            }

                            else {
                                builderToBuyClassIds.append(item.id).append(",");
                            }
                            classNum1++;
                        }

                    }
                }

                resultBuyClassIds = builderBuyClassIds.toString();

                if (!TextUtils.isEmpty(resultBuyClassIds)) {
                    // Cuts the trailing comma, e.g. "3,7," becomes "3,7"; an empty result stays
                    // empty.
                    resultBuyClassIds = resultBuyClassIds.substring(0, resultBuyClassIds.length() - 1);
                }

                resultToBuyClassIds = builderToBuyClassIds.toString();
                if (!TextUtils.isEmpty(resultToBuyClassIds)) {
                    resultToBuyClassIds = resultToBuyClassIds.substring(0, resultToBuyClassIds.length() - 1);
                }

                Intent intent = new Intent();
                Bundle b = new Bundle();
                intent.setClass(this, StoctTestComActivity.class);
                b.putString("buyClassIds", resultBuyClassIds);
                b.putString("toBuyClassIds", resultToBuyClassIds);
                // Integer percentage rounded down, e.g. 2 chosen out of 7 gives 200 / 7 = 28%.
                b.putString("progress", classNum * 100 / classNum1 + "%");
                intent.putExtras(b);
                // The quiz is not finished, so it stays on its last page behind the result screen.
                startActivity(intent);

            }

            else {

                ++currentPage;
                tv_back.setVisibility(View.VISIBLE);
                findViewById(R.id.iv_back).setVisibility(View.VISIBLE);

                // Reaching the last page turns the forward button into 查看结果 with weight 2 and
                // hides the page label and the forward arrow.
                if (currentPage == dataLists.size()) {
                    tv_forward.setText("查看结果>");
                    tv_forward.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
                    tv_page.setVisibility(View.GONE);
                    findViewById(R.id.iv_forward).setVisibility(View.GONE);
                }
                tv_page.setText("第" + currentPage + "/" + dataLists.size() + "页");
                // addData replaces the rows, so only the new page is listed.
                mListAdapter.addData(dataLists.get(currentPage - 1));

                break;
            }

        }

    }

    /**
     * Lists one page at a time. Its rows are the same Category objects as in dataLists, which is
     * how selections last across pages and reach the result count.
     */
    private class ListAdapter extends BaseAdapter {

        private static final int ITEM_TYPE_TITLE = 0;
        private static final int ITEM_TYPE_NORMAL = 1;
        private static final int MAX_TYPE_COUNT = 2;

        private LayoutInflater mInflater;
        private Context mContext;
        private ArrayList<Category> mDataList = new ArrayList<Category>();
        private ImageLoader mImageLoader;

        public ListAdapter(Context context) {

            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mImageLoader = NetworkRequest.getInstance().getImageLoader();

        }

        public void addData(List<Category> list) {
            // Clears before adding, so each call shows exactly the given list.
            mDataList.clear();
            mDataList.addAll(list);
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
            Category ci = mDataList.get(position);
            // Title rows (id -1) and category rows use different layouts; reporting two view types
            // makes the list hand back only a recycled view of the same type.
            return ci.id == -1 ? ITEM_TYPE_TITLE : ITEM_TYPE_NORMAL;
        }

        @Override
        public int getViewTypeCount() {
            return MAX_TYPE_COUNT;
        }

        @Override
        public Category getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);

            ViewHolder holder;

            // Thanks to the two view types, a recycled convertView was inflated for this same
            // type, so its holder has the right fields.
            if (convertView == null) {
                holder = new ViewHolder();
                if (type == ITEM_TYPE_TITLE) {
                    convertView = mInflater.inflate(R.layout.stocktest_title, parent, false);
                    holder.titleText = (TextView) convertView.findViewById(R.id.class_title);
                    holder.titleinfo = (TextView) convertView.findViewById(R.id.class_info);
                } else {
                    convertView = mInflater.inflate(R.layout.stocktest_item_layout, parent, false);
                    holder.imageView = (NetworkImageView) convertView.findViewById(R.id.class_icon);
                    holder.checkimage = (ImageView) convertView.findViewById(R.id.item_cb);
                    holder.nameText = (TextView) convertView.findViewById(R.id.class_name);
                    holder.descText = (TextView) convertView.findViewById(R.id.class_desc);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Category ci = getItem(position);

            if (type == ITEM_TYPE_TITLE) {

                // The title is numbered by currentPage, passed through Utils.intNumTOString, and
                // not by position, since it is always row 0 of its page.
                holder.titleText.setText(Utils.intNumTOString(currentPage) + "、" + ci.name);
                holder.titleinfo.setText(ci.intro);

            } else {
                String imageUrl = ci.pic;
                if (!TextUtils.isEmpty(imageUrl)) {
                    holder.imageView.setImageUrl(imageUrl, NetworkRequest.getInstance().getImageLoader());
                }

                String name = ci.name;
                if (!TextUtils.isEmpty(name)) {
                    holder.nameText.setText(name);
                }

                String desc = ci.intro;
                if (!TextUtils.isEmpty(desc)) {
                    holder.descText.setText(desc);
                } else {
                    holder.descText.setText("");
                }
                // Each bind sets a new listener for this row's position; a tap flips isSelect and
                // the redraw swaps the check icon.
                if (ci.isSelect) {
                    holder.checkimage.setBackgroundResource(R.drawable.check_on);
                    holder.checkimage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mDataList.get(position).isSelect = false;
                            notifyDataSetChanged();
                        }
                    });

                } else {
                    holder.checkimage.setBackgroundResource(R.drawable.check_off);
                    holder.checkimage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mDataList.get(position).isSelect = true;
                            notifyDataSetChanged();
                        }
                    });

                }
            }

            return convertView;
        }

    }

    /**
     * One holder for both row types: title rows fill only titleText and titleinfo, category rows
     * only the other four fields.
     */
    private static class ViewHolder {

        public TextView titleText;

        public TextView titleinfo;
        public NetworkImageView imageView;
        public TextView nameText;
        public TextView descText;
        public ImageView checkimage;

    }

    @Override
    public void onBackPressed() {
        // Back only asks; 是 finishes the activity and 否 just closes the dialog, and
        // super.onBackPressed is not called.
        new AlertDialog.Builder(this).setTitle("小提示").setMessage("是否退出测试？").setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                StockTestActivity.this.finish();
            }
        }).setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }

        }).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches App.addActivity in onCreate.
        App.popActivityRemove(this);
    }
}
