/*
 * Shows the product library screen. The hot category groups returned by Config fill a grid, and a
 * HotReviewsView is appended below it in the container; both are built once in onCreate. Each
 * resume sends an analytics screen view.
 */
package jy.DangMaLa.tab;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.find.CategoryGridLayout;
import jy.DangMaLa.find.HotCategoryGroup;

public class TabProductActivity extends BaseActivity {

    private CategoryGridLayout mCategoryTagsView;
    private LinearLayout mContainer;
     
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabproduct);
        mContainer = (LinearLayout) findViewById(R.id.container_view);
        mCategoryTagsView = (CategoryGridLayout) findViewById(R.id.category_tags_view);
		
		setTitle("产品库");
		
		setupView();
    }

    private void setupView() {

        // The grid is filled only when Config returns a non-empty list; otherwise it is left as
        // the layout defines it.
        ArrayList<HotCategoryGroup> hotCategoryTagList = Config.getHotCategoryList(this);
 
        if (hotCategoryTagList != null && hotCategoryTagList.size() > 0) {
            mCategoryTagsView.setupView(hotCategoryTagList);
        }

        appendHotReviewsView();
    }

    private void appendHotReviewsView() {

 
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Appended after any children the container already has, filling its width and sized to
        // its content.
        HotReviewsView reviewsView = new HotReviewsView(this);
        mContainer.addView(reviewsView, lp);
    }
 
	 @Override
	public void onResume() {
		super.onResume();
		mTracker.setScreenName("产品库");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
