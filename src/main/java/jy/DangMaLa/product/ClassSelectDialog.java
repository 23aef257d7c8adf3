/*
 * Shows a dialog that lists categories as tappable rows and reports the chosen one to the hosting
 * activity. The constructor builds one 44dp row per category, tags each row with its Category and
 * adds a 1px divider after it. onClick reads the tag back, passes it to the listener and dismisses
 * the dialog. show sizes the window to 80% of the screen width before displaying it.
 */
package jy.DangMaLa.product;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jy.DangMaLa.BaseActivity;
import jy.DangMaLa.R;
import jy.DangMaLa.find.Category;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.OnClassMenuItemSelectListener;

public class ClassSelectDialog extends Dialog implements View.OnClickListener{

    private ArrayList<Category> mCategoryList;
    private OnClassMenuItemSelectListener mListener;

    public ClassSelectDialog(Context context, ArrayList<Category> categories, BaseActivity activity) {
        super(context, R.style.PopupDialogStyle);
        setCanceledOnTouchOutside(true);

        mCategoryList = categories;
        // The activity passed in must implement OnClassMenuItemSelectListener, or this cast throws
        // ClassCastException.
        mListener = (OnClassMenuItemSelectListener)activity;

        setContentView(R.layout.layout_source_select);

        LinearLayout container = (LinearLayout)findViewById(R.id.container_view);

        ((TextView)findViewById(R.id.tv_titename)).setText("添加类别");

        int len = mCategoryList.size();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Utils.dp2px(context, 44));
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // An empty category list adds no rows, leaving only the title.
        for (int i = 0; i < len; i++) {
            TextView textView = Utils.generateTextView(context, mCategoryList.get(i).name,
                    context.getResources().getColor(R.color.main_text_color), 15.0f);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setBackgroundResource(R.drawable.hightlight_bkg);
            textView.setOnClickListener(this);
            // onClick reads this tag, so every row gets its Category here.
            textView.setTag(mCategoryList.get(i));
            textView.setPadding(Utils.dp2px(context, 12), 0, Utils.dp2px(context, 12), 0);
            container.addView(textView, lp);

            View view = new View(context);
            view.setBackgroundColor(0xffdfdfdf);
            container.addView(view, lp1);
        }
    }

    @Override
    public void onClick(View view) {
        // Views without a tag, such as the dividers, which have no click listener anyway, are
        // ignored and do not dismiss the dialog.
        if (view.getTag() != null) {
            Category category = (Category)view.getTag();
            if (mListener != null) {
                mListener.onMenuItemSelected(category);
            }
            dismiss();
        }
    }

    @Override
    public void show() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // For example, a screen 1080px wide gives a dialog 864px wide.
        params.width = (int) (metrics.widthPixels * 0.8);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The attributes are applied before super.show so the window opens at the new size.
        getWindow().setAttributes(params);
        super.show();
    }
}
