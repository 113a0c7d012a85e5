/*
 * Stacks three child layers vertically: a top drawer, a middle content view and a bottom drawer,
 * found in onFinishInflate by resource ids read from XML attributes. One signed offset drives
 * everything. A positive offset shows that many pixels of the top drawer, a negative one shows the
 * bottom drawer, and zero shows only the content. Finger drags on the content view feed dragBy,
 * and handle clicks toggle a drawer instantly or with animation; onMeasure and onLayout then size
 * and place the layers from the offset. Animations are a chain of handler messages, each computing
 * one decelerating frame and posting the next, until the offset leaves its range and
 * prepareAnimation ends the run; drawer type 0 selects the top drawer and 1 the bottom one.
 */
package com.zenrivio.batteryadvisor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.batteryoptimizer.R;

import java.lang.ref.WeakReference;

public class SlideLayout extends ViewGroup {

    // 动画消息ID
    private static final int MSG_ID_ANIMATION = 1000;

    // 拖动方向，松手时用于判断打开或关闭分页
    private static enum Orientation {
        DOWN, UP, UNKNOWN
    }

    // 持有SlideLayout弱引用的Handler
    private static class MessageHandler extends Handler {

        /**
         * Weak so that queued frame messages do not keep the layout reachable; once it is
         * collected, get returns null, the frame is dropped and the chain ends.
         */
        private WeakReference<SlideLayout> mLayout;

        public MessageHandler(SlideLayout layout) {
            mLayout = new WeakReference<SlideLayout>(layout);
        }

        @Override
        public void handleMessage(Message msg) {
            // Type and direction travel in the message Bundle; stepAnimation posts the same pair
            // again to request the next frame.
            if (msg.what == MSG_ID_ANIMATION) {
                Bundle data = msg.getData();
                int type = data.getInt("animation_type");
                boolean direction = data.getBoolean("animation_direction");
                if (mLayout != null) {
                    SlideLayout layout = mLayout.get();
                    if (layout != null) {
                        layout.stepAnimation(type, direction);
                    }
                }
            }
        }
    }

    // 处理手势事件的监听器
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // The detector's result becomes onTouch's return value, so answering true here makes
            // the content view consume ACTION_DOWN and keep receiving the rest of the gesture for
            // onScroll.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // 不做处理
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return handleSingleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            return handleScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // 不做处理
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            return handleFling(e1, e2, velocityX, velocityY);
        }
    };

    // 上层布局
    private View mUpView;

    // 下层布局
    private View mDownView;

    // 中层布局
    private View mContentView;

    // 上层手柄
    private View mUpBar;

    // 下层手柄
    private View mDownBar;

    // 缓存的上层布局
    private View mCachedUpView;

    // 缓存的下层布局
    private View mCachedDownView;

    // 上层布局的高度
    private int mUpHeight;

    // 下层布局的高度
    private int mDownHeight;

    // 缓存的上层高度
    private int mCachedUpHeight;

    // 缓存的下层高度
    private int mCachedDownHeight;

    // 属性上层布局ID
    private int mUpTab;

    // 属性下层布局ID
    private int mDownTab;

    // 属性中层布局ID
    private int mContent;

    // 属性上层手柄ID
    private int mUpBarId;

    // 属性下层手柄ID
    private int mDownBarId;

    // 当前的布局偏移量
    private int mOffset = 0;

    // 上层布局是否打开
    private volatile boolean mUpClosed = false;

    // 下层布局是否打开
    private volatile boolean mDownClosed = false;

    // 是否正在拖动
    private boolean mIsDragging = false;

    // 拖动方向
    private Orientation mOrientation = Orientation.UNKNOWN;

    // 是否执行动画中
    private volatile boolean mIsInAnimation = false;

    // 动画时长
    private int mAniDuration = 0;

    // 动画进行的帧数
    private int mAniFrame = 0;

    // 动画开始时的布局偏移量
    private int mAniOffset1 = 0;

    // 当前应该显示的布局偏移量
    private int mCurrentOffset = 0;

    // 滚动步长，按屏幕密度计算
    private int mScrollStep;

    // 上层部分布局的加速度
    private float mUpA;

    // 上层部分布局的初始速度
    private float mUpV0;

    // 下层部分布局的加速度
    private float mDownA;

    // 下层部分布局的初始速度
    private float mDownV0;

    // 点击手柄时是否使用动画切换
    private boolean mReverseMode = false;

    // 手势监测器
    private GestureDetectorCompat mGestureDetector;

    // 滑动监听器
    private OnScrollListener mOnScrollListener;

    /**
     * Called from closeDrawer, and also from dragBy each time a drag step carries the offset
     * across zero.
     */
    private OnDrawerCloseListener mOnDrawerCloseListener;

    /**
     * Called from openDrawer, which also runs when a drag reaches a drawer's limit, when an
     * animated open passes its target, and when a released touch settles open.
     */
    private OnDrawerOpenListener mOnDrawerOpenListener;

    /**
     * onAnimationStart fires from startAnimation, and onAnimationEnd from prepareAnimation when
     * the frame chain leaves its range.
     */
    private OnAnimationListener mOnAnimationListener;

    // 消息处理器
    private Handler mHandler;

     // 兼容Android 3.0以前版本需要自己处理ACTION_MOVE事件
    private boolean mTouchTrack;
    /**
     * Y of the last applied move on pre-Honeycomb devices; each ACTION_MOVE drags by the
     * difference from it.
     */
    private float mTouchProbe;

    /**
     * Last specs passed to onMeasure, kept so showSubView can measure a layer it adds back; both
     * stay 0 until the first measure pass.
     */
    private int mWidthSpec, mHeightSpec;

    /**
     * Content height from the last measure pass at offset zero; while the bottom drawer is open,
     * onLayout puts the drawer's lower edge at this height.
     */
    private int mOldContentHeight;

    public interface OnAnimationListener {
        public void onAnimationStart(int type);

        public void onAnimationEnd(int type);
    }

    public interface OnDrawerOpenListener {

        void onDrawerOpened(int type);
    }

    public interface OnDrawerCloseListener {

        void onDrawerClosed(int type);
    }

    /**
     * Drag callbacks pass the type from the offset sign when a drag begins and when a release
     * settles it; animated toggles call start and end back to back.
     */
    public interface OnScrollListener {
        public void onScrollStart(int type);

        public void onScrollEnd(int type);
    }

    public SlideLayout(Context context) {
        this(context, null);
    }

    public SlideLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads six attributes by index, so the order must match the SlideLayout styleable array: top,
     * bottom and content layout ids, the two handle ids, and whether handle clicks animate.
     */
    public SlideLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlideLayout, defStyle, 0);
        mUpTab = a.getResourceId(0, 0);
        mDownTab = a.getResourceId(1, 0);
        mContent = a.getResourceId(2, 0);
        mUpBarId = a.getResourceId(3, 0);
        mDownBarId = a.getResourceId(4, 0);
        mReverseMode = a.getBoolean(5, false);
        a.recycle();
        mGestureDetector = new GestureDetectorCompat(context, gestureListener);
        // The Handler binds to the looper of the thread that constructs the layout, and every
        // animation frame runs there.
        mHandler = new MessageHandler(this);
        float density = getResources().getDisplayMetrics().density;

        // Drag distances are divided by this step, e.g. density 1.5 gives 2 and density 3 gives 4.
        // Below density 0.75 the cast yields 0, which would make those divisions fail, so 3 is
        // used instead.
        mScrollStep = (int) (density * 2 / 1.5);

        if (mScrollStep == 0)
            mScrollStep = 3;
    }

    /**
     * A null listener is ignored, so none of these setters can remove a listener once it is set.
     */
    public void setOnAnimationListener(OnAnimationListener listener) {
        if (listener != null)
            mOnAnimationListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        if (listener != null)
            mOnScrollListener = listener;
    }

    public void setOnDrawerOpenListner(OnDrawerOpenListener listener) {
        if (listener != null)
            mOnDrawerOpenListener = listener;
    }

    public void setOnDrawerCloseListner(OnDrawerCloseListener listener) {
        if (listener != null)
            mOnDrawerCloseListener = listener;
    }


    // 打开分页
    public synchronized void openDrawer(int type) {
        // Jumps straight to the fully open state without animation, then asks for a redraw and a
        // relayout; the listener runs synchronously while this object's lock is held.
        setDrawerState(type);
        invalidate();
        requestLayout();
        if (mOnDrawerOpenListener != null) {
            mOnDrawerOpenListener.onDrawerOpened(type);
        }

        // Only the open path sends a window state change for accessibility services.
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    public synchronized void closeDrawer(int type) {
        resetDrawerState(type);
        invalidate();
        requestLayout();
        if (mOnDrawerCloseListener != null) {
            mOnDrawerCloseListener.onDrawerClosed(type);
        }
    }

    /**
     * Type 0 sets the offset to the full top height, marks the top open and the bottom not open.
     * Any other type sets the negative full bottom height and the opposite flags.
     */
    private void setDrawerState(int type) {
        if (type == 0) {
            mOffset = mUpHeight;
            mUpClosed = true;
            mDownClosed = false;
            mOrientation = Orientation.UNKNOWN;
        } else {
            mOffset = -mDownHeight;
            mDownClosed = true;
            mUpClosed = false;
            mOrientation = Orientation.UNKNOWN;
        }
    }

    /**
     * Returns the offset to zero for either type, but clears only the chosen side's open flag.
     */
    private void resetDrawerState(int type) {
        if (type == 0) {
            mOffset = 0;
            mUpClosed = false;
            mOrientation = Orientation.UNKNOWN;
        } else {
            mOffset = 0;
            mDownClosed = false;
            mOrientation = Orientation.UNKNOWN;
        }
    }

    /**
     * Moves the offset by one drag step, clamped between minus the bottom height and the top
     * height; it is synchronized with the animation methods, which write the same offset.
     */
    private synchronized void dragBy(int offset) {
        // 边界检测
        if ((mOffset >= mUpHeight && !((mOffset == mUpHeight) && mUpClosed))
                || (mOffset <= -mDownHeight && !((mOffset == -mDownHeight) && mDownClosed))) {
            // At a limit whose drawer is not yet marked open, or past a limit, this step is not
            // applied. Instead that side's drawer is opened if it is not already marked open, and
            // the following step then moves normally.
            if (mOffset <= mUpHeight && !((mOffset == mUpHeight) && !mUpClosed)) {
                if ((mOffset < -mDownHeight || ((mOffset == -mDownHeight) && !mDownClosed))
                        && !mDownClosed)
                    openDrawer(1);
            } else {
                if (!mUpClosed)
                    openDrawer(0);
            }

        } else {
            int offset1 = mOffset + offset;
            // 关闭事件侦测
            if (mOnDrawerCloseListener != null) {
                // Reports a close when this step crosses zero; e.g. offset 5 plus step -8 gives -3
                // and reports the top drawer closed, while the open flags are left unchanged.
                if (mOffset > 0 && offset1 <= 0) {
                    mOnDrawerCloseListener.onDrawerClosed(0);
                } else if (mOffset < 0 && offset1 >= 0) {
                    mOnDrawerCloseListener.onDrawerClosed(1);
                }
            }

            // Clamp example: top height 200, offset 195 and step 10 give offset1 205, so the
            // offset stops at 200.
            if (offset1 > mUpHeight) {
                mOffset = mUpHeight;

            } else if (offset1 < -mDownHeight) {
                mOffset = -mDownHeight;
            } else {
                mOffset = offset1;
            }

            // Keeps the last step's sign for the release logic; a zero step counts as UP.
            if (offset > 0) {
                mOrientation = Orientation.DOWN;
            } else {
                mOrientation = Orientation.UP;
            }
            invalidate();
            requestLayout();
        }

    }

    /**
     * Closes the drawer first so the offset is zero, then parks the view and its height in the
     * cache fields and clears the live reference. Measure and layout then skip that side, its
     * height no longer bounds drags, and the handle is hidden without a click listener.
     */
    public synchronized void hideSubView(int type) {
        if (type == 0) {
            if (mUpView != null) {
                closeDrawer(0);
                mUpView.setVisibility(View.GONE);
                mCachedUpView = mUpView;
                mCachedUpHeight = mUpHeight;
                mUpView = null;
                mUpHeight = 0;
                if (mUpBar != null) {
                    mUpBar.setVisibility(View.GONE);
                    mUpBar.setOnClickListener(null);
                }
            }
        } else {
            if (mDownView != null) {
                closeDrawer(1);
                mDownView.setVisibility(View.GONE);
                mCachedDownHeight = mDownHeight;
                mCachedDownView = mDownView;
                mDownView = null;
                mDownHeight = 0;
                if (mDownBar != null) {
                    mDownBar.setVisibility(View.GONE);
                    mDownBar.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * Restores a parked layer, or looks it up by its attribute id, and measures it with the specs
     * saved by the last onMeasure when no cached height is usable. A side whose view is already
     * present is left as it is.
     */
    public synchronized void showSubView(int type) {
        if (type == 0) {
            if (mUpView == null) {
                if (mCachedUpView != null) {
                    mUpView = mCachedUpView;
                    mUpView.setVisibility(View.VISIBLE);
                    mCachedUpView = null;
                    // A cached height of 0 counts as unknown, so the view is measured again.
                    if (mCachedUpHeight != 0) {
                        mUpHeight = mCachedUpHeight;
                    } else {
                        measureChild(mUpView, mWidthSpec, mHeightSpec);
                        mUpHeight = mUpView.getMeasuredHeight();
                    }
                } else {
                    if (mUpTab != 0) {// 必须判断 mUpTab, mDownTab是否为0.
                        mUpView = findViewById(mUpTab);
                    }
                    if (mUpView != null) {
                        measureChild(mUpView, mWidthSpec, mHeightSpec);
                        mUpHeight = mUpView.getMeasuredHeight();
                    }
                }
                if (mUpBar != null) {
                    mUpBar.setVisibility(View.VISIBLE);
                    // A fresh click listener replaces the one that hideSubView removed.
                    mUpBar.setOnClickListener(new HandleClickListener());
                }
            }
        } else {
            if (mDownView == null) {
                if (mCachedDownView != null) {
                    mDownView = mCachedDownView;
                    mDownView.setVisibility(View.VISIBLE);
                    mCachedDownView = null;
                    if (mCachedDownHeight != 0) {
                        mDownHeight = mCachedDownHeight;
                    } else {
                        measureChild(mDownView, mWidthSpec, mHeightSpec);
                        mDownHeight = mDownView.getMeasuredHeight();
                    }
                } else {
                    if (mDownTab != 0) {
                        mDownView = findViewById(mDownTab);
                    }
                    if (mDownView != null) {
                        measureChild(mDownView, mWidthSpec, mHeightSpec);
                        mDownHeight = mDownView.getMeasuredHeight();
                    }
                }
                if (mDownBar != null) {
                    mDownBar.setVisibility(View.VISIBLE);
                    mDownBar.setOnClickListener(new HandleClickListener());
                }

            }
        }

    }

    /**
     * False only when that side's view reference is null, that is, it was hidden or its id was not
     * found.
     */
    public boolean hasSubView(int type) {
        boolean ret = true;
        if (type == 0) {
            if (mUpView == null) {
                ret = false;
            }
        } else {
            if (mDownView == null) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * setDrawerState sets mUpClosed or mDownClosed to true when that drawer opens, so this returns
     * true for an open drawer.
     */
    public boolean isDrawerOpen(int type) {
        return (type == 0 ? mUpClosed : mDownClosed);
    }

    /**
     * Shared by both handles. The clicked view's id picks the drawer, the mode attribute picks an
     * animated or instant toggle, and an id matching neither handle does nothing.
     */
    private class HandleClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (mReverseMode) {
                if (id == mUpBarId) {
                    toggleAnimated(0);
                } else if (id == mDownBarId) {
                    toggleAnimated(1);
                }
            } else {
                if (id == mUpBarId) {
                    toggleDrawer(0);
                } else if (id == mDownBarId) {
                    toggleDrawer(1);
                }
            }
        }
        
    }

    /**
     * Replaces only the layer reference; the stored height stays until the next onMeasure measures
     * the new view.
     */
    public void setSubViewDown(View v) {
        this.mDownView = v;
    }

    public void setSubViewUp(View v) {
        this.mUpView = v;
    }

    public View getUpHandleView() {
        return mUpBar;
    }

    public View getDownHandleView() {
        return mDownBar;
    }

    private void toggleDrawer(int type) {
        if (isDrawerOpen(type)) {
            closeDrawer(type);
        } else {
            openDrawer(type);
        }
    }

    // 平滑滚动并打开分页
    public void openWithAnimation(int type) {
        // Ignored while an animation runs. Otherwise startAnimation computes the motion and one
        // message starts the frame chain on the handler.
        if (!mIsInAnimation) {
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStart(type);
            }
            if (startAnimation(type, true)) {
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage(MSG_ID_ANIMATION);
                    Bundle data = new Bundle();
                    data.putInt("animation_type", type);
                    data.putBoolean("animation_direction", true);
                    msg.setData(data);
                    msg.sendToTarget();
                }
            }
            // Runs right after the first frame is queued, before any frame has run; the real
            // finish is reported through onAnimationEnd.
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollEnd(type);
            }
        }
    }

    /**
     * Mirrors openWithAnimation with direction false, driving the offset back toward zero.
     */
    public void closeWithAnimation(int type) {
        if (!mIsInAnimation) {
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStart(type);
            }
            if (startAnimation(type, false)) {
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage(MSG_ID_ANIMATION);
                    Bundle data = new Bundle();
                    data.putInt("animation_type", type);
                    data.putBoolean("animation_direction", false);
                    msg.setData(data);
                    msg.sendToTarget();
                }
            }
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollEnd(type);
            }
        }
    }

    private void toggleAnimated(int type) {
        if (isDrawerOpen(type)) {
            closeWithAnimation(type);
        } else {
            openWithAnimation(type);
        }
    }

    // 启动SlideLayout动画
    private synchronized boolean startAnimation(int type, boolean direction) {
        // The synchronized check-and-set means a second start while animating returns false and
        // queues no frame.
        if (mIsInAnimation)
            return false;

        // 标志动画开始
        mIsInAnimation = true;

        // 回调通知
        if (mOnAnimationListener != null)
            mOnAnimationListener.onAnimationStart(type);

        if (type == 0) {
            // direction为true时打开分页，否则关闭
            if (direction) {
                mAniOffset1 = mOffset;
                // The distance includes 2 extra pixels so the final frame passes the target and
                // the range test in stepAnimation ends the run; e.g. offset 0 with top height 300
                // gives 302.
                int s_total = Math.abs(mUpHeight - mAniOffset1 + 2);
                // Frame count from the distance using integer division: 302/8 is 37, divided by a
                // step of 2 is 18, and sqrt(18)*5 truncates to 21 frames.
                mAniDuration = (int) (Math.sqrt(Math.abs(s_total / 8 / mScrollStep)) * 5);

                if (mAniDuration == 0) {
                    mAniDuration = 5;
                }
                // 使速度在最后一帧刚好为0.
                mUpA = (float) (-2.0 * s_total / (mAniDuration * mAniDuration));
                // With a = -2s/T² and v0 = -aT, velocity reaches zero at frame T after moving
                // exactly s. For s 302 and T 21, a is about -1.37 and v0 about 28.8, giving +302.
                mUpV0 = -mUpA * mAniDuration;
            } else {
                mAniOffset1 = mOffset;
                // Closing the top travels from the offset to -2, so the distance is the offset
                // plus 2; a positive a and a negative v0 make the motion negative.
                int s_total = Math.abs(mAniOffset1 + 2);
                mAniDuration = (int) (Math.sqrt(Math.abs(s_total / 8 / mScrollStep)) * 5);
                if (mAniDuration == 0) {
                    mAniDuration = 5;
                }
                // 使速度在最后一帧刚好为0.
                mUpA = (float) (s_total * 2.0 / (mAniDuration * mAniDuration));
                mUpV0 = -mUpA * mAniDuration;
            }
        } else {
            // direction为true时打开分页，否则关闭
            if (direction) {
                mAniOffset1 = mOffset;
                // Opening the bottom targets 2 pixels beyond minus the bottom height: from offset
                // 0 with bottom height 300 the distance is 302 and the motion is negative.
                int s_total = Math.abs(mDownHeight + mAniOffset1 + 2);
                mAniDuration = (int) (Math.sqrt(Math.abs(s_total / 8 / mScrollStep)) * 5);
                if (mAniDuration == 0) {
                    mAniDuration = 5;
                }
                // 使速度在最后一帧刚好为0.
                mDownA = (float) (s_total * 2.0 / (mAniDuration * mAniDuration));
                mDownV0 = -mDownA * mAniDuration;
            } else {
                mAniOffset1 = mOffset;
                // Closing the bottom travels from a negative offset to +2: from -300 the distance
                // is 302, with a negative and v0 positive.
                int s_total = Math.abs(-mAniOffset1 + 2);
                mAniDuration = (int) (Math.sqrt(Math.abs(s_total / 8 / mScrollStep)) * 5);
                if (mAniDuration == 0) {
                    mAniDuration = 5;
                }
                // 使速度在最后一帧刚好为0.
                mDownA = -(float) (s_total * 2.0 / (mAniDuration * mAniDuration));
                mDownV0 = -mDownA * mAniDuration;
            }
        }
        mCurrentOffset = mOffset;
        return true;
    }

    // 计算动画当前帧的屏幕偏移量
    private void computeAnimationStep(int type) {
        float a = 0;
        float v0 = 0;

        if (type == 0) {
            a = mUpA;
            v0 = mUpV0;
        } else {
            a = mDownA;
            v0 = mDownV0;
        }
        // Position after mAniFrame frames of constant deceleration from the start offset; the
        // first frame uses 0 and so leaves the offset unchanged.
        mCurrentOffset = (int) (mAniOffset1 + v0 * mAniFrame + 0.5f
                * a * mAniFrame * mAniFrame);
        // Once the frame count reaches the duration it stops growing, so any later frames repeat
        // the final position.
        if (mAniFrame < mAniDuration) {
            mAniFrame++;
        }
    }

    // 进行下一帧动画
    private synchronized void stepAnimation(int type, boolean direction) {
        // Continue while the offset is inside the leg being animated. Opening the top runs from
        // minus the bottom height up to, but not including, the top height. Opening the bottom
        // runs down to, but not including, minus its height; closing the top runs while above 0
        // and closing the bottom while below 0.
        if ((type == 0 && mOffset < mUpHeight && mOffset >= -mDownHeight && direction)
                || (type == 1 && mOffset > -mDownHeight && mOffset <= mUpHeight && direction)
                || (type == 0 && mOffset <= mUpHeight && mOffset > 0 && !direction)
                || (type == 1 && mOffset >= -mDownHeight && mOffset < 0 && !direction)) {

            // With no animation flagged, e.g. after onDetachedFromWindow, the chain stops here and
            // nothing is posted.
            if (mIsInAnimation) {
                int tmp_offset = mCurrentOffset;
                computeAnimationStep(type);
                mOffset = mCurrentOffset;
                // Opening one drawer from the other's open state passes zero. closeDrawer then
                // clears the other side's flag, sets the offset to 0 and notifies, and the next
                // frame overwrites the offset with the computed position.
                if (tmp_offset < 0 && mOffset >= 0 && direction && type == 0) {
                    closeDrawer(1);
                } else if (tmp_offset > 0 && mOffset <= 0 && direction && type == 1) {
                    closeDrawer(0);
                } else {
                    invalidate();
                    requestLayout();
                }
                // Sent without a delay, so frames advance as fast as the looper processes them,
                // not on a timer.
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage(MSG_ID_ANIMATION);
                    Bundle data = new Bundle();
                    data.putInt("animation_type", type);
                    data.putBoolean("animation_direction", direction);
                    msg.setData(data);
                    msg.sendToTarget();
                }
            }
        } else {
            // Out of range: end the run, then snap to the exact target through openDrawer or
            // closeDrawer when the offset has reached or passed it.
            prepareAnimation(type, direction);
            if (type == 0) {
                if (mOffset >= mUpHeight && direction) {
                    openDrawer(0);
                } else if (mOffset <= 0 && !direction) {
                    closeDrawer(0);
                }
            } else {
                if (mOffset <= -mDownHeight && direction) {
                    openDrawer(1);
                } else if (mOffset >= 0 && !direction) {
                    closeDrawer(1);
                }
            }
        }
    }

    /**
     * Zeroes the given side's motion and clears the animation flag and frame counter, so the next
     * startAnimation begins at frame 0; then it reports the end.
     */
    private void prepareAnimation(int type, boolean direction) {
        if (type == 0) {
            mUpV0 = 0;
            mUpA = 0;
            if (direction) {
                mCurrentOffset = mUpHeight;
            } else {
                mCurrentOffset = 0;
            }
        } else {
            mDownV0 = 0;
            mDownA = 0;
            if (direction) {
                mCurrentOffset = -mDownHeight;
            } else {
                mCurrentOffset = 0;
            }
        }
        mIsInAnimation = false;
        mAniFrame = 0;

        if (mOnAnimationListener != null) {
            mOnAnimationListener.onAnimationEnd(type);
        }
    }

    // 处理快速移动，目前不做处理
    private boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {

        // Returning false leaves flings unconsumed; the release branch in onTouch settles the
        // drawer instead.
        return false;
    }

    // 处理手指拖动的事件，跟随手指修改布局偏移量
    private boolean handleScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {

        // Uses this step's distance, divided by mScrollStep to slow the pull.
        int delta = (int) -distanceY;
        // distanceY is positive when the finger moves up, so negating it makes a downward drag
        // positive, which opens the top drawer. With step 2, a delta of 7 moves 3 and a delta of 1
        // moves nothing.
        dragBy(delta / mScrollStep);
        // The first step of a gesture marks the drag started and reports onScrollStart with the
        // type from the offset sign; at offset 0 no callback fires.
        if (!mIsDragging) {
            mIsDragging = true;
            if (mOnScrollListener != null) {
                if (mOffset > 0 && mOffset <= mUpHeight) {
                    mOnScrollListener.onScrollStart(0);
                } else if (mOffset < 0 && mOffset >= -mDownHeight) {
                    mOnScrollListener.onScrollStart(1);
                }
            }
        }
        return false;
    }

    // 处理手指点击事件，目前不做处理
    private boolean handleSingleTap(MotionEvent e) {

        return false;

    }

    @Override
    protected void onFinishInflate() {
        if (mUpTab != 0) {// 注意mUpTab和mDownTab有可能为0.
            mUpView = findViewById(mUpTab);
        }
        if (mDownTab != 0) {
            mDownView = findViewById(mDownTab);
        }
        if (mContent != 0) {
            mContentView = findViewById(mContent);
        }
        if (mUpBarId != 0) {
            mUpBar = findViewById(mUpBarId);
        }
        if (mDownBarId != 0) {
            mDownBar = findViewById(mDownBarId);
        }
        // Both handles get the click logic here, whether or not their layers were found.
        if (mUpBar != null) {
            mUpBar.setOnClickListener(new HandleClickListener());
        }
        if (mDownBar != null) {
            mDownBar.setOnClickListener(new HandleClickListener());
        }
        if (mContentView != null) {
            // All drag handling is attached to the content view rather than to this layout.
            mContentView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    // Before Honeycomb, move events become drag steps here, using the Y difference
                    // since the last applied move.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // 兼容Android 3.0以前版本，自行处理ACTION_MOVE
                        if (action == MotionEvent.ACTION_DOWN) {
                            mTouchProbe = event.getY();
                            mTouchTrack = true;
                        } else if (action == MotionEvent.ACTION_MOVE) {
                            if (mTouchTrack) {
                                int offset = (int) (event.getY() - mTouchProbe);
                                if (offset != 0) {
                                    dragBy(offset / mScrollStep);
                                    if (!mIsDragging) {
                                        mIsDragging = true;
                                        if (mOnScrollListener != null) {
                                            if (mOffset > 0 && mOffset <= mUpHeight) {
                                                mOnScrollListener.onScrollStart(0);
                                            } else if (mOffset < 0
                                                    && mOffset >= -mDownHeight) {
                                                mOnScrollListener.onScrollStart(1);
                                            }
                                        }
                                    }
                                    // Updated only after a non-zero whole-pixel move, so smaller
                                    // motion accumulates until it adds up to one.
                                    mTouchProbe = event.getY();
                                }
                            }
                        }
                    }

                    // On release or cancel the drawer is settled to fully open or fully closed,
                    // without animation.
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

                        if (mIsDragging) {
                            // After a drag, the last step's direction decides the result. Moving
                            // up closes the top or opens the bottom, moving down opens the top or
                            // closes the bottom, and UNKNOWN leaves the offset as it is.
                            if (mOrientation == Orientation.UP) {
                                if (mOffset > 0) {
                                    closeDrawer(0);
                                    if (mOnScrollListener != null) {
                                        mOnScrollListener.onScrollEnd(0);
                                    }
                                } else if (mOffset < 0) {
                                    openDrawer(1);
                                    if (mOnScrollListener != null) {
                                        mOnScrollListener.onScrollEnd(1);
                                    }
                                }
                            } else if (mOrientation == Orientation.DOWN) {
                                if (mOffset > 0) {
                                    openDrawer(0);
                                    if (mOnScrollListener != null) {
                                        mOnScrollListener.onScrollEnd(0);
                                    }
                                } else if (mOffset < 0) {
                                    closeDrawer(1);
                                    if (mOnScrollListener != null) {
                                        mOnScrollListener.onScrollEnd(1);
                                    }
                                }
                            }
                            mIsDragging = false;
                        } else {
                            // Without a drag the nearer end wins: with top height 200, offset 100
                            // closes and 101 opens; the bottom side works the same way with
                            // negative offsets.
                            if (mOffset <= mUpHeight / 2 && mOffset > 0) {
                                closeDrawer(0);
                            } else if (mOffset > mUpHeight / 2) {
                                openDrawer(0);
                            } else if (mOffset < 0 && mOffset >= -mDownHeight / 2) {
                                closeDrawer(1);
                            } else if (mOffset < -mDownHeight / 2) {
                                openDrawer(1);
                            }
                        }
                        if (mContentView != null) {
                            // Called on every release or cancel, whether or not there was a drag.
                            mContentView.performClick();
                        }

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            mTouchProbe = 0;
                            mTouchTrack = false;
                        }
                    }
                    // The detector sees every event, including the pre-Honeycomb moves already
                    // handled above.
                    return mGestureDetector.onTouchEvent(event);

                }

            });
        }
    }

    // 分层测量，保证演示动画的时候上层分页和下层分页不会在测量时被重新设定大小
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidthSpec = widthMeasureSpec;
        mHeightSpec = heightMeasureSpec;

        int mWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int mHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        int mWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int mHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        View upTab = mUpView;
        View downTab = mDownView;
        View content = mContentView;

        // 每次只要测量就把原有的头部尺寸保存起来
        int upOldHeight = mUpHeight;
        int downOldHeight = mDownHeight;

        if (upTab != null) {
            // Each drawer is first measured at its natural height, which becomes the drag limit
            // for that side.
            measureChild(upTab, widthMeasureSpec, heightMeasureSpec);
            mUpHeight = upTab.getMeasuredHeight();
            // 高度变化后重置展开状态
            if(upOldHeight != mUpHeight && mUpClosed) {
                mUpClosed = false;
            }
        }
        if (downTab != null) {
            measureChild(downTab, widthMeasureSpec, heightMeasureSpec);
            mDownHeight = downTab.getMeasuredHeight();
            if(downOldHeight != mDownHeight && mDownClosed) {
                mDownClosed = false;
            }
        }
        // 测量mContentView。
        if (mOffset == 0) {
            // 全屏。
            content.measure(
                MeasureSpec.makeMeasureSpec(mWidthSize, mWidthMode),
                MeasureSpec.makeMeasureSpec(mHeightSize, mHeightMode));
            // 记录content高度，供onLayout布局底部分页使用
            mOldContentHeight = content.getMeasuredHeight();
        } else if (mOffset > 0) {
            // 开启顶部
            if (upTab != null) {
                // 高度纯粹是mOffset
                upTab.measure(
                    MeasureSpec.makeMeasureSpec(mWidthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mOffset, MeasureSpec.EXACTLY));
                // The content gets the height left below the visible part of the top drawer.
                content.measure(
                    MeasureSpec.makeMeasureSpec(mWidthSize, mWidthMode),
                    MeasureSpec.makeMeasureSpec(mHeightSize - mOffset, mHeightMode));
            }
        } else if (mOffset < 0) {
            // 开启底部。
            if (downTab != null) {
                // 高度纯粹是mOffset
                downTab.measure(
                    MeasureSpec.makeMeasureSpec(mWidthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(-mOffset, MeasureSpec.EXACTLY));

                content.measure(
                    MeasureSpec.makeMeasureSpec(mWidthSize, mWidthMode),
                    MeasureSpec.makeMeasureSpec(mHeightSize + mOffset, MeasureSpec.UNSPECIFIED));
                // 不限高度测得的高度小于可用高度时，按原模式重新测量
                if (mHeightSize + mOffset > content.getMeasuredHeight()) {
                    // Content shorter than the remaining space is measured again in the parent's
                    // mode to fill it, while taller content keeps its natural height and extends
                    // upward in onLayout. E.g. height 800, offset -200 and content 500 tall is
                    // measured again at 600.
                    content.measure(
                        MeasureSpec.makeMeasureSpec(mWidthSize, mWidthMode),
                        MeasureSpec.makeMeasureSpec(mHeightSize + mOffset, mHeightMode));
                }
            }
        }
        // The offered sizes become this layout's own size in every mode.
        setMeasuredDimension(mWidthSize, mHeightSize);
    }


    /* 按照mOffset表示的滑动偏移量摆放各层布局
     * mOffset > 0 顶部分页打开，content位于顶部分页之下
     * mOffset = 0 content占满全屏，两个分页均不可见
     * mOffset < 0 底部分页打开，content向上移动
     * */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View upTab = mUpView;
        View downTab = mDownView;
        View content = mContentView;
        if (mOffset == 0) {
            // 完全关闭
            if (upTab != null) {
                // Visibility is switched during layout, so a drawer that is not showing is GONE.
                upTab.setVisibility(View.GONE);
            }
            if (downTab != null) {
                downTab.setVisibility(View.GONE);
            }
            content.layout(0, 0,
                content.getMeasuredWidth(), content.getMeasuredHeight());
        } else if (mOffset > 0) {
            // 开启顶部
            if (upTab != null) {
                upTab.setVisibility(View.VISIBLE);
                if (downTab != null) {
                    downTab.setVisibility(View.GONE);
                }
                // The top drawer's bottom edge equals the offset, so exactly that many pixels of
                // it show.
                upTab.layout(0, 0, upTab.getMeasuredWidth(), mOffset);
                content.layout(0, mOffset,
                    content.getMeasuredWidth(), mOffset + content.getMeasuredHeight());
            }
        } else if (mOffset < 0) {
            // 开启底部
            if (downTab != null) {
                downTab.setVisibility(View.VISIBLE);
                if (upTab != null) {
                    upTab.setVisibility(View.GONE);
                }
                // The content's bottom is pinned to the drawer's top, at the recorded content
                // height plus the negative offset. E.g. recorded 800, offset -200 and content 900
                // tall give content from -300 to 600 and the drawer from 600 to 800.
                content.layout(0, mOldContentHeight - content.getMeasuredHeight() + mOffset,
                    content.getMeasuredWidth(), mOldContentHeight + mOffset);
                downTab.layout(0, mOldContentHeight + mOffset,
                    downTab.getMeasuredWidth(), mOldContentHeight);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the handle listeners and pending frames, then clears the animation flag and frame
        // counter so a later start is not refused.
        if (mUpBar != null) {
            mUpBar.setOnClickListener(null);
        }
        if (mDownBar != null) {
            mDownBar.setOnClickListener(null);
        }
        if (mHandler != null) {
            mHandler.removeMessages(MSG_ID_ANIMATION);
        }
        mIsInAnimation = false;
        mAniFrame = 0;
    }

}
