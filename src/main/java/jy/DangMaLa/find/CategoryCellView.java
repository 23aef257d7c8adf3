/*
 * Three-column grid of plain category name cells. Every constructor calls init to fix the column
 * count, and setCategoryList rebuilds all cells from a list, giving each cell its category id as
 * tag and this view as click listener.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;

public class CategoryCellView extends TagGridLayout implements View.OnClickListener {
    private static final int CATEGORY_COLUMN_COUNT = 3;

    public CategoryCellView(Context context) {
        super(context);
        init();
    }

    public CategoryCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CategoryCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor so the grid always uses three columns, whatever the XML says.
     */
    private void init() {
        setColumns(CATEGORY_COLUMN_COUNT);
    }

    /**
     * Removes previous cells first, so each call shows exactly the given list; an empty list
     * leaves the grid empty.
     */
    public void setCategoryList(List<Category> categories) {
        Context context = getContext();
        removeAllViews();
        int size = categories.size();
        TagGridLayout.LayoutParams lp = new TagGridLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < size; i++) {
            Category category = categories.get(i);
            TextView textView = Utils.generateTextView(getContext(), category.name, 0xFF333333, 15);
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundResource(R.drawable.hightlight_bkg);
            int padding = Utils.dp2px(context, 12);
            textView.setPadding(0, padding, 0, padding);
            // Unlike the other grids, the tag here is the Integer id itself, not an "id_name"
            // string.
            textView.setTag(category.id);
            textView.setOnClickListener(this);
            addView(textView, lp);
        }
        requestLayout();
    }

    @Override
    public void onClick(View v) {
        Utils.showToast(getContext(), "HEHE");
    }
}
