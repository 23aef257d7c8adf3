/*
 * Lets the user compose a post from a title, an age tag, a scene tag and a series of text and
 * image blocks, then submit it. Text comes back from InfoEditActivity through onActivityResult,
 * and images arrive through the ImageUploadActivity callbacks. Each block is shown as a preview
 * view in the container and also appended to one HTML body in mBuilder. onCommitButtonClicked
 * checks the title and body, then sends them with the chosen tag ids as a manageTip add command.
 * onResponse closes the screen when the server's first result has code 0.
 */
package jy.DangMaLa.account;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jy.DangMaLa.Config;
import jy.DangMaLa.ImageUploadActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.find.OnTagSelectedListener;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostEditActivity extends ImageUploadActivity implements Response.Listener<String>,Response.ErrorListener,OnTagSelectedListener {
    
    /**
     * Serves both as the request code for InfoEditActivity and as the dialog type for the age tag.
     * The scene tag dialog uses this value plus one, and onTagSelected tells the two apart by it.
     */
    private static final int REQUEST_CODE_EDIT_TEXT = 0xE9;
    /**
     * Both tag ids stay 0 until a tag is picked, and 0 is what gets sent if the user never picks
     * one.
     */
    private int mSceneId;
    private int mAgeId;
    private LinearLayout mContainer;
    /**
     * Post body in send order. Each text block adds its text followed by "<split /><br>", and each
     * uploaded image adds an img tag. Nothing is ever removed from it.
     */
    private final StringBuilder mBuilder = new StringBuilder();
    private LinearLayout ll_insert;
    private View mLlinsert;
    private List<View> list=new ArrayList<View>();
    private List<View> listtext=new ArrayList<View>();
    private Map<Integer , List> map = new HashMap<Integer, List>();
    private int index=0;
    private int num= 0;
    private int k= 0;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_edit);
        setTitle(R.string.post_edit);
        mContainer = (LinearLayout)findViewById(R.id.container_view);
        ll_insert=(LinearLayout)findViewById(R.id.ll_insert);
        // The static insert bar gets tag 0; onTextButtonClicked reads this kind of tag from the
        // pressed button's parent.
        ll_insert.setTag(0);
    }
    
    public void onAgeTagClicked(View v) {
        TagEditDialog selectDialog = new TagEditDialog(this, REQUEST_CODE_EDIT_TEXT, this);
        selectDialog.showAsDropDown(findViewById(R.id.age_tag));
    }
    
    public void onSceneTagClicked(View v) {
        TagEditDialog selectDialog = new TagEditDialog(this, REQUEST_CODE_EDIT_TEXT + 1, this);
        selectDialog.showAsDropDown(findViewById(R.id.scene_tag));
    }

    @Override
    public void onTagSelected(int type, int id, String name) {
        // Any type other than the age code, including REQUEST_CODE_EDIT_TEXT + 1, is treated as
        // the scene tag.
        if (type == REQUEST_CODE_EDIT_TEXT) {
            mAgeId = id;
            ((TextView)findViewById(R.id.age_text)).setText(name);
        } else {           
            mSceneId = id;
            ((TextView)findViewById(R.id.scene_text)).setText(name);
        }
    }
    
    public void onCommitButtonClicked(View v) {
        String title = ((EditText)findViewById(R.id.edit_title)).getText().toString();
        // The title is checked before the body, so only one tip shows at a time. The body counts
        // as empty until at least one text block or uploaded image has been appended.
        if (TextUtils.isEmpty(title)) {
            Utils.showToast(this, R.string.title_input_tip);
        } else {
            String content = mBuilder.toString();
            if (TextUtils.isEmpty(content)) {
                Utils.showToast(this, R.string.content_empty_tip);
            } else {
                showProgress(getString(R.string.loading));
                Map<String, String> params = new HashMap<String, String>();
                params.put("title", title);
                params.put("tagid", String.valueOf(mSceneId));
                params.put("ageid", String.valueOf(mAgeId));
                params.put("txt", content);
                params.put("action", "add");
                params.put("proids", "");
                params.put("usertoken", Config.getUserToken(this));
                Command cmd = new Command("manageTip", params);
                Map<String, String> map = Utils.getParams(cmd);
                NetworkRequest.getInstance().post("http://app.example/NewApi", map, this, this);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideProgress();
        Utils.showToast(this, R.string.post_commit_fail);
    }

    @Override
    public void onResponse(String response) {
        hideProgress();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject json = new JSONObject(response);
                JSONArray array = json.getJSONArray("result");
                if (array != null && array.length() > 0) {
                    JSONObject result = array.getJSONObject(0);
                    int code = result.optInt("code", -1);
                    String msg = result.optString("msg", getString(R.string.post_commit_fail));
                    // Only code 0 counts as success, and a missing code defaults to -1. Otherwise
                    // the server's msg is shown, or the generic failure text when msg is absent.
                    if (code == 0) {
                        Utils.showToast(this, R.string.post_commit_success);
                        finish();
                    } else {
                        Utils.showToast(this, msg);
                    }
                } else {
                    Utils.showToast(this, R.string.post_commit_fail);
                }
            } catch (JSONException e) {
                Utils.showToast(this, R.string.post_commit_fail);
            }
        } else {
            Utils.showToast(this, R.string.post_commit_fail);
        }
    }
    
    @Override
    protected void onUploadProgress(String key, double percent) {
        
    }

    @Override
    protected void setPreview(String filePath,String key) {
        if (!TextUtils.isEmpty(filePath)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opts);
            // The preview fills the screen width minus 10dp on each side, and its height keeps the
            // image's aspect ratio, read from a bounds-only decode that allocates no bitmap.
            // Example: a 1080px-wide screen at 3x density gives dp2px(10) = 30 and a width of
            // 1020. A 2000x1500 image then gets height 765, and with padding the view is 825px
            // tall.
            int width = getResources().getDisplayMetrics().widthPixels - dp2px(10) * 2;
            int height = (int)(opts.outHeight * width * 1.0f / opts.outWidth);
            int padding = dp2px(10);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2 * padding + height);
            params.topMargin = padding;
            ImageView preview = new ImageView(this);
            preview.setBackgroundColor(Color.WHITE);
            preview.setPadding(padding, padding, padding, padding);
            Utils.setPreview(filePath, preview, width);
            mContainer.addView(preview, params);
        }
    }
    
    public void onTextButtonClicked(View v){
    	Intent intent = new Intent(this, InfoEditActivity.class);
    	
    	View l = (View) v.getParent();
    	// Records the tag of the insert bar that holds the pressed button.
    	index = (Integer) l.getTag();
    
        startActivityForResult(intent, REQUEST_CODE_EDIT_TEXT);
    }
    
    
    public void onImageButtonClicked(View v){
    	pickImage();
    }

    @Override
    protected void onUploadSuccess(String url) {
        // The img tag is appended when the upload finishes. Images therefore land in the body in
        // completion order, after whatever text had been added by that moment.
        if (!TextUtils.isEmpty(url)) {
            url = Utils.getImageUrl(url, 2);
            mBuilder.append(String.format("<img src=\"%s\" class=\"postimg\" />", url));
        }
    }

    @Override
    protected void onUploadFail(String key) {
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A block is added only for an InfoEditActivity result with its own result code and
        // non-empty text.
        if (requestCode == REQUEST_CODE_EDIT_TEXT && resultCode == InfoEditActivity.RESULT_CODE_EDIT_TEXT && data != null) {
            String text = data.getStringExtra("text");
            if (!TextUtils.isEmpty(text)) {
                int padding = dp2px(10);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = dp2px(10);
                TextView preview = Utils.generateTextView(this, text, getResources().getColor(R.color.main_text_color), 15);
                preview.setBackgroundResource(R.drawable.rect_bkg);
                preview.setPadding(padding, padding, padding, padding);
                
                // Each inserted block is an insert bar followed by its text view
                mLlinsert = getLayoutInflater().inflate(R.layout.activity_post_edit_insert, mContainer, false);
                // Tags the new insert bar with half the current child count plus one. With 2
                // children already present it gets 2, which matches its place when every block has
                // added two views.
                mLlinsert.setTag(mContainer.getChildCount()/2+1);
                mContainer.addView(mLlinsert);
                mContainer.addView(preview, params);
                
                mBuilder.append(text)
                
                .append("<split /><br>");
            }
        }
    }
}
