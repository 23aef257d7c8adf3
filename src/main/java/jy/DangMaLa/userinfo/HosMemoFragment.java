/*
 * Lets the user view and edit a single free-text memo stored on the server. On activity creation,
 * requestGet posts getPackageTxt and fills the EditText from the data field of the first result.
 * The commit button copies the trimmed text into txt, then either posts it with setPackageTxt or,
 * when the user is not logged in, opens LoginActivity. When a logged-out user focuses the field,
 * the keyboard is hidden and a dialog offers login instead. The txt field is shared by loading,
 * committing and saving.
 */
package jy.DangMaLa.userinfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HosMemoFragment extends BaseFragment implements View.OnClickListener {

    private EditText edit_text;
    private Button btn_commit;
    /**
     * Holds the last loaded or committed text. It starts empty, so a load with no usable data sets
     * the field to an empty string.
     */
    private String txt = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHideTitle = true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_hosmemo;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        edit_text = (EditText) mContentView.findViewById(R.id.edit_text);
        btn_commit = (Button) mContentView.findViewById(R.id.btn_commit);
        btn_commit.setOnClickListener(this);
        edit_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Acts only when the field gains focus while the user is logged out. The keyboard
                // is closed and focus is dropped, so nothing can be typed, and the dialog offers
                // login.
                if (hasFocus && !Config.isLogin(getActivity())) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit_text.getWindowToken(), 0);// 屏蔽掉输入法
                    showDia();
                    edit_text.clearFocus();
                }

            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoadingView();
        requestGet();
    }

    private void requestGet() {
        Map<String, String> param = new HashMap<String, String>();
        param.put("usertoken", Config.getUserToken(getActivity()));
        Command command = new Command("getPackageTxt", param);
        NetworkRequest.getInstance().post("https://app.example/NewApi", Utils.getParams(command), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideLoadingView();
                // An empty body skips parsing, so the field keeps what it already showed; the
                // loading view has been hidden above in either case.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject j = new JSONObject(response);
                        JSONArray jArray = j.getJSONArray("result");
                        if (jArray != null && jArray.length() > 0) {
                            JSONObject result = jArray.getJSONObject(0);
                            // A missing data field and the literal text null both count as no memo
                            // and leave txt as it was. For example, data "null" on the first load
                            // keeps txt at "".
                            if (!TextUtils.isEmpty(result.optString("data")) && !result.optString("data").equals("null")) {
                                txt = result.optString("data");
                            }
                            edit_text.setText(txt);
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoadingView();
            }
        });

    }

    private void requestSet() {
        showProgress();
        Map<String, String> param = new HashMap<String, String>();
        param.put("usertoken", Config.getUserToken(getActivity()));
        // onClick has just set txt to the trimmed field contents, so requestSet must run only
        // after that assignment.
        param.put("txt", txt);
        Command command = new Command("setPackageTxt", param);
        NetworkRequest.getInstance().post("https://app.example/NewApi", Utils.getParams(command), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Success is reported for any response that arrives, without looking at its
                // content.
                hideProgress();
                Utils.showToast(getActivity(), "保存成功");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                Utils.showToast(getActivity(), "保存失败，请稍后重试");
            }
        });
    }

    @Override
    public void onClick(View v) {
        // An entry of only spaces trims to "" and is still sent as an empty memo.
        txt = edit_text.getText().toString().trim();
        if (Config.isLogin(getActivity())) {
            requestSet();
        } else {
            login();
        }

    }

    /**
     * The commit button and the dialog's confirm button both reach LoginActivity through this
     * method, so both send the same extras.
     */
    private void login() {
        Utils.showToast(getActivity(), R.string.login_first);
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("key_from", "key_from_userinfo");// 标识来自个人中心
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void showDia() {
        new AlertDialog.Builder(getActivity()).setMessage("快登录或注册，使用入院待产包清单吧").setNeutralButton("取消", new DialogInterface.OnClickListener() {

            // The empty handler means the neutral button only dismisses the dialog, leaving the
            // user logged out with an unfocused field.
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                login();
            }
        }).show();
    }

}
