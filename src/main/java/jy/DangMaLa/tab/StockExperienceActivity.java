/*
 * Builds a sliding-tab screen of feed lists. The first tab, labelled 活动, holds a FeedListFragment
 * created with no arguments; after it comes one tab per scene group from Config, each with a
 * FeedListFragment given that group's scene_id. The right title-bar icon opens the post editor for
 * a logged-in user and otherwise sends the user to log in.
 */
package jy.DangMaLa.tab;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.MyPostEditActivity;
import jy.DangMaLa.find.SceneGroup;
import jy.DangMaLa.home.FeedListFragment;
import jy.DangMaLa.utils.Utils;

public class StockExperienceActivity extends BaseActivity{

	private AbSlidingTabView mAbSlidingTabView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_top);
		setTitle(R.string.find);
		setRightViewIcon(R.drawable.tip_add);

		mAbSlidingTabView = (AbSlidingTabView) findViewById(R.id.mAbSlidingTabView);
		// Three parallel lists: index i of the titles, fragments and image URLs all describe the
		// same tab.
		List<String> mTitleList = new ArrayList<String>();
		List<Fragment> mFragments = new ArrayList<Fragment>();
		List<String> selectImageResources = new ArrayList<String>();
		
		ArrayList<SceneGroup> sceneTagList = Config.getSceneList(this);
		
		// With no scene groups, only the fixed first tab is added.
		if(sceneTagList != null && sceneTagList.size()>0){
			for(SceneGroup tag : sceneTagList){
				mTitleList.add(tag.name);
				
				Bundle extras = new Bundle();
				extras.putInt("scene_id", tag.id);
				mFragments.add(Fragment.instantiate(this, FeedListFragment.class.getName(),extras));

				selectImageResources.add(tag.pic);
			}
		}
		
		mAbSlidingTabView.setTabTextColor(Color.WHITE);
		mAbSlidingTabView.setTabSelectColor(getResources().getColor(R.color.tabselectcolor));
		mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg);
		mAbSlidingTabView.setTabLayoutBackgroundResource(R.color.text_red);
		// Added before the scene tabs, so it stays in first place.
		mAbSlidingTabView.addItemView("活动",Fragment.instantiate(this, FeedListFragment.class.getName()),"http://api.example/img/tip_huodong.png");
		mAbSlidingTabView.addItemView(mTitleList, mFragments, selectImageResources);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports a screen view to the inherited analytics tracker on every resume.
		mTracker.setScreenName("囤货经验");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onRightViewClicked(View v) {
		if (!Config.isLogin(this)) {
			login();
		} else {
			Bundle extras = new Bundle();
			// Opens the editor with infotype 1 and srcid 0.
			extras.putInt("infotype", 1);
			extras.putInt("srcid", 0);
			Intent i = new Intent(this, MyPostEditActivity.class);
			i.putExtras(extras);
			startActivity(i);
		}
	}

	private void login() {
		// Shows a login-first toast before opening the login screen; this code does not open the
		// editor afterwards.
		Utils.showToast(this, R.string.login_first);

		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
	}

}
