/*
 * Fragment form of the product library screen, adding keyword search and a way to rebuild the hot
 * reviews list. Pressing Enter in the keyword box opens ProductListExperienceActivity with the
 * trimmed text, and a "key" argument focuses the box and raises the keyboard at start. The
 * category grid and a HotReviewsView are built once the activity exists. The reviews view is
 * rebuilt on a huan click, and also, after a time check on values kept by Config, when the
 * fragment is shown again or resumed; hiding or pausing stores the current time.
 */
package jy.DangMaLa.tab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.find.CategoryGridLayout;
import jy.DangMaLa.find.HotCategoryGroup;
import jy.DangMaLa.product.ProductListExperienceActivity;

public class TabProductFragment extends BaseFragment implements
		android.view.View.OnClickListener {

	/**
	 * Launch argument; only the value "key" has an effect, in initView.
	 */
	private String key;

	private CategoryGridLayout mCategoryTagsView;
	private LinearLayout mContainer;
	private EditText metkeyword;

	private String searchString = "";// 输入搜索字符串

	private LinearLayout huan;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			key = bundle.getString("key");
		}

	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_tabproduct;
	}

	@Override
	protected void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContainer = (LinearLayout) mContentView
				.findViewById(R.id.container_view);
		mCategoryTagsView = (CategoryGridLayout) mContentView
				.findViewById(R.id.category_tags_view);

		metkeyword = (EditText) mContentView.findViewById(R.id.et_keyword);
		metkeyword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down half of Enter is handled. Enter is consumed even when the
				// trimmed text is empty, in which case nothing opens.
				if ((KeyEvent.KEYCODE_ENTER == keyCode)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					searchString = metkeyword.getText().toString().trim();
					if ((!TextUtils.isEmpty(searchString))) {
						// 隐藏软键盘
						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(metkeyword.getWindowToken(), 0);

						// 打开搜索结果页
						Bundle bundle = new Bundle();
						bundle.putString("searchkey", searchString);
						Intent intent = new Intent(getActivity(),
								ProductListExperienceActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}

					return true;
				}
				return false;
			}
		});
		if ("key".equals(key)) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is toggled only if the input method manager reports itself active; the
			// box takes focus first so typing goes to it.
			if (imm.isActive()) {
				metkeyword.requestFocus();
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		huan = (LinearLayout) mContentView.findViewById(R.id.huan);

		huan.setOnClickListener(this);

		setTitle("产品库");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs once the host activity is created, so the getActivity() used by Config and
		// HotReviewsView is non-null.
		setupView();
	}

	private void setupView() {

		ArrayList<HotCategoryGroup> hotCategoryTagList = Config
				.getHotCategoryList(getActivity());

		if (hotCategoryTagList != null && hotCategoryTagList.size() > 0) {
			mCategoryTagsView.setupView(hotCategoryTagList);
		}

		appendHotReviewsView();
	}

	/**
	 * 添加热门评测列表
	 */
	private void appendHotReviewsView() {

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		HotReviewsView reviewsView = new HotReviewsView(getActivity());
		mContainer.addView(reviewsView, lp);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Show and hide transactions call this in place of onPause and onResume, so the pause time
		// is saved here as well.
		if (hidden) {
			Config.saveTabProductPauseTime(getActivity(),
					System.currentTimeMillis());
		} else {
			// FIFTH_MIN is 900,000 ms. When both checks pass, the hot reviews list is rebuilt
			// from scratch.
			if (Config.getTabProductTime(getActivity()) > Config.FIFTH_MIN
					&& System.currentTimeMillis() > Config
							.getTabProductTime(getActivity())) {
				mContainer.removeAllViews();
				appendHotReviewsView();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Same check as in onHiddenChanged; this path covers coming back from another activity,
		// which does not call onHiddenChanged.
		if (Config.getTabProductTime(getActivity()) > Config.FIFTH_MIN
				&& System.currentTimeMillis() > Config
						.getTabProductTime(getActivity())) {
			mContainer.removeAllViews();
			appendHotReviewsView();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Config.saveTabProductPauseTime(getActivity(),
				System.currentTimeMillis());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Config.saveHomePauseTime(getActivity(), 0);
	}

	@Override
	public void onClick(View v) {
		// Clearing first leaves exactly one HotReviewsView in the container after each tap instead
		// of stacking them.
		mContainer.removeAllViews();
		appendHotReviewsView();
	}
}
