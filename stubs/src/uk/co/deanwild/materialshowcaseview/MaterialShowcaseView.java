// Stand-in for the showcase overlay library (uk.co.deanwild.materialshowcaseview): a small
// replacement of the Builder the app calls. show() lays a full-window view over the activity's
// decor view that draws the mask colour with the target cut out (a rectangle, or a circle when
// withRectangleShape(false)) and the content background drawable next to the target (below it when
// it fits, else above). A touch dismisses it (removes the view) when dismissOnTouch is set; other
// touches are kept from the views underneath.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class MaterialShowcaseView extends View {

    private View mTarget;
    private boolean mDismissOnTouch;
    private int mMaskColour = 0xdd000000;
    private Drawable mContentBackground;
    private boolean mRectangleShape;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final Rect mTargetRect = new Rect();
    private final int[] mLocation = new int[2];

    public MaterialShowcaseView(Context context) {
        super(context);
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        mPath.reset();
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.addRect(0, 0, width, height, Path.Direction.CW);
        boolean hasTarget = findTargetRect();
        if (hasTarget) {
            if (mRectangleShape) {
                mPath.addRect(mTargetRect.left, mTargetRect.top, mTargetRect.right, mTargetRect.bottom,
                        Path.Direction.CW);
            } else {
                float radius = Math.max(mTargetRect.width(), mTargetRect.height()) / 2f;
                mPath.addCircle(mTargetRect.exactCenterX(), mTargetRect.exactCenterY(), radius, Path.Direction.CW);
            }
        }
        mPaint.setColor(mMaskColour);
        canvas.drawPath(mPath, mPaint);

        // Only the content background drawable is drawn here, with no title, content or dismiss
        // text, unlike the library, which lays its text out in that content box.
        if (mContentBackground != null) {
            int w = mContentBackground.getIntrinsicWidth() > 0 ? mContentBackground.getIntrinsicWidth() : width;
            int h = mContentBackground.getIntrinsicHeight() > 0 ? mContentBackground.getIntrinsicHeight() : height / 4;
            int left = 0;
            int top = (height - h) / 2;
            if (hasTarget) {
                left = Math.max(0, Math.min(mTargetRect.centerX() - w / 2, width - w));
                top = mTargetRect.bottom + h <= height ? mTargetRect.bottom : Math.max(0, mTargetRect.top - h);
            }
            mContentBackground.setBounds(left, top, left + w, top + h);
            mContentBackground.draw(canvas);
        }
    }

    /** The target's bounds in this view's coordinates; false when there is no laid-out target. */
    private boolean findTargetRect() {
        if (mTarget == null || mTarget.getWidth() == 0 || mTarget.getHeight() == 0) {
            return false;
        }
        mTarget.getLocationInWindow(mLocation);
        int left = mLocation[0];
        int top = mLocation[1];
        getLocationInWindow(mLocation);
        left -= mLocation[0];
        top -= mLocation[1];
        mTargetRect.set(left, top, left + mTarget.getWidth(), top + mTarget.getHeight());
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (mDismissOnTouch) {
            dismiss();
        }
        return handled;
    }

    /**
     * Dismissing removes the overlay at once, with no fade-out and no showcase listener called,
     * unlike the library, whose hide animates out and notifies its listeners of the dismissal.
     */
    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    public static class Builder {

        private final Activity mActivity;
        private final MaterialShowcaseView mView;

        public Builder(Activity activity) {
            mActivity = activity;
            mView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            mView.mTarget = target;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            mView.mDismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setMaskColour(int colour) {
            mView.mMaskColour = colour;
            return this;
        }

        public Builder setContentBackground(int drawableRes) {
            mView.mContentBackground = mActivity.getResources().getDrawable(drawableRes);
            return this;
        }

        public Builder withRectangleShape(boolean rectangle) {
            mView.mRectangleShape = rectangle;
            return this;
        }

        /** Lays the overlay over the activity's window and returns it. */
        public MaterialShowcaseView show() {
            // The overlay is added to the decor view at once, with no fade-in animation, delay or
            // single-use check, unlike the library, which fades the showcase in by default.
            ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
            decor.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return mView;
        }
    }
}
