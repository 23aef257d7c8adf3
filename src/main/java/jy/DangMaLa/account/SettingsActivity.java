/*
 * Shows the settings screen: buttons for private messages, favourites, profile editing, feedback
 * and logout, plus the app version. The account-only buttons are hidden when Config reports no
 * login. The message button shows an unread count taken from the stored user info. Each click
 * opens the matching screen, except logout, which clears the stored session, posts a LogoutEvent
 * on the default EventBus and closes this screen.
 */
package jy.DangMaLa.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.WebViewActivity;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.userinfo.FavoriteListActivity;
import jy.DangMaLa.utils.Utils;

public class SettingsActivity extends BaseActivity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        App.addActivity(this);
        setTitle("设置");

        findViewById(R.id.btn_favorite).setOnClickListener(this);
        findViewById(R.id.btn_edit_info).setOnClickListener(this);
        findViewById(R.id.btn_feedback).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
        findViewById(R.id.btn_msg).setOnClickListener(this);

        ((TextView)findViewById(R.id.tv_vnum)).setText("v"+Utils.getVersionName(this));

        // The count appears only when newmsg is above zero; for example, 3 gives 我的私信(3新).
        if(Config.getUserInfo(this)!=null && Config.getUserInfo(this).newmsg>0){
            ((TextView)findViewById(R.id.btn_msg)).setText("我的私信("+Config.getUserInfo(this).newmsg+"新)");
        }

        // Feedback and the version stay visible without a login; only the four account buttons are
        // hidden.
        if(!Config.isLogin(this)){
            findViewById(R.id.btn_favorite).setVisibility(View.GONE);
            findViewById(R.id.btn_edit_info).setVisibility(View.GONE);
            findViewById(R.id.btn_logout).setVisibility(View.GONE);
            findViewById(R.id.btn_msg).setVisibility(View.GONE);
        }

    }


    @Override
    public void onClick(View view){
        // One Intent is filled per click; an id without a case leaves it unused.
        Intent intent = new Intent();
        switch(view.getId()){
            case R.id.btn_msg:
                intent.setClass(this,PrivateLetterListActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_favorite:
                intent.setClass(this,FavoriteListActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_edit_info:
                intent.setClass(this,InfoActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_feedback:
                intent.setClass(this, WebViewActivity.class);
                // Feedback is a web page opened through WebViewActivity, with the address in the
                // url extra.
                intent.putExtra("url","http://app.example/Wap/feedback?action=add");
                startActivity(intent);
                break;
            case R.id.btn_logout:
                // An empty token, user id -1 and empty user info mark the session as signed out.
                // The phone number saved at sign-up is left as it is.
                Config.saveToken(this,"");
                Config.saveUserId(this,-1);
                Config.saveUserInfo(this,"");
                // Posted before finish so subscribers hear of the logout while this screen closes.
                EventBus.getDefault().post(new LogoutEvent());
                finish();
                break;
        }
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();
        App.popActivityRemove(this);
    }
}
