/*
 * Screen that shows a FeedListFragment filtered by either an age id or a scene id, chosen by the
 * extras it was started with. onCreate reads TAG_TITLE, TAG_TYPE and TAG_ID. It passes the id to
 * the fragment under "age_id" or "scene_id", with -1 for the other key, and hosts the fragment in
 * a one-page ViewPager. The activity registers itself with App on create and removes itself on
 * destroy. onResume reports a screen view to the analytics tracker, labelled by type and title.
 */
package jy.DangMaLa.find;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.home.FeedListFragment;

public class SceneListActivity extends BaseActivity {
    /**
     * getCount returns this value, so the pager asks only for page 0, which is the feed fragment.
     */
    private static final int MAX_TAB_COUNT  = 1;

    public static final String TAG_TYPE     = "type";
    public static final String TAG_ID       = "tag_id";
    public static final String TAG_TITLE    = "tag_title";
    /**
     * These are the values for TAG_TYPE. Any value other than TYPE_AGE_TAG is handled as a scene
     * tag.
     */
    public static final int TYPE_AGE_TAG    = 122;
    public static final int TYPE_SCENE_TAG  = 123;

    private Fragment mFeedListFragment;
    private Fragment mProductListFragment;

    private ViewPager mViewPager;

    private FeedPagerAdapter mPagerAdapter;
    private TagSelectDialog mTagDialog;
    /**
     * Whichever of these two ids the type does not select stays -1.
     */
    private int mAgeId = -1;
    private int mSceneId = -1;
    private int mType;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_list);
        App.addActivity(this);
        // The intent that started the activity must carry extras, because the result of getExtras
        // is used without a check.
        Bundle args = getIntent().getExtras();
        title = args.getString(TAG_TITLE);
        setTitle(title);

        Bundle extras1 = new Bundle();
        mType = args.getInt(TAG_TYPE);
        if(mType == TYPE_AGE_TAG) {
            mAgeId = args.getInt(TAG_ID);
            // The fragment always receives both keys, with -1 for the filter that is not in use.
            extras1.putInt("scene_id", -1);
            extras1.putInt("age_id", mAgeId);
        } else {
            mSceneId = args.getInt(TAG_ID);
            extras1.putInt("scene_id", mSceneId);
            extras1.putInt("age_id", -1);
        }

        mFeedListFragment = Fragment.instantiate(
                this,
                FeedListFragment.class.getName(),
                extras1
        );

        mPagerAdapter = new FeedPagerAdapter(getSupportFragmentManager(), this);
        mViewPager = (ViewPager) findViewById(R.id.feed_view_pager);
        mViewPager.setAdapter(mPagerAdapter);


        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setBackgroundResource(R.drawable.hightlight_bkg);
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mType == TYPE_AGE_TAG) {
            mTracker.setScreenName("月龄经验");
            // Custom dimension 2 carries a prefix for the type followed by the title, for example
            // TipListAge_ followed by the age tag's title.
            mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(2, "TipListAge_" + title).build());
        } else {
            mTracker.setScreenName("场景经验");
            mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(2, "TipListTag_" + title).build());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.popActivityRemove(this);
    }

    private class FeedPagerAdapter extends FragmentPagerAdapter {

        public FeedPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return i == 0 ? mFeedListFragment : mProductListFragment;
        }

        @Override
        public int getCount() {
            return MAX_TAB_COUNT;
        }
    }
}
