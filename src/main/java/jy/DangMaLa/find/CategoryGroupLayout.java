/*
 * Builds a vertical column of tappable text rows on the gray colour resource, one row per
 * CategoryGroup or SceneGroup, and tracks which row is selected. Each row is tagged with its list
 * position, so selectAt can find rows with findViewWithTag and onClick can turn a tap back into an
 * index. mCurrentIndex is shared by selectAt and onClick. A tap on a different row updates it,
 * redraws the selection and passes the index to the OnTabClickedListener. setTextSize must be
 * called before a list setter, because the size is read only while the rows are built.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.home.OnTabClickedListener;
import jy.DangMaLa.utils.Utils;

public class CategoryGroupLayout extends LinearLayout implements View.OnClickListener {

    private OnTabClickedListener mListener;
    /**
     * Position of the selected row; both list setters reset it to 0 through selectAt(0).
     */
    private int mCurrentIndex;

    // -1 means the default text size is used
    private int mTextSize = -1;

    public CategoryGroupLayout(Context context) {
        super(context);
    }

    public CategoryGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTabClickListener(OnTabClickedListener listener) {
        this.mListener = listener;
    }

    /**
     * Only rows built by a later setCategoryGroupList or setSceneGroupList call use this size;
     * rows that already exist keep theirs.
     */
    public void setTextSize(int textSize) {
        this.mTextSize = textSize;
    }

    public void setCategoryGroupList(List<CategoryGroup> dataList) {
        setBackgroundColor(getResources().getColor(R.color.gray));
        setOrientation(LinearLayout.VERTICAL);
        Context context = getContext();
        // Every row gets the full width and a height of 49dp, converted with Utils.dp2px.
        LayoutParams lp = new LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            Utils.dp2px(context, 49)
        );
        int padding = Utils.dp2px(context, 12);

        for(int i = 0; i < dataList.size(); i++) {
            CategoryGroup group = dataList.get(i);
            TextView textView = Utils.generateTextView(
                context,
                group.name,
                getResources().getColor(R.color.main_text_color),
                mTextSize == -1 ? 16 : mTextSize
            );
            textView.setPadding(padding, 0, padding, 0);
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundResource(R.drawable.category_group_item_bkg);
            textView.setTextColor(getResources().getColorStateList(R.color.category_group_text_color));
            // The tag is the row's position, which selectAt and onClick rely on to map between
            // views and indexes.
            textView.setTag(i);
            textView.setOnClickListener(this);

            addView(textView, lp);
        }

        // Marks the first row selected without notifying the listener. With an empty list nothing
        // is marked, but mCurrentIndex still becomes 0.
        selectAt(0);
    }

    /**
     * Same row construction as setCategoryGroupList, with each row labelled by a SceneGroup name.
     */
    public void setSceneGroupList(List<SceneGroup> dataList) {
        setBackgroundColor(getResources().getColor(R.color.gray));
        setOrientation(LinearLayout.VERTICAL);
        Context context = getContext();
        LayoutParams lp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Utils.dp2px(context, 49)
        );
        int padding = Utils.dp2px(context, 12);

        for(int i = 0; i < dataList.size(); i++) {
            SceneGroup group = dataList.get(i);
            TextView textView = Utils.generateTextView(
                    context,
                    group.name,
                    getResources().getColor(R.color.main_text_color),
                    mTextSize == -1 ? 16 : mTextSize
            );
            textView.setPadding(padding, 0, padding, 0);
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundResource(R.drawable.category_group_item_bkg);
            textView.setTextColor(getResources().getColorStateList(R.color.category_group_text_color));
            textView.setTag(i);
            textView.setOnClickListener(this);

            addView(textView, lp);
        }

        selectAt(0);
    }

    public void selectAt(int index) {
        int childCount = getChildCount();
        for(int i = 0; i < childCount; i++) {
            // Works because the row tags are the integers 0 to n-1. With three rows, selectAt(1)
            // selects row 1 and clears rows 0 and 2. setSelected changes the drawable state that
            // the category_group_text_color state list is evaluated against.
            View tabView = findViewWithTag(i);
            tabView.setSelected(index == i);
        }

        mCurrentIndex = index;
    }

    @Override
    public void onClick(View v) {
        if(v.getTag() == null)
            return;
        int index = (Integer) v.getTag();
        // A tap on the row that is already selected does nothing, so the listener is notified only
        // when the selection changes.
        if(index != mCurrentIndex) {
            mCurrentIndex = index;
            selectAt(mCurrentIndex);
            if(mListener != null)
                mListener.onTabSelected(mCurrentIndex);
        }
    }
}
