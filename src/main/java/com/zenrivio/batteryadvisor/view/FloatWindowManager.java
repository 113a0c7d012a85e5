/*
 * Shows a single floating overlay view on top of other apps and removes it again, keeping the
 * view, its window parameters and the window service in static fields so that only one overlay
 * exists at a time. show builds the view and parameters on first use, fills the view with the
 * given values and adds it. A touch outside the overlay calls dismiss, which removes the view and
 * sets a flag that only setDismissed clears.
 */
package com.zenrivio.batteryadvisor.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zenrivio.utils.SystemUtils;

public class FloatWindowManager {
    /**
     * Non-null exactly while the overlay is attached; show and dismiss use it as their guard.
     */
    private static FloatWindowView floatView;
    // 用于控制在屏幕上添加或移除悬浮窗
    private static WindowManager windowManager;

    private static WindowManager.LayoutParams layoutParams;

    // 上下文
    private static Context appContext;

    /**
     * Set by dismiss and cleared only through setDismissed, so callers can tell that the overlay
     * was closed since they last reset it.
     */
    private static boolean dismissed = false;

    public static void show(final Context context, final String major, final int score,
            final String scoreWeight, final String minor, final double percent,
            final String taskName) {
        appContext = context.getApplicationContext();
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        // While an overlay is already shown, the call does nothing, so the new values are not
        // displayed until it has been dismissed.
        if (floatView == null) {
            floatView = new FloatWindowView(context);
            // Parameters are built once and kept after dismiss, so a later overlay reopens with
            // the same type, flags, size and position.
            if (layoutParams == null) {
                layoutParams = new WindowManager.LayoutParams();
                layoutParams.type = SystemUtils.overlayWindowType;
                layoutParams.format = PixelFormat.RGBA_8888;
                // Touches outside pass through to the windows behind, the overlay never takes key
                // focus, and it still receives ACTION_OUTSIDE for those touches.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                layoutParams.width = FloatWindowView.viewWidth;
                layoutParams.height = FloatWindowView.viewHeight;
                // With left-top gravity these put the overlay's top-left corner at the screen
                // centre, e.g. 540,960 on a 1080x1920 display.
                layoutParams.x = screenWidth / 2;
                layoutParams.y = screenHeight / 2;
            }
            floatView.setParams(layoutParams);
            floatView.setData(major, score, scoreWeight, minor, percent, taskName);
            floatView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_OUTSIDE:
                        dismiss(appContext);
                        break;
                    default:
                        break;
                    }
                    // Returning false leaves every event to the view's own handling.
                    return false;
                }
            });
            windowManager.addView(floatView, layoutParams);
        }
    }

    /**
     * 将悬浮窗从屏幕上移除。
     * 
     * @param context
     *            Context.
     */
    public static void dismiss(Context context) {
        if (floatView != null) {
            dismissed = true;
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(floatView);
            floatView = null;
        }
    }

    public static boolean isDismissed() {
        return dismissed;
    }
    
    public static void setDismissed(boolean value){
        dismissed = value;
    }

    /**
     * 判断悬浮窗是否正在显示。
     * 
     * @return 如果正在显示返回true。
     */
    public static boolean isShowing() {
        return floatView != null;
    }

    /**
     * 获取WindowManager对象。
     * 
     * @param context
     *            Context.
     * @return WindowManager对象。
     */
    private static WindowManager getWindowManager(Context context) {
        if (windowManager == null) {
            windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

}
