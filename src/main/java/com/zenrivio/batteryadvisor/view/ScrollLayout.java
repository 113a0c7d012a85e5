/*
 * A horizontal pager: children sit side by side at their measured widths, and the view scrolls
 * between them one page at a time. On each down, onInterceptTouchEvent saves the touch X, the
 * scroll offset and a new VelocityTracker, and it claims the gesture once horizontal travel
 * reaches touchSlop. onTouchEvent then moves the content with the finger and, on release, picks a
 * page from the fling speed or from the nearest half-width. snapToScreen starts a Scroller
 * animation that computeScroll advances frame by frame, and onMeasure pins the offset to
 * currentScreen.
 */
package com.zenrivio.batteryadvisor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 这个类就是实现屏幕切换滑动的核心代码了，其中处理了滑动的大部分实现， 继承ViewGroup,重写onTouchEvent方法来处理Touch事件。
 * 
 */
public class ScrollLayout extends ViewGroup {

	/**
	 * Called only when snapToScreen actually starts moving to a different offset, with the new
	 * page index.
	 */
	public interface OnViewChangeListener{ public void onViewChange(int viewIndex); };

	public interface OnViewDismissListener{}

	private Scroller scroller;

	private int defaultScreen = 0;

	private OnViewChangeListener onViewChangeListener;

	private OnViewDismissListener onViewDismissListener;

	// 速度追踪
	private VelocityTracker velocityTracker;

	private float lastMotionX;

	private float lastInterceptX = 0;

	private int scrollStartX = 0;

	private boolean isDragging = false;

	/**
	 * Horizontal travel in pixels from the down position at which a touch becomes a drag taken
	 * from the children.
	 */
	private float touchSlop = 10;

	private int currentScreen = defaultScreen;

	public ScrollLayout(Context context) {
		super(context);
		scroller = new Scroller(context);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
	}

	public void snapToScreen(int whichScreen) {
		// Clamps the index to the valid pages, so with 3 children a request for 5 becomes 2 and a
		// request for -1 becomes 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// If the view is already at the target offset, no animation runs and the listener is not
		// called.
		if (getScrollX() != (whichScreen * getWidth())) {

			int delta = whichScreen * getWidth() - getScrollX();
			// For example, width 1080, target page 2 and scrollX 1500 give a delta of 660 px,
			// animated over 200 ms.
			scroller.startScroll(getScrollX(), 0, delta, 0,
					200);
			// Set when the animation starts, not when it ends, so a quick second fling counts from
			// the target page.
			currentScreen = whichScreen;
			invalidate(); // Redraw the layout

			if (onViewChangeListener != null) {
				onViewChangeListener.onViewChange(currentScreen);
			}
		}
	}

	public void setOnViewChangeListener(OnViewChangeListener listener) {
		onViewChangeListener = listener;
	}
	
	public void setOnViewDismissListener(OnViewDismissListener listener){
		onViewDismissListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch freezes a running snap wherever it currently is.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastMotionX = x;
			break;

		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (lastMotionX - x);
			if ((getScrollX() <= 0) && (deltaX < 0))
				break;
			if (getScrollX() >= (getChildCount() - 1) * getWidth()
					&& deltaX > 0)
				break;

			// Follows the finger relative to the scroll position saved on the intercepted down,
			// and only while the result stays within the range of the pages.
			int newScrollX = Float.valueOf(
					scrollStartX + lastInterceptX - event.getX()).intValue();
			// With 3 pages of 1080 px the offset must stay in 0..2160, so a move past either edge
			// is simply dropped.
			if (newScrollX >= 0 && newScrollX <= (getChildCount() - 1) * getWidth()) {
				scrollTo(newScrollX, 0);
			}
			// Relies on the tracker created in onInterceptTouchEvent on the down event.
			velocityTracker.addMovement(event);

			lastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
			// 判断状态，手指离开屏幕时，判断当前速度是否大于临界值　　如果大于则判断为切换上一个屏幕，小于则判断为切换下一个屏幕。。。
			final VelocityTracker vel = velocityTracker;
			// Units of 500 ms mean the 600 threshold below equals 1200 px/s; a positive value
			// means the finger moved right, toward the previous page.
			vel.computeCurrentVelocity(500);
			int velocityX = Float.valueOf(vel.getXVelocity()).intValue();

			if (velocityX > 600 && currentScreen > 0) {
				snapToScreen(currentScreen - 1);
			} else if (velocityX < -600 && currentScreen < getChildCount() - 1) {
				snapToScreen(currentScreen + 1);
			} else {
				int width = getWidth();
				// Rounds to the nearest page: scrollX 600 at width 1080 gives (600 + 540) / 1080 =
				// 1.
				int whichScreen = (getScrollX() + (width / 2)) / width;
				snapToScreen(whichScreen);
			}
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		}

		return true;
	}

	/**
	 * 这里构建ScrollLayout这个视图组时，我们着重要计算的是这个ScrollLayout中应用程序的各种页面
	 * childView的位置，在此就是指每一个屏幕所在的位置。我们计算childView的过程中主要采用的是
	 * childLeft这个参数，每一个childView我们都会顺序的计算它占用的width,assume 它的测量宽度为currentWidth,
	 * 那么我们顺序计算的上一个childView的childLeft + currentWidth， 这样的话我们就能让这一系列的childView
	 * 的位置串连起来。。。就像我们的屏幕一样，串连起来的屏幕们～～
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed on every layout pass, each starting where the previous
		// visible one ended. GONE children take no space.
		{
			int childLeft = 0;
			final int childCount = getChildCount();

			for (int i = 0; i < childCount; i++) {
				final View childView = getChildAt(i);
				if (childView.getVisibility() != View.GONE) {
					final int childWidth = childView.getMeasuredWidth();
					childView.layout(childLeft, 0, childLeft + childWidth,
							childView.getMeasuredHeight());
					childLeft += childWidth;
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Each child gets the parent's own specs, so every page is as wide as the layout and
			// page index times width matches its left edge.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// Re-aligns the offset to the current page after any size change.
		scrollTo(currentScreen * width, 0);
	}

	// 这个computeScroll()方法是在invalidate()执行的最后被调用的，也就是说我们调用invalidate()
	// 的时候就会触发computeScroll(),但这个方法和onDraw是执行在一起的，也就是说在Draw过程中
	// computeScrollOffset() 被调用，然后安排下一次绘制。
	@Override
	public void computeScroll() {
		// Returns true while the animation is still running; postInvalidate then schedules the
		// next frame.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastInterceptX = ev.getX();
			// Saved so that onTouchEvent can place the content relative to where this gesture
			// began.
			scrollStartX=getScrollX();
			isDragging = false;
			if (velocityTracker != null) {
				velocityTracker.recycle();
			}
			velocityTracker = VelocityTracker.obtain();
			velocityTracker.addMovement(ev);
			break;
		case MotionEvent.ACTION_UP:
			isDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(lastInterceptX - ev.getX()) >= touchSlop) {
				isDragging = true;
			} else {
				isDragging = false;
			}
			break;
		}
		// Returning true sends the rest of the gesture to onTouchEvent instead of the children.
		return isDragging;
	}

}
