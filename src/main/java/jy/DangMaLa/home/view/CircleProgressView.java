/*
 * Draws an animated ring showing a whole-number percentage, or, when the baby-state flag is set, a
 * fixed image that fills the view. A setPercent overload stores the target sweep, the label and
 * the flag, then calls invalidate. Each onDraw advances the drawn sweep by one slice and calls
 * invalidate again until the target is reached, so the arc grows over about 100 frames. onDraw
 * draws nothing while the view has no size or no label. Outside an exact measure spec, the view is
 * only as large as its padding.
 */
package jy.DangMaLa.home.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import jy.DangMaLa.Config;
import jy.DangMaLa.R;
import jy.DangMaLa.account.UserInfo;

/**
 * @desc 圆形百分比进度条，宝宝出生后显示图片
 * 
 */
public class CircleProgressView extends View {
	/**
	 * Number of frames the arc animation is split into; the sweep added per frame is the total
	 * angle divided by this.
	 */
	private static final int DRAWING_COUNT = 100;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private final Rect mSrcRect = new Rect();
	private final Rect mDstRect = new Rect();

	private float mTotalAngle;
	//“%”标签字体大小
	private float mSmallTextSize;
	//数字
	private float mBigTextSize;
	private float mSliceAngle;
	/**
	 * Sweep drawn so far; setPercent resets it to 0 and each onDraw raises it by one slice, capped
	 * at mTotalAngle.
	 */
	private float mAngle;
	private String mText;
	/**
	 * When true, onDraw shows mBitmap instead of the ring.
	 */
	private boolean mIsBorn;
	private Bitmap mBitmap;

	public CircleProgressView(Context context) {
		super(context);
	}

	public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPercent(int percent) {
		setPercent(percent, "user");
	}

	/**
	 * Only type "user" checks login state and the stored user info; for any other type, mIsBorn
	 * and mBitmap keep whatever an earlier call left. Example: percent 75 gives 270 degrees in
	 * total and 2.7 degrees per frame.
	 */
	public void setPercent(int percent, String type) {
		mPaint.setStyle(Paint.Style.FILL);
		mText = String.valueOf(percent);

		float density = getResources().getDisplayMetrics().density;
		 mSmallTextSize = 10 * density;
		 mBigTextSize = 18 * density;
		mTotalAngle = 360 * (percent / 100f);
		mAngle = 0;

		mSliceAngle = mTotalAngle / (float) DRAWING_COUNT;	//每次重绘增加的角度

		mTextPaint.setColor(Color.WHITE);
		if ("user".equals(type)) {
			// A logged-out user always gets the ring, and the bitmap is not decoded in that case.
			if (Config.isLogin(getContext())) {
				mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_record);
				mSrcRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
				UserInfo userInfo = Config.getUserInfo(getContext());
				if (userInfo.babystate == 1) {
					mIsBorn = true;
				} else {
					mIsBorn = false;
				}
			} else {
				mIsBorn = false;
			}
		}
		invalidate();
	}
	
	/**
	 * Works like the type overload, but takes the baby state directly, always decodes the bitmap
	 * and never checks login; babyState 1 shows the image.
	 */
	public void setPercent(int percent, int babyState) {
		mPaint.setStyle(Paint.Style.FILL);
		mText = String.valueOf(percent);

		float density = getResources().getDisplayMetrics().density;
		mSmallTextSize = 10 * density;
		mBigTextSize = 18 * density;
		mTotalAngle = 360 * (percent / 100f);
		mAngle = 0;

		mSliceAngle = mTotalAngle / (float) DRAWING_COUNT;	//每次重绘增加的角度

		mTextPaint.setColor(Color.WHITE);
		mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_record);
		mSrcRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		if(babyState == 1) {
			mIsBorn = true;
		} else {
			mIsBorn = false;
		}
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

		if (TextUtils.isEmpty(mText)) {
			return;
		}

		// Every path that sets mIsBorn to true decodes mBitmap first.
		if (mIsBorn) {
			mDstRect.set(0, 0, w, h);
			canvas.drawBitmap(mBitmap, mSrcRect, mDstRect, null);
		} else {
			// Example for w = h = 200: the outer disk has radius 100 and lineSize is 40, so the
			// inner disk has radius 60. The stroke width is 20 and the offset 30, so the arc runs
			// at radius 70 and covers 60 to 80 from the centre. The circles use w for x and h for
			// y, so they assume a square view.
			float padding = (float) w / 2;
			float cx = padding;
			float cy = (float) h / 2;
			float r = padding;

			//全部画笔充满
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0xffff9fa9);
			canvas.drawCircle(cx, cy, r, mPaint);

			//进度条边线
			float lineSize = (float) w / 5;
			r = r - lineSize;
			mPaint.setColor(0xfff45b6b);
			canvas.drawCircle(cx, cy, r, mPaint);

			mPaint.setColor(0xffffdbdf);
			mPaint.setStyle(Paint.Style.STROKE);
		    mPaint.setStrokeWidth(lineSize / 2);
			float offset = (lineSize / 2) + (lineSize / 4);
			mRect.set(offset, offset, w - offset, h - offset);

			// Angle 0 starts the arc at 3 o'clock and it sweeps clockwise; the min keeps the last
			// step from overshooting the target.
			mAngle = Math.min(mAngle + mSliceAngle, mTotalAngle);
			canvas.drawArc(mRect, 0, mAngle, false, mPaint);

			mTextPaint.setTextAlign(Align.CENTER);
			mTextPaint.setTextSize(mBigTextSize);
			float x = (float) w / 2;
			// Ascent is negative, so subtracting half of descent plus ascent lowers the baseline
			// until the digits are centred on h/2.
			float y = (float) h / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
			canvas.drawText(mText, x - 8, y, mTextPaint);
			
			// Both values are read while the big size is still set, so "%" starts at the number's
			// right edge; (h - textHeight) / 2 equals the number's baseline y.
			float textWidth = mTextPaint.measureText(mText);
			float textHeight = mTextPaint.descent() + mTextPaint.ascent();
			mTextPaint.setTextAlign(Align.LEFT);
			mTextPaint.setTextSize(mSmallTextSize);
			x = cx + (textWidth / 2);
			y = (h - textHeight) / 2;
			canvas.drawText("%", x - 8, y, mTextPaint);
			
			// Schedules the next frame only while the arc is short of its target; percent 0 gives
			// a slice of 0 and stops after one frame.
			if (mAngle < mTotalAngle) {
				invalidate();
			}
		}
	}

	/**
	 * EXACTLY returns the spec size; AT_MOST and UNSPECIFIED return the left plus right padding,
	 * and AT_MOST also caps that at the spec size.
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
	 * Same rule as measureWidth, using top and bottom padding.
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
