/*
 * Shows one discount passed in through intent extras and lets the user open its purchase link or
 * share it. NewsFragment fills the extras under the key constants declared here, and onCreate
 * reads them into the views. onClick opens the stored gourl in MyWebActivity, and the title-bar
 * share icon opens a ShareDialog. Analytics screen hits are sent on resume and when the user
 * leaves for the link.
 */
package jy.DangMaLa.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.ShareDialog;
import jy.DangMaLa.utils.NetworkRequest;
import com.android.volley.toolbox.ImageLoader;

/**
 一个优惠的详情界面
 */
public class CouponDetailActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Intent extra keys; callers must use these same names for onCreate to find the values.
     */
    public static final String ID="id";
    public static final String TITLE="title";
    public static final String PRICEX="pricex";
    public static final String PIC="pic";
    public static final String CONTENT="content";
    public static final String GOURL="gourl";
    public static final String SITE="site";
    /**
     * Kept as fields because the analytics label in onResume and the share dialog need them after
     * onCreate.
     */
    private String id,title,pic;
    private ShareDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_detail);
        setRightViewIcon(R.drawable.share);
        setTitle("优惠详情");
        id = getIntent().getStringExtra(ID);
        title = getIntent().getStringExtra(TITLE);
        String priceX = getIntent().getStringExtra(PRICEX);
        // Price and title are shown as one line joined by a space; the view keeps its layout text
        // when no title was passed.
        if(title != null){
            ((TextView)findViewById(R.id.tv_title)).setText(priceX+" "+title);
        }
        ImageView imageView = (ImageView) findViewById(R.id.image_view);
        pic = getIntent().getStringExtra(PIC);
        if (pic != null)
            NetworkRequest.getInstance().getImageLoader()
                    .get(pic, ImageLoader.getImageListener(imageView, R.drawable.normal,  R.drawable.normal));
        ((TextView)findViewById(R.id.tv_content)).setText(getIntent().getStringExtra(CONTENT));
        Button bton = (Button) findViewById(R.id.bton_web);
        // The button reads "去" + site + "购买", so the site extra names the shop in the label.
        bton.setText("去"+getIntent().getStringExtra(SITE)+"购买");
        bton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("优惠详情");
        mTracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(2,"Discount_"+id+"_"+title)
                .build());
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(CouponDetailActivity.this, MyWebActivity.class);
        intent.putExtra("url",getIntent().getStringExtra(GOURL));
        intent.putExtra("title","商品详情");
        startActivity(intent);
        mTracker.setScreenName("优惠点出");
        mTracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(2,"Discount_"+id+"_"+getIntent().getStringExtra(GOURL))
                .build());
    }

    @Override
    public void onRightViewClicked(View view) {
        super.onRightViewClicked(view);
        postShare();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("当妈啦")
                .setAction("点击分享菜单")
                .build());
    }
    private void postShare(){
        // The dialog is built once and reused while it exists and is hidden; otherwise a new one
        // is built.
        if(dialog != null && !dialog.isShowing()){
            dialog.show();
        }else {
            // Integer.parseInt throws if the id extra is missing or not a decimal integer, so
            // callers must pass a numeric string.
            dialog = new ShareDialog("share_discount", this, "母婴囤货优惠分享", title, "http://shop.example/discount/", Integer.parseInt(id), pic);
            dialog.show();
        }

    }
}
