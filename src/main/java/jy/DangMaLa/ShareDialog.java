/*
 * A bottom-anchored, screen-wide dialog offering four share targets through the Umeng social
 * service. A tap sets the share content on the owning activity, which must be a BaseActivity, with
 * a link built from url, in and a per-target "from" query. The dialog then dismisses itself, posts
 * the share and sends a Google Analytics event. When the share listener reports code 200, a
 * "share" action is logged to the server.
 */
package jy.DangMaLa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.account.Command;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ShareDialog extends Dialog implements View.OnClickListener {

    private Activity mActivity;

    private WindowManager.LayoutParams layoutParams;

    private DisplayMetrics dm;

    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    /**
     * Appended directly after url in every share link, and placed between type and title in the
     * logged data.
     */
    private int in;

    private String url;
    private String src;
    private String title;
    private String content;
    private String type;

    private Tracker mTracker;
    public ShareDialog(String type,Activity context, String title, String content, String url, int in, String src) {
        super(context, R.style.dialog);
        mActivity = context;
        this.content = content;
        this.title = title;
        this.in = in;
        this.url = url;
        this.src = src;
        this.type = type;
        setContentView(R.layout.custom_board);
        setCanceledOnTouchOutside(true);
        // The window attributes are edited (bottom gravity, full display width, opaque) and then
        // written back with setAttributes; until that call the edits do not reach the window.
        layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 设置窗口的大小及透明度
        layoutParams.width = dm.widthPixels;
        layoutParams.alpha = 1.0f;// 改变透明度
        getWindow().setAttributes(layoutParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        initView(context);

        // The application object must be App, or this cast throws ClassCastException.
        App application = (App) mActivity.getApplication();
        mTracker = application.getDefaultTracker();
    }

    private void initView(Context context) {
        findViewById(R.id.sina).setOnClickListener(this);
        findViewById(R.id.wechat_circle).setOnClickListener(this);
        findViewById(R.id.wechat).setOnClickListener(this);
        findViewById(R.id.qzone).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // Each target builds the link as url + in + "?from=..." with no separator; for example,
        // url "base/" and in 12 give "base/12?from=weibo_share" for the first button.
        // setShareContent runs before performShare, so the content is in place before postShare is
        // called.
        switch (id) {
            case R.id.sina:
                ((BaseActivity) mActivity).setShareContent(title, content, url + in + "?from=weibo_share", src);
                performShare(SHARE_MEDIA.SINA);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("当妈啦").setAction("分享到微博").build());
                break;
            case R.id.wechat_circle:
                ((BaseActivity) mActivity).setShareContent(title, content, url + in + "?from=pengyou_share", src);
                performShare(SHARE_MEDIA.WEIXIN_CIRCLE);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("当妈啦").setAction("分享到朋友圈").build());
                break;

            case R.id.wechat:
                ((BaseActivity) mActivity).setShareContent(title, content, url + in + "?from=weixin_share", src);
                performShare(SHARE_MEDIA.WEIXIN);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("当妈啦").setAction("分享到微信").build());
                break;

            case R.id.qzone:
                ((BaseActivity) mActivity).setShareContent(title, content, url + in + "?from=qq_share", src);
                performShare(SHARE_MEDIA.QQ);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("当妈啦").setAction("分享到QQ").build());
                break;
            default:
                break;
        }
    }

    private void performShare(SHARE_MEDIA platform) {
        // Dismissed before posting, so the dialog is gone whatever the share result.
        dismiss();
        mController.postShare(mActivity, platform, new SocializeListeners.SnsPostListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                platform.toString();
                // Only eCode 200 triggers the server log; every other code is ignored.
                if (eCode == 200) {
                    sendActionLog();
                }
            }

        });
    }
    /**
     * Sends "share" with data type_in_title; for example, type "topic", in 12 and title "Hi" give
     * "topic_12_Hi". A user id of -1 becomes 0, and the response and error are both ignored.
     */
    public void sendActionLog(){
        int id=0;
        if(Config.getUserId(mActivity)!=-1){
            id = Config.getUserId(mActivity);
        }
        Map<String,String> params = new HashMap<String,String>();
        params.put("action", "share");//非空
        params.put("userid",String.valueOf(id));//非空
        params.put("deviceid", Utils.getDeviceid(mActivity));
        params.put("data", type+"_"+in+"_"+title);
        params.put("platform", "android");
        Command cmd = new Command("sendActionLog",params);
        NetworkRequest.getInstance().post("http://app.example/NewApi",
                Utils.getParams(cmd), new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
    }
}
