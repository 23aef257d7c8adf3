/*
 * Draws a circular percentage badge: a two-tone disc, a light arc that grows over successive
 * frames to percent/100 of a full turn, and the number with a smaller '%' in the middle. A
 * setPercent overload must run first, because until then mText is null and onDraw draws nothing.
 * When mIsBorn is true, the view instead shows the record bitmap stretched to its bounds.
 * Measurement yields only the padding unless the parent gives an exact size, so the view needs a
 * fixed width and height to be visible.
 */
package jy.DangMaLa.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.UserInfo;

public class CircleProgressView extends View {
    /**
     * Frames the arc takes to complete: each onDraw adds mTotalAngle/100 degrees; e.g. 50% gives
     * 180° in total and 1.8° per frame.
     */
    private static final int DRAWING_COUNT = 100;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private String mText;
    private float mSmallTextSize;
    private float mBigTextSize;
    private float mTotalAngle;
    private float mSliceAngle;
    private float mAngle;
    private Bitmap mBitmap;
    private final Rect mSrcRect = new Rect();
    private final Rect mDstRect = new Rect();
    /**
     * Chooses bitmap mode in onDraw; keeps the value from the last setPercent call that set it.
     */
    private boolean mIsBorn = false;

    public CircleProgressView(Context context) {
        super(context);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleProgressView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Defaults to the "user" type, which reads the login and baby state from Config.
     */
    public void setPercent(int percent) {
        setPercent(percent, "user");
    }

    /**
     * mAngle is reset here, so a later call animates the arc again from zero.
     */
    public void setPercent(int percent, String type) {
        mPaint.setStyle(Paint.Style.FILL);
        mText = String.valueOf(percent);
        mAngle = 0;
        float density = getResources().getDisplayMetrics().density;
        mSmallTextSize = 10 * density;
        mBigTextSize = 18 * density;
        mTotalAngle = (percent / 100f) * 360;
        mSliceAngle = mTotalAngle / DRAWING_COUNT;
        mTextPaint.setColor(Color.WHITE); // white text
        // For any other type, mBitmap and mIsBorn keep their previous values. For "user" when
        // logged out, no bitmap is loaded and the arc is drawn.
        if ("user".equals(type)) {
            if (Config.isLogin(getContext())) {// login
                mBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_record);
                mSrcRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
                UserInfo userInfo = Config.getUserInfo(getContext());
                // babystate 1 switches to bitmap drawing; any other value draws the arc.
                if (userInfo.babystate == 1) {// is born
                    mIsBorn = true;
                } else {// not born
                    mIsBorn = false;
                }
            } else {// not login
                mIsBorn = false;
            }
        }

        invalidate();
    }

    /**
     * Like the "user" overload, but takes the state from the caller, always decodes the bitmap and
     * skips the login check.
     */
    public void setPercent(int percent, int babyState) {
        mPaint.setStyle(Paint.Style.FILL);
        mText = String.valueOf(percent);
        mAngle = 0;
        float density = getResources().getDisplayMetrics().density;
        mSmallTextSize = 10 * density;
        mBigTextSize = 18 * density;
        mTotalAngle = (percent / 100f) * 360;
        mSliceAngle = mTotalAngle / DRAWING_COUNT;
        mTextPaint.setColor(Color.WHITE); // white text
        mBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_record);
        mSrcRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        if (babyState == 1) {// is born
            mIsBorn = true;
        } else {// not born
            mIsBorn = false;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int w = getWidth();
        final int h = getHeight();
        // Nothing is drawn before layout or before any setPercent call.
        if (w == 0 || h == 0 || TextUtils.isEmpty(mText))
            return;

        if (mIsBorn) {
            mDstRect.set(0, 0, w, h);
            // Draws the whole bitmap stretched over the view's bounds.
            canvas.drawBitmap(mBitmap, mSrcRect, mDstRect, null);
        } else {
            final float cx = w / 2f;
            final float cy = h / 2f;
            // The radius is half the width, while the arc rectangle below uses both width and
            // height.
            float radius = w / 2f;

            // 画大圆
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0xffff9fa9);
            canvas.drawCircle(cx, cy, radius, mPaint);

            // 画小圆
            float thick = cx / 5f;
            radius -= thick;
            mPaint.setColor(0xfff45b6b);
            canvas.drawCircle(cx, cy, radius, mPaint);

            // 画彩色圆
            mPaint.setColor(0xffffdbdf);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(thick / 2f);
            // Centres the stroke 0.75·thick in from the edge with width thick/2, so it covers the
            // inner half of the outer band; e.g. thick 20 gives padding 15 and a stroke from 10 to
            // 20px in.
            final float padding = thick / 2f + thick / 4f;
            mRect.set(padding, padding, w - padding, h - padding);
            // Grows by one slice per frame and is clamped to the total; the arc starts at 0° (the
            // right side) and runs clockwise.
            mAngle = Math.min(mAngle + mSliceAngle, mTotalAngle);
            canvas.drawArc(mRect, 0f, mAngle, false, mPaint);

            // 画字
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setTextSize(mBigTextSize);
            float x = w / 2f;
            // ascent is negative, so subtracting half of descent+ascent moves the baseline down to
            // centre the glyphs vertically.
            float y = h / 2f
                    - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;

            // 字和百分号各自带有间距, 整体左移 8 像素使其更紧凑
            canvas.drawText(mText, x - 8, y, mTextPaint);
            float textWidth = mTextPaint.measureText(mText);
            // Measured at the big size, so the '%' baseline (h - textHeight)/2 equals the number's
            // baseline; e.g. h 200, ascent -20, descent 5 gives 107.5 for both.
            float textHeight = mTextPaint.descent() + mTextPaint.ascent();

            // 画 '%' 这个符号
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            mTextPaint.setTextSize(mSmallTextSize);
            // The '%' starts at the right edge of the centred number.
            x = cx + textWidth / 2f;
            y = (h - textHeight) / 2f;
            canvas.drawText("%", x - 8, y, mTextPaint);

            // 未绘制完成就重绘
            if (mAngle < mTotalAngle) {
                invalidate();
            }
        }
    }

    /**
     * EXACTLY uses the spec size; AT_MOST uses the smaller of padding and spec; UNSPECIFIED uses
     * the padding. E.g. wrap_content with no padding gives 0, and onDraw then returns early.
     */
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result;
        if (MeasureSpec.EXACTLY == specMode) {
            result = specSize;
        } else {
            result = getPaddingLeft() + getPaddingRight();
            if (MeasureSpec.AT_MOST == specMode) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Same rules as measureWidth, applied to the vertical padding.
     */
    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result;
        if (MeasureSpec.EXACTLY == specMode) {
            result = specSize;
        } else {
            result = getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.AT_MOST == specMode) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
}
