/*
 * Builds a white 75dp strip of two entries inflated from home_item, split by a 1dp divider, with a
 * 1px line along the bottom. Clicks are routed by view id to the coupon screen or the subject
 * screen. The first entry shows today's discount count from Config, and setNum can refresh it
 * later.
 */
package jy.DangMaLa.home.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.coupon.NewTodayCouponActivity;
import jy.DangMaLa.tab.SubjectActivity;

public class CarouselView2 extends RelativeLayout implements View.OnClickListener {

	/**
	 * Count view of the first entry, assigned in getEntryLayout during construction before setNum
	 * first runs.
	 */
	TextView tv_num;

	public CarouselView2(Context context) {
		this(context, null);
	}

	public CarouselView2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CarouselView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void init(Context context) {

		setBackgroundColor(Color.WHITE);

		LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, dp2px(75));
		addView(getEntryLayout(context), lp1);

		LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		View view = new View(context);
		view.setBackgroundColor(0xffdfdfdf);
		addView(view, lp2);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// These ids are the ones assigned to the two inflated entries in getEntryLayout.
		switch (v.getId()) {
		case R.id.itemView:
			intent.setClass(getContext(), NewTodayCouponActivity.class);
			getContext().startActivity(intent);
			break;
		case R.id.itemSecondView:
			intent.setClass(getContext(), SubjectActivity.class);
			getContext().startActivity(intent);
			break;
		default:
			break;
		}
	}

	private LinearLayout getEntryLayout(Context context) {
		int size = 2;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		// The two weight-1 entries split whatever width is left after the fixed 1dp divider.
		layout.setWeightSum(size);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		// Inflated without a parent, so the entry's size comes from lp when it is added.
		View itemView = LayoutInflater.from(context).inflate(R.layout.home_item, null);
		ImageView iv_picture = (ImageView) itemView.findViewById(R.id.iv_picture);
		TextView tv_title = (TextView) itemView.findViewById(R.id.tv_title);
		TextView tv_secondtitle = (TextView) itemView.findViewById(R.id.tv_secondtitle);
		iv_picture.setBackgroundResource(R.drawable.ic_promotion);
		tv_title.setText("今日特惠");
		tv_secondtitle.setText("全网优惠精选");
		tv_num = (TextView) itemView.findViewById(R.id.tv_num);
		// Must follow the lookup of tv_num. If the count is missing or not positive, the layout's
		// default text stays.
		setNum(context);
		itemView.setId(R.id.itemView);
		itemView.setBackgroundResource(R.drawable.hightlight_bkg);
		itemView.setOnClickListener(this);
		layout.addView(itemView, lp);

		View view = new View(context);
		LayoutParams lp2 = new LayoutParams(dp2px(1), LayoutParams.MATCH_PARENT);
		view.setBackgroundColor(0xffdfdfdf);
		layout.addView(view, lp2);

		View itemSecondView = LayoutInflater.from(context).inflate(R.layout.home_item, null);
		ImageView picture = (ImageView) itemSecondView.findViewById(R.id.iv_picture);
		TextView title = (TextView) itemSecondView.findViewById(R.id.tv_title);
		TextView secondtitle = (TextView) itemSecondView.findViewById(R.id.tv_secondtitle);
		TextView num = (TextView) itemSecondView.findViewById(R.id.tv_num);
		// The second entry never shows a count.
		num.setVisibility(GONE);
		picture.setBackgroundResource(R.drawable.ic_brand);
		title.setText("囤货指南");
		secondtitle.setText("购物经验大全");
		itemSecondView.setId(R.id.itemSecondView);
		itemSecondView.setBackgroundResource(R.drawable.hightlight_bkg);
		itemSecondView.setOnClickListener(this);
		layout.addView(itemSecondView, lp);
		return layout;
	}

	private int dp2px(int d) {
		return (int) (getResources().getDisplayMetrics().density * d + 0.5f);
	}

	/**
	 * Reads Config on each call and writes only a positive count; otherwise the text is left
	 * unchanged.
	 */
	public void setNum(Context context) {
		if (Config.getBuySource(context) != null && Config.getBuySource(context).todayDiscount > 0) {
			tv_num.setText("" + Config.getBuySource(context).todayDiscount);
		}
	}
}
