/*
 * Screen that lists product categories grouped by tab, with a keyword search box. onCreate loads
 * groups from Config, gathers every category marked ishot == 1 into a synthetic group with id -1
 * inserted at index 0, then hands the groups to CategoryGroupLayout. Tab taps come back through
 * onTabSelected, which rebuilds the tag grid from that group's categories via categoryChanged and
 * getItemView. Each item carries its Category as view tag; onClick uses it to open either a web
 * search page or the product list, and the search box's Enter key opens the product list by
 * keyword.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.home.OnTabClickedListener;
import jy.DangMaLa.product.ProductListExperienceActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import com.android.volley.toolbox.ImageLoader;

public class CategoryActivity extends BaseActivity implements OnTabClickedListener, View.OnClickListener {
    /**
     * Group list from Config with the hot group prepended, so an index from CategoryGroupLayout
     * maps straight to an entry here.
     */
    private ArrayList<CategoryGroup> mCategoryGroupList;
    private TagGridLayout mTagGridLayout;
    private ArrayList<Category> mHotList = new ArrayList<>();

    private String searchString = "";
    private EditText metkeyword;


    /**
     * Shared loader taken from the NetworkRequest singleton; used to fetch category pictures into
     * the circle images.
     */
    private final ImageLoader mImageLoader = NetworkRequest.getInstance().getImageLoader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category);
        // Registered with App here and removed again in onDestroy.
        App.addActivity(this);

        setTitle("选购指南");
        mCategoryGroupList = Config.getCategoryList(this);

        // With no groups the method returns early: no grid, tabs or search listener are set up,
        // and the screen shows only its layout.
        if(mCategoryGroupList == null || mCategoryGroupList.size() == 0) {
            return;
        }


        // A category flagged hot in several groups is added once per group it appears in.
        for (CategoryGroup categoryGroup : mCategoryGroupList) {
            for (Category category : categoryGroup.categoryList) {
                if (category.ishot == 1) {
                    mHotList.add(category);
                }
            }
        }

        // The hot group gets id -1, which getItemView checks to skip the hot badge, since every
        // item here is hot by construction.
        CategoryGroup categoryGroup = new CategoryGroup();
        categoryGroup.categoryList = mHotList;
        categoryGroup.id = -1;
        categoryGroup.name = "热门分类";
        // Inserted at position 0 so it is both the first tab and the group shown at start.
        mCategoryGroupList.add(0, categoryGroup);


        mTagGridLayout = (TagGridLayout) findViewById(R.id.tag_grid_layout);
        mTagGridLayout.setColumns(3);
        CategoryGroupLayout groupLayout = (CategoryGroupLayout) findViewById(R.id.category_group_layout);
        groupLayout.setCategoryGroupList(mCategoryGroupList);
        groupLayout.setOnTabClickListener(this);

        // Shows the first group, the hot one, before any tab is tapped.
        categoryChanged(mCategoryGroupList.get(0).categoryList, mCategoryGroupList.get(0).id);



        metkeyword = (EditText) findViewById(R.id.et_keyword);

        metkeyword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is handled; key-up and other keys return false and
                // pass on.
                if((KeyEvent.KEYCODE_ENTER == keyCode )&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    searchString = metkeyword.getText().toString().trim();
                    // Empty or whitespace-only input does nothing, but Enter is still consumed
                    // because true is returned below.
                    if(!TextUtils.isEmpty(searchString)) {
                        // Hides the soft keyboard before leaving for the result list.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(metkeyword.getWindowToken(), 0);

                        Bundle args = new Bundle();
                        // ProductListExperienceActivity receives the trimmed text under
                        // "searchkey".
                        args.putString("searchkey", searchString);
                        Intent intent = new Intent(CategoryActivity.this, ProductListExperienceActivity.class);
                        intent.putExtras(args);
                        startActivity(intent);
                    }
                    return  true;
                }
                return false;
            }
        });
    }



    @Override
    public void onResume() {
        super.onResume();
        // Sends a screen view to the analytics tracker on every resume, not only on first show.
        mTracker.setScreenName("选购指南");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onTabSelected(int index) {
        List<Category> categoryList = mCategoryGroupList.get(index).categoryList;
        categoryChanged(categoryList, mCategoryGroupList.get(index).id);
    }

    /**
     * Replaces all grid children with one item per category; id is the group id, passed on so
     * items can tell whether they sit in the hot group.
     */
    private void categoryChanged(List<Category> categoryList, int id) {

        mTagGridLayout.removeAllViews();
        // A single LayoutParams object is shared by every item added in this loop.
        TagGridLayout.LayoutParams lp = new TagGridLayout.LayoutParams(TagGridLayout.LayoutParams.WRAP_CONTENT, TagGridLayout.LayoutParams.WRAP_CONTENT);

        for (Category category : categoryList) {
            RelativeLayout itemView = getItemView(category, id);
            mTagGridLayout.addView(itemView, lp);
        }
    }

    /**
     * Builds one grid cell: a 60dp circle picture centred at the top, the name below, and optional
     * corner badges; the cell keeps its Category as tag for onClick.
     */
    private RelativeLayout getItemView(Category category, int id) {
        RelativeLayout layout = new RelativeLayout(this);
        layout.setPadding(0, dp2px(12), 0, dp2px(12));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dp2px(60), dp2px(60));
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // A generated id is needed so the name can be placed BELOW the image in the
        // RelativeLayout.
        int imageViewId = Utils.generateViewId();
        CircleImageView imageView = new CircleImageView(CategoryActivity.this);
        imageView.setId(imageViewId);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The placeholder shows until the image loads; with an empty pic no request is made and
        // the placeholder stays.
        imageView.setImageResource(R.drawable.ic_placeholder);
        imageView.setBackgroundResource(R.drawable.circle_backgrond);
        if (!TextUtils.isEmpty(category.pic)) {
            mImageLoader.get(category.pic, ImageLoader.getImageListener(imageView, R.drawable.ic_placeholder, R.drawable.ic_placeholder));
        }
        layout.addView(imageView, lp);

        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp1.addRule(RelativeLayout.BELOW, imageViewId);
        TextView textView = Utils.generateTextView(CategoryActivity.this, category.name, getResources().getColor(R.color.main_text_color), 14);
        layout.addView(textView, lp1);

        // Outside the hot group (id != -1) a hot category gets a red "hot" badge in the top-right
        // corner.
        if (id != -1 && category.ishot == 1) {
            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp3.rightMargin = dp2px(5);
            TextView label = Utils.generateTextView(this, R.string.is_hot, Color.WHITE, 12);
            label.setBackgroundResource(R.drawable.toast_background);
            // The background is cast to GradientDrawable for recoloring, so toast_background must
            // stay a shape drawable; mutate() keeps the colour to this badge.
            GradientDrawable drawable = (GradientDrawable) label.getBackground().mutate();
            drawable.setColor(0xFFF45B6B);
            label.setPadding(dp2px(3), dp2px(1), dp2px(3), dp2px(1));
            layout.addView(label, lp3);
        }
        // The second badge is added in every group, including the hot one, with a green
        // background.
        if (category.istaobao == 1) {
            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp3.rightMargin = dp2px(5);
            TextView label = Utils.generateTextView(this, R.string.is_guang, Color.WHITE, 12);
            label.setBackgroundResource(R.drawable.toast_background);
            GradientDrawable drawable = (GradientDrawable) label.getBackground().mutate();
            drawable.setColor(0xFF1F7900);
            label.setPadding(dp2px(3), dp2px(1), dp2px(3), dp2px(1));
            layout.addView(label, lp3);
        }

        // Set after the children so it is the cell's own pressed highlight.
        layout.setBackgroundResource(R.drawable.hightlight_bkg);

        layout.setTag(category);
        layout.setOnClickListener(this);

        return layout;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            // The tag is always the Category set in getItemView.
            Category category = (Category) v.getTag();
            // Categories with istaobao == 1 open an in-app web page with the category name
            // appended to the search URL; all others open the product list.
            if (category.istaobao == 1) {
                Intent intent = new Intent();
                intent.setClass(this, MyWebActivity.class);
                intent.putExtra("url", "http://r.m.taobao.com/s?p=YOUR_PID_PLACEHOLDER&q=" + category.name);
                intent.putExtra("title", category.name);
                startActivity(intent);
            } else {
                Bundle args = new Bundle();
                // ProductListExperienceActivity receives "category_id" and "category_name", the
                // same keys CategoryGridLayout uses.
                args.putInt("category_id", category.id);
                args.putString("category_name", category.name);
                Intent intent = new Intent(this, ProductListExperienceActivity.class);
                intent.putExtras(args);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the entry added by App.addActivity in onCreate.
        App.popActivityRemove(this);
    }
}
