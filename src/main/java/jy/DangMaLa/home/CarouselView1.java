/*
 * Builds a fixed row of four equal-width entry buttons, each an icon above a label, with a grey
 * divider line along the bottom. Each button carries its position as an Integer tag. The shared
 * click handler maps that tag to an activity to start. The third button also gets a red circular
 * badge showing the stored buy-source's todayDiscount when that value is positive. The check runs
 * once at construction, so the badge does not update later.
 */
package jy.DangMaLa.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.find.CategoryActivity;
import jy.DangMaLa.news.ComPriceActivity;
import jy.DangMaLa.tab.CouponActivity;
import jy.DangMaLa.tab.StockExperienceActivity;
import jy.DangMaLa.utils.Utils;

public class CarouselView1 extends RelativeLayout implements View.OnClickListener {

    public CarouselView1(Context context) {
        this(context, null);
    }

    public CarouselView1(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.WHITE);
        // The entry row is 85dp tall and fills the width.
        LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT,
                dp2px(85));
        addView(getEntryLayout(context), lp1);

        // The divider height is 1 raw pixel, not 1dp.
        LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        lp2.addRule(ALIGN_PARENT_BOTTOM);
        View view = new View(context);
        view.setBackgroundColor(0xffdfdfdf);
        addView(view, lp2);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // Tag 0 starts StockExperienceActivity, 1 ComPriceActivity, 2 CouponActivity and 3
        // CategoryActivity; any other tag starts nothing.
        switch ((Integer) v.getTag()) {
        case 0:
            intent.setClass(getContext(), StockExperienceActivity.class);
            getContext().startActivity(intent);
            break;
        case 1:
            intent.setClass(getContext(), ComPriceActivity.class);
            getContext().startActivity(intent);
            break;
        case 2:
            intent.setClass(getContext(), CouponActivity.class);
            getContext().startActivity(intent);
            break;
        case 3:
            intent.setClass(getContext(), CategoryActivity.class);
            getContext().startActivity(intent);
            break;
        }
    }

    private LinearLayout getEntryLayout(Context context) {
        // The three arrays are read with the same index, so they must keep equal length; the loop
        // count comes from iconIds.
        int[] iconIds = { R.drawable.ic_brand, R.drawable.ic_rank,
                R.drawable.ic_promotion, R.drawable.ic_fashion, };
        int[] titleIds = { R.string.brand, R.string.fashion_trend,
                R.string.rank, R.string.promotion };
        int[] colors = { 0xff666666, 0xff666666, 0xff666666, 0xff666666, };

        final int size = iconIds.length;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // The weight sum equals the button count and each button has weight 1, so each button
        // takes a quarter of the width.
        layout.setWeightSum(size);

        // One LayoutParams instance is shared by all buttons; width 0 lets the weight decide the
        // width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1;

        for (int i = 0; i < size; i++) {
            RelativeLayout rl = new RelativeLayout(context);
            rl.setPadding(0, dp2px(8), 0, dp2px(8));
            rl.setBackgroundResource(R.drawable.hightlight_bkg);
            rl.setOnClickListener(this);
            // The index tag is read back in onClick to pick the activity.
            rl.setTag(i);

            LayoutParams lpr = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lpr.addRule(CENTER_HORIZONTAL);
            // The generated id lets the label be placed BELOW the icon.
            int imageViewId = Utils.generateViewId();
            ImageView imageView = new ImageView(context);
            imageView.setId(imageViewId);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(iconIds[i]);
            rl.addView(imageView, lpr);

            LayoutParams lp1 = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp1.addRule(CENTER_HORIZONTAL);
            lp1.addRule(RelativeLayout.BELOW, imageViewId);
            TextView textView = Utils.generateTextView(context, titleIds[i],
                    colors[i], 12);
            textView.setPadding(0, dp2px(4), 0, 0);
            rl.addView(textView, lp1);
            
            // The badge is only for index 2; getBuySource is called again for each check and read,
            // and each call must return non-null.
            if(i==2 && Config.getBuySource(context)!=null && Config.getBuySource(context).todayDiscount>0){
                LayoutParams lp3 = new RelativeLayout.LayoutParams(-2, -2);
                lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp3.rightMargin=dp2px(10);
                TextView txtCountDiscount=Utils.generateTextView(context, R.string.is_hot, Color.WHITE, 12);
                // Replaces the placeholder string with the count; e.g. todayDiscount 5 shows "5".
                txtCountDiscount.setText(""+Config.getBuySource(context).todayDiscount);
                txtCountDiscount.setBackgroundResource(R.drawable.circle_background);
                txtCountDiscount.setGravity(Gravity.CENTER);
                // The cast requires circle_background to load as a GradientDrawable; setColor then
                // fills the circle red.
                GradientDrawable drawable =(GradientDrawable) txtCountDiscount.getBackground();
                drawable.setColor(0xfff45b6b);
                txtCountDiscount.setPadding(dp2px(3), dp2px(1), dp2px(3), dp2px(1));
                rl.addView(txtCountDiscount,lp3);
            }
            
            layout.addView(rl, lp);
        }
        return layout;
    }

    private int dp2px(int d) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return (int) (d * dm.density + 0.5f);
    }

}
