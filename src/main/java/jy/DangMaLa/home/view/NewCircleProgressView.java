/*
 * Draws a circular percentage badge: an outer and an inner filled circle, a stroked arc that grows
 * clockwise from the top, and the number with a smaller "%" beside it. setPercent resets the arc,
 * turns the text sizes from dp into pixels and splits the target sweep into DRAWING_COUNT equal
 * steps. Each onDraw adds one step and calls invalidate until the target is reached, so the arc
 * animates over about 100 frames. Nothing is drawn until setPercent has given text and the view
 * has a nonzero size.
 */
package jy.DangMaLa.home.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import jy.DangMaLa.R;

public class NewCircleProgressView extends View {
	private static final int DRAWING_COUNT = 100;//总共画100次

	/**
	 * Sweep in degrees drawn so far; setPercent resets it to 0 and each onDraw adds mSliceAngle.
	 */
	private float mAngle; 
	private float mSmallTextSize;
	private float mBigTextSize;
	/**
	 * Target sweep, e.g. 75 percent gives 270 degrees.
	 */
	private float mTotalAngle;
	/**
	 * Per-frame increment, e.g. 270 / 100 = 2.7 degrees.
	 */
	private float mSliceAngle;

	private String mText;
	private Bitmap mBitmap;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF mRect = new RectF();
	private final Rect mSrcRect = new Rect();
	private final Rect mDstRect = new Rect();

	private boolean mIsBorn = false;

	public NewCircleProgressView(Context context) {
		super(context);
	}

	public NewCircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NewCircleProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Restarts the animation from an empty arc; percent is not clamped, so 150 gives a 540 degree
	 * target.
	 */
	public void setPercent(int percent) {
		mAngle = 0;
		mText = String.valueOf(percent);
		
		float density = this.getResources().getDisplayMetrics().density;
		// 9dp and 14dp in pixels, e.g. density 2 gives 18px and 28px.
		mSmallTextSize = 9.0f * density;
		mBigTextSize = 14.0f * density;
		mTotalAngle = (percent / 100.0f) * 360;
		mSliceAngle = mTotalAngle / DRAWING_COUNT;
		mTextPaint.setColor(this.getResources().getColor(R.color.text_red));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		final int width = this.getWidth();
		final int height = this.getHeight();
		// Before setPercent or before layout this returns early, and mAngle does not advance.
		if(width == 0 || height == 0 || TextUtils.isEmpty(mText)) {
			return;
		}
		float centerX = width / 2.0f;//求View的中心点
		float centerY = height / 2.0f;
		// The radius comes from the width alone, so the circles fit only when the height is at
		// least the width.
		float radius = centerX;//半径(大圆).
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xFFFBC0C6);//外圆
		canvas.drawCircle(centerX, centerY, radius, mPaint);
		// The ring is a fifth of the outer radius: width 200 gives radius 100, dis 20, inner
		// radius 80 and an arc stroke of 10.
		float dis = centerX/5.0f;
		radius = radius - dis;//小圆的半径
		mPaint.setColor(0xFFFEECEE);
		canvas.drawCircle(centerX, centerY, radius, mPaint);//画内部小一点的圆
		
		//画圆弧
		mPaint.setColor(0xFFF45B6B);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(dis/2.0f);
		// With width 200 the margin is 10, so a stroke of 10 centred on the oval covers 5 to 15
		// pixels from the edge, inside the 20 pixel ring.
		float margin = width/20.0f;
		mRect.set(margin, margin, width - margin, height - margin);
		//按照一定步伐增长mAngle的值
		mAngle += mSliceAngle;
		// -90 starts the arc at twelve o'clock, and a positive sweep runs clockwise.
		canvas.drawArc(mRect, -90.0f, mAngle , false, mPaint);
		
		//绘制文字
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(mBigTextSize);
		float centerXText = width / 2.0f;
		// ascent is negative, so subtracting half of descent plus ascent moves the baseline down
		// and centres the glyphs vertically.
		float centerYText = height / 2.0f - ((mTextPaint.descent() + mTextPaint.ascent()) / 2.0f);
		// The 8 pixel shift is raw pixels, not scaled by density, and leaves room for the percent
		// sign.
		canvas.drawText(mText, centerXText -8 , centerYText,mTextPaint);
		

		//获得文字的宽度
		float textWidth = mTextPaint.measureText(mText);
		//获得文字的高度
		float textHeight = mTextPaint.descent() + mTextPaint.ascent();
		//设置对齐方式
		mTextPaint.setTextAlign(Paint.Align.LEFT);
        //画百分号
		mTextPaint.setTextSize(mSmallTextSize);
		// The sign starts at the right edge of the centred number, shifted left by the same 8
		// pixels.
		centerXText = centerX + (textWidth / 2.0f);
		// Because textHeight is descent plus ascent, this equals the number's baseline, so both
		// share one baseline.
		centerYText = (height - textHeight )/ 2.0f ;
		canvas.drawText("%", centerXText - 8, centerYText,mTextPaint);

		//绘制完后,如果还在过程中,继续重绘
		if(mAngle < mTotalAngle) {
			invalidate();
		} 
	}


	/**
	 * An EXACTLY spec uses its size; any other spec yields only the padding, capped by an AT_MOST
	 * limit, so wrap_content gives a padding-sized view.
	 */
	private int measureWidth(int widthMeasureSpec) {
		int result;
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		int size = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.EXACTLY == mode) {//width=200dp
			result = size;
		} else {
			result = getPaddingLeft() + getPaddingRight();
			if (MeasureSpec.AT_MOST == mode) {//wrap_content
				result = Math.min(result, size);
			}
		}
		return result;
	}


	private int measureHeight(int heightMeasureSpec) {
		int result;
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		int size = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.EXACTLY == mode) {//height=200dp
			result = size;
		} else {
			result = getPaddingTop() + getPaddingBottom();
			if (MeasureSpec.AT_MOST == mode) {//wrap_content
				result = Math.min(result, size);
			}
		}
		return  result;
	}
}
