/*
 * Lays children out in a horizontal row, each as wide and as high as the layout, and moves between
 * them by scrolling the layout itself. Taps pass through to the children until a horizontal move
 * passes the touch slop; after that, the scroll position follows the finger. On release,
 * setCurrentItem animates to the nearest page with a Scroller, and computeScroll applies the
 * animated offset frame by frame. mCurrentItem records the settled page and is applied again when
 * the size changes.
 */
package com.fenromex.story.mobile.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages through its children side by side, one full-size child per page: a drag moves them, and on
 * release the layout settles on the nearest page. The listener is told the page index whenever the
 * shown page changes.
 */
public class ScrollerLayout extends ViewGroup {

    /**
     * Called only when the settled page differs from the previous one, with its 0-based index.
     */
    public interface ChangeViewListener {
        void setItem(int item);
    }

    private final Scroller mScroller;
    private final int mTouchSlop;
    private ChangeViewListener mChangeViewListener;
    /**
     * X at ACTION_DOWN, used to measure the move against the touch slop.
     */
    private float mDownX;
    /**
     * X at the last handled event; each move scrolls by the difference from it.
     */
    private float mLastX;
    private int mCurrentItem = 0;

    public ScrollerLayout(Context context) {
        this(context, null);
    }

    public ScrollerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setChangeViewListener(ChangeViewListener listener) {
        mChangeViewListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every child is forced to the layout's own measured size, whatever its layout params ask
        // for.
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child i spans i*width to (i+1)*width, so page i shows at scrollX = i*width.
            child.layout(i * width, 0, (i + 1) * width, b - t);
        }
        if (changed) {
            // After a resize, the old scrollX may fall between pages; this snaps back to the
            // current page at the new width.
            scrollTo(mCurrentItem * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mLastX = mDownX;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the horizontal distance from the down point is tested against the slop.
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    // Resetting mLastX here keeps the first drag step from jumping by the distance
                    // already moved within the slop.
                    mLastX = ev.getX();
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touching during a settle animation stops it where it is, so the finger can catch
                // the page.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left gives a positive dx, which scrolls toward later pages.
                int dx = (int) (mLastX - event.getX());
                int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
                // The scroll is clamped between the first and last page; e.g. 3 children at width
                // 1080 allow 0 to 2160.
                int x = Math.max(0, Math.min(maxX, getScrollX() + dx));
                scrollTo(x, 0);
                mLastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Skipped before the first layout, when a width of 0 would divide by zero. Adding
                // half a width rounds to the nearest page: at width 1080, scrollX 600 gives
                // (600+540)/1080 = 1 and scrollX 500 gives 0.
                if (getWidth() > 0) {
                    setCurrentItem((getScrollX() + getWidth() / 2) / getWidth());
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void setCurrentItem(int item) {
        // Clamped to valid pages; with no children, min gives -1 and max raises it to 0.
        item = Math.max(0, Math.min(item, getChildCount() - 1));
        int dx = item * getWidth() - getScrollX();
        // The duration is the distance plus 100, capped at 400 ms: a 200 px settle takes 300 ms,
        // and any settle of 300 px or more takes 400 ms.
        mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(400, Math.abs(dx) + 100));
        // invalidate leads to computeScroll, which drives the animation.
        invalidate();
        if (item != mCurrentItem) {
            mCurrentItem = item;
            if (mChangeViewListener != null) {
                mChangeViewListener.setItem(item);
            }
        }
    }

    @Override
    public void computeScroll() {
        // True while the Scroller is running; postInvalidate asks for another frame until it
        // finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }
}
