/*
 * Shows the stock-up quiz result and saves it to the user's account. The progress text and two
 * class-id strings arrive as Intent extras. If the user is logged in, tapping the main button
 * calls request(), which adds both id lists in one POST. On success it calls upDateUserInfo() to
 * re-fetch the profile, cache it with Config, post a StoctTestComEvent and close this screen and
 * StockTestActivity. A logged-out user is first sent to LoginActivity, and onActivityResult
 * carries on from there.
 */
package jy.DangMaLa.userinfo;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.UserInfo;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoctTestComActivity extends BaseActivity implements View.OnClickListener{
    private TextView tv_progress;
    private TextView tv_info;
    private TextView tv_btn;
    private TextView tv_btns;
    /**
     * Quiz progress exactly as passed in; it is shown directly and also fills the first
     * placeholder of both info-text formats.
     */
    private String progress;
    /**
     * Request code for the LoginActivity launch. onActivityResult acts only when this pairs with
     * RESULT_CODE, so LoginActivity must return 2202 for the save to continue.
     */
    public final static int REQUEST_CODE = 2201;
    public final static int RESULT_CODE = 2202;
    /**
     * Already-bought class ids, sent unchanged as "classids" with type "2". They stay null when
     * the Intent has no extras.
     */
    private String resultBuyClassIds;
    /**
     * Still-to-buy class ids, sent unchanged as "classids" with type "1".
     */
    private String resultToBuyClassIds;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stocktestcom);
        setTitle("囤货进度小测验");
         App.addActivity(this);

        Bundle args = getIntent().getExtras();
        if (args != null) {
            resultBuyClassIds = args.getString("buyClassIds");
            resultToBuyClassIds = args.getString("toBuyClassIds");
            progress = args.getString("progress");
        }
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        tv_progress.setText(progress);
        tv_info = (TextView) findViewById(R.id.tv_info);
        tv_btn = (TextView) findViewById(R.id.tv_btn);
        tv_btn.setOnClickListener(this);
        tv_btns = (TextView) findViewById(R.id.tv_btns);
        // Underlines the "redo" link. Setting the flag replaces any paint flags the TextView
        // already had.
        tv_btns.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_btns.setOnClickListener(this);
        // Logged-in users see only the save button, and the text adds days left from the stored
        // birth day. Logged-out users get the shorter format with progress alone.
        if (Config.isLogin(this)){
            tv_btns.setVisibility(View.GONE);
            tv_btn.setText("保存我的囤货进度");
            UserInfo userInfo = Config.getUserInfo(this);
            int dayLeft = Utils.getDayLeft(userInfo.birthDay);
            tv_info.setText(String.format(getResources().getString(R.string.testcom_login), progress , dayLeft));
        }else {
            tv_info.setText(String.format(getResources().getString(R.string.testcom_notlogin), progress));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with App.addActivity in onCreate so the app-level activity list no longer holds
        // this finished screen.
        App.popActivityRemove(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_btn:
                // Without a login the save cannot run, because both commands need a user token;
                // login() routes back through onActivityResult.
                if (!Config.isLogin(this)){
                    login();
                }else {
                    request();
                }
                break;
            //重做小测试
            case R.id.tv_btns:
                // Redoing the quiz closes the quiz screen too, when its static instance is set, so
                // the user returns to where the quiz was started.
                if (StockTestActivity.instence != null){
                    StockTestActivity.instence.finish();
                }
                finish();
                break;
        }
    }
    private void request() {
        // Shows progress before the request. Every path through the listeners below hides it
        // again.
        showProgress();
        // to buy
        Map<String, String> params = new HashMap<String, String>();
        // type "1" marks the to-buy list and type "2" the bought list; opt "add" is used for both.
        params.put("classids", resultToBuyClassIds);
        params.put("type", "1");
        params.put("opt", "add");
        params.put("usertoken", Config.getUserToken(this));
        Command cmd1 = new Command("manageClassList", params);

        // buy
        Map<String, String> param = new HashMap<String, String>();
        param.put("classids", resultBuyClassIds);
        param.put("type", "2");
        param.put("opt", "add");
        param.put("usertoken", Config.getUserToken(this));
        Command cmd2 = new Command("manageClassList", param);

        // Both commands go into one request map, so the two lists are saved in a single round trip
        // and one response is checked.
        Map<String, String> requestParams = Utils.getParams(cmd1, cmd2);
        NetworkRequest.getInstance().post("http://api.example/NewApi", requestParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgress();
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray jArray = jsonObject.optJSONArray("result");
                        // Only the first entry of "result" decides success. If the array is
                        // missing or empty, no toast is shown and the screen stays open.
                        if (jArray != null && jArray.length() > 0) {
                            int code = jArray.getJSONObject(0).optInt("code", -1);
                            if (code == 0) {
                                Utils.showToast(StoctTestComActivity.this, "保存成功");
                                // The saved lists change the profile counts and percent, so the
                                // cached profile is refreshed before this screen closes.
                                upDateUserInfo();
                            } else {
                                Utils.showToast(StoctTestComActivity.this, "保存失败，请稍后重试");
                            }
                        }
                    } catch (Exception e) {
                        Utils.showToast(StoctTestComActivity.this, "保存失败，请稍后重试");
                    }
                } else {
                    Utils.showToast(StoctTestComActivity.this, "保存失败，请稍后重试");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                Utils.showToast(StoctTestComActivity.this, "保存失败，请稍后重试");
            }
        });
    }
    private void upDateUserInfo() {
        //get userInfo;
        Map<String, String> params = new HashMap<String, String>();
        params.put("usertoken", Config.getUserToken(StoctTestComActivity.this));
        params.put("iscreate", "1");
        Command cmd = new Command("updateUserInfo", params);
        Map<String, String> requestParams = Utils.getParams(cmd);
        NetworkRequest.getInstance().post("http://api.example/NewApi", requestParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Progress was already hidden after the save; this call just keeps the hidden
                // state.
                hideProgress();
                if (!TextUtils.isEmpty(response)) {
                    try{
                        JSONObject jsonObject = new JSONObject(response);
                        // getJSONArray throws if "result" is missing, and the catch below then
                        // ends the flow silently.
                        JSONArray jArray = jsonObject.getJSONArray("result");
                        if (jArray != null && jArray.length() > 0) {
                            JSONObject data = jArray.getJSONObject(0);
                            int code = data.optInt("code", -1);
                            if (code == 0) {
                                // "data" holds the whole profile as a JSON string. It is stored
                                // as-is, and an empty value skips the refresh and close.
                                String json = data.optString("data", "");
                                if (!TextUtils.isEmpty(json)) {
                                    new GsonBuilder().create();
                                    Config.saveUserInfo(StoctTestComActivity.this, json);
                                    StoctTestComEvent event = new StoctTestComEvent();
                                    // Posted after the profile is saved, so subscribers such as
                                    // UserFragment read the new cache when they refresh.
                                    EventBus.getDefault().post(event);
                                    finish();
                                    StockTestActivity.instence.finish();
                                }
                            }
                        }

                    }catch (JSONException e) {
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    private void login() {
        Utils.showToast(this, R.string.login_first);
        Intent intent = new Intent(this, LoginActivity.class);
        // Started for a result so onActivityResult can resume the save after the user signs in.
        startActivityForResult(intent,REQUEST_CODE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_CODE){
            UserInfo userInfo = Config.getUserInfo(this);
            // iscreate of 1 means the freshly logged-in account already has a list. The quiz
            // answers are then not saved, and the screen just notifies and closes. Otherwise
            // request() saves them.
            if (userInfo.iscreate == 1){
                StoctTestComEvent event = new StoctTestComEvent();
                EventBus.getDefault().post(event);
                finish();
                StockTestActivity.instence.finish();
            }else {
                request();
            }

        }
    }
}
