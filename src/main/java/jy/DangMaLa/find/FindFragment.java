/*
 * Fills the find screen's three tag areas (age tags, hot category groups and scene groups) from
 * lists read through Config. initView looks up the three views in the inflated mContentView and
 * sets the title. onActivityCreated then calls setupView, which uses those fields. Each area is
 * filled only when its list is non-null and non-empty; otherwise the view stays as inflated.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;

public class FindFragment extends BaseFragment {

    private AgeGridLayout mAgeTagsView;
    private CategoryGridLayout mCategoryTagsView;
    private SceneGridLayout mSceneTagsView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_category;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These casts require the layout's views with these ids to be instances of these custom
        // classes.
        mAgeTagsView = (AgeGridLayout) mContentView.findViewById(R.id.age_tags_view);
        mCategoryTagsView = (CategoryGridLayout) mContentView.findViewById(R.id.category_tags_view);
        mSceneTagsView = (SceneGridLayout) mContentView.findViewById(R.id.scene_tags_view);
        setTitle(R.string.find);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupView();
    }

    private void setupView() {
        Context context = getActivity();
        ArrayList<AgeTag> ageTagList = Config.getAgeList(context);
        if(ageTagList != null && ageTagList.size() > 0) {
            mAgeTagsView.setTagList(ageTagList);
        }

        ArrayList<HotCategoryGroup> hotCategoryTagList = Config.getHotCategoryList(context);
        if(hotCategoryTagList != null && hotCategoryTagList.size() > 0) {
            mCategoryTagsView.setupView(hotCategoryTagList);
        }

        ArrayList<SceneGroup> sceneTagList = Config.getSceneList(context);
        if(sceneTagList != null && sceneTagList.size() > 0) {
            mSceneTagsView.setTagList(sceneTagList);
        }
    }

}
