/*
 * Signs the user in either with phone and password or through third-party OAuth on WeChat, Weibo
 * or QQ, then passes the returned user data to Config. The password path runs
 * onSubmitButtonClicked, login, and then this activity's own onResponse. The third-party path runs
 * onClick, logins (authorization), getUserInfo (profile fetch) and requestOpenLogin, which sends
 * an "openLogin" command together with a second command in one request. The fields loginInfo,
 * userInfo, reward and token carry state between these stages. Each successful path sets result
 * 2202 and finishes. A third-party account with reg == 1 is sent to InfoActivity instead of
 * getting a LoginStatusEvent.
 */
package jy.DangMaLa.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.Reward;
import jy.DangMaLa.ShareDialog;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.MyToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity
        implements View.OnClickListener, Response.Listener<String>, Response.ErrorListener {
    /**
     * Request code for RegisterActivity; onActivityResult pairs it with result 122 to close this
     * screen as well.
     */
    public static final int REQUEST_CODE_REGISTER = 221;

    /**
     * Data returned for the second command in requestOpenLogin; passed to InfoActivity as
     * "openlogin_token".
     */
    private String token;
    /**
     * Kept from login() so onResponse can save the number once the login succeeds.
     */
    private String phone;
    /**
     * Optional "key_from" extra, forwarded unchanged to RegisterActivity and InfoActivity.
     */
    private String from;
    /**
     * Filled in two stages: credentials in logins, then profile fields in getUserInfo.
     * requestOpenLogin reads it after both stages.
     */
    private LoginInfo loginInfo;
    /**
     * Assigned only from a successful openLogin result. requestOpenLogin stops when it is still
     * null after parsing.
     */
    private UserInfo userInfo;
    private ShareDialog dialog;
    /**
     * Parsed from the "reward" field of the openLogin result; decides whether a bonus toast is
     * shown for a new account.
     */
    private Reward reward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        App.addActivity(this);

        Bundle args = getIntent().getExtras();
        if (args != null) {
            from = args.getString("key_from");
        }

        // Pre-fills the stored phone number, so a returning user only has to type the password.
        String telphone = Config.getTelPhone(this);
        if (telphone != null) {
            ((EditText) findViewById(R.id.edit_phone)).setText(telphone);
        }

        // All three third-party buttons share onClick, which picks the platform by view id.
        findViewById(R.id.ll_weixin).setOnClickListener(this);
        findViewById(R.id.ll_weibo).setOnClickListener(this);
        findViewById(R.id.ll_qq).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sends a screen-view hit on every resume, not just on creation.
        mTracker.setScreenName("登录");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    /**
     * Opens registration for a result, so that onActivityResult can close this screen when
     * registration ends with code 122.
     */
    public void onRegisterClicked(View v) {
        Intent intent = new Intent(this, RegisterActivity.class);
        if (!TextUtils.isEmpty(from)) {
            Bundle args = new Bundle();
            args.putString("key_from", from);
            intent.putExtras(args);
        }
        startActivityForResult(intent, REQUEST_CODE_REGISTER);
    }

    public void onSubmitButtonClicked(View v) {
        login();
    }

    /**
     * Runs the OAuth step for one platform. On success it maps the platform's bundle keys into a
     * new LoginInfo and continues with getUserInfo. Error, cancel or an empty uid each show a
     * failure toast and stop the flow.
     */
    private void logins(SHARE_MEDIA platform) {
        mController.doOauthVerify(LoginActivity.this, platform, new SocializeListeners.UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA arg0) {
            }

            @Override
            public void onError(SocializeException arg0, SHARE_MEDIA arg1) {
                Toast.makeText(LoginActivity.this, "授权失败", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                String uid = value.getString("uid");
                // The uid check applies to every platform, even though QQ and WeChat take their
                // openid from a different key.
                if (!TextUtils.isEmpty(uid)) {
                    loginInfo = new LoginInfo();
                    // Weibo supplies the id as "uid" and the token as "access_key", while QQ and
                    // WeChat use "openid" and "access_token". A platform matching none of the
                    // three names leaves these fields null but still goes on to getUserInfo.
                    if (platform.toString().equals("sina")) {
                        loginInfo.openid = uid;
                        loginInfo.token = value.getString("access_key");
                        loginInfo.exptime = value.getString("expires_in");
                    }
                    if (platform.toString().equals("qq")) {
                        loginInfo.openid = value.getString("openid");
                        loginInfo.token = value.getString("access_token");
                        loginInfo.exptime = value.getString("expires_in");
                    }
                    if (platform.toString().equals("weixin")) {
                        loginInfo.openid = value.getString("openid");
                        loginInfo.token = value.getString("access_token");
                        loginInfo.exptime = value.getString("expires_in");
                    }
                    getUserInfo(platform);
                } else {
                    Toast.makeText(LoginActivity.this, "授权失败...", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA arg0) {
                Toast.makeText(LoginActivity.this, "授权失败", Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Fetches the profile for the authorized platform, completes loginInfo and then calls
     * requestOpenLogin. A status other than 200, or a null map, is only logged, so the login stops
     * without any message to the user.
     */
    private void getUserInfo(final SHARE_MEDIA platform) {
        mController.getPlatformInfo(LoginActivity.this, platform, new SocializeListeners.UMDataListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(int status, Map<String, Object> info) {
                if (status == 200 && info != null) {
                    if (platform.toString().equals("sina")) {
                        // Each platform gets the backend code "sina", "qq" or "wx"; WeChat is sent
                        // as "wx", not as its enum name.
                        loginInfo.platform = "sina";
                        // Sex is mapped in reverse of the provider value: a Weibo gender of 1
                        // becomes "2", and any other value becomes "1". QQ and WeChat follow the
                        // same rule, with "男" and sex 1 in place of gender 1.
                        if ((int) info.get("gender") == 1) {
                            loginInfo.sex = "2";
                        } else {
                            loginInfo.sex = "1";
                        }
                        loginInfo.headpic = (String) info.get("profile_image_url");
                        loginInfo.username = (String) info.get("screen_name");
                    }
                    if (platform.toString().equals("qq")) {
                        loginInfo.platform = "qq";
                        if (((String) info.get("gender")).equals("男")) {
                            loginInfo.sex = "2";
                        } else {
                            loginInfo.sex = "1";
                        }
                        loginInfo.headpic = (String) info.get("profile_image_url");
                        loginInfo.username = (String) info.get("screen_name");
                    }
                    if (platform.toString().equals("weixin")) {
                        loginInfo.platform = "wx";
                        if ((int) info.get("sex") == 1) {
                            loginInfo.sex = "2";
                        } else {
                            loginInfo.sex = "1";
                        }
                        loginInfo.headpic = (String) info.get("headimgurl");
                        loginInfo.username = (String) info.get("nickname");
                    }

                    requestOpenLogin();
                } else {
                    Log.d("TestData", "发生错误：" + status);
                }
            }
        });
    }

    /**
     * 第三方登陆请求
     */
    protected void requestOpenLogin() {
        // Puts every LoginInfo field into the "openLogin" command and adds a second command with
        // no parameters. Utils.getParams packs both into one request.
        showProgress();
        Map<String, String> params = new HashMap<String, String>();
        params.put("openid", loginInfo.openid);
        params.put("token", loginInfo.token);
        params.put("exptime", loginInfo.exptime);
        params.put("username", loginInfo.username);
        params.put("headpic", loginInfo.headpic);
        params.put("sex", loginInfo.sex);
        params.put("platform", loginInfo.platform);
        Command cmd1 = new Command("openLogin", params);

        Map<String, String> param = new HashMap<String, String>();
        Command cmd2 = new Command("getQiniuToken", param);

        final Map<String, String> requestParams = Utils.getParams(cmd1, cmd2);
        NetworkRequest.getInstance().post("https://api.example/NewApi", requestParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgress();
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        JSONArray jArray = jObj.getJSONArray("result");

                        // The result array carries one entry per command. Entries are matched by
                        // name, so their order in the response does not matter.
                        if (jArray != null && jArray.length() > 0) {
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject dataObj = jArray.getJSONObject(i);
                                // An entry without a command name becomes "" and matches neither
                                // branch, so it is skipped.
                                String command = dataObj.optString("commond", "");

                                if (command.equalsIgnoreCase("getQiniuToken")) {
                                    token = dataObj.getString("data");
                                }

                                if (command.equalsIgnoreCase("openLogin")) {

                                    // A missing code defaults to -1 and counts as a failure, which
                                    // shows the server's "msg".
                                    int code = dataObj.optInt("code", -1);
                                    if (code == 0) {
                                        String json = dataObj.optString("data", "");
                                        String rewardJson = dataObj.optString("reward", "");
                                        if (!TextUtils.isEmpty(json)) {
                                            Gson gson = new GsonBuilder().create();
                                            userInfo = gson.fromJson(json, UserInfo.class);

                                            // The user token, id and raw JSON go to Config before
                                            // the device log request is sent.
                                            Config.saveToken(LoginActivity.this, userInfo.usertoken);
                                            Config.saveUserId(LoginActivity.this, userInfo.id);
                                            Config.saveUserInfo(LoginActivity.this, json);
                                            requestSendDeviceLog();

                                        }
                                        // The reward is parsed independently of the user data, but
                                        // it is only used later on the new-account path.
                                        if (!TextUtils.isEmpty(rewardJson)) {
                                            Gson gson = new GsonBuilder().create();
                                            reward = gson.fromJson(rewardJson, Reward.class);
                                        }
                                    } else {
                                        Utils.showToast(LoginActivity.this, dataObj.optString("msg"));
                                    }
                                }
                            }

                            // login failed, the error message has already been shown
                            if (userInfo == null) {
                                return;
                            }

                            // reg == 1 marks a newly created account. It gets an optional reward
                            // toast, a registration hit and InfoActivity to complete the profile,
                            // which receives the avatar URL and token. An existing account gets a
                            // LoginStatusEvent instead. Both branches return 2202 and finish.
                            if (userInfo.reg == 1) {
                                // The toast appears only if score, coin or info is non-empty. For
                                // example, score 5, coin 0 and empty info still shows the
                                // two-number line, while info adds a second line.
                                if (reward != null && (reward.coin != 0 || reward.score != 0 || !TextUtils.isEmpty(reward.info))) {
                                    if (!TextUtils.isEmpty(reward.info)) {
                                        MyToast.createToastConfig().ToastShow(LoginActivity.this, (ViewGroup)findViewById(R.id.toast_layout_root), "积分+"+reward.score+"，金币+"+reward.coin, reward.info);
                                    } else {
                                        MyToast.createToastConfig().ToastShow(LoginActivity.this, (ViewGroup)findViewById(R.id.toast_layout_root), "积分+"+reward.score+"，金币+"+reward.coin);
                                    }
                                }
                                mTracker.setScreenName("注册成功(第三方)");
                                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                                Intent intent = new Intent(LoginActivity.this, InfoActivity.class);
                                intent.putExtra("from_register", 222);
                                intent.putExtra("openlogin_headpic", loginInfo.headpic);
                                intent.putExtra("openlogin_token", token);
                                if (!TextUtils.isEmpty(from)) {
                                    intent.putExtra("key_from", from);
                                }
                                startActivity(intent);
                                // 2202 is the result this activity sets on every successful login
                                // path.
                                setResult(2202);
                                finish();
                            } else {
                                LoginStatusEvent event = new LoginStatusEvent(userInfo);
                                EventBus.getDefault().post(event);
                                setResult(2202);
                                finish();
                            }
                        }
                    } catch (JSONException e) {
                        Utils.showToast(LoginActivity.this, R.string.login_fail_error);
                    }
                } else {
                    Utils.showToast(LoginActivity.this, R.string.login_fail_error);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only hides the progress indicator; no message is shown.
                hideProgress();
            }
        });
    }

    /**
     * Checks the phone number and then the password; an empty field shows its own toast and
     * nothing is sent. Otherwise it posts a "login" command, with the phone number as username,
     * and this activity handles both the response and the error.
     */
    private void login() {
        phone = ((EditText) findViewById(R.id.edit_phone)).getText().toString();
        if (TextUtils.isEmpty(phone)) {
            Utils.showToast(this, R.string.phone_empty_tip);
        } else {
            String password = ((EditText) findViewById(R.id.edit_password)).getText().toString();
            if (TextUtils.isEmpty(password)) {
                Utils.showToast(this, R.string.password_empty_tip);
            } else {
                showProgress();

                Map<String, String> params = new HashMap<String, String>();
                params.put("username", phone);
                params.put("password", password);
                Command cmd = new Command("login", params);

                NetworkRequest.getInstance().post("https://api.example/NewApi", Utils.getParams(cmd), this, this);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideProgress();
    }

    /**
     * Handles the password login by reading only the first entry of "result". With code 0 and
     * non-empty data it parses the user, saves it along with the phone number, posts a
     * LoginStatusEvent, returns 2202 and finishes. A nonzero code shows the server's msg.
     * Malformed JSON or an empty response shows the generic failure toast. Code 0 with empty data
     * does nothing after the progress indicator is hidden.
     */
    @Override
    public void onResponse(String response) {
        hideProgress();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jObj = new JSONObject(response);
                JSONArray jArray = jObj.getJSONArray("result");
                if (jArray != null && jArray.length() > 0) {
                    JSONObject data = jArray.getJSONObject(0);

                    int code = data.optInt("code", -1);
                    if (code == 0) {
                        String json = data.optString("data", "");
                        if (!TextUtils.isEmpty(json)) {
                            Gson gson = new GsonBuilder().create();
                            UserInfo userInfo = gson.fromJson(json, UserInfo.class);

                            Config.saveToken(this, userInfo.usertoken);
                            Config.saveUserId(this, userInfo.id);
                            Config.saveUserInfo(this, json);
                            Config.saveTelPhone(this, phone);

                            LoginStatusEvent event = new LoginStatusEvent(userInfo);
                            EventBus.getDefault().post(event);

                            setResult(2202);
                            finish();
                            requestSendDeviceLog();
                        }
                    } else {
                        Utils.showToast(this, data.optString("msg"));
                    }
                }
            } catch (JSONException e) {
                Utils.showToast(this, R.string.login_fail_error);
            }
        } else {
            Utils.showToast(this, R.string.login_fail_error);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 122 from registration ends this screen too, with the same 2202 result as a direct
        // login.
        if (requestCode == REQUEST_CODE_REGISTER && resultCode == 122) {
            setResult(2202);
            finish();
        }

        /** 使用SSO授权必须添加如下代码 */
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        // Every result is offered to the SSO lookup, including the registration one; only a
        // non-null handler receives the callback.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

    }

    @Override
    public void onRightViewClicked(View v) {
        super.onRightViewClicked(v);
    }

    /**
     * Each third-party button records an analytics event and then starts OAuth for its platform.
     * Ids that don't match any case do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_weixin:
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("当妈啦")
                        .setAction("微信登入")
                        .build());
                logins(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.ll_weibo:
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("当妈啦")
                        .setAction("新浪微博登入")
                        .build());
                logins(SHARE_MEDIA.SINA);
                break;
            case R.id.ll_qq:
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("当妈啦")
                        .setAction("QQ登入")
                        .build());
                logins(SHARE_MEDIA.QQ);
                break;
        }
    }

    /**
     * Mutable holder for one third-party attempt. All values are strings in the form
     * requestOpenLogin sends them.
     */
    public class LoginInfo {
        public String openid;
        public String token;
        public String exptime;
        public String username;
        public String headpic;
        public String sex;
        public String platform;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from App's list, pairing the addActivity call in onCreate.
        App.popActivityRemove(this);
    }
}
