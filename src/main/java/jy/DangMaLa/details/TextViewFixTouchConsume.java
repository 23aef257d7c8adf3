/*
 * Pairs a TextView with a movement method so that only touches on clickable spans are consumed.
 * The movement method finds the span under the touch and sets linkHit on the view. The view's
 * onTouchEvent resets the flag, lets TextView run the movement method, then returns the flag, so
 * other touches go on to the parent, such as a list row.
 */
package jy.DangMaLa.details;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView with clickable spans that takes a touch only when it hits a span, so a tap elsewhere
 * reaches the row it sits in. Use it with LocalLinkMovementMethod.
 */
public class TextViewFixTouchConsume extends TextView {
    /**
     * Written by LocalLinkMovementMethod while super.onTouchEvent runs, and read right after it.
     */
    boolean linkHit;

    public TextViewFixTouchConsume(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The reset must come first, so that a flag left from an earlier link touch is not
        // returned for this one.
        linkHit = false;
        super.onTouchEvent(event);
        return linkHit;
    }

    public static class LocalLinkMovementMethod extends LinkMovementMethod {
        private static LocalLinkMovementMethod sInstance;

        public static LocalLinkMovementMethod getInstance() {
            // One lazily made instance, shared by every view that uses it; the check is not
            // synchronized.
            if (sInstance == null) {
                sInstance = new LocalLinkMovementMethod();
            }
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                // Turns view coordinates into text-layout coordinates: with a touch at x 50, a
                // total left padding of 10 and scrollX 0, x becomes 40.
                int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
                if (link.length != 0) {
                    // The click fires on the finger's release; the press only highlights the span
                    // by selecting its range.
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    } else {
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                    }
                    if (widget instanceof TextViewFixTouchConsume) {
                        ((TextViewFixTouchConsume) widget).linkHit = true;
                    }
                    return true;
                }
                // On a miss the highlight is cleared, Touch handles any scrolling, and false
                // leaves linkHit unset, so the view does not consume the touch.
                Selection.removeSelection(buffer);
                Touch.onTouchEvent(widget, buffer, event);
                return false;
            }
            // Moves and cancels never fire links; Touch handles them for scrolling.
            return Touch.onTouchEvent(widget, buffer, event);
        }
    }
}
