/*
 * Grid of category shortcuts that open a product list for the tapped category. One setupView
 * builds image-and-title cells from HotCategoryGroup entries; the other builds icon text cells
 * from resource arrays. Both tag each cell "id_name", and onClick splits that tag: id 0 opens
 * CategoryActivity, any other id opens ProductListExperienceActivity with the id and name.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.product.ProductListExperienceActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.toolbox.ImageLoader;

public class CategoryGridLayout extends TagGridLayout implements View.OnClickListener {

    public CategoryGridLayout(Context context) {
        super(context);
    }

    public CategoryGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    /**
     * Builds three parallel lists (names, ids, picture URLs) from the same entries in the same
     * order, so index i in each refers to one group.
     */
    public void setupView(ArrayList<HotCategoryGroup> hotCategoryTagList) {
        Context context = getContext();
        removeAllViews();
        Resources res = getResources();

        res.getIntArray(R.array.category_id);
        List<String> titleList = new ArrayList<>();
        for(HotCategoryGroup hotCategoryGroup : hotCategoryTagList) {
            titleList.add(hotCategoryGroup.name);
        }
        List<Integer> idList = new ArrayList<>();
        for(HotCategoryGroup hotCategoryGroup : hotCategoryTagList) {
            idList.add(hotCategoryGroup.id);
        }
        List<String> imgurlList = new ArrayList<>();
        for(HotCategoryGroup hotCategoryGroup : hotCategoryTagList) {
            imgurlList.add(hotCategoryGroup.picurl);
        }
        int size = titleList.size();
        int padding = Utils.dp2px(context, 5);
        TagGridLayout.LayoutParams lp = new TagGridLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Each cell is a vertical LinearLayout: a 75dp square image centred on top and a
        // single-line title below.
        for (int i = 0; i < size; i++) {
            LinearLayout ll = new LinearLayout(context);
            ll.setPadding(padding, 0, padding, 0);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setBackgroundResource(R.drawable.hightlight_bkg);
            // The "id_name" tag is what onClick parses; the name part is read only up to the next
            // underscore.
            ll.setTag(idList.get(i) + "_" + titleList.get(i));
            ll.setOnClickListener(this);
            int paddings = Utils.dp2px(context, 75);
            LinearLayout.LayoutParams lpll = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lpll.height = paddings;
            lpll.width = paddings;
            ImageView imageView = new ImageView(context);
            lpll.gravity = Gravity.CENTER_HORIZONTAL;
            imageView.setLayoutParams(lpll);
            // Passing 0 for both default and error resources leaves the image blank until the
            // picture arrives and also if loading fails.
            NetworkRequest.getInstance().getImageLoader().get(imgurlList.get(i), ImageLoader.getImageListener(imageView, 0,0));

            imageView.setPadding(0, padding, 0, padding);
            LinearLayout.LayoutParams lplls = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            TextView textView = Utils.generateTextView(context, titleList.get(i), res.getColor(R.color.text_dark), 14);
            textView.setGravity(Gravity.CENTER);
            textView.setSingleLine(true);
            ll.addView(imageView, lpll);
            ll.addView(textView, lplls);
            addView(ll, lp);
        }
        requestLayout();
    }

    private void setMoreView(Context context, int padding, LayoutParams lp) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundResource(R.drawable.hightlight_bkg);
        ll.setTag("-1_更多");
        ll.setOnClickListener(this);
        LinearLayout.LayoutParams lpll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ImageView imageView = new ImageView(context);
        int iconId = getResources().getIdentifier(String.format("sub_cate_%d", 8), "drawable", context.getPackageName());
        imageView.setImageResource(iconId);
        imageView.setPadding(padding, padding, padding, padding);
        TextView textView = Utils.generateTextView(context, "更多", getResources().getColor(R.color.light_text_color), 14);
        textView.setGravity(Gravity.CENTER);
        ll.addView(imageView, lpll);
        ll.addView(textView, lpll);
        addView(ll, lp);
    }

    /**
     * Builds cells from the category_name and category_id resource arrays; the loop runs over the
     * names, so the id array must have at least as many entries.
     */
    public void setupView() {
        Context context = getContext();
        removeAllViews();
        Resources res = getResources();

        String[] titles = res.getStringArray(R.array.category_name);
        int[] categoryIds = res.getIntArray(R.array.category_id);

        int size = titles.length;
        int padding = Utils.dp2px(context, 8);
        TagGridLayout.LayoutParams lp = new TagGridLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < size; i++) {
            // Icons are looked up by name, sub_cate_1 for the first title, sub_cate_2 for the
            // second and so on; a missing drawable gives id 0, which leaves the cell without an
            // icon.
            int iconId = res.getIdentifier(String.format("sub_cate_%d", i + 1), "drawable", context.getPackageName());
            TextView textView = Utils.generateTextView(context, titles[i], res.getColor(R.color.light_text_color), 14);
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundResource(R.drawable.hightlight_bkg);
            textView.setCompoundDrawablePadding(padding / 2);
            textView.setTag(categoryIds[i] + "_" + titles[i]);
            textView.setPadding(0, padding, 0, padding);
            textView.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
            textView.setOnClickListener(this);
            addView(textView, lp);
        }
        requestLayout();
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            String[] arr = ((String) v.getTag()).split("_");
            Context context = getContext();
            Intent intent = new Intent();
            // Every tag built here starts with an int id, so parsing succeeds; id 0 is the entry
            // that opens the full category screen.
            int tagId = Integer.parseInt(arr[0]);
            if (tagId == 0) {
                intent.setClass(context, CategoryActivity.class);
                context.startActivity(intent);
            } else {
                Bundle args = new Bundle();
                args.putInt("category_id", tagId);
                args.putString("category_name", arr[1]);
                intent.setClass(context, ProductListExperienceActivity.class);
                intent.putExtras(args);
                context.startActivity(intent);
            }
        }
    }
}
