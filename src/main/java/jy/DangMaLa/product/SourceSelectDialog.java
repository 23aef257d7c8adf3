/*
 * A popup dialog that lists the given titles as tappable 44dp rows, each followed by a 1px
 * divider. A tap reports the row's index to the listener and closes the dialog. show sets the
 * window to 80% of the screen width with wrapped height before displaying it. Touching outside
 * also cancels the dialog.
 */
package jy.DangMaLa.product;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;
import jy.DangMaLa.view.OnMenuItemSelectListener;

public class SourceSelectDialog extends Dialog implements View.OnClickListener {
    private String[] mTitles;
    private OnMenuItemSelectListener mListener;

    public SourceSelectDialog(Context context, String[] titles, OnMenuItemSelectListener listener) {
        super(context, R.style.PopupDialogStyle);
        setCanceledOnTouchOutside(true);
        mTitles = titles;
        mListener = listener;

        // The content view must be set before findViewById, or the container lookup would return
        // null.
        setContentView(R.layout.layout_source_select);

        LinearLayout container = (LinearLayout) findViewById(R.id.container_view);
        int len = mTitles.length;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dp2px(context, 44));
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // Rows are built in array order, so the index reported on tap matches the position in
        // titles.
        for (int i = 0; i < len; i++) {
            TextView textView = Utils.generateTextView(context, mTitles[i], context.getResources().getColor(R.color.main_text_color), 15);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setBackgroundResource(R.drawable.hightlight_bkg);
            textView.setOnClickListener(this);
            // The tag stores the row index as a boxed Integer, which onClick casts back.
            textView.setTag(i);
            textView.setPadding(Utils.dp2px(context, 12), 0, Utils.dp2px(context, 12), 0);
            container.addView(textView, lp);

            View view = new View(context);
            view.setBackgroundColor(0xffdfdfdf);
            container.addView(view, lp1);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            int index = (Integer) v.getTag();
            if (mListener != null) {
                mListener.onMenuItemSelected(index);
            }

            // The dialog closes after any row tap, even with a null listener.
            dismiss();
        }
    }

    @Override
    public void show() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // The width is 80% of the screen in pixels, so a 1080px-wide display gives an 864px
        // dialog. The attributes are applied before super.show.
        lp.width   = (int) (dm.widthPixels * 0.8);
        lp.height  = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        super.show();
    }
}
