/*
 * Wraps every subclass layout in a vertical tree that setContentView builds, and keeps the title
 * text so later title changes reach it. It also gives helpers for the bar's right view, a reused
 * progress dialog, the loading/error view, a device report whose reply is ignored, and share
 * content. The title, right-view and loading helpers look up views made in setContentView, so they
 * do nothing useful before that call. onDestroy dismisses the dialog.
 */
package jy.DangMaLa;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.account.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;

/**
 * Every screen's base: the layout goes below a title bar (base_title_layout: left_view, title_text,
 * right_view) with a loading/error view (loading_view) over it. The bar's two sides call
 * onLeftViewClicked and onRightViewClicked.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Set in onCreate, so it is null until super.onCreate has run.
     */
    public Tracker mTracker;

    /**
     * Made when the field is initialised, one per activity; setShareContent fills it for the next
     * share.
     */
    protected UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    /**
     * Read by setContentView(int): the layout then shows without the title bar.
     */
    protected boolean mHideTitle;

    /**
     * Found by setContentView; null when no view with id title_text exists.
     */
    private TextView mTitleView;

    private View mLoadingView;

    /**
     * Made on the first showProgress and reused after that.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be App; any other class throws
        // ClassCastException.
        mTracker = ((App) getApplication()).getDefaultTracker();
    }

    @Override
    public void setContentView(int layoutResID) {
        // A subclass hides the bar by setting mHideTitle before it calls this.
        setContentView(layoutResID, mHideTitle);
    }

    public void setContentView(int layoutResID, boolean hideTitle) {
        // Stored so that a later setContentView(int) keeps the same choice.
        mHideTitle = hideTitle;
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (!hideTitle) {
            // Inflated against root but not attached, so that its layout params are read as
            // LinearLayout params before addView.
            root.addView(inflater.inflate(R.layout.base_title_layout, root, false));
        }

        FrameLayout content = new FrameLayout(this);
        // Attached directly, so the layout's views become children of the FrameLayout.
        inflater.inflate(layoutResID, content, true);
        mLoadingView = inflater.inflate(R.layout.loading_view, content, false);
        mLoadingView.setVisibility(View.GONE);
        // Added last, so it is drawn above the layout's views while it is visible.
        content.addView(mLoadingView);
        // Height 0 with weight 1 makes the content fill whatever height the title bar leaves.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // findViewById can find the new views only after the tree is set on the window.
        super.setContentView(root);
        // The bar's title, or one that the layout itself holds when the bar is hidden.
        mTitleView = (TextView) findViewById(R.id.title_text);
        // Only the bar's own title is filled from getTitle(); a title_text inside the layout keeps
        // its text while the bar is hidden.
        if (mTitleView != null && !hideTitle) {
            mTitleView.setText(getTitle());
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Fires on setTitle, and it also updates a title_text in the layout when the bar is
        // hidden.
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public void setRightViewText(String text) {
        // right_view must be a RelativeLayout; it is absent, and the call does nothing, when the
        // bar is hidden.
        RelativeLayout rightView = (RelativeLayout) findViewById(R.id.right_view);
        if (rightView != null) {
            // Clearing first lets repeated calls, and the text and icon setters, replace each
            // other instead of stacking.
            rightView.removeAllViews();
            TextView textView = Utils.generateTextView(this, text, Color.WHITE, 15);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            rightView.addView(textView, lp);
        }
    }

    public void setRightViewText(int resId) {
        setRightViewText(getString(resId));
    }

    public void setRightViewIcon(int resId) {
        RelativeLayout rightView = (RelativeLayout) findViewById(R.id.right_view);
        if (rightView != null) {
            rightView.removeAllViews();
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(resId);
            // A 24dp square icon, centred in the right view.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dp2px(24), dp2px(24));
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            rightView.addView(imageView, lp);
        }
    }

    public void onLeftViewClicked(View v) {
        finish();
    }

    /**
     * Does nothing here; screens with a right action override it.
     */
    public void onRightViewClicked(View v) {
    }

    public void showProgress() {
        showProgress(getString(R.string.loading));
    }

    public void showProgress(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
        }
        // The message is updated even when the dialog is already showing, so one dialog can show
        // changing text.
        mProgressDialog.setMessage(message);
        // Not shown once the activity is finishing, since its window is going away.
        if (!mProgressDialog.isShowing() && !isFinishing()) {
            mProgressDialog.show();
        }
    }

    public void hideProgress() {
        // Does nothing when no dialog has been made or it is already gone, so onDestroy can always
        // call it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Covers the content (not the title bar) until the first page has come.
     */
    public void showLoadingView() {
        // mLoadingView is null before setContentView, and the static helper then does nothing.
        showLoadingView(mLoadingView, false);
    }

    public void hideLoadingView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the loading view into the network error notice.
     */
    public void setError() {
        showLoadingView(mLoadingView, true);
    }

    /**
     * Shows a loading view (BaseActivity's or BaseFragment's) with its progress bar, or as the error notice.
     */
    static void showLoadingView(View loadingView, boolean error) {
        if (loadingView != null) {
            // Both children are set each time, so the view can switch between loading and error in
            // either direction.
            loadingView.findViewById(R.id.progress_bar).setVisibility(error ? View.GONE : View.VISIBLE);
            loadingView.findViewById(R.id.tv_empty_tip).setVisibility(error ? View.VISIBLE : View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public int dp2px(int dp) {
        return Utils.dp2px(this, dp);
    }

    /**
     * Tells the server which device the signed-in user is on. The reply is not read.
     */
    public void requestSendDeviceLog() {
        // The params are wrapped as one "sendDeviceLog" Command and turned into the request's form
        // fields by Utils.getParams.
        Map<String, String> params = new HashMap<String, String>();
        params.put("usertoken", Config.getUserToken(this));
        params.put("deviceid", Utils.getDeviceid(this));
        params.put("channelid", Config.getPushChannelId(this));
        params.put("version", Utils.getVersionName(this));
        params.put("platform", "android");
        Command cmd = new Command("sendDeviceLog", params);
        NetworkRequest.getInstance().post("http://app.example/NewApi", Utils.getParams(cmd),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
    }

    /**
     * What the next share sends: title, text, the page it links to and its picture.
     */
    public void setShareContent(String title, String content, String url, String imageUrl) {
        mController.setShareTitle(title);
        mController.setShareContent(content);
        mController.setTargetUrl(url);
        // With an empty or null image URL, setShareImage is not called, so the controller's image
        // is left as it was.
        if (!TextUtils.isEmpty(imageUrl)) {
            mController.setShareImage(imageUrl);
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy, while the window it belongs to still
        // exists.
        hideProgress();
        super.onDestroy();
    }
}
