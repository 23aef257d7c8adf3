/*
 * Builds a horizontal bar of three equally wide tabs, inflated from a layout, and tracks which tab
 * is selected. Each tab is tagged with a prefix plus its index. A click parses the index back from
 * the tag, marks that tab selected and notifies the listener, but only when the index changes.
 * selectAt changes the selection without notifying, while onSelsct and clicks notify.
 */
package jy.DangMaLa.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jy.DangMaLa.R;
import jy.DangMaLa.home.OnTabClickedListener;

public class NavigationTabBar extends LinearLayout implements View.OnClickListener {

	/**
	 * Prefix for tab tags; selectAt looks tabs up by it, and onClick reads the index after the
	 * last colon.
	 */
	static final String TAB_TAG = "tabbar:";

	private static final int TAB_COUNT = 3;

	private OnTabClickedListener mListener;

	private int mTabIndex;
	/**
	 * Reassigned for every generated tab, so after init it refers to the last tab's count view.
	 */
	private TextView numText;

	public NavigationTabBar(Context context) {
		this(context, null);
	}

	public NavigationTabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// The weight sum equals the tab count, and each tab gets weight 1 with zero width, so the
		// three tabs share the width equally.
		setWeightSum(TAB_COUNT);
		setOrientation(LinearLayout.HORIZONTAL);

		
		setBackgroundResource(R.drawable.navigator_bkg);

		// Indexed by tab position, so each array needs TAB_COUNT entries in the same order.
		int[] icons = new int[] { R.drawable.tab_home, R.drawable.tab_bbs,
				R.drawable.tab_user };
		int[] titles = new int[] { R.string.home, R.string.expense, R.string.account };

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1;

		for (int i = 0; i < TAB_COUNT; i++) {
			View tabView = generateTab(i, context, icons[i], titles[i]);
			tabView.setTag(TAB_TAG + i);
			tabView.setOnClickListener(this);
			addView(tabView, lp);
		}

		selectAt(0);
	}

	private View generateTab(int i, Context context, int icon, int title) {
		View itemView = LayoutInflater.from(context).inflate(
				R.layout.home_tab, null);

		ImageView imageView = (ImageView) itemView
				.findViewById(R.id.iv_picture);

		TextView titl = (TextView) itemView.findViewById(R.id.tv_title);
		numText = (TextView) itemView.findViewById(R.id.tv_num);
		titl.setText(context.getString(title));
		imageView.setImageResource(icon);
		//所有标签都隐藏提醒个数
		if (i == 0 || i == 1 || i == 2) {
			numText.setVisibility(View.GONE);
		}
		return itemView;
	}

	/**
	 * A positive count is written as text; zero or less hides the view.
	 */
	public void setNum(int num) {
		if (num > 0) {
			numText.setText(num + "");
		} else {
			numText.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the tab at index ends up selected; an index outside 0..2 leaves every tab unselected
	 * but is still stored.
	 */
	public void selectAt(int index) {
		for (int i = 0; i < TAB_COUNT; i++) {
			View tabView = findViewWithTag(TAB_TAG + i);
			tabView.setSelected(index == i);
		}
		mTabIndex = index;
	}

	public void setOnTabSelectListener(OnTabClickedListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		// A tag of "tabbar:2" yields index 2; clicking the tab that is already current does
		// nothing.
		String tag = (String) v.getTag();
		int charIndex = tag.lastIndexOf(":");
		int index = Integer.parseInt(tag.substring(charIndex + 1));
		if (mTabIndex != index) {
			mTabIndex = index;
			selectAt(mTabIndex);
			if (mListener != null) {
				mListener.onTabSelected(mTabIndex);
			}
		}
	}

	/**
	 * Programmatic counterpart of onClick: it does nothing for the current index and otherwise
	 * selects and notifies.
	 */
	public void onSelsct(int index) {
		if (mTabIndex != index) {
			mTabIndex = index;
			selectAt(mTabIndex);
			if (mListener != null) {
				mListener.onTabSelected(mTabIndex);
			}
		}
	}

	/**
	 * Converts dp to pixels, rounding to the nearest pixel: 5 dp at density 1.5 gives 7.5 + 0.5,
	 * which is 8.
	 */
	private int dp2px(int d) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (d * scale + 0.5f);
	}

}
