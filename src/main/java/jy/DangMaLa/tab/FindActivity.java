/*
 * Displays two tag grids, one of age tags and one of scene groups, both read from lists that
 * Config stores. setupView fills each grid with three columns only when its list is non-empty.
 * Each resume reports a screen view to the analytics tracker.
 */
package jy.DangMaLa.tab;

import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.find.AgeGridLayout;
import jy.DangMaLa.find.AgeTag;
import jy.DangMaLa.find.SceneGridLayout;
import jy.DangMaLa.find.SceneGroup;

public class FindActivity extends BaseActivity {

    private AgeGridLayout mAgeTagsView;
    private SceneGridLayout mSceneTagsView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find);
        mAgeTagsView = (AgeGridLayout) findViewById(R.id.age_tags_view);
        mSceneTagsView = (SceneGridLayout) findViewById(R.id.scene_tags_view);
        setTitle(R.string.find);
        setupView();
    }
    private void setupView(){
    	ArrayList<AgeTag> ageTaglist = Config.getAgeList(this);
    	// A null or empty list leaves that grid with no tags and no column setting.
    	if(ageTaglist!=null&&ageTaglist.size()>0){
    		mAgeTagsView.setColumns(3);
    		mAgeTagsView.setTagList(ageTaglist);
    	}
    	ArrayList<SceneGroup> sceneTagList = Config.getSceneList(this);
    	if(sceneTagList!=null&&sceneTagList.size()>0){
    		mSceneTagsView.setColumns(3);
    		mSceneTagsView.setTagList(sceneTagList);
    	}
    }
    
    @Override
	public void onResume() {
		super.onResume();
		mTracker.setScreenName("囤货经验");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());  
	}
    
}
