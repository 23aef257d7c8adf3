/*
 * Runs phone-number sign-up in two steps: the user asks for a text-message code, then submits
 * phone, password and code. Each step posts a Command to the same server endpoint through
 * NetworkRequest. Both replies are read the same way: take the first element of the result array,
 * treat code 0 as success, and show msg for any other code. On a successful sign-up the account
 * data is saved through Config, any reward is shown in a custom toast, and the screen hands over
 * to InfoActivity and finishes. Progress is shown before each request and hidden when its reply or
 * error arrives.
 */
package jy.DangMaLa.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.Reward;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.MyToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements Response.ErrorListener,View.OnClickListener,Response.Listener<String> {
    /**
     * Passed to setResult after a successful sign-up, so a caller that started this screen for a
     * result can compare against it.
     */
    public final static int RESULT_CODE_REGISTER = 122;
    /**
     * Holds the key_from extra, or stays null when the intent has no extras. It is forwarded
     * unchanged to InfoActivity after sign-up.
     */
    private String from;
    /**
     * Set only when a reply carries a non-empty reward string; otherwise it keeps any earlier
     * value.
     */
    private Reward reward;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Paired with App.popActivityRemove in onDestroy.
        App.addActivity(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            from = extras.getString("key_from");
        }
        findViewById(R.id.btn_retrieve_code).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set screen name.
        mTracker.setScreenName("注册");

        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onClick(View view){
        // Both buttons share this activity as their listener, and the view id decides which
        // request is sent.
        switch(view.getId()){
            case R.id.btn_retrieve_code:
                sendValidateCode();
                break;
            case R.id.btn_confirm:
                register();
                break;

        }
    }

    /**
     * Kept in a field because onResponse saves the number that was read when register ran, not the
     * current field text.
     */
    private String phone;
    private void register(){
        phone = ((EditText)findViewById(R.id.edit_phone)).getText().toString();
        // Fields are checked in the order phone, password, code. The first empty one shows its tip
        // and nothing is sent.
        if(TextUtils.isEmpty(phone)){
            Utils.showToast(this, R.string.phone_empty_tip);
            return;
        }
        String password = ((EditText)findViewById(R.id.edit_password)).getText().toString();
        if(TextUtils.isEmpty(password)){
            Utils.showToast(this, R.string.password_empty_tip);
            return;
        }
        String validateCode = ((EditText)findViewById(R.id.edit_validate)).getText().toString();
        if(TextUtils.isEmpty(validateCode)){
            Utils.showToast(this, R.string.validate_empty_tip);
            return;
        }

        // Progress appears only after validation passes, so the early returns never leave it
        // showing. onResponse or onErrorResponse hides it.
        showProgress();
        Map<String,String> params = new HashMap<>();
        params.put("mobile",phone);
        params.put("password", password);
        params.put("regcode",validateCode);
        // The reg command with mobile, password and regcode is turned into request parameters by
        // Utils.getParams. This activity receives both the reply and the error.
        Command cmd = new Command("reg",params);
        NetworkRequest.getInstance().post("http://app.example/NewApi", Utils.getParams(cmd), this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error){
        // A network failure only hides the progress; no message is shown, unlike the failed code
        // request.
        hideProgress();
    }
    @Override
    public void onResponse(String response){
        // An empty reply, or JSON that fails to parse, falls through to hideProgress without any
        // message.
        if(!TextUtils.isEmpty(response)){
            try {
                JSONObject root = new JSONObject(response);
                // A missing result key throws and is caught below; an empty array does nothing.
                JSONArray arr = root.getJSONArray("result");
                if(arr!=null && arr.length()>0){
                    JSONObject obj = arr.getJSONObject(0);
                    // A missing code reads as -1 and is handled like any other error, showing msg.
                    int code = obj.optInt("code", -1);
                    if(code==0){
                        String data = obj.optString("data","");
                        // The reward is parsed before the user data so the toast further down can
                        // use it.
                        String reward = obj.optString("reward","");
                        if(!TextUtils.isEmpty(reward)){
                            Gson gson = new GsonBuilder().create();
                            this.reward = gson.fromJson(reward, Reward.class);
                        }
                        // A success with empty data saves nothing and stays on this screen, only
                        // hiding the progress.
                        if(!TextUtils.isEmpty(data)){
                            mTracker.setScreenName("注册成功(手机)");
                            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                            Gson gson = new GsonBuilder().create();
                            UserInfo userInfo = gson.fromJson(data, UserInfo.class);
                            // Token, user id, raw user JSON and phone number are all stored before
                            // InfoActivity starts.
                            Config.saveToken(RegisterActivity.this,userInfo.usertoken);
                            Config.saveUserId(RegisterActivity.this,userInfo.id);
                            Config.saveUserInfo(RegisterActivity.this,data);
                            Config.saveTelPhone(RegisterActivity.this,phone);


                            if(this.reward!=null){
                                // A toast appears only if the reward has coins, score or info. For
                                // example, score 5 and coin 2 give 积分+5，金币+2, with info passed as
                                // an extra argument when present.
                                if(this.reward.coin!=0 || this.reward.score!=0 || !TextUtils.isEmpty(this.reward.info)){
                                    if(!TextUtils.isEmpty(this.reward.info)){
                                        MyToast.createToastConfig().ToastShow(RegisterActivity.this, (ViewGroup) findViewById(R.id.toast_layout_root),
                                                "积分+" + this.reward.score+"，金币+"+this.reward.coin,this.reward.info);
                                    }else{
                                        MyToast.createToastConfig().ToastShow(RegisterActivity.this, (ViewGroup) findViewById(R.id.toast_layout_root),
                                                "积分+" + this.reward.score+"，金币+"+this.reward.coin);
                                    }
                                }
                            }

                            Intent intent = new Intent(RegisterActivity.this, InfoActivity.class);
                            // from_register marks InfoActivity as opened right after sign-up.
                            // key_from is passed on only when one was received.
                            intent.putExtra("from_register", 233);
                            if(!TextUtils.isEmpty(from)){
                                intent.putExtra("key_from",from);
                            }
                            startActivity(intent);
                            // The result is set before finish so it reaches the caller.
                            setResult(RESULT_CODE_REGISTER);
                            finish();

                            // finish only schedules the close, so this call still runs on the
                            // current instance.
                            requestSendDeviceLog();
                        }
                    }else{
                        // A non-zero code shows the server's msg text.
                        Utils.showToast(RegisterActivity.this, obj.optString("msg"));
                    }

                }
            } catch (JSONException e) {

            }
        }
        // Reached on every path through the reply, including the JSON errors caught above.
        hideProgress();
    }

    /**
     * Only emptiness is checked. This local phone shadows the field, so asking for a code does not
     * change the number saved on sign-up.
     */
    private void sendValidateCode(){
        String phone = ((EditText)findViewById(R.id.edit_phone)).getText().toString();
        if(TextUtils.isEmpty(phone)){
            Utils.showToast(this, R.string.phone_empty_tip);
            return;
        }
        showProgress();
        Map<String,String> params = new HashMap<>();
        params.put("mobile",phone);
        Command cmd = new Command("sendRegCode",params);
        // Uses its own listeners, so this reply never goes through the sign-up handling in
        // onResponse.
        NetworkRequest.getInstance().post("http://app.example/NewApi", Utils.getParams(cmd),
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String response){
                        if(!TextUtils.isEmpty(response)){
                            try {
                                JSONObject root = new JSONObject(response);
                                JSONArray arr = root.getJSONArray("result");
                                if(arr!=null && arr.length()>0){
                                    JSONObject obj = arr.getJSONObject(0);
                                    int code = obj.optInt("code", -1);
                                    // Code 0 confirms the code was sent; any other code shows the
                                    // server's msg.
                                    if(code==0){
                                        Utils.showToast(RegisterActivity.this, R.string.validate_code_success);
                                    }else{
                                        Utils.showToast(RegisterActivity.this, obj.optString("msg"));
                                    }

                                }
                            } catch (JSONException e) {

                            }
                        }
                        hideProgress();
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        // Unlike a sign-up network error, a failed code request tells the user.
                        Utils.showToast(RegisterActivity.this, R.string.validate_code_fail);
                        hideProgress();
                    }
                });

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        App.popActivityRemove(this);
    }
}
