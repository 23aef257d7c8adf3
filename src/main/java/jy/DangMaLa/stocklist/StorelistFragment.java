/*
 * Shows a profile tab that is either a not-logged-in guide or the logged-in user's header (avatar,
 * name, level, baby age or countdown, score, coin) above a three-page ViewPager. onActivityCreated
 * picks the layout from login state stored in Config. After that, EventBus events for login,
 * logout, user-info change, drag touch mode and title toggling switch or update the layout.
 * onPause stores a timestamp in Config, and onResume uses it to decide whether to re-fetch user
 * info, which is written back to Config and redrawn. Bus registration lasts from onCreate to
 * onDestroy.
 */
package jy.DangMaLa.stocklist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.Config;
import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.account.Command;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.LoginStatusEvent;
import jy.DangMaLa.account.LogoutEvent;
import jy.DangMaLa.account.SettingsActivity;
import jy.DangMaLa.account.UserInfo;
import jy.DangMaLa.account.UserInfoChangeEvent;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.stocklist.view.GuideView;
import jy.DangMaLa.stocklist.view.ViewPagerTab;
import jy.DangMaLa.utils.NetworkRequest;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;
import jy.DangMaLa.view.DragTopLayout;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorelistFragment extends BaseFragment implements View.OnClickListener {
	private Context mContext;
	private ViewPagerTab mTabViewPager;
	private TextView mTab1, mTab2, mTab3, mTitle, mUserName, mUserInfo, mScore, mCoin, mLeaveName;
	private ViewPager mViewPager;
	/**
	 * Built once in initView and re-added by loadView as the tab strip's only child; width 0 with
	 * weight 1 gives it the strip's whole share of horizontal space.
	 */
	private ImageView childView;
	private CircleImageView mImageView;
	private LinearLayout ll_container,ll_notLogin;
	private FrameLayout fl_container;
	/**
	 * Created in initView; loadEmptyView attaches it to fl_container and loadView detaches it from
	 * whatever parent it has.
	 */
	private GuideView mGuideView;
	private jy.DangMaLa.account.UserInfo userInfo;
	private DragTopLayout dragLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The onEvent methods below are the subscribers, matched by their parameter type
		// (LoginStatusEvent, LogoutEvent, UserInfoChangeEvent, Boolean, Integer).
		EventBus.getDefault().register(this);
		mContext = getActivity();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_bought_class;
	}

	@Override
	protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setLeftViewIcon(R.drawable.shop);
		mContentView.findViewById(R.id.left_view).setOnClickListener(this);
		mContentView.findViewById(R.id.right_view).setOnClickListener(this);
		mTitle = (TextView) mContentView.findViewById(R.id.title_text);
		mImageView = (CircleImageView) mContentView.findViewById(R.id.avatar_view);
		mUserName = (TextView) mContentView.findViewById(R.id.name_text);
		mLeaveName= (TextView) mContentView.findViewById(R.id.leavename_text);
		mUserInfo = (TextView) mContentView.findViewById(R.id.personal_info_text);
		mScore = (TextView) mContentView.findViewById(R.id.score_text);
		mCoin = (TextView) mContentView.findViewById(R.id.coin_text);
		mTabViewPager = (ViewPagerTab) mContentView.findViewById(R.id.tab_group_view);
		mTab1 = (TextView) mContentView.findViewById(R.id.velocity_frag1_tab);
		mTab1.setOnClickListener(this);
		mTab2 = (TextView) mContentView.findViewById(R.id.velocity_frag2_tab);
		mTab2.setOnClickListener(this);
		mTab3 = (TextView) mContentView.findViewById(R.id.velocity_frag3_tab);
		mTab3.setOnClickListener(this);
		mViewPager = (ViewPager) mContentView.findViewById(R.id.view_pager);
		childView = new ImageView(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		childView.setImageResource(R.color.line);
		childView.setLayoutParams(params);
		fl_container = (FrameLayout) mContentView.findViewById(R.id.fl_container);
		ll_notLogin=(LinearLayout) mContentView.findViewById(R.id.ll_notLogin);
		ll_container=(LinearLayout) mContentView.findViewById(R.id.ll_container);
		mGuideView = new GuideView(getActivity());
		mGuideView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		mContentView.findViewById(R.id.bton_login).setOnClickListener(this);
		dragLayout = (DragTopLayout) mContentView.findViewById(R.id.drag_layout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both the login flag and stored user info must be present; either one missing shows the
		// guide layout instead.
		if (Config.isLogin(getActivity()) && Config.getUserInfo(getActivity())!=null) {
			loadView();
		} else {
			loadEmptyView();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		//有记录的暂停时间且已登录时刷新用户信息
		if(Config.getUserPauseTime(mContext)>Config.FIFTH_MIN&&System.currentTimeMillis()>Config.getUserPauseTime(mContext)&&Config.isLogin(mContext)) {
			// The stored pause time must exceed Config.FIFTH_MIN and lie in the past;
			// refreshUserInfo checks login again itself.
			refreshUserInfo();
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		Config.saveUserPauseTime(mContext,System.currentTimeMillis());
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			// Hiding and showing through fragment transactions is treated like pause and resume,
			// so the timestamp is saved and a refresh may follow.
			onPause();
		} else {
			onResume();
		}
	}

	/**
	 * Posts a getUserInfo command carrying the user token. It takes the data string of the first
	 * element of result, stores it in Config and redraws. An empty response, empty array, empty
	 * data or a JSON error leaves Config unchanged, and no error listener is given.
	 */
	private void refreshUserInfo() {
		if(Config.isLogin(mContext)) {
			Map<String, String> params = new HashMap<>();
			params.put("usertoken", Config.getUserToken(mContext));
			Command cmd = new Command("getUserInfo", params);
			NetworkRequest.getInstance().post("http://server.example/NewApi", Utils.getParams(cmd), new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					if(!TextUtils.isEmpty(response)) {
						try {
							// Expects a body shaped as {"result":[{"data":...}]}; a missing result
							// key throws JSONException, which is swallowed below.
							JSONArray jArray=new JSONObject(response).getJSONArray("result");
							if(jArray!=null&&jArray.length()>0) {
								String json= jArray.getJSONObject(0).optString("data", "");
								if(!TextUtils.isEmpty(json)) {
									Config.saveUserInfo(mContext, json);
									// The response arrives asynchronously, so redrawing waits
									// until the fragment is still attached; loadView needs
									// getActivity and getString.
									if (isAdded()) {
										loadView();
									}
								}
							}
						} catch (JSONException e) {
						}
					}
				}
			}, null);
		}
	}

	private void loadEmptyView() {
		// The settings badge uses newmsg from stored info even when logged out, since stored info
		// may still be present.
		if (Config.getUserInfo(getActivity())!=null) {
			setRightViewIconSet(R.drawable.setting, Config.getUserInfo(getActivity()).newmsg);
		} else {
			setRightViewIconSet(R.drawable.setting, 0);
		}
		ll_notLogin.setVisibility(View.VISIBLE);
		ll_container.setVisibility(View.GONE);
		fl_container.addView(mGuideView);
	}

	private void loadView() {
		if (Config.getUserInfo(getActivity())!=null) {
			setRightViewIconSet(R.drawable.setting, Config.getUserInfo(getActivity()).newmsg);
		} else {
			setRightViewIconSet(R.drawable.setting, 0);
		}
		// Detaching the guide lets the logged-in layout show without it and lets loadEmptyView add
		// it again later.
		if (mGuideView!=null) {
			ViewParent viewParent = mGuideView.getParent();
			if(viewParent!=null){
				((ViewGroup)viewParent).removeView(mGuideView);
			}
		}
		ll_notLogin.setVisibility(View.GONE);
		ll_container.setVisibility(View.VISIBLE);
		// Always reads from Config rather than from any event, so callers must have saved the info
		// first.
		userInfo= Config.getUserInfo(getActivity());
		Utils.setAvatarView(getActivity(), mImageView, 99,userInfo.id);
		mUserName.setText(userInfo.username);
		if(!TextUtils.isEmpty(userInfo.levelName)){
			mLeaveName.setText(userInfo.levelName);
		}
		// 999999 is handled as "no birth date". A negative value is days since birth; a
		// non-negative value is a countdown shown via time_left.
		int dayLeft=Utils.getDayLeft(userInfo.birthDay);
		if(dayLeft==999999) {
			mUserInfo.setText(R.string.borndate_empty);
		}else if(dayLeft<0) {
			dayLeft=0-dayLeft;
			// Integer division already truncates. For example, -400 becomes 400, giving year 1 and
			// month (400-365)/30 = 1, so the text is "1岁1个月"; -20 gives 0 years and 0 months, so
			// it falls back to "20天".
			int mBabyYear=(int)Math.floor(dayLeft/365);
			int mBabyMonth=(int)Math.floor((dayLeft-mBabyYear*365)/30);
			String ageTemp="";
			if(mBabyYear>0) ageTemp+=mBabyYear+"岁";
			if(mBabyMonth>0) ageTemp+=mBabyMonth+"个月";
			// This is a reference comparison; it holds only while nothing was appended, because
			// appending produces a new string object.
			if(ageTemp=="") ageTemp+=dayLeft+"天";
			// babysex 0 shows 男 and any other value shows 女.
			mUserInfo.setText((userInfo.babysex==0?"男":"女")+"宝/"+ageTemp);
		}else {
			mUserInfo.setText(getString(R.string.time_left,dayLeft));
		}
		mScore.setText("积分" + userInfo.score);
		mCoin.setText("金币" + userInfo.coin);
		String toBuy = getString(R.string.class_to_buy, userInfo.tobuyclasscount);
		// When babystate is 1, the first tab counts comma-separated liked entries instead of
		// to-buy classes; for example, "3,7,9" gives 3.
		if(userInfo.babystate==1) {
			int countLike=0;
			String likeList=userInfo.liked;
			if(!TextUtils.isEmpty(likeList)) {
				String[] arr = likeList.split(",");
				if(arr!=null&&arr.length>0) {
					countLike = arr.length;
				}
			}
			toBuy = getString(R.string.class_like, countLike);
		}

		String bought = getString(R.string.class_bought, userInfo.buycount);
		String tipcount = getString(R.string.topic, userInfo.tipcount);
		mTab1.setText(toBuy);
		mTab2.setText(bought);
		mTab3.setText(tipcount);
		mTabViewPager.setVisibility(View.VISIBLE);
		mViewPager.setVisibility(View.VISIBLE);
		BoughtClassPagerAdapter pagerAdapter = new BoughtClassPagerAdapter(getActivity()
				.getSupportFragmentManager(), getActivity());
		// Each loadView builds a fresh adapter on the activity's fragment manager; clearing the
		// old adapter first makes repeated calls replace the pages.
		if (mViewPager.getAdapter() != null) {
			mViewPager.setAdapter(null);
		}
		mViewPager.setAdapter(pagerAdapter);
		mTabViewPager.setViewPager(mViewPager);
		mTabViewPager.setSize(3);
		// Clears the strip and puts back the single indicator view after setSize(3).
		mTabViewPager.removeAllViews();
		mTabViewPager.addView(childView);
		// babystate 1 opens page 1 (BuyFragment); otherwise page 0.
		if(userInfo.babystate==1)
		mViewPager.setCurrentItem(1);
		else
		mViewPager.setCurrentItem(0);
	}

	@Override
	public void onClick(View v) {
		// The three tab labels map to pages 0, 1 and 2. The left icon opens the coin shop web page
		// with the user token in its query, and the right icon opens settings.
		switch (v.getId()) {
			case R.id.bton_login:
				startActivity(new Intent(getActivity(), LoginActivity.class));
				break;
			case R.id.velocity_frag1_tab:
				mViewPager.setCurrentItem(0);
				break;
			case R.id.velocity_frag2_tab:
				mViewPager.setCurrentItem(1);
				break;
			case R.id.velocity_frag3_tab:
				mViewPager.setCurrentItem(2);
				break;
			case R.id.left_view: {
				Intent intent2 = new Intent();
				intent2.setClass(getActivity(), MyWebActivity.class);
				intent2.putExtra("url", "http://server.example/coinshop?from=webview&usertoken=" + Config.getUserToken(getActivity()));
				intent2.putExtra("title", "金币商城");
				startActivity(intent2);
				break;
			}
			case R.id.right_view:
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				break;
			default:
				break;
		}
	}

	/**
	 * Pages are chosen by index: 0 depends on stored babystate when it is built, 1 is BuyFragment,
	 * and any other index is TipExperienceFragment. getCount keeps the total at three.
	 */
	private static class BoughtClassPagerAdapter extends FragmentStatePagerAdapter {
		private Context mContext;

		public BoughtClassPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			mContext = context;
		}
		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;
			if (i == 0) {
				jy.DangMaLa.account.UserInfo userInfo= Config.getUserInfo(mContext);
				// babystate 1 gets LikeFragment for page 0; every other state gets
				// BoughtClassFragment.
				if(userInfo.babystate==1){
					Bundle args = new Bundle();
					fragment = Fragment.instantiate(mContext, LikeFragment.class.getName(), args);
				}else {
					fragment = Fragment.instantiate(mContext, BoughtClassFragment.class.getName());
				}
			} else if (i == 1) {
				Bundle args = new Bundle();
				fragment = Fragment.instantiate(mContext, BuyFragment.class.getName(), args);
			} else{
				fragment = Fragment.instantiate(mContext, TipExperienceFragment.class.getName());
			}
			return fragment;
		}
		@Override
		public int getCount() {
			return 3;
		}
	}

	/**
	 * Redraws only when the event carries user info; loadView still reads the info from Config.
	 */
	public void onEvent(LoginStatusEvent event) {
		jy.DangMaLa.account.UserInfo userInfo = event.getUserInfo();
		if (userInfo != null) {
			loadView();
		}
	}

	/**
	 * Switches back to the guide layout and hides the title that an Integer 1 event may have
	 * shown.
	 */
	public void onEvent(LogoutEvent event) {
		loadEmptyView();
		mTitle.setVisibility(View.GONE);
	}

	public void onEvent(UserInfoChangeEvent event) {
		jy.DangMaLa.account.UserInfo userInfo = event.getUserInfo();
		if (userInfo != null) {
			loadView();
			// Reloads the avatar without the cache so a changed picture replaces the one loadView
			// just set.
			Utils.setNoCacheAvatarView(getActivity(), mImageView, 99, userInfo.id);
		}
	}

	/**
	 * Any Boolean posted on the bus sets whether the top layout accepts drag touches.
	 */
	public void onEvent(Boolean b) {
		dragLayout.setTouchMode(b);
	}

	/**
	 * Integer 1 shows the username as the title; any other value hides the title. Both cases
	 * require stored user info.
	 */
	public void onEvent(Integer i) {
		if (i == 1) {
			if (Config.getUserInfo(getActivity())!=null) {
				setTitle(Config.getUserInfo(getActivity()).username);
			}
		} else {
			if (Config.getUserInfo(getActivity())!=null) {
				mTitle.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Zeroing the pause time means the next instance starts without the old pause timestamp.
		Config.saveUserPauseTime(mContext,0l);
	}
}
