/*
 * Grid of age tags that opens a scene list when a tag is tapped. setTagList keeps the full list
 * and shows at most eight cells; past eight it shows seven tags plus a "..." cell with id -1. Each
 * cell's view tag is the text "id_age", which onClick splits to tell the "..." cell apart and
 * expand the grid in place, or to launch SceneListActivity with the tag's id and name.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;

public class AgeGridLayout extends TagGridLayout implements View.OnClickListener {
    /**
     * Full list from the last setTagList call, kept so the "..." cell can later rebuild the grid
     * with every tag.
     */
    private ArrayList<AgeTag> mTagList;

    public AgeGridLayout(Context context) {
        super(context);
    }

    public AgeGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AgeGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing null throws on the size() check. With ten tags the grid shows tags 0 to 6 plus
     * "...", eight cells in all; with exactly eight tags all eight show and no "..." is added.
     */
    public void setTagList(ArrayList<AgeTag> tagList) {
        mTagList = tagList;

        int size = 8;
        ArrayList<AgeTag> tmpList = new ArrayList<>();
        if (mTagList.size() > size) {
            for (int i = 0; i < 7; i++) {
                tmpList.add(mTagList.get(i));
            }
            // The synthetic cell uses id -1, which onClick reads as the expand request.
            AgeTag tag = new AgeTag();
            tag.age = "...";
            tag.id = -1;
            tmpList.add(tag);
        } else {
            tmpList.addAll(mTagList);
        }

        setupView(tmpList);
    }

    /**
     * Drops all current children and adds one single-line, end-ellipsized TextView per tag, so
     * calling it again fully replaces the grid.
     */
    private void setupView(ArrayList<AgeTag> tagList) {
        Context context = getContext();
        removeAllViews();

        int size = tagList.size();

        for (int i = 0; i < size; i++) {
            AgeTag ageTag = tagList.get(i);
            TextView textView = Utils.generateTextView(context, ageTag.age, getResources().getColor(R.color.text_dark), 14);
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundResource(R.drawable.find_tag_bkg);
            int padding = Utils.dp2px(context, 10);
            textView.setPadding(0, padding, 0, padding);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            // onClick parses this "id_age" text back apart, taking only the piece after the first
            // underscore as the name.
            textView.setTag(ageTag.id + "_" + ageTag.age);
            textView.setOnClickListener(this);
            TagGridLayout.LayoutParams lp = new TagGridLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The half padding above and below plus full padding on the right spaces the cells;
            // the left margin stays 0.
            lp.setMargins(0, padding / 2, padding, padding / 2);
            addView(textView, lp);
        }
        requestLayout();
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            String[] arr = ((String) v.getTag()).split("_");
            // Throws if the first piece is not a number, but every tag set here starts with an int
            // id.
            int tagId = Integer.valueOf(arr[0]);
            String name = arr[1];
            if (tagId == -1) {
                // Expands to every tag; the full list contains no -1 entry, so no "..." cell
                // appears again.
                setupView(mTagList);
            } else {
                Context context = getContext();
                // SceneListActivity receives the tag id and name under "tag_id" and "tag_title",
                // plus a fixed type value.
                Bundle args = new Bundle();
                args.putInt("tag_id", tagId);
                args.putString("tag_title", name);
                args.putInt("type", 122);
                Intent intent = new Intent(context, SceneListActivity.class);
                intent.putExtras(args);
                context.startActivity(intent);
            }
        }
    }

}
