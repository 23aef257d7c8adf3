/*
 * Shows the account page: name, avatar, counts, a birth-date based age or countdown and stock-up
 * progress for the stored user, or a zeroed signed-out view with the personal entries hidden.
 * initUserInfo picks between the two views, and OnlineUserInfo fills the signed-in one. Redraws
 * happen on first show, on EventBus login and user-info events, after logout and after the to-buy
 * list activity returns. onClick sends each tap to another screen, often gated on Config.isLogin.
 */
package jy.DangMaLa.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.WebViewActivity;
import jy.DangMaLa.account.BoughtClassActivity;
import jy.DangMaLa.account.FavoriteListActivity;
import jy.DangMaLa.account.InfoActivity;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.LoginStatusEvent;
import jy.DangMaLa.account.LogoutEvent;
import jy.DangMaLa.account.MyPostActivity;
import jy.DangMaLa.account.SettingsActivity;
import jy.DangMaLa.account.ToBuyActivity;
import jy.DangMaLa.account.UserInfo;
import jy.DangMaLa.account.UserInfoChangeEvent;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;

public class UserFragment extends BaseFragment implements View.OnClickListener{
	
	private TextView btn_logout;
	private TextView btn_edit_info;
	private CircleImageView mUserImageView;
	private TextView mNameText;
	private TextView mBuyCountText;
	private TextView mCommentCountText;
	private TextView mTipCountText;
	private TextView mAttentionNumText;

	private CircleProgressView mCircleProgressView;
	private TextView mTimeLeftText;
	private TextView mToBuyProgressText;
	private TextView mPostCountText;
	private LinearLayout ll_mylike;
	/**
	 * Ties the ToBuyActivity launch to onActivityResult; only this request together with result
	 * code 1111 triggers a redraw.
	 */
	private static final int REQUEST_CODE_CREATE_LIST = 2222;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the onEvent handlers receive events
		// for the whole fragment lifetime, not just while the view exists.
		EventBus.getDefault().register(this);
		mHideTitle = true;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_account;
	}

	@Override
	protected void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Caches every view that initUserInfo and OnlineUserInfo write into; these fields must be
		// set before either of them runs.
		mNameText = (TextView) mContentView.findViewById(R.id.username_text);
		mUserImageView = (CircleImageView) mContentView.findViewById(R.id.avatar_view);
		mUserImageView.setOnClickListener(this);
		
		mBuyCountText = (TextView) mContentView.findViewById(R.id.buy_count);
    	mCommentCountText = (TextView) mContentView.findViewById(R.id.comment_count_text);
    	mTipCountText = (TextView) mContentView.findViewById(R.id.tip_count_text);
		mAttentionNumText = (TextView) mContentView.findViewById(R.id.attention_num);
    	
    	mPostCountText = (TextView) mContentView.findViewById(R.id.post_entry);
    	mPostCountText.setOnClickListener(this);
    
        mCircleProgressView = (CircleProgressView) mContentView.findViewById(R.id.circle_progress_view);
        mToBuyProgressText = (TextView) mContentView.findViewById(R.id.to_buy_progress);
        mTimeLeftText = (TextView) mContentView.findViewById(R.id.time_left);

        mContentView.findViewById(R.id.btn_favorite).setOnClickListener(this);
        mContentView.findViewById(R.id.btn_edit_info).setOnClickListener(this);
        mContentView.findViewById(R.id.btn_feedback).setOnClickListener(this);
        mContentView.findViewById(R.id.btn_settings).setOnClickListener(this);
        mContentView.findViewById(R.id.btn_to_buy).setOnClickListener(this);
        mContentView.findViewById(R.id.btn_logout).setOnClickListener(this);
        // btn_edit_info and btn_logout are looked up again so their visibility can follow login
        // state; their clicks were already wired above.
        ll_mylike = (LinearLayout)mContentView.findViewById(R.id.ll_mylike);
        btn_edit_info = (TextView)mContentView.findViewById(R.id.btn_edit_info);
        btn_logout = (TextView)mContentView.findViewById(R.id.btn_logout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// First fill of the views; later redraws come through refreshUserInfo.
		initUserInfo();
	}

	/**
	 * A null stored UserInfo selects the signed-out view; anything else selects the signed-in one.
	 */
	private void initUserInfo() {
		UserInfo userInfo = Config.getUserInfo(getActivity());
		if (userInfo != null) {
			Utils.setAvatarView(getActivity(), mUserImageView, 99, userInfo.id);
			OnlineUserInfo(userInfo);
		} else {
			// Signed-out view: login prompt as name, generic avatar, zero counts and progress, and
			// the likes, edit and logout entries hidden.
			mNameText.setText(getString(R.string.login_text));
			Utils.setAvatarView(getActivity(), mUserImageView, 1, 0);
			mBuyCountText.setText(String.valueOf(0));
			mCommentCountText.setText(String.valueOf(0));
			mTipCountText.setText(String.valueOf(0));
			mAttentionNumText.setText(String.valueOf(0));
			mCircleProgressView.setPercent(0);
			mTimeLeftText.setText(R.string.nologin);;
			mToBuyProgressText.setText("囤货管理好轻松~");
			ll_mylike.setVisibility(View.GONE);
			btn_edit_info.setVisibility(View.GONE);
			btn_logout.setVisibility(View.GONE);
			return;
		}
	}
	//如果有用户信息，就进行Online显示
	private void OnlineUserInfo(UserInfo userInfo){
		mNameText.setText(userInfo.username);
		mBuyCountText.setText(String.valueOf(userInfo.buycount));
		mCommentCountText.setText(String.valueOf(userInfo.reviewcount));
		mTipCountText.setText(String.valueOf(userInfo.tipcount));
		mAttentionNumText.setText(String.valueOf(userInfo.follower));
		// The int cast drops any fraction, e.g. 45.8 is shown as 45.
		mCircleProgressView.setPercent((int) userInfo.percent);

		// 999999 shows the borndate_empty text, a negative value counts days already passed since
		// the birth date, and zero or more shows a countdown.
		int dayLeft = Utils.getDayLeft(userInfo.birthDay);
		if (dayLeft == 999999) {
			mTimeLeftText.setText(R.string.borndate_empty);
		} else if (dayLeft < 0) {
			// Splits elapsed days into years and 30-day months with integer division: 400 days
			// gives year 1 and month (400-365)/30 = 1, so the text reads 宝宝1岁1个月.
			dayLeft = 0 - dayLeft;
			int year = (int) Math.floor(dayLeft / 365);
			int month = (int) Math.floor((dayLeft - year * 365) / 30);
			String ageTemp = "宝宝";
			if (year > 0) {
				ageTemp = ageTemp + year + "岁";
			}

			if (month > 0) {
				ageTemp = ageTemp + month + "个月";
			}

			// Reached with no year or month added, i.e. under 30 days, so the day count is shown
			// instead, e.g. 20 days gives 宝宝20天.
			if (ageTemp == "宝宝") {
				ageTemp = ageTemp + dayLeft + "天";
			}

			mTimeLeftText.setText(ageTemp);
		} else {
			mTimeLeftText.setText(getString(R.string.time_left, dayLeft));
		}

		// babystate 1 shows an entry prompt instead of the stock-up percentage.
		if (userInfo.babystate == 1) {
			mToBuyProgressText.setText("点击进入囤货管家");
		} else {
			mToBuyProgressText.setText(getString(R.string.storage_progress,
					String.valueOf((int) userInfo.percent))
					+ "%");
		}

		mPostCountText.setText(getString(R.string.my_post,
				userInfo.tipcount));
		ll_mylike.setVisibility(View.VISIBLE);
		btn_edit_info.setVisibility(View.VISIBLE);
		btn_logout.setVisibility(View.VISIBLE);
	
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		Context context = getActivity();
		switch(v.getId()) {
			case R.id.avatar_view:
				// The avatar opens the profile screen when logged in, otherwise the login screen.
				intent.setClass(context, Config.isLogin(context) ? InfoActivity.class : LoginActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_favorite:
				if (Config.isLogin(context)) {
					intent.setClass(context, FavoriteListActivity.class);
					startActivity(intent);
				} else {
					Utils.showToast(context, getString(R.string.login_first));
				}			
				break;
			case R.id.btn_edit_info:
				if (Config.isLogin(context)) {
					intent.setClass(context, InfoActivity.class);
					startActivity(intent);
				} else {
					Utils.showToast(context, getString(R.string.login_first));
				}	
				break;
			case R.id.btn_feedback:
				intent.setClass(context, WebViewActivity.class);
				intent.putExtra("url", "http://app.example/Wap/feedback?action=add");
				startActivity(intent);
				break;
			case R.id.btn_settings:
				intent.setClass(context, SettingsActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_to_buy:
				// With no list created yet and babystate 0, ToBuyActivity starts for a result so
				// the page can redraw after the list is made; otherwise the bought-items screen
				// opens directly.
				if (Config.isLogin(context)) {
					UserInfo userInfo = Config.getUserInfo(context);
					if (userInfo.iscreate == 0 && userInfo.babystate == 0) {
						intent.setClass(context, ToBuyActivity.class);
						startActivityForResult(intent, REQUEST_CODE_CREATE_LIST);
					} else {
						intent.setClass(context, BoughtClassActivity.class);
						startActivity(intent);
					}
				} else {
					login();
				}
				break;
			case R.id.post_entry:
				if (Config.isLogin(context)) {
					intent.setClass(context, MyPostActivity.class);
					startActivity(intent);
				} else {
					Utils.showToast(context, getString(R.string.login_first));
				}
				break;
			case R.id.btn_logout:
				// Logout overwrites the stored token, user id and user info, notifies other
				// subscribers with LogoutEvent, then redraws from whatever Config now returns.
				Config.saveToken(context, "");
				Config.saveUserId(context, -1);
				Config.saveUserInfo(context, "");
				EventBus.getDefault().post(new LogoutEvent());
				refreshUserInfo();
				break;
             default:
				break;
		}
	}

	/**
	 * 登录
	 */
	private void login() {
		Utils.showToast(getActivity(), R.string.login_first);
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivity(intent);
	}

	private void refreshUserInfo() {
		initUserInfo();
	}

	/**
	 * Only an event that carries user info triggers a redraw; one with null info leaves the page
	 * as it is.
	 */
	public void onEvent(LoginStatusEvent event) {
		UserInfo userInfo = event.getUserInfo();
		if (userInfo != null) {
			refreshUserInfo();
		}
	}
	
	/**
	 * Reloads from Config rather than from the event, and loads the avatar without the cache so a
	 * changed picture is fetched again.
	 */
	public void onEvent(UserInfoChangeEvent event) {
		UserInfo userInfo = Config.getUserInfo(getActivity());
		if (userInfo != null) {

			Utils.setNoCacheAvatarView(getActivity(), mUserImageView, 99, userInfo.id);
			OnlineUserInfo(userInfo);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_CREATE_LIST && resultCode == 1111) {
			refreshUserInfo();
		}
	}

}
