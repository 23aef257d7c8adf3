/*
 * Draws a row of five star bitmaps for a numeric rating, using full, half and gray images.
 * setRating decodes the three chosen drawables, falling back to built-in ones for any id left at
 * 0. It sizes each star from the full star's aspect ratio at a height in dp and then requests a
 * new layout. onMeasure reports a width for five stars plus gaps and the star height, and onDraw
 * picks a bitmap for each slot from the integer and fractional parts of the rating. Nothing is
 * drawn until setRating has run, because mStar stays null before then.
 */
package jy.DangMaLa.stocklist.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import jy.DangMaLa.R;

public class RatingView extends View {

    private int mStarId;
    private int mHalfStarId;
    private int mGrayStarId;
    private float mRating;
    private Bitmap mStar;
    private Bitmap mHalfStar;
    private Bitmap mGrayStar;

    /**
     * Size of one star in pixels; both stay 0 until setRating computes them, so measuring before
     * that reports only padding plus the fixed gaps.
     */
    private int mWidth;
    private int mHeight;
    private float mDensity;
    
    private final Rect rect = new Rect();
    
    /** The maximum number of stars */
    private static final int MAX_STAR_COUNT = 5;

    public RatingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public RatingView(Context context) {
        this(context, null);
    }

    public RatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    private void init() {
        mDensity = getResources().getDisplayMetrics().density;
    }

    public void setImageResource(int star, int halfStar, int grayStar) {
        
        // Only stores the ids; the bitmaps are decoded in setRating, so this must be called before
        // setRating to take effect.
        mStarId = star;
        mHalfStarId = halfStar;
        mGrayStarId = grayStar;
    }

    public void setRating(float rating) {
        if (rating < 0) {
            mRating = 0;
        }
        if (rating > MAX_STAR_COUNT) {
            mRating = 5;
        }
        if(mStarId==0){
        	mStarId = R.drawable.star_rating_full;
        }
        if(mHalfStarId==0){
        	// When no half-star image is given, the half slot falls back to the gray star
        	// drawable.
        	mHalfStarId=R.drawable.star_rating_gray;
        }
        if(mGrayStarId==0){
        	mGrayStarId = R.drawable.star_rating_gray;
        }
        Resources res = getResources();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decodes without density scaling; only the bitmap's aspect ratio is used below, and
        // drawing stretches the bitmap into rect.
        opts.inScaled = false;
        mStar = BitmapFactory.decodeResource(res, mStarId, opts);
        mHalfStar = BitmapFactory.decodeResource(res, mHalfStarId, opts);
        mGrayStar = BitmapFactory.decodeResource(res, mGrayStarId, opts);
        
        int w = mStar.getWidth();
        int h = mStar.getHeight();
        
        // With the default full star the height is always reset to 12dp, overriding setHeight; a
        // custom star keeps any height set earlier and uses 12dp only when none was set. Width
        // follows the aspect ratio: at density 2 the height is 24px, and a 40x32 bitmap gives a
        // width of 24*40/32 = 30px.
        if (mStarId == R.drawable.star_rating_full) {
        	mHeight = dp2px(12);
            mWidth = (int)(mHeight * w * 1.0f / h);
		}else {
			if(mHeight==0){
				mHeight = dp2px(12);
			}
            mWidth = (int)(mHeight * w * 1.0f / h);
		}
        
        mRating = rating;
        requestLayout();
    }
    
    public void setHeight(int height){
    	// Converts from dp; this only affects custom star images, and only if called before
    	// setRating.
    	mHeight = dp2px(height);
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        setMeasuredDimension(measureLong(widthMeasureSpec), measureShort(heightMeasureSpec));
    }

    private int measureLong(final int measureSpec) {
        int width;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (MeasureSpec.EXACTLY == specMode) {
            width = specSize;
        } else {
            // Five star widths plus 40 pixels of fixed spacing, so mWidth 30 gives 190 plus
            // padding; AT_MOST caps the result at the parent's limit.
            width = getPaddingLeft() + getPaddingRight() + mWidth * MAX_STAR_COUNT + 8 + 32;
            if (MeasureSpec.AT_MOST == specMode) {
                width = Math.min(width, specSize);
            }
        }
        return width;
    }

    private int measureShort(final int measureSpec) {
        int height;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (MeasureSpec.EXACTLY == specMode) {
            height = specSize;
        } else {
            height = getPaddingTop() + getPaddingBottom() + mHeight;
            if (MeasureSpec.AT_MOST == specMode) {
                height = Math.min(height, specSize);
            }
        }

        return height;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        
        if (mStar != null) {
        	int left = 0;
        	// n counts full stars. A rating of 3.5 gives n = 3, so slots 0 to 2 are full, slot 3
        	// shows the half star (fraction 0.5 > 0.1) and slot 4 is gray. A rating of 3.05 leaves
        	// slot 3 gray.
        	int n = (int) Math.floor(mRating);
        	for (int i = 0; i < MAX_STAR_COUNT; i++) {
				rect.left = left;
				rect.top = 0;
				rect.right = mWidth + left;
				rect.bottom = mHeight;
				
				if (i < n) {
					canvas.drawBitmap(mStar, null, rect, null);
				} else if (i == n) {
					float interval = mRating - n;
					canvas.drawBitmap(interval > 0.1 ? mHalfStar : mGrayStar, null, rect, null);
				} else {
					canvas.drawBitmap(mGrayStar, null, rect, null);
				}
				
				// Each star is followed by an 8-pixel gap that is not scaled by density.
				left += mWidth + 8;
			}
		}
    }

    private int dp2px(int d) {
        return (int)(d * mDensity + 0.5f);
    }
}
