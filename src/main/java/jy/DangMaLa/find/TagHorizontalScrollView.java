/*
 * A title label followed by a horizontally scrolling strip of tag labels, built from a list of
 * TagItem. Both constructors run init, which builds the fixed structure once: the title on the
 * left and a scroller holding one horizontal container. setTagList fills in the title and rebuilds
 * the strip on each call. All padding goes through dp2px, which uses the density captured at the
 * start of init.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;

public class TagHorizontalScrollView extends LinearLayout implements View.OnClickListener{
    private LinearLayout mContainer;
    private TextView mTitleText;
    /**
     * Display density scale factor, read once in init, used by dp2px.
     */
    private float mDensity;

    public TagHorizontalScrollView(Context context) {
        super(context);
        init(context);
    }

    public TagHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Read before the first dp2px call below, which would otherwise multiply by the default 0
        // and give zero padding.
        mDensity = getResources().getDisplayMetrics().density;

        setOrientation(HORIZONTAL);

        mTitleText = Utils.generateTextView(context, "", getResources().getColor(R.color.main_text_color), 15f);
        mTitleText.setGravity(Gravity.CENTER_VERTICAL);
        mTitleText.setPadding(dp2px(8), 0, dp2px(8), 0);
        addView(mTitleText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        HorizontalScrollView horizontalLayout = new HorizontalScrollView(context);
        horizontalLayout.setHorizontalScrollBarEnabled(false);
        horizontalLayout.setFadingEdgeLength(0);
        // In a horizontal LinearLayout this MATCH_PARENT width makes the scroller take the width
        // left after the wrapped title.
        addView(horizontalLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mContainer = new LinearLayout(context);
        mContainer.setOrientation(HORIZONTAL);
        // The container wraps its content, so it can grow wider than the scroller, and that is
        // what lets the row scroll.
        horizontalLayout.addView(mContainer, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setTagList(List<TagItem> tags, String title) {
        // A colon is always appended, so a null title shows as "null:".
        mTitleText.setText(title + ":");

        // Clearing first makes each call replace the previous tags instead of appending to them.
        mContainer.removeAllViews();
        Context context = getContext();
        final int length = tags.size();
        // One LayoutParams instance is shared by every tag view added in the loop.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        for (int i = 0; i < length; i++) {
            TagItem item = tags.get(i);
            TextView tagView = Utils.generateTextView(context, item.name, getResources().getColor(R.color.main_text_color), 15f);
            tagView.setGravity(Gravity.CENTER_VERTICAL);
            tagView.setPadding(dp2px(8), 0, dp2px(8), 0);
            tagView.setBackgroundResource(R.drawable.hightlight_bkg);
            tagView.setOnClickListener(this);
            mContainer.addView(tagView, layoutParams);
        }
    }

    @Override
    public void onClick(View view) {
    }

    private int dp2px(int dp) {
        // Rounds to the nearest pixel: at density 1.33, 8 dp gives 10.64 + 0.5 = 11.14, truncated
        // to 11.
        return (int) (mDensity * dp + 0.5f);
    }
}
