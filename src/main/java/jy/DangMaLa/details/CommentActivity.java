/*
 * Lets the user write a comment or a reply on a post, with an optional image, and sends it as an
 * addComment command. onCreate reads the post id, post type, comment id and reply id from the
 * intent extras. pickImage, from ImageUploadActivity, leads to onUploadSuccess, which stores the
 * image URL in pic. submit checks the text and posts the parameters; the answer arrives in
 * onResponse or onErrorResponse, and both hide the progress that submit showed. On success the
 * activity sets RESULT_REPLY and finishes.
 */
package jy.DangMaLa.details;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.App;
import jy.DangMaLa.Config;
import jy.DangMaLa.ImageUploadActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.Reward;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.MyToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends ImageUploadActivity implements
        Response.Listener<String>, Response.ErrorListener, View.OnClickListener {
    private int mPostId;
    private String mPostType;

    /**
     * Returned to the starting activity through setResult only after the server reports code 0.
     */
    public static final int RESULT_REPLY = 18;

    private int commentId;
    private int replayId;
    /**
     * Sent as the pic parameter on every submit; it keeps its initial value unless an upload
     * succeeds.
     */
    private String pic = "";
    private NetworkImageView iv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        App.addActivity(this);
        setTitle(R.string.submit_comment);

        // Bundle.getInt returns 0 for a missing key, so an intent without commentid is handled as
        // a top-level comment.
        final Bundle data = getIntent().getExtras();
        mPostId = data.getInt("feed_id");
        mPostType = data.getString("feed_type");
        commentId = data.getInt("commentid");
        replayId = data.getInt("replyid");

        iv = (NetworkImageView) findViewById(R.id.iv_pic);
        iv.setOnClickListener(this);
        // An image can be attached only when commentId is 0; replies hide the image view, so pic
        // keeps its initial value.
        if (commentId != 0) {
            iv.setVisibility(View.GONE);
        }
        Button btn = (Button) findViewById(R.id.btn_commit);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("发表回复");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void submit() {
        final String commentWords = ((EditText) findViewById(R.id.edit_text))
                .getText().toString();
        if (TextUtils.isEmpty(commentWords)) {
            Utils.showToast(this, R.string.comment_content_tip);
            return;
        }
        // Progress is shown before the request, and both response callbacks hide it.
        showProgress();
        Map<String, String> params = new HashMap<String, String>();
        params.put("postid", String.valueOf(mPostId));
        params.put("type", mPostType);
        params.put("txt", commentWords);
        params.put("commentid", String.valueOf(commentId)); // 0新品评 非0是对新品评的回复
        params.put("replyid", String.valueOf(replayId));
        
        // The stored user token is sent along with the text, so the request carries the current
        // login.
        params.put("usertoken", Config.getUserToken(this));
        params.put("pic", pic);
        // Utils.getParams packs the command name and parameters into the POST, and this activity
        // acts as both the success and the error listener.
        Command cmd = new Command("addComment", params);
        NetworkRequest.getInstance().post("http://app.example/NewApi", Utils.getParams(cmd),
                this, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_commit:
                submit();
                break;
            case R.id.iv_pic:
                // The picked image is uploaded by ImageUploadActivity, and the result comes back
                // through onUploadSuccess.
                pickImage();
                break;                
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideProgress();
        Utils.showToast(this, R.string.comment_fail);
    }

    @Override
    public void onResponse(String response) {
        hideProgress();
        if (TextUtils.isEmpty(response)) {
            Utils.showToast(this, R.string.comment_fail);
        } else {
            try {
                JSONObject object = new JSONObject(response);
                // If result is missing or is not an array, a JSONException is thrown, which the
                // catch below turns into the comment_fail toast.
                JSONArray JArray = object.getJSONArray("result");
                if (JArray != null && JArray.length() > 0) {
                    object = JArray.getJSONObject(0);

                    // code defaults to -1 when absent, so a reply without a code takes the failure
                    // branch and shows the server's msg.
                    int code = object.optInt("code", -1);
                    String rewardStr = object.optString("reward", "");
                    if (code == 0) {
                        if (!TextUtils.isEmpty(rewardStr)) {
                            final Gson gson = new GsonBuilder().create();
                            Reward reward = gson.fromJson(rewardStr,
                                    Reward.class);
                            // The reward toast appears only if something is worth showing. For
                            // example, coin 5, score 0 and an empty info take the second branch
                            // and show score +0 and coin +5 without an info line.
                            if (reward != null && (reward.coin != 0 || reward.score != 0
                                    || !TextUtils.isEmpty(reward.info))) {
                                if (!TextUtils.isEmpty(reward.info)) {
                                    MyToast.createToastConfig()
                                            .ToastShow(
                                                    this,
                                                    (ViewGroup) findViewById(R.id.toast_layout_root),
                                                    "积分+" + reward.score + "，金币+"
                                                            + reward.coin,
                                                    reward.info);
                                } else {
                                    MyToast.createToastConfig()
                                            .ToastShow(
                                                    this,
                                                    (ViewGroup) findViewById(R.id.toast_layout_root),
                                                    "积分+" + reward.score + "，金币+"
                                                            + reward.coin);
                                }
                            }
                        }
                        // The success toast, result code and finish run whenever code is 0,
                        // whether or not a reward was shown.
                        Utils.showToast(this, R.string.comment_success);
                        setResult(RESULT_REPLY);
                        finish();
                    } else {
                        String msg = object.optString("msg");
                        Utils.showToast(this, msg);
                    }
                } else {
                    Utils.showToast(this, R.string.comment_fail);
                }
            } catch (JSONException e) {
                Utils.showToast(this, R.string.comment_fail);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the activity from App's activity list, pairing with addActivity in onCreate.
        App.popActivityRemove(this);
    }

    @Override
    protected void setPreview(String url, String key) {

    }

    @Override
    protected void onUploadSuccess(String url) {
        // Two variants of the uploaded URL come from Utils.getImageUrl: variant 2 is sent as pic
        // on submit, and variant 1 is loaded into the preview.
        pic = Utils.getImageUrl(url,2);

        ImageLoader imageLoader = NetworkRequest.getInstance().getImageLoader();
 
        // Once an image exists, the preview is styled with a centre crop, 2-pixel padding and the
        // shape background.
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImageUrl(Utils.getImageUrl(url,1), imageLoader);
        iv.setPadding(2,2,2,2); 
        iv.setBackgroundResource(R.drawable.shape);
    }

    @Override
    protected void onUploadFail(String key) {

    }

    @Override
    protected void onUploadProgress(String key, double percent) {

    }
}
