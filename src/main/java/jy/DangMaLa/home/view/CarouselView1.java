/*
 * Builds a white 85dp strip of three equal-width entries, each an icon above a title, with a 1px
 * line along the bottom. Each entry carries its index as a tag, and onClick starts one of three
 * activities based on that tag. The first entry may also get a red circular badge showing today's
 * discount count from Config, which setNum can refresh later.
 */
package jy.DangMaLa.home.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.coupon.NewTodayCouponActivity;
import jy.DangMaLa.tab.SubjectActivity;
import jy.DangMaLa.tab.TabProductActivity;
import jy.DangMaLa.utils.Utils;

public class CarouselView1 extends RelativeLayout implements View.OnClickListener {

    /**
     * The badge is created only if the count was positive when the layout was built; otherwise it
     * stays null and setNum cannot add it later.
     */
    TextView label;

    public CarouselView1(Context context) {
        this(context, null);
    }

    public CarouselView1(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        setBackgroundColor(Color.WHITE);

        LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, dp2px(85));
        addView(getEntryLayout(context), lp1);

        // The 1px line is aligned to the parent's bottom, so it overlaps the bottom of the entry
        // row.
        LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        View view = new View(context);
        view.setBackgroundColor(0xffdfdfdf);
        addView(view, lp2);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // Unboxes the Integer tag set in getEntryLayout: 0 opens the coupon screen, 1 the subject
        // screen and 2 the product screen, and any other value does nothing.
        switch ((Integer) v.getTag()) {
            case 0:
                intent.setClass(getContext(), NewTodayCouponActivity.class);
                getContext().startActivity(intent);
                break;
            case 1:
                intent.setClass(getContext(), SubjectActivity.class);
                getContext().startActivity(intent);
                break;
            case 2:
                intent.setClass(getContext(), TabProductActivity.class);
                getContext().startActivity(intent);
                break;
            default:
                break;
        }
    }

    private LinearLayout getEntryLayout(Context context) {
        // These are parallel arrays indexed by i, and size comes from iconIds, so titleIds and
        // colors need at least as many entries.
        int[] iconIds = new int[]{R.drawable.ic_promotion, R.drawable.ic_brand, R.drawable.ic_fashion};
        int[] titleIds = new int[]{R.string.rank, R.string.brand, R.string.promotion};
        int[] colors = new int[]{0xff666666, 0xff666666, 0xff666666};
        final int size = iconIds.length;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // With weightSum equal to size and each weight 1, every entry gets an equal share of the
        // width, a third each here.
        layout.setWeightSum(size);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        for (int i = 0; i < size; i++) {
            RelativeLayout rl = new RelativeLayout(context);
            rl.setPadding(0, dp2px(8), 0, dp2px(8));
            rl.setBackgroundResource(R.drawable.hightlight_bkg);
            rl.setOnClickListener(this);
            // This index is what onClick switches on.
            rl.setTag(i);
            LayoutParams lpr = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lpr.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The generated id lets the title be placed BELOW the icon.
            int imageViewId = Utils.generateViewId();
            ImageView imageView = new ImageView(context);
            imageView.setId(imageViewId);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(iconIds[i]);
            rl.addView(imageView, lpr);
            LayoutParams lp1 = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp1.addRule(RelativeLayout.BELOW, imageViewId);
            TextView textView = Utils.generateTextView(context, titleIds[i], colors[i], 12.0F);
            textView.setPadding(0, dp2px(4), 0, 0);
            rl.addView(textView, lp1);

            // The badge goes only on the first entry, and only when Config returns a source whose
            // todayDiscount is above 0.
            if (i == 0 && Config.getBuySource(context) != null && Config.getBuySource(context).todayDiscount > 0) {
                LayoutParams lp3 = new LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // The badge is pinned to the entry's top-right corner, inset 20dp from the right
                // edge.
                lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp3.rightMargin = dp2px(20);

                label = Utils.generateTextView(context, R.string.is_hot, Color.WHITE, 12.0F);
                // Replaces the is_hot string with the count, for example 7 becomes "7".
                label.setText("" + Config.getBuySource(context).todayDiscount);
                label.setBackgroundResource(R.drawable.circle_background);
                label.setGravity(Gravity.CENTER);
                // The cast requires circle_background to resolve to a GradientDrawable; otherwise
                // it throws ClassCastException.
                GradientDrawable drawable = (GradientDrawable) label.getBackground();
                drawable.setColor(0xfff45b6b);

                rl.addView(label, lp3);
            }

            layout.addView(rl, lp);
        }
        return layout;
    }

    private int dp2px(int d) {
        return (int) (getResources().getDisplayMetrics().density * d + 0.5f);
    }

    /**
     * Updates only a badge that already exists; a missing config or a count of 0 or less leaves
     * the old text.
     */
    public void setNum(Context context) {
        if (label != null && Config.getBuySource(context) != null && Config.getBuySource(context).todayDiscount > 0) {
            label.setText("" + Config.getBuySource(context).todayDiscount);
        }
    }
}
