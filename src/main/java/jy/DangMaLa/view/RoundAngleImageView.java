/*
 * Rounds corners by clipping: every draw rebuilds a rounded-rectangle path over the view's full
 * bounds and lets ImageView draw inside it.
 */
package jy.DangMaLa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;

/**
 * ImageView with rounded corners of roundWidth by roundHeight (5dp each when not set).
 */
public class RoundAngleImageView extends ImageView {
    private int roundWidth;
    private int roundHeight;
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
        roundWidth = a.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundWidth, Utils.dp2px(context, 5));
        roundHeight = a.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundHeight, Utils.dp2px(context, 5));
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(0, 0, getWidth(), getHeight());
        mPath.reset();
        // roundWidth and roundHeight are the x and y corner radii; the shape spans the whole view,
        // so padding lies inside it.
        mPath.addRoundRect(mRect, roundWidth, roundHeight, Path.Direction.CW);
        // Restoring to the saved count removes the clip after the image is drawn, so later drawing
        // on the canvas is not clipped.
        int save = canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
