/*
 * Shows one CategoryGroup as a red 18sp heading. When the group has categories, the heading is
 * followed by a grid of their names in a RelativeLayout, with four cells per row, each a quarter
 * of the screen width. setCategoryGroup reads the display density into mDensity first, because the
 * private dp2px used for margins and padding depends on it. getCategoryView positions the cells
 * with RelativeLayout rules that refer to generated view ids, which it keeps by cell index in a
 * SparseIntArray. Each cell's tag is its category id, and its clicks go to onClick.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;

public class CategoryGroupView extends LinearLayout implements View.OnClickListener {

    private static final int MAX_COLUMN = 4;

    /**
     * Set at the start of setCategoryGroup; until then it is 0, so dp2px returns 0 for any input.
     */
    private float mDensity;

    public CategoryGroupView(Context context) {
        super(context);
    }

    public CategoryGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCategoryGroup(CategoryGroup group) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mDensity = dm.density;
        setOrientation(LinearLayout.VERTICAL);
        Context context = getContext();
        LayoutParams lp = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.bottomMargin = dp2px(8);
        TextView groupText = Utils.generateTextView(context, group.name, 0xFFFF0000, 18);
        addView(groupText, lp);

        List<Category> categories = group.categoryList;
        // No grid is added when the list is null or empty, which leaves only the heading.
        if(categories != null && categories.size() > 0) {
            RelativeLayout categoryView = getCategoryView(categories);
            lp = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            addView(categoryView, lp);
        }
    }

    private RelativeLayout getCategoryView(List<Category> categories) {
        Context context = getContext();
        int size = categories.size();
        SparseIntArray idArray = new SparseIntArray(size);
        // The row count is the ceiling of size / 4, and the last row holds the remainder. For 10
        // categories, row goes from 2 to 3 and lastRowSize = 10 - 2 * 4 = 2. When size is a
        // multiple of 4, the last row is full.
        int row = size / MAX_COLUMN;
        if(size % MAX_COLUMN > 0) {
            row ++;
        }
        int lastRowSize = size - (row - 1) * MAX_COLUMN;

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Cells divide the whole screen width, not this view's width; on a 1080px screen each cell
        // is 270px.
        int itemWidth = (int) (screenWidth * 1.0f / MAX_COLUMN);
        RelativeLayout container = new RelativeLayout(context);

        for(int i = 0; i < row; i++) {
            for(int j = 0; j < (i == row - 1 ? lastRowSize : MAX_COLUMN); j++) {
                int index = i * MAX_COLUMN + j;
                Category category = categories.get(index);
                int viewId = Utils.generateViewId();
                // Each id is stored before later cells look it up: the next row needs the first id
                // of this row, and the next cell in this row needs this one.
                idArray.put(index, viewId);

                TextView textView = Utils.generateTextView(context, category.name, 0xFF333333, 14);
                textView.setId(viewId);
                textView.setTag(category.id);
                textView.setGravity(Gravity.CENTER);
                textView.setSingleLine(true);
                textView.setPadding(dp2px(4), dp2px(12), dp2px(4), dp2px(12));
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setBackgroundResource(R.drawable.hightlight_bkg);
                textView.setOnClickListener(this);

                // place each item below the first item of the previous row and right of its neighbour
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                // For index 5 (row 1, column 1), the cell goes BELOW the id of index 0 and
                // RIGHT_OF the id of index 4. The first cell of each row has no RIGHT_OF rule, so
                // it sits at the left edge.
                if(i > 0) {
                    lp.addRule(RelativeLayout.BELOW, idArray.get((i - 1) * MAX_COLUMN));
                }
                if (j > 0) {
                    lp.addRule(RelativeLayout.RIGHT_OF, idArray.get(index - 1));
                }
                container.addView(textView, lp);
            }
        }
        return container;
    }

    @Override
    public void onClick(View v) {
        if(v.getTag() == null)
            return;

    }

    private int dp2px(int d) {
        // Rounds to the nearest pixel: 12dp at density 2.625 is 31.5, and adding 0.5 gives 32.
        return (int) (d * mDensity + 0.5f);
    }
}
