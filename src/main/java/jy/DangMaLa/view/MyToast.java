/*
 * Keeps one shared instance that remembers the last Toast, so each ToastShow cancels the previous
 * toast before showing a new one with a freshly inflated layout, and rapid calls replace rather
 * than queue.
 */
package jy.DangMaLa.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import jy.DangMaLa.R;

/**
 * Reward toast: the first line is "积分+x，金币+y", the optional second line the reward info.
 */
public class MyToast {
    private static MyToast mToastConfig;
    private Toast mToast;

    private MyToast() {
    }

    public static MyToast createToastConfig() {
        if (mToastConfig == null) {
            mToastConfig = new MyToast();
        }
        return mToastConfig;
    }

    public void ToastShow(Context context, ViewGroup root, String tvString) {
        ToastShow(context, root, tvString, null);
    }

    public void ToastShow(Context context, ViewGroup root, String tvString, String infoString) {
        // root only supplies layout params for inflation; false keeps the view unattached, since
        // the Toast takes it.
        View layout = LayoutInflater.from(context).inflate(R.layout.mytoast, root, false);
        TextView scoreCoin = (TextView) layout.findViewById(R.id.score_coin);
        TextView infoText = (TextView) layout.findViewById(R.id.info_text);
        scoreCoin.setText(tvString);
        // An empty or null info string hides the second line entirely instead of leaving a blank
        // line.
        if (TextUtils.isEmpty(infoString)) {
            infoText.setVisibility(View.GONE);
        } else {
            infoText.setText(infoString);
            infoText.setVisibility(View.VISIBLE);
        }
        if (mToast != null) {
            mToast.cancel();
        }
        // Built on the application context so the toast holds no reference to the calling
        // activity.
        mToast = new Toast(context.getApplicationContext());
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setView(layout);
        mToast.show();
    }
}
