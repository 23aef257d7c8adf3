/*
 * Shows the activity_scene_list layout and does nothing else. It registers itself with App on
 * create and removes itself in onDestroy.
 */
package jy.DangMaLa.account;

import android.os.Bundle;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;

public class FeedBackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_list);
        App.addActivity(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.popActivityRemove(this);
    }
}
