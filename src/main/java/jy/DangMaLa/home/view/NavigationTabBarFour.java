/*
 * Builds a four-tab bottom bar in code, each tab an icon centred above a label, and reports tab
 * choices to a listener. Tabs are tagged "tabbar:" plus their index. A user click parses that
 * index and, only when it differs from the current one, selects the tab and passes an empty
 * string. onClick(int) selects and notifies even for the current tab and passes "key", so the
 * listener gets a different string for each path.
 */
package jy.DangMaLa.home.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jy.DangMaLa.R;
import jy.DangMaLa.home.MainActivity;
import jy.DangMaLa.home.OnMainTabClickedListener;
import jy.DangMaLa.utils.Utils;

/**
 * @desc 底部导航栏(带产品页面)
 * 
 */
public class NavigationTabBarFour extends LinearLayout implements
		View.OnClickListener {

	static final String TAB_TAG = "tabbar:";

	private static final int TAB_COUNT = 4;

	private OnMainTabClickedListener mListener;

	private int mTabIndex;

	public NavigationTabBarFour(Context context) {
		this(context, null);
	}

	public NavigationTabBarFour(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// A weight sum equal to the tab count, with weight 1 and zero width per tab, gives four
		// equal columns.
		setWeightSum(TAB_COUNT);
		setOrientation(LinearLayout.HORIZONTAL);

		setBackgroundResource(R.drawable.navigator_bkg);

		// Icons and titles pair up by position, so both arrays need TAB_COUNT entries in the same
		// order.
		int[] icons = new int[] { R.drawable.tab_home, R.drawable.tab_bbs,
				R.drawable.tab_product, R.drawable.tab_user };
		int[] titles = new int[] { R.string.home, R.string.expense,
				R.string.subject, R.string.account };

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1;

		for (int i = 0; i < TAB_COUNT; i++) {
			RelativeLayout tabView = generateTab(context, icons[i], titles[i]);
			tabView.setTag(TAB_TAG + i);
			tabView.setOnClickListener(this);
			addView(tabView, lp);
		}

		// Starts with the first tab selected, without calling the listener.
		selectAt(0);
	}

	private RelativeLayout generateTab(Context context, int icon, int title) {
		RelativeLayout tabView = new RelativeLayout(context);
		tabView.setPadding(0, dp2px(6), 0, 0);

		// The icon needs an id so the label's BELOW rule can place it under the icon.
		int id = Utils.generateViewId();

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dp2px(25), dp2px(20));
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ImageView imageView = new ImageView(context);
		imageView.setId(id);
		imageView.setImageResource(icon);
		tabView.addView(imageView, lp);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp1.addRule(RelativeLayout.BELOW, id);
		lp1.topMargin = dp2px(2);

		TextView textView = Utils.generateTextView(context, title,
				Color.WHITE, 12);
		// The color state list makes the label colour follow the selected state that selectAt sets
		// on the tab.
		textView.setTextColor(getResources().getColorStateList(
				R.color.tab_text_color));
		tabView.addView(textView, lp1);

		return tabView;
	}

	/**
	 * Marks only the tab at index as selected and stores the index; the listener is not called.
	 */
	public void selectAt(int index) {
		for (int i = 0; i < TAB_COUNT; i++) {
			View tabView = findViewWithTag(TAB_TAG + i);
			tabView.setSelected(index == i);
		}
		mTabIndex = index;
	}

	public void setOnTabSelectListener(MainActivity listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		// A tag of "tabbar:3" yields index 3; clicking the current tab does nothing.
		String tag = (String) v.getTag();
		int charIndex = tag.lastIndexOf(":");
		int index = Integer.parseInt(tag.substring(charIndex + 1));
		if (mTabIndex != index) {
			mTabIndex = index;
			selectAt(mTabIndex);
			if (mListener != null) {
				mListener.onTabSelected(mTabIndex, "");
			}
		}
	}
	
	/**
	 * Unlike a user click, this selects and notifies even when index is already current, and
	 * passes "key" instead of an empty string.
	 */
	public void onClick(int index) {
		selectAt(index);
		if (mListener != null) {
			mListener.onTabSelected(index, "key");
		}
	}

	/**
	 * Converts dp to pixels, rounded to the nearest pixel: the 25 dp icon width at density 1.5
	 * gives 37.5 + 0.5, which is 38.
	 */
	private int dp2px(int d) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (d * scale + 0.5f);
	}

}
