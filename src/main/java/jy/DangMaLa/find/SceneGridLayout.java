/*
 * Shows scene groups as cells in the TagGridLayout grid, collapsed to at most eight cells until
 * the user asks for all of them. setTagList keeps the full list in mTagList. When there are more
 * than eight groups, it builds a display list of the first seven plus a "..." entry with id -1.
 * Tapping that entry rebuilds the grid from mTagList. Tapping any other cell opens
 * SceneListActivity with the group's id, its name and TYPE_SCENE_TAG.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;

public class SceneGridLayout extends TagGridLayout implements View.OnClickListener {
    private ArrayList<SceneGroup> mTagList;

    public SceneGridLayout(Context context) {
        super(context);
    }

    public SceneGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SceneGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTagList(ArrayList<SceneGroup> tagList) {
        mTagList = tagList;
        // With 10 groups the grid shows 7 plus "...", 8 cells in all. With exactly 8 groups all of
        // them are shown and no "..." entry is added.
        final int size = 8;
        ArrayList<SceneGroup> tmpList = new ArrayList<>();
        if(mTagList.size() > size) {
            // show the first items plus a "..." entry that expands the full list
            for(int i = 0; i < size - 1; i++) {
                tmpList.add(mTagList.get(i));
            }
            SceneGroup tag = new SceneGroup();
            tag.name = "...";
            tag.id = -1;
            tmpList.add(tag);
        } else {
            tmpList.addAll(mTagList);
        }
        setupView(tmpList);
    }

    private void setupView(ArrayList<SceneGroup> tagList) {
        Context context = getContext();
        // Clears the existing cells, so expanding replaces the collapsed grid instead of appending
        // to it.
        removeAllViews();

        int size = tagList.size();

        for(int i = 0; i < size; i++) {
            int padding = Utils.dp2px(context, 10);
            SceneGroup sceneTag = tagList.get(i);
            TextView textView = Utils.generateTextView(
                context,
                sceneTag.name,
                getResources().getColor(R.color.text_dark),
                14
            );

            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundResource(R.drawable.find_tag_bkg);
            textView.setPadding(0, padding, 0, padding);
            // The id and name are packed into one string tag, which onClick splits apart again.
            textView.setTag(sceneTag.id + "_" + sceneTag.name);
            textView.setOnClickListener(this);

            LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            );
            // TagGridLayout subtracts this right margin, times the number of columns minus one,
            // before it divides the width into columns.
            lp.setMargins(0, padding / 2, padding, padding / 2);

            addView(textView, lp);
        }
        requestLayout();
    }

    @Override
    public void onClick(View v) {
        if(v.getTag() != null) {
            // The limit of 2 splits only at the first underscore, so a name that contains
            // underscores stays whole: "15_a_b" gives id 15 and name "a_b".
            String[] arr = ((String) v.getTag()).split("_", 2);
            int tagId = Integer.valueOf(arr[0]);
            String name = arr[1];
            if(tagId == -1) {
                setupView(mTagList);
            } else {
                Context context = getContext();
                Bundle args = new Bundle();
                args.putInt(SceneListActivity.TAG_ID, tagId);
                args.putString(SceneListActivity.TAG_TITLE, name);
                args.putInt(SceneListActivity.TAG_TYPE, SceneListActivity.TYPE_SCENE_TAG);

                Intent intent = new Intent(context, SceneListActivity.class);
                intent.putExtras(args);
                context.startActivity(intent);
            }
        }
    }
}
