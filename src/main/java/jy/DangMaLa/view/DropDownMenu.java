/*
 * Builds a popup menu of vertically stacked text rows, with optional left icons and 1px white
 * separators between rows. The constructor first measures the longest title in calculateSize,
 * stores the row size in mSize, sizes the window from it and then builds the rows through
 * getContentView, which reads mSize, so that order is required. Each row carries its index as a
 * view tag; a tap hands that index to the registered listener and always dismisses the popup. Null
 * or empty titles dismiss at once, and no size or content is set.
 */
package jy.DangMaLa.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;

public class DropDownMenu extends PopupWindow implements View.OnClickListener {

    private Context mContext;
    private String[] mTitles;
    private int[] mIcons;

    private OnMenuItemSelectListener mListener;
    private Point mSize;

    public DropDownMenu(Context context, String[] titles) {
        this(context, titles, null);
    }

    public DropDownMenu(Context context, String[] titles, int[] icons) {
        super(context);
        mContext = context;
        mTitles = titles;
        mIcons = icons;

        // With no titles, mSize stays null and no content view is attached.
        if (mTitles == null || mTitles.length == 0) {
            dismiss();
        } else {
            mSize = calculateSize();
            final int padding = Utils.dp2px(context, 8);
            final int len = mTitles.length;
            this.setWidth(mSize.x);

            // Height is one row height per title, plus 1px for each of the len-1 separators, plus
            // the 8dp top and bottom container padding, e.g. 3 rows of 40px at 8dp=16px gives 120
            // + 2 + 32 = 154.
            this.setHeight(mSize.y * len + len - 1 + padding * 2);
            // Transparent so only the container's own drawable background shows.
            this.setBackgroundDrawable(new ColorDrawable(0x00000000));
            this.setContentView(getContentView());
            this.setOutsideTouchable(true);

        }
    }

    /**
     * Builds a new container on every call instead of returning a stored view.
     */
    @Override
    public View getContentView() {
        LinearLayout container = new LinearLayout(mContext);

        container.setBackgroundResource(R.drawable.drop_menu_bkg);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(0, Utils.dp2px(mContext, 8), 0,
                Utils.dp2px(mContext, 8));

        final int padding = Utils.dp2px(mContext, 12);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                mSize.x, mSize.y);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                mSize.x, 1);

        for (int i = 0; i < mTitles.length; i++) {
            TextView textView = Utils.generateTextView(mContext,
                    mTitles[i], Color.WHITE, 14);
            textView.setLayoutParams(lp);
            textView.setBackgroundResource(R.drawable.hightlight_bkg);
            textView.setOnClickListener(this);
            // The index stored here is read back in onClick by casting the tag to Integer.
            textView.setTag(i);
            textView.setPadding(padding, 0, padding, 0);
            textView.setGravity(Gravity.CENTER_VERTICAL);

            // Icons are looked up with the same index as titles, so mIcons needs at least as many
            // entries as mTitles.
            if (mIcons != null && mIcons.length > 0) {
                textView.setCompoundDrawablePadding(Utils.dp2px(mContext, 8));
                textView.setCompoundDrawablesWithIntrinsicBounds(mIcons[i], 0,
                        0, 0);
            }

            container.addView(textView);

            // Separators go only between rows, giving len-1 lines, as the height formula in the
            // constructor expects.
            if (i < mTitles.length - 1) {
                View line = new View(mContext);
                line.setBackgroundColor(Color.WHITE);
                line.setLayoutParams(lp2);
                container.addView(line);
            }
        }

        return container;
    }

    public void setDropDownMenuListener(OnMenuItemSelectListener l) {
        mListener = l;
    }

    /**
     * 根据最长字符串的长度，计算整个DropMenu的宽高
     */
    private Point calculateSize() {
        final Point size = new Point(0, 0);

        // 找出一个最大字符长度的字符串
        String title = null;
        int max = -1;
        int index = -1;
        for (int i = 0; i < mTitles.length; i++) {
            int len = mTitles[i].length();
            // Using >= lets a later title of equal length win, so ties pick the last longest
            // title.
            if (len >= max) {
                max = len;
                index = i;
            }
        }
        title = mTitles[index];
        // Titles over 10 characters are cut to their first 9 and written back into mTitles, so the
        // row shows the shortened text too; a 12-character title becomes 9, a 10-character one is
        // kept.
        if (title.length() > 10) {
            title = title.substring(0, 9);
            mTitles[index] = title;
        }
        final int padding = Utils.dp2px(mContext, 12);

        Paint p = new Paint();
        float scaledDensity = mContext.getResources().getDisplayMetrics().density;
        p.setTextSize(14 * scaledDensity);

        Rect bounds = new Rect();
        p.getTextBounds(title, 0, title.length(), bounds);
        // Width comes from the text advance, height from the glyph bounds of the same string.
        final int w = (int) p.measureText(title);
        final int h = bounds.height();

        int iconW = 0;
        if (mIcons != null && mIcons.length > 0) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Only the first icon's size is decoded, without allocating a bitmap, and 8dp is added
            // on each side.
            BitmapFactory.decodeResource(mContext.getResources(), mIcons[0],
                    options);
            iconW = options.outWidth;
            iconW += Utils.dp2px(mContext, 8) * 2;
        }

        // E.g. at density 2: padding 24px, text 100px, icon 48 + 32 = 80px gives a width of 48 +
        // 100 + 80 = 228.
        size.x = padding * 2 + w + iconW;
        size.y = padding * 2 + h;

        return size;
    }

    @Override
    public void onClick(View v) {
        // Any listener is optional; the popup closes whether or not one is set.
        int which = (Integer) v.getTag();
        if (mListener != null) {
            mListener.onMenuItemSelected(which);
        }
        dismiss();
    }
}
