/*
 * Shows a full-width share sheet pinned to the bottom of the screen, with four platform buttons. A
 * tap builds a link tagged with the chosen platform, hands the title, content, link and src to the
 * hosting BaseActivity, then dismisses the dialog and posts through the Umeng social service. It
 * then sends an analytics event. setContentView must run before initView, because the buttons are
 * looked up in that layout. The host activity must be a BaseActivity and its application an App,
 * or the casts throw.
 */
package jy.DangMaLa.share;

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

import jy.DangMaLa.App;
import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;

public class ShareDialog extends Dialog implements android.view.View.OnClickListener {

    /**
     * Obtained from the factory under a fixed descriptor string; performShare posts every share
     * through this one instance.
     */
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
    private Activity mActivity;
    private DisplayMetrics dm;
    private WindowManager.LayoutParams layoutParams;
    private int shareId;
    private String url;
    private String content;
    private String title;
    private String src;
    private Tracker mTracker;

    public ShareDialog(Activity context, String content, String title, String url, int shareId, String src) {
        super(context, R.style.dialog);
        this.mActivity = context;
        this.content = content;
        this.title = title;
        this.shareId = shareId;
        this.url = url;
        this.src = src;
        setContentView(R.layout.custom_board);
        setCanceledOnTouchOutside(true);
        // The attributes are edited in place and then written back with setAttributes, so the
        // gravity and width changes take effect.
        layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Sets the width to the display's full pixel width, for example 1080 on a 1080-pixel-wide
        // screen.
        layoutParams.width = dm.widthPixels;
        layoutParams.alpha = 1.0F;
        getWindow().setAttributes(layoutParams);
        getWindow().addFlags(2);
        initView(context);
        // Throws a ClassCastException if the application class is not App.
        App application = (App)mActivity.getApplication();
        mTracker = application.getDefaultTracker();
    }

    private void initView(Context context) {
        findViewById(R.id.sina).setOnClickListener(this);
        findViewById(R.id.wechat_circle).setOnClickListener(this);
        findViewById(R.id.wechat).setOnClickListener(this);
        findViewById(R.id.qzone).setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        // Ids other than the four buttons do nothing.
        default:
            return;
        case R.id.sina:
            ((BaseActivity)mActivity).setShareContent(title, content, url + shareId + "?from=weibo_share", src);
            performShare(SHARE_MEDIA.SINA);
            mTracker.send(new HitBuilders.EventBuilder()
            .setCategory("当妈啦")
            .setAction("分享到微博")
            .build());
            return;
        case R.id.wechat_circle:
            ((BaseActivity)mActivity).setShareContent(title, content, url + shareId + "?from=pengyou_share", src);
            performShare(SHARE_MEDIA.WEIXIN_CIRCLE);
            mTracker.send(new HitBuilders.EventBuilder()
            .setCategory("当妈啦")
            .setAction("分享到朋友圈")
            .build());
            return;
        case R.id.wechat:
            ((BaseActivity)mActivity).setShareContent(title, content, url + shareId + "?from=weixin_share", src);
            performShare(SHARE_MEDIA.WEIXIN);
            mTracker.send(new HitBuilders.EventBuilder()
            .setCategory("当妈啦")
            .setAction("分享到微信")
            .build());
            return;
        case R.id.qzone:
            ((BaseActivity)mActivity).setShareContent(title, content, url + shareId + "?from=qq_share", src);
            performShare(SHARE_MEDIA.QQ);
            mTracker.send(new HitBuilders.EventBuilder()
            .setCategory("当妈啦")
            .setAction("分享到QQ")
            .build());
            // Has the same effect as the returns in the other cases.
            break;
        }
    }

    /**
     * Closes the dialog first, then starts the post. Both listener callbacks are empty, so success
     * or failure is never reported. The caller sends its tracker event after this call returns,
     * whatever the outcome.
     */
    private void performShare(SHARE_MEDIA platform) {
        dismiss();
        mController.postShare(mActivity, platform,
                new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode,
                    SocializeEntity entity) {
            }
        });
    }
}
