/*
 * Account tab, drawn from the profile Config caches. initUserInfo() picks a logged-in or
 * logged-out layout, and OnlineUserInfo() fills names, baby age or countdown, score, coins, list
 * counts and the stock-up ring. The fragment registers with EventBus for its whole life and
 * redraws on login, logout, profile change, quiz completion and HosProductEvent. onActivityCreated
 * may also open TestGuaidActivity, based on a stored time and the profile state. onClick routes
 * each entry to its screen and sends logged-out users to LoginActivity for most of them.
 */
package jy.DangMaLa.userinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jy.DangMaLa.BaseFragment;
import jy.DangMaLa.Config;
import jy.DangMaLa.MyWebActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.WebViewActivity;
import jy.DangMaLa.account.InfoActivity;
import jy.DangMaLa.account.LoginActivity;
import jy.DangMaLa.account.LoginStatusEvent;
import jy.DangMaLa.account.LogoutEvent;
import jy.DangMaLa.account.PrivateLetterListActivity;
import jy.DangMaLa.account.UserInfo;
import jy.DangMaLa.account.UserInfoChangeEvent;
import de.greenrobot.event.EventBus;
import jy.DangMaLa.home.view.NewCircleProgressView;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.CircleImageView;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class UserFragment extends BaseFragment implements View.OnClickListener {
    private static final int REQUEST_CODE_CREATE_LIST = 2222;
    private TextView tv_mybuy;
    private TextView tv_mylike;
    private TextView tv_login;
    private TextView mNameText;
    private TextView mLeaveNameText;
    private TextView personal_info_text;
    private TextView mScore;
    private TextView mCoin;
    private TextView tv_info;
    private TextView tv_pro;
    private TextView mToBuyProgressText;

    private NewCircleProgressView mCircleProgressView;
    private TextView btn_edit_info;
    private TextView btn_logout;
    private LinearLayout ll_coinscore;
    private RelativeLayout btn_born_buy;
    private RelativeLayout btn_unborn_buy;
    private TextView tv_coin;
    private TextView tv_mes;
    private CircleImageView mUserImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so the onEvent handlers below can
        // fire whenever the fragment exists, not only while it is visible.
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
        // mContentView is inflated by BaseFragment from getLayoutId(), so every id below must
        // exist in fragment_account.
        mNameText = (TextView) mContentView.findViewById(R.id.username_text);
        mUserImageView = (CircleImageView) mContentView.findViewById(R.id.avatar_view);
        mUserImageView.setOnClickListener(this);
        mLeaveNameText = (TextView) mContentView.findViewById(R.id.leavename_text);
        personal_info_text = (TextView) mContentView.findViewById(R.id.personal_info_text);
        ll_coinscore = (LinearLayout) mContentView.findViewById(R.id.ll_coinscore);

        mScore = (TextView) mContentView.findViewById(R.id.score_text);
        mCoin = (TextView) mContentView.findViewById(R.id.coin_text);

        tv_coin = (TextView) mContentView.findViewById(R.id.tv_coin);
        tv_mes = (TextView) mContentView.findViewById(R.id.tv_mes);
        mContentView.findViewById(R.id.ll_coinshop).setOnClickListener(this);
        mContentView.findViewById(R.id.ll_mes).setOnClickListener(this);

        tv_mybuy = (TextView) mContentView.findViewById(R.id.tv_mybuy);
        tv_mybuy.setOnClickListener(this);
        tv_mylike = (TextView) mContentView.findViewById(R.id.tv_mylike);
        tv_mylike.setOnClickListener(this);

        btn_born_buy = (RelativeLayout) mContentView.findViewById(R.id.btn_born_buy);
        btn_born_buy.setOnClickListener(this);
        btn_unborn_buy = (RelativeLayout) mContentView.findViewById(R.id.btn_unborn_buy);
        btn_unborn_buy.setOnClickListener(this);
        mCircleProgressView = (NewCircleProgressView) mContentView.findViewById(R.id.circle_progress_view);
        mToBuyProgressText = (TextView)mContentView.findViewById(R.id.to_buy_progress);
        mContentView.findViewById(R.id.post_entry).setOnClickListener(this);
        mContentView.findViewById(R.id.btn_favorite).setOnClickListener(this);

        btn_edit_info = (TextView) mContentView.findViewById(R.id.btn_edit_info);
        btn_edit_info.setOnClickListener(this);
        btn_logout = (TextView) mContentView.findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(this);
        mContentView.findViewById(R.id.btn_feedback).setOnClickListener(this);

        tv_login = (TextView) mContentView.findViewById(R.id.tv_login);
        tv_login.setOnClickListener(this);
        tv_info = (TextView) mContentView.findViewById(R.id.tv_info);
        tv_pro = (TextView) mContentView.findViewById(R.id.tv_pro);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views are drawn before the guide check, so the screen is filled even when the guide
        // activity opens on top.
        initUserInfo();
        // Guide rule: open it when a stored time exists and now is past it, or when no time was
        // stored (0). A logged-in user is skipped unless the profile exists with babystate 0 and
        // iscreate 0.
        if (Config.getGuaidDialogTime(getActivity()) > 0 && System.currentTimeMillis() > Config.getGuaidDialogTime(getActivity())) {
            UserInfo userInfo = Config.getUserInfo(getActivity());
            if (Config.isLogin(getActivity())) {
                if (userInfo == null || userInfo.babystate != 0 || userInfo.iscreate != 0) {
                    return;
                }
            }
            Intent intent = new Intent();
            intent.setClass(getActivity(), TestGuaidActivity.class);
            startActivity(intent);
            // Stores the current time each time the guide opens. The next launch compares against
            // this value.
            Config.saveGuaidDialogTime(getActivity(), System.currentTimeMillis());

        } else if (Config.getGuaidDialogTime(getActivity()) == 0) {
            UserInfo userInfo = Config.getUserInfo(getActivity());
            if (Config.isLogin(getActivity())) {
                if (userInfo == null || userInfo.babystate != 0 || userInfo.iscreate != 0) {
                    return;
                }
            }
            Intent intent = new Intent();
            intent.setClass(getActivity(), TestGuaidActivity.class);
            startActivity(intent);
            Config.saveGuaidDialogTime(getActivity(), System.currentTimeMillis());


        }

    }

    private void initUserInfo() {
        // A cached profile counts as logged in here. A null profile resets every view to the
        // logged-out defaults, so fields set by OnlineUserInfo do not linger after logout.
        UserInfo userInfo = Config.getUserInfo(getActivity());
        if (userInfo != null) {
            //有缓存登陆
            Utils.setAvatarView(getActivity(), mUserImageView, 99, userInfo.id);
            OnlineUserInfo(userInfo);
        } else {
            mNameText.setText(getString(R.string.login_text));
            mLeaveNameText.setVisibility(View.GONE);
            personal_info_text.setVisibility(View.GONE);
            ll_coinscore.setVisibility(View.GONE);
            tv_login.setVisibility(View.VISIBLE);
            Utils.setAvatarView(getActivity(), mUserImageView, 1, 0);
            mContentView.findViewById(R.id.ll_born).setVisibility(View.VISIBLE);
            mContentView.findViewById(R.id.ll_unborn).setVisibility(View.VISIBLE);
            tv_mybuy.setText("我已买的东东");
            tv_mylike.setText("我喜欢的东东");
            mCircleProgressView.setPercent(0);
            mToBuyProgressText.setText("开始");
            tv_info.setText("先来做个小测试，看看你囤够了吗？");
            btn_edit_info.setVisibility(View.GONE);
            btn_logout.setVisibility(View.GONE);
            tv_pro.setVisibility(View.VISIBLE);
            // Logged-out users see 0 bought against the package count from Config, for example
            // "0/12" when that count is 12.
            tv_pro.setText("0" + "/" + Config.getPackageCount(getActivity()));
            tv_mes.setText("我的私信");
        }
    }

    /**
     * Fills every logged-in view from one profile. It is also called from UserInfoChangeEvent with
     * a profile that may not be cached yet.
     */
    private void OnlineUserInfo(UserInfo userInfo) {
        mNameText.setText(userInfo.username);
        mLeaveNameText.setText(userInfo.levelName);
        mLeaveNameText.setVisibility(View.VISIBLE);
        personal_info_text.setVisibility(View.VISIBLE);
        ll_coinscore.setVisibility(View.VISIBLE);
        tv_login.setVisibility(View.GONE);
        // babystate 0 shows only the ll_unborn block; any other value shows only ll_born.
        if (userInfo.babystate == 0) {
            mContentView.findViewById(R.id.ll_born).setVisibility(View.GONE);
            mContentView.findViewById(R.id.ll_unborn).setVisibility(View.VISIBLE);
        } else {
            mContentView.findViewById(R.id.ll_born).setVisibility(View.VISIBLE);
            mContentView.findViewById(R.id.ll_unborn).setVisibility(View.GONE);
        }
        int dayLeft = Utils.getDayLeft(userInfo.birthDay);
        // A dayLeft of 999999 selects the borndate_empty text instead of a countdown or age.
        if (dayLeft == 999999) {
            personal_info_text.setText(R.string.borndate_empty);
        } else if (dayLeft < 0) {
            dayLeft = 0 - dayLeft;
            int year = (int) Math.floor(dayLeft / 365);
            int month = (int) Math.floor((dayLeft - year * 365) / 30);
            String ageTemp = "";
            if (year > 0) {
                ageTemp += year + "岁";
            }
            if (month > 0) {
                ageTemp += month + "个月";
            }
            if (ageTemp == "") {
                ageTemp += dayLeft + "天";
            }
            // babysex 0 gives "男", and any other value gives "女".
            personal_info_text.setText((userInfo.babysex == 0 ? "男" : "女") + "宝" + "/" + ageTemp);
        } else {
            personal_info_text.setText(getString(R.string.time_left, dayLeft));
        }
        mScore.setText("积分" + userInfo.score);
        mCoin.setText("金币" + userInfo.coin);
        tv_mybuy.setText(getString(R.string.my_buy, userInfo.buycount));
        tv_mylike.setText(getString(R.string.my_like, userInfo.likecount));
        btn_edit_info.setVisibility(View.VISIBLE);
        btn_logout.setVisibility(View.VISIBLE);
        // The percent and class counts are shown only once a list exists (iscreate 1). The percent
        // is truncated, so 45.9 shows as "45%".
        if (userInfo.iscreate == 1) {
            tv_info.setText(userInfo.tobuyclasscount + "待买 / " + userInfo.buyclasscount + "已买");
            mCircleProgressView.setPercent((int) userInfo.percent);
            mToBuyProgressText.setText(String.valueOf((int) userInfo.percent) + "%");
        } else {

            mCircleProgressView.setPercent(0);
            mToBuyProgressText.setText("开始");
            tv_info.setText("先来做个小测试，看看你囤够了吗？");
        }
        tv_pro.setVisibility(View.VISIBLE);
        tv_pro.setText(userInfo.pkg_buycount + "/" + userInfo.pkg_allcount);
        // Unread count is shown only when positive, for example "我的私信(3新)". Zero or negative shows
        // the plain label.
        tv_mes.setText(userInfo.newmsg > 0 ? "我的私信(" + userInfo.newmsg + "新)" : "我的私信");

    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        Context context = getActivity();
        // The profile is read once per click and used only by the btn_born_buy branch.
        UserInfo userInfo = Config.getUserInfo(getActivity());
        switch (v.getId()) {
            case R.id.tv_login:
                login();
                break;
            case R.id.btn_favorite:
                if (Config.isLogin(context)) {
                    intent.setClass(context, FavoriteListActivity.class);
                    startActivity(intent);
                } else {
                    login();
                }
                break;

            case R.id.btn_edit_info:
                intent.setClass(context, InfoActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_logout:
                // Clears token, user id (-1) and cached profile, then redraws from whatever Config
                // now returns.
                Config.saveToken(context, "");
                Config.saveUserId(context, -1);
                Config.saveUserInfo(context, "");
                refreshUserInfo();
                break;
            case R.id.btn_feedback:
                intent.setClass(context, WebViewActivity.class);
                intent.putExtra("url", "http://api.example/Wap/feedback?action=add");
                startActivity(intent);
                break;
            case R.id.avatar_view://去个人信息页
                if (Config.isLogin(context)) {
                    intent.setClass(context, InfoActivity.class);
                    startActivity(intent);
                } else {
                    login();
                }
                break;
            case R.id.tv_mybuy://去我已买的页面
                if (Config.isLogin(context)) {
                    intent.setClass(context, BuyActivity.class);
                    startActivity(intent);
                } else {
                    login();
                }

                break;
            case R.id.tv_mylike://去我喜欢的页面
                if (Config.isLogin(context)) {
                    intent.setClass(context, LikeActivity.class);
                    startActivity(intent);
                } else {
                    login();
                }
                break;
            case R.id.post_entry://我的体验
                if (Config.isLogin(context)) {
                    intent.setClass(context, MyExperienceActivity.class);
                    startActivity(intent);
                } else {
                    login();
                }
                break;
            case R.id.ll_mes://私信
                if (Config.isLogin(context)) {
                    intent.setClass(context, PrivateLetterListActivity.class);
                    startActivity(intent);
                } else {
                    login();
                }

                break;
            // A logged-in user with a list goes to BoughtClassActivity with the percent and days
            // left. Everyone else, logged in or not, goes to StockTestActivity to take the quiz.
            case R.id.btn_born_buy://已买页面
                if (Config.isLogin(context)) {
                    if (userInfo != null && userInfo.iscreate == 1) {
                        int dayLeft = Utils.getDayLeft(userInfo.birthDay);
                        Bundle bundle = new Bundle();
                        bundle.putFloat("per", userInfo.percent);
                        bundle.putInt("day", dayLeft);
                        intent.putExtras(bundle);
                        intent.setClass(context, BoughtClassActivity.class);
                    } else {
                        intent.setClass(context, StockTestActivity.class);
                    }
                    startActivity(intent);
                } else {
                    intent.setClass(context, StockTestActivity.class);
                    startActivity(intent);
                }

                break;

            // The package screen opens without a login check, unlike most entries here.
            case R.id.btn_unborn_buy: //囤货包
                intent.setClass(context, PackageActivity.class);
                startActivity(intent);
                break;

            case R.id.ll_coinshop: //金币商城
                intent.setClass(context, MyWebActivity.class);
                // The current user token is appended to the query string. When logged out, it is
                // whatever Config.getUserToken returns.
                intent.putExtra("url", "http://api.example/coinshop?from=webview&usertoken=" + Config.getUserToken(context));
                intent.putExtra("title", "金币商城");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Started without a result request. The fragment updates only through LoginStatusEvent after a
     * successful login.
     */
    private void login() {
        Utils.showToast(getActivity(), R.string.login_first);
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        Bundle args = new Bundle();
        args.putString("key_from", "key_from_userinfo");
        intent.putExtras(args);
        startActivity(intent);
    }

    private void refreshUserInfo() {
        initUserInfo();
    }

    /**
     * EventBus calls these handlers by the onEvent name and event type. A login event with no
     * profile is ignored.
     */
    public void onEvent(LoginStatusEvent event) {
        UserInfo userInfo = event.getUserInfo();
        if (userInfo != null) {
            refreshUserInfo();
        }
    }

    public void onEvent(LogoutEvent event) {
        refreshUserInfo();
    }

    /**
     * After the quiz is saved, the fragment redraws, then highlights the bought-list entry with a
     * one-time overlay that closes on touch.
     */
    public void onEvent(StoctTestComEvent event) {
        refreshUserInfo();
        new MaterialShowcaseView.Builder(getActivity())
                .setTarget(btn_born_buy)
                .setDismissOnTouch(true)
                .setMaskColour(getResources().getColor(R.color.transparentblack))
                .setContentBackground(R.drawable.creat_guaid)
                .withRectangleShape(true)
                .show();
    }

    /**
     * Uses the event's profile directly rather than re-reading Config, and reloads the avatar
     * bypassing its cache so a new picture shows.
     */
    public void onEvent(UserInfoChangeEvent event) {
        UserInfo userInfo = event.getUserInfo();
        if (userInfo != null) {
            Utils.setNoCacheAvatarView(getActivity(), mUserImageView, 99, userInfo.id);
            OnlineUserInfo(userInfo);
        }
    }

    /**
     * Redraws only when a profile is cached. Logged-out users are already on the default layout.
     */
    public void onEvent(HosProductEvent event) {
        UserInfo userInfo = Config.getUserInfo(getActivity());
        if (userInfo != null) {
            refreshUserInfo();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with onCreate, so a destroyed fragment gets no further events.
        EventBus.getDefault().unregister(this);
    }

}
