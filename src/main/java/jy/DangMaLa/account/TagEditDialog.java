/*
 * A full-width popup for choosing one tag, either an age or a scene, built entirely in code. The
 * constructor picks one of two layouts. The age layout is a wrapping grid of age labels from
 * Config. The scene layout is a one-third column of scene-group tabs beside a scrolling list of
 * the scenes in the chosen group. Each label carries its AgeTag or Scene as its view tag, and a
 * click passes that tag's type, id and text to the OnTagSelectedListener and dismisses the popup.
 * Selecting a tab rebuilds the scene list through sceneChanged.
 */
package jy.DangMaLa.account;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.find.AgeTag;
import jy.DangMaLa.find.CategoryGroupLayout;
import jy.DangMaLa.find.OnTagSelectedListener;
import jy.DangMaLa.find.Scene;
import jy.DangMaLa.find.SceneGroup;
import jy.DangMaLa.find.TagGridLayout;
import jy.DangMaLa.home.OnTabClickedListener;
import jy.DangMaLa.utils.Utils;

public class TagEditDialog extends PopupWindow implements View.OnClickListener,OnTabClickedListener{
    /**
     * Type codes passed to the constructor and reported back to the listener. Any value other than
     * TYPE_AGE gets the scene layout.
     */
    public final static int TYPE_AGE = 233;
    public final static int TYPE_SCENE = 234;

    private Context mContext;
    /**
     * Set only by the scene layout; tab positions index into it.
     */
    private ArrayList<SceneGroup> mSceneGroupList;
    private OnTagSelectedListener mListener;
    /**
     * Holds the scene labels and is cleared and refilled on each tab change.
     */
    private LinearLayout mContainer;

    public TagEditDialog(Context context,int type,OnTagSelectedListener listener){
        super(context);
        mContext = context;
        mListener = listener;
        // Touches outside the popup can dismiss it, and the white background drawable is set
        // alongside.
        setOutsideTouchable(true);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0xffffffff));

        setContentView(type==TYPE_AGE?getAgeLayout():getSceneLayout());
    }

    private LinearLayout getAgeLayout(){
        // Padding is 10dp on the sides, 14dp at the top and 24dp at the bottom, each converted to
        // pixels.
        int border = Utils.dp2px(mContext,10);
        LinearLayout container = new LinearLayout(mContext);
        container.setPadding(border, Utils.dp2px(mContext,14), border, Utils.dp2px(mContext,24));
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Utils.dp2px(mContext,14);

        TextView tipView = Utils.generateTextView(mContext, R.string.age_select_dialog_tip, mContext.getResources().getColor(R.color.light_text_color), 12f);
        container.addView(tipView, lp);

        // With no stored ages, only the tip text is shown.
        ArrayList<AgeTag> ageList = Config.getAgeList(mContext);
        if(ageList!=null && ageList.size()>0){
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            TagGridLayout grid = new TagGridLayout(mContext);
            container.addView(grid, lp);
            for(AgeTag age : ageList){
                TextView ageView = Utils.generateTextView(mContext,age.age, mContext.getResources().getColor(R.color.main_text_color), 14f);
                ageView.setGravity(Gravity.CENTER);
                ageView.setBackgroundResource(R.drawable.find_tag_bkg);
                // A padding of 10dp gives each label 5dp above, 5dp below and 10dp on its right,
                // so labels in a row are 10dp apart.
                int padding = Utils.dp2px(mContext, 10);
                ageView.setSingleLine(true);
                ageView.setEllipsize(TextUtils.TruncateAt.END);
                // The AgeTag is stored on the view so onClick can read its id and text.
                ageView.setTag(age);
                ageView.setOnClickListener(this);
                TagGridLayout.LayoutParams lp2 = new TagGridLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                lp2.setMargins(0,padding/2, padding, padding/2);
                grid.addView(ageView,lp2);
            }
            grid.requestLayout();
        }

        return container;

    }

    private LinearLayout getSceneLayout(){
        LinearLayout container = new LinearLayout(mContext);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // With weights 1 and 2 out of 3, the tabs get one third of the width and the scene list
        // two thirds. The zero widths let the weights decide.
        container.setWeightSum(3);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 1f;
        CategoryGroupLayout categoryGroup = new CategoryGroupLayout(mContext);
        categoryGroup.setTextSize(14);
        container.addView(categoryGroup,lp);

        mSceneGroupList = Config.getSceneList(mContext);
        categoryGroup.setSceneGroupList(mSceneGroupList);
        categoryGroup.setOnTabClickListener(this);

        lp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 2f;
        ScrollView scrollView = new ScrollView(mContext);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setFadingEdgeLength(0);
        container.addView(scrollView, lp);
        mContainer = new LinearLayout(mContext);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mContainer,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        // The first group is shown at the start, so the stored scene list must hold at least one
        // group.
        sceneChanged(mSceneGroupList.get(0).list);

        return container;
    }

    private void sceneChanged(List<Scene> list){
        // Old labels are removed first, so switching tabs replaces the list instead of appending
        // to it.
        mContainer.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        for(Scene scene : list){
            TextView textView = Utils.generateTextView(mContext, scene.name, mContext.getResources().getColor(R.color.main_text_color), 14f);
            int padding = Utils.dp2px(mContext,12);
            // 12dp padding on the left, top and bottom, and none on the right.
            textView.setPadding(padding, padding, 0, padding);
            textView.setBackgroundResource(R.drawable.hightlight_bkg);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTag(scene);
            textView.setOnClickListener(this);
            mContainer.addView(textView, lp);
        }
    }

    @Override
    public void onTabSelected(int position){
        // position indexes mSceneGroupList, the same list given to the tabs, so both share one
        // order.
        List<Scene> list = mSceneGroupList.get(position).list;
        sceneChanged(list);
    }


    @Override
    public void onClick(View view){
        Object tag = view.getTag();
        // Views without a tag are ignored. With no listener, a click neither reports nor
        // dismisses.
        if(tag!=null){
            if(mListener!=null){
                int tagId;
                int tagType;
                String tagText;
                // Any tag that is not an AgeTag is treated as a Scene.
                if(tag instanceof AgeTag){
                    AgeTag ageTag = (AgeTag)tag;
                    tagId = ageTag.id;
                    tagType = TYPE_AGE;
                    tagText = ageTag.age;
                }else{
                    Scene scene = (Scene)tag;
                    tagId = scene.id;
                    tagType = TYPE_SCENE;
                    tagText = scene.name;
                }
                mListener.onTagSelected(tagType,tagId,tagText);
                // The popup closes only after the listener has been told.
                dismiss();
            }
        }
    }
}
