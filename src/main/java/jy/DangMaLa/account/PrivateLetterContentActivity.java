/*
 * Shows one private-message conversation and sends new messages in it. The NAME, ID_TO_ID and ID
 * extras give the title, the conversation key sent as "AB" and the recipient id. request fetches
 * page mPage with getMsgContents, and onResponse appends the messages to the adapter. Each pull to
 * refresh loads the following page. A successful addMsg send clears the list and reloads from page
 * 1. The activity registers with App in onCreate and removes itself in onDestroy.
 */
package jy.DangMaLa.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateLetterContentActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener,Response.ErrorListener,Response.Listener<String> {
    
    /**
     * Extra keys shared with PrivateLetterListActivity, which fills them from the tapped Msg
     * before starting this screen.
     */
    public static String ID_TO_ID = "id_to_id";
    public static String NAME = "name";
    public static String ID = "id";
	private MsgContentAdapter mListAdapter;
	private String idToid;
	/**
	 * Page of messages to fetch. It starts at 1, rises by one per refresh and falls back by one
	 * when that fetch fails, never going below 1.
	 */
	private int mPage = 1;
    private SwipeRefreshLayout mRefreshLayout;
    private EditText et;
    private int userId;
    private String userName;
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privatelettercontent);
        App.addActivity(this);
        
        Bundle args = getIntent().getExtras();
        userName = args.getString(NAME);
        setTitle(userName);
        idToid = args.getString(ID_TO_ID);
        userId = args.getInt(ID); 
        mListAdapter = new MsgContentAdapter(this);
        ListView listView = (ListView)findViewById(R.id.lettercontent_view);
        listView.setAdapter(mListAdapter);
        mRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);
        findViewById(R.id.tv_send).setOnClickListener(this);
        
        et = (EditText) findViewById(R.id.et_text);
        
        showLoadingView();
        request();
    }
    
    private void request() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("usertoken", Config.getUserToken(this));
        params.put("page", String.valueOf(mPage));
        params.put("AB", String.valueOf(idToid));
        Command command = new Command("getMsgContents", params);
        NetworkRequest.getInstance().post("http://app.example/NewApi", Utils.getParams(command), this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        setError();
        // Undoes the increment from onRefresh so the failed page is asked for again next time. For
        // example, a failed page 3 goes back to 2.
        if (mPage > 1) {
            mPage--;
        }
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONArray result = new JSONObject(response).getJSONArray("result");
                if (result != null && result.length() > 0) {
                    JSONObject data = result.getJSONObject(0);
                    int code = data.optInt("code", -1);
                    // A non-zero code shows the server message in a dialog that can't be cancelled
                    // away. Pressing its button closes the whole conversation screen.
                    if (code != 0) {
                        String msg = data.optString("msg");
                        new AlertDialog.Builder(this).setMessage(msg)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                PrivateLetterContentActivity.this.finish();
                            }
                        }).show().setCancelable(false);
                    } else {
                        Gson gson = new GsonBuilder().create();
                        // The data field holds a JSON array that Gson maps to MsgContent objects;
                        // an empty page adds nothing.
                        List<MsgContent> msgs = gson.fromJson(data.getString("data"), new TypeToken<ArrayList<MsgContent>>(){}.getType());
                        if (msgs != null && msgs.size() > 0) {
                            mListAdapter.addData(msgs);
                        }
                    }
                } else {
                    // Load failures show the same toast text that failed sends use.
                    Utils.showToast(this, "发送失败，请稍后重试");
                }
            } catch (JSONException e) {
                Utils.showToast(this, "发送失败，请稍后重试");
            }
        } else {
            Utils.showToast(this, "发送失败，请稍后重试");
        }
        // Runs after every handled outcome, so the loading view and spinner are cleared even after
        // a failure toast or dialog.
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		App.popActivityRemove(this);
	}

    @Override
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);
        // Pulling down asks for the following page and appends it, rather than reloading the first
        // page.
        mPage++;
        request();
    }

    @Override
    public void onClick(View v) {
       
    	String str = et.getText().toString();
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	// The keyboard is hidden before the empty check, so it closes even when nothing is sent.
    	imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        if(TextUtils.isEmpty(str)){
        	Utils.showToast(this, "请输入内容");
        }else{
        	showProgress(getString(R.string.loading));
            requestSend(str);
		}
    }
    
    private void requestSend(String str) {
    	 
        Map<String, String> params = new HashMap<String, String>();
        params.put("usertoken", Config.getUserToken(this));
        // The message is addressed by userId; the conversation key idToid is not part of the send.
        params.put("touser", String.valueOf(userId));
        params.put("content", String.valueOf(str));
        
        Command command = new Command("addMsg", params);
        NetworkRequest.getInstance().post("http://app.example/NewApi", Utils.getParams(command), new Response.Listener<String>() {
        	@Override
        	public void onResponse(String response) {
        		hideProgress();
        		 if (!TextUtils.isEmpty(response)) {
                     try {
                         JSONArray result = new JSONObject(response).getJSONArray("result");
                         if (result != null && result.length() > 0) {
                             JSONObject data = result.getJSONObject(0);
                             int code = data.optInt("code", -1);
                             if (code == 0) {
                                 Utils.showToast(PrivateLetterContentActivity.this, "发送成功");
                                 et.setText("");
                                 // After a successful send the list is rebuilt from page 1, so the
                                 // new message appears among the fetched ones.
                                 mPage = 1;
                                 mListAdapter.clearData();
                                 showLoadingView();
                                 request();
                             }else{
                            	 Utils.showToast(PrivateLetterContentActivity.this, data.optString("msg"));
                             }
                         } else {
                             Utils.showToast(PrivateLetterContentActivity.this, "发送失败，请稍后重试");
                         }
                     } catch (JSONException e) {
                         Utils.showToast(PrivateLetterContentActivity.this, "发送失败，请稍后重试");
                     }
        		 }else{
        			 Utils.showToast(PrivateLetterContentActivity.this, "发送失败，请稍后重试");
        		 }
        	}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure closes the progress dialog and leaves the typed text in place,
				// so it can be sent again.
				hideProgress();
				Utils.showToast(PrivateLetterContentActivity.this, "发送失败，请稍后重试");
			}
		});
    }
}
