/*
 * Overrides only measurement: with a usable drawable and a bounded width it derives height from
 * the drawable's intrinsic ratio, otherwise ImageView measures as usual.
 */
package jy.DangMaLa.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * ImageView that takes its full width and a height that keeps the picture's aspect ratio.
 */
public class FitImageView extends ImageView {

    public FitImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        // Integer math truncates: 1080px wide, no padding and a 400x300 drawable give 1080 * 300 /
        // 400 = 810; the parent's height spec is ignored.
        int height = contentWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth()
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }
}
