/*
 * Builds each page's view tree in onCreateView, keeps it in mContentView, and gives subclasses
 * title, left-icon and badged right-icon setters that search that tree. It also has a reused
 * progress dialog and loading/error helpers, which share BaseActivity.showLoadingView. Subclasses
 * set mHideTitle in onCreate, return their layout from getLayoutId and find their views in
 * initView. The setters work only after onCreateView, and onCreate needs an attached activity
 * whose application is App.
 */
package jy.DangMaLa;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import jy.DangMaLa.utils.Utils;

/**
 * Every page's base: onCreateView puts the layout of getLayoutId() below a title bar
 * (fragment_base_title_layout, left out when mHideTitle is set in onCreate) with a loading/error
 * view (loading_view) over it, then calls initView. mContentView is that whole view.
 */
public abstract class BaseFragment extends Fragment {

    protected View mContentView;

    protected boolean mHideTitle;

    protected Tracker mTracker;

    protected LayoutInflater mInflater;

    protected float mDensity;

    private View mLoadingView;

    private ProgressDialog mProgressDialog;

    protected abstract int getLayoutId();

    protected abstract void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() must be non-null here, and the cast requires the application to be App.
        mTracker = ((App) getActivity().getApplication()).getDefaultTracker();
        // Cached once in onCreate for subclasses that scale sizes themselves.
        mDensity = getResources().getDisplayMetrics().density;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that subclasses can inflate rows or headers later.
        mInflater = inflater;
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        // Read here, so mHideTitle must be set in onCreate or earlier for it to take effect.
        if (!mHideTitle) {
            root.addView(inflater.inflate(R.layout.fragment_base_title_layout, root, false));
        }

        FrameLayout content = new FrameLayout(getActivity());
        inflater.inflate(getLayoutId(), content, true);
        mLoadingView = inflater.inflate(R.layout.loading_view, content, false);
        mLoadingView.setVisibility(View.GONE);
        content.addView(mLoadingView);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Set before initView, so initView can find its views through mContentView; whatever
        // mContentView holds afterwards is what this method returns.
        mContentView = root;
        initView(inflater, container, savedInstanceState);
        return mContentView;
    }

    public void setTitle(int resId) {
        setTitle(getString(resId));
    }

    public void setTitle(String title) {
        // Needs mContentView, so it works only after onCreateView; with the bar hidden, it finds a
        // title_text inside the page layout, if there is one.
        TextView titleView = (TextView) mContentView.findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setLeftViewIcon(int resId) {
        ImageView leftView = (ImageView) mContentView.findViewById(R.id.left_view);
        if (leftView != null) {
            leftView.setImageResource(resId);
            // Made visible each time, whatever visibility the icon starts with in the title
            // layout.
            leftView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A right icon with an unread count on its corner; a count of 0 shows no number.
     */
    public void setRightViewIconSet(int resId, int count) {
        RelativeLayout rightView = (RelativeLayout) mContentView.findViewById(R.id.right_view);
        if (rightView != null) {
            rightView.removeAllViews();
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageResource(resId);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dp2px(24), dp2px(24));
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            rightView.addView(imageView, lp);
            // Zero or a negative count adds no badge, and the earlier one was already removed by
            // removeAllViews.
            if (count > 0) {
                // White on the coloured bar, with the number in the bar's colour.
                GradientDrawable badgeBackground = new GradientDrawable();
                badgeBackground.setShape(GradientDrawable.OVAL);
                badgeBackground.setColor(Color.WHITE);
                TextView badge = Utils.generateTextView(getActivity(), String.valueOf(count),
                        getResources().getColor(R.color.main_color), 10);
                badge.setBackgroundDrawable(badgeBackground);
                // At 16dp high with a 16dp minimum width, one digit sits in a circle, and more
                // digits widen it into an oval.
                badge.setMinWidth(dp2px(16));
                badge.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams badgeLp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, dp2px(16));
                badgeLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                badgeLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // Pinned to the top right of the right view, 6dp down from the top.
                badgeLp.topMargin = dp2px(6);
                rightView.addView(badge, badgeLp);
            }
        }
    }

    public void showProgress() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCancelable(false);
            // The message is set only when the dialog is created, unlike BaseActivity's, which can
            // change it on each call.
            mProgressDialog.setMessage(getString(R.string.loading));
        }
        // Repeated calls while it is showing do nothing.
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void hideProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Covers the page (not the title bar) until the first page of data has come.
     */
    public void showLoadingView() {
        BaseActivity.showLoadingView(mLoadingView, false);
    }

    public void hideLoadingView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the loading view into the network error notice.
     */
    public void setError() {
        BaseActivity.showLoadingView(mLoadingView, true);
    }

    /**
     * Works from onCreate on, before the view exists.
     */
    public int dp2px(int dp) {
        return Utils.dp2px(getActivity(), dp);
    }

    @Override
    public void onDestroyView() {
        // Dismissed when the page's view goes; the dialog object is kept and reused if the view is
        // made again.
        hideProgress();
        super.onDestroyView();
    }
}
