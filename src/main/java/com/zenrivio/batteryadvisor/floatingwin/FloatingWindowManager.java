/*
 * Shows at most one overlay view at a time using static state shared by every instance: the view,
 * its layout params, the window manager and a timer. show queues a removal when the home screen is
 * up and a view is showing, and queues an add when none is showing, both through TaskRunner.
 * addFloatingView attaches the view as a toast-type window that removes itself on an outside
 * touch. It also starts a 50 ms polling timer that removes the view once the home screen is
 * detected. removeFloatingWindow cancels that timer and detaches the view under a class lock.
 */
package com.zenrivio.batteryadvisor.floatingwin;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryadvisor.whatsnew.WhatsNewFloatWindowView;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;

import java.util.Timer;
import java.util.TimerTask;

public class FloatingWindowManager {
    private static final String TAG = "FloatWinMgr";

    /**
     * A non-null value here is what isShowing reports as showing.
     */
    private static FloatingView floatingView;
    // 用于更新aplicationFloatingView位置的参数
    private static WindowManager.LayoutParams layoutParams;
    private static WindowManager windowManager;
    private static Timer timer;
    private static Context appContext;
    /**
     * Set to true on the first removal; the shown code never resets it.
     */
    private static boolean removed = false;

    public void addFloatingView(Context context, FloatingView view) {
        appContext = context.getApplicationContext();
        // This local shadows the static field; getWindowManager caches the first manager it
        // obtains.
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();

        // While a view is already showing, the passed view is ignored, though the timer below may
        // still start.
        if (floatingView == null) {
            floatingView = view;

            // Built once and reused for later views, so the width and height come from
            // FloatingView's static fields at the time of the first add.
            if (layoutParams == null) {
                layoutParams = new WindowManager.LayoutParams();
                layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                layoutParams.format = PixelFormat.RGBA_8888;
                // NOT_TOUCH_MODAL lets touches outside the window reach other windows.
                // WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE to this view for them.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        ;
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                layoutParams.width = FloatingView.width;
                layoutParams.height = FloatingView.height;
                // With LEFT|TOP gravity these place the view's top-left corner at the screen
                // centre, for example (540, 960) on a 1080×1920 display.
                layoutParams.x = screenWidth / 2;
                layoutParams.y = screenHeight / 2;
            }
            floatingView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        removeFloatingWindow(appContext);
                    }
                    // Returning false leaves the event unconsumed.
                    return false;
                }
            });
            windowManager.addView(floatingView, layoutParams);
        }

        // The timer polls on its own background thread every 50 ms after a 50 ms delay, and it
        // hands the removal to TaskRunner.
        if(timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (HomeScreenChecker.isHomeScreen(appContext)) {
                        if(isShowing()) {
                            TaskRunner.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // The outside dismissal is recorded only for the what's-new
                                    // window.
                                    if(floatingView instanceof WhatsNewFloatWindowView) {
                                        if (DebugLog.isLoggable(TAG, 0)) {
                                            DebugLog.debug(TAG, "sFloatWindowView is instance of WhatsNewFloatWindowView");
                                        }
                                        ActionRecorder.record(appContext, "what_new_has_been_click_outside", true);
                                    }

                                    if (DebugLog.isLoggable(TAG, 0)) {
                                        DebugLog.debug(TAG, "is home remove the float win");
                                    }
                                    removeFloatingWindow(appContext);
                                }
                            });
                        }
                    }
                }
            }, 50, 50);
        }

    }

    // 将悬浮窗从屏幕中移除。
    public void removeFloatingWindow(Context context) {
        // The class lock serialises removals coming from the timer, the touch listener and show.
        // floatingView is cleared only after removeView, and from then on isShowing returns false.
        synchronized (FloatingWindowManager.class) {
            if(timer != null) {
                timer.cancel();
                timer = null;
            }

            if (floatingView != null) {
                if (DebugLog.isLoggable(TAG, 0)) {
                    DebugLog.debug(TAG, "removeFloatWindow the float win");
                }
                removed = true;
                getWindowManager(context).removeView(floatingView);
                floatingView = null;
            }
        }
    }

    public boolean isRemoved() {
        return removed;
    }

    public static boolean isShowing() {
        return floatingView != null ? true : false;
    }

    private WindowManager getWindowManager(Context context) {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    public void show(final Context context, final FloatingView floatingView) {
        // The removal is only queued, so isShowing is checked next before it runs, and in that
        // case no add is queued this time.
        if (HomeScreenChecker.isHomeScreen(context) && isShowing()) {
            if (DebugLog.isLoggable(TAG, 0)) {
                DebugLog.debug(TAG, "show 1");
            }
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    removeFloatingWindow(context);
                }
            });
        }
        if (!isShowing()) {
            if (DebugLog.isLoggable(TAG, 0)) {
                DebugLog.debug(TAG, "show 2");
            }
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    if (DebugLog.isLoggable(TAG, 0)) {
                        DebugLog.debug(TAG, "show 4 isRemoved()=" + isRemoved());
                    }
                    DebugLog.debug(TAG, "show 3 =" + (context instanceof Activity));
                    // This adds the floatingView passed to show, not the static field.
                    addFloatingView(context, floatingView);
                }
            });
        }
    }
}
