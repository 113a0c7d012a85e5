/*
 * Turns touches on a card into horizontal swipe or tap callbacks. onInterceptTouchEvent records
 * the DOWN position and takes over the gesture from child views once a move is mostly horizontal.
 * onTouchEvent then adds up horizontal travel and, on UP, compares it with a third of the cached
 * width to choose the swipe listener or the click listener. Listeners are optional and are skipped
 * when null.
 */
package com.zenrivio.batteryadvisor.reports.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.zenrivio.debug.DebugLog;

public class DetectTouchGestureLayout extends RelativeLayout {

    public interface SwipeGestureListener {
        void onSwipeRight();

        void onSwipeLeft();
    }

    public interface ViewClickListener {
        void onClick();
    }

    /**
     * Set by the first qualifying move and kept until UP or CANCEL, so later moves keep counting
     * even if they drift back inside the slop.
     */
    private boolean swipeDetected;
    private boolean mScrolling = false;

    private SwipeGestureListener swipeListener;
    private ViewClickListener clickListener;
    private int touchDownX;
    private int touchDownY;
    /**
     * Previous raw X, seeded at DOWN in onInterceptTouchEvent and used to get the per-move delta.
     */
    private int lastTouchX;
    private int mTouchSlop;
    private int viewWidth;
    /**
     * Net leftward travel in pixels since a swipe was detected; reset after every UP and CANCEL.
     */
    private int mTotalMoveX;

    public DetectTouchGestureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTotalMoveX = 0;
    }

    public void setSwipeGestureListener(SwipeGestureListener listener) {
        this.swipeListener = listener;
    }

    public void setOnViewClickListener(ViewClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cached for the one-third threshold; it stays 0 until the first layout pass.
        viewWidth = this.getWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = (int) event.getRawX();
                lastTouchX = touchDownX;
                touchDownY = (int) event.getRawY();
                mScrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int currentX = (int) event.getRawX();
                int currentY = (int) event.getRawY();

                // Steals the gesture only when horizontal travel beats the slop and vertical
                // travel stays under it; with a slop of 16, dx 20 and dy 5 intercepts, but dx 20
                // and dy 16 does not.
                if (Math.abs(currentX - touchDownX) > mTouchSlop &&
                        Math.abs(currentY - touchDownY) < mTouchSlop) {
                    mScrolling = true;
                    break;
                }
                mScrolling = false;
                break;
            case MotionEvent.ACTION_UP:
                mScrolling = false;
                break;
            default:
                break;
        }
        DebugLog.debug("DetectTouchGestureLayout", "onInterceptTouchEvent mScrolling=" + mScrolling);
        return mScrolling;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int currentX = (int) event.getRawX();
                int currentY = (int) event.getRawY();
                // Positive when the finger moves left, because raw X decreases.
                int deltaX = lastTouchX - currentX;
                DebugLog.debug("DetectTouchGestureLayout", "deltaX:" + deltaX + "mTouchSlop:" + mTouchSlop);
                lastTouchX = currentX;

                if (Math.abs(currentX - touchDownX) > mTouchSlop &&
                        Math.abs(currentY - touchDownY) < mTouchSlop) {
                    swipeDetected = true;
                }
                if (Math.abs(currentX - touchDownX) >= 0 && swipeDetected) {
                    mTotalMoveX += deltaX;
                }
                break;
            case MotionEvent.ACTION_UP:
                swipeDetected = false;
                DebugLog.debug("DetectTouchGestureLayout", "TotoalMoveX:" + mTotalMoveX + "viewVidth:" + viewWidth);
                // With width 300 the threshold is 100: a total of 120 calls onSwipeRight, -120
                // calls onSwipeLeft, and 60 counts as a tap.
                if (Math.abs(mTotalMoveX) >= viewWidth / 3) {
                    if (swipeListener != null) {
                        if (mTotalMoveX > 0) {
                            swipeListener.onSwipeRight();
                        } else {
                            swipeListener.onSwipeLeft();
                        }
                    }
                } else {
                    DebugLog.debug("DetectTouchGestureLayout", "else TotoalMoveX:" + mTotalMoveX + "viewVidth:" + viewWidth);
                    if (clickListener != null) {
                        clickListener.onClick();
                    }
                }
                mTotalMoveX = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                swipeDetected = false;
                mTotalMoveX = 0;
                break;
        }

        // Returning true keeps this view receiving the rest of the gesture, including UP.
        return true;
    }
}
