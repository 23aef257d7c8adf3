/*
 * Draws a two-tone disk with an arc that grows clockwise from 12 o'clock, scaled so that a value
 * of 280 fills the circle, with a caller-supplied label centred inside. setPercent stores the
 * target sweep and label, resets the drawn sweep and calls invalidate. Each onDraw then adds one
 * hundredth of the target and invalidates again until the arc is complete. Without an exact
 * measure spec, the view takes only its padding as size.
 */
package jy.DangMaLa.home.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import jy.DangMaLa.R;

/**
 * @desc 带文字的圆形进度条(满值为280)
 * 
 */
public class CircleProgressView2 extends View {
	private static final int DRAWING_COUNT = 100;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private float mTotalAngle;
	private float mTextSize;
	private float mSliceAngle;
	private String mText;
	private float mAngle;

	public CircleProgressView2(Context context) {
		super(context);
		// An empty default lets onDraw draw a label before setPercent runs.
		mText = "";
	}

	public CircleProgressView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mText = "";
	}

	public CircleProgressView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		mText = "";
	}

	/**
	 * A full circle stands for 280, not 100: a value of 140 gives 180 degrees and 1.8 per frame,
	 * 280 gives a full turn, and larger values overshoot it. Dividing by 280f avoids integer
	 * truncation.
	 */
	public void setPercent(int percent, String text) {
		mAngle = 0;
		mText = text;

		float density = getResources().getDisplayMetrics().density;
		mTextSize = 28 * density;
		mTotalAngle = 360 * (percent / 280f);

		mSliceAngle = mTotalAngle / (float) DRAWING_COUNT;

		mTextPaint.setColor(getResources().getColor(R.color.text_red));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = getWidth();
		int h = getHeight();

		if (w == 0 || h == 0) {
			return;
		}
		// Example for w = h = 168: the outer disk has radius 84 and the inner disk 72 (cx / 7 = 12
		// smaller). The stroke is 12 and the offset 7, so the arc runs at radius 77 and covers 71
		// to 83.
		float padding = (float) w / 2;
		float cx = padding;
		float cy = (float) h / 2;
		float r = padding;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xFFFBC0C6);
		canvas.drawCircle(cx, cy, r, mPaint);

		r = r - (cx / 7);
		mPaint.setColor(0xFFFEECEE);
		canvas.drawCircle(cx, cy, r, mPaint);

		mPaint.setColor(0xFFF45B6B);
		mPaint.setStyle(Paint.Style.STROKE);
		float stroke = cx / 7;
		mPaint.setStrokeWidth(stroke);
		float offset = (float)w / 24;
		mRect.set(offset, offset, w - offset, h - offset);
		// The min stops the final step at the target, so the loop below ends.
		mAngle = Math.min(mAngle + mSliceAngle, mTotalAngle);
		canvas.drawArc(mRect, -90, mAngle, false, mPaint);

		mTextPaint.setTextAlign(Align.CENTER);
		mTextPaint.setTextSize(mTextSize);
		float x = (float)w / 2;
		// Ascent is negative, so this baseline centres the label vertically on h/2.
		float y = (float) h / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		canvas.drawText(mText, x, y, mTextPaint);
		// A target of 0 draws a single frame and stops.
		if (mAngle < mTotalAngle) {
			invalidate();
		}
	}

	/**
	 * Exact specs are used as given; AT_MOST and UNSPECIFIED fall back to the horizontal padding,
	 * capped by the spec size under AT_MOST.
	 */
	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (specMode) {
		case MeasureSpec.EXACTLY:
			return specSize;
		case MeasureSpec.AT_MOST:
			return Math.min(getPaddingLeft() + getPaddingRight(), specSize);
		case MeasureSpec.UNSPECIFIED:
		default:
			return getPaddingLeft() + getPaddingRight();
		}
	}

	/**
	 * Same rule as measureWidth, using vertical padding.
	 */
	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (specMode) {
		case MeasureSpec.EXACTLY:
			return specSize;
		case MeasureSpec.AT_MOST:
			return Math.min(getPaddingTop() + getPaddingBottom(), specSize);
		case MeasureSpec.UNSPECIFIED:
		default:
			return getPaddingTop() + getPaddingBottom();
		}
	}

}
