/*
 * Shows a draggable overlay panel when the estimated battery time left is above zero and within a
 * configured number of minutes; otherwise the service stops at once. onCreate reads the threshold
 * and remaining time, then builds the panel and adds it to the window manager at a position
 * restored from private preferences. A background task estimates how much time the "manual" mode's
 * settings would add, and it reveals the extend controls only when that estimate is positive.
 * Tapping extend switches to that mode and shows the summed time. Dragging moves the panel, and
 * releasing it snaps the panel to the nearer side edge and saves the position.
 */
package com.zenrivio.batteryadvisor.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.newmode.ModeManager;
import com.zenrivio.batteryadvisor.newmode.ModeSettings;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.newmode.Setting;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.batteryoptimizer.ga.GATracker;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.utils.BatteryMonitor;
import com.zenrivio.utils.BatteryStatusManager;
import com.zenrivio.utils.SystemUtils;

import java.util.HashMap;
import java.util.Map;

public class CallReminderService extends Service {
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private float touchOffsetY;
    private float touchOffsetX;
    private View floatView = null;
    private TextView timeLeftView;
    private TextView extendTimeLabel;
    private TextView extendTimeView;
    private TextView extendView;
    private ImageView batteryIcon;
    private ImageView closeButton;
    private int statusBarHeight;
    private int reminderLimit;
    private DisplayMetrics displayMetrics;
    private SharedPreferences preferences;
    private long extendMillis;
    private long remainingMillis;

    private Map<GATracker.Keys, String> keyStatuses = new HashMap<GATracker.Keys, String>();

    @Override
    public void onCreate() {
        DebugLog.debug("FloatService", "onCreate");
        super.onCreate();

        // Threshold in whole minutes, compared below with the truncated minute count of the
        // remaining time.
        reminderLimit = BaConfig.getCallHelperThreshold(this);
        initKeyStatuses();

        Resources res = getResources();
        displayMetrics = res.getDisplayMetrics();
        preferences = getSharedPreferences("call_reminder", MODE_PRIVATE);
        statusBarHeight = res.getDimensionPixelSize(R.dimen.status_bar_height);

        // Example: 900000 ms gives 15 minutes, so the panel appears only if the threshold is at
        // least 15; zero or negative time always stops the service.
        remainingMillis = getRemainingMillis();
        long mins = remainingMillis / 1000 / 60;
        if (mins > 0 && mins <= reminderLimit) {
            // Blocks the thread running onCreate for one second before the overlay is added.
            pause();
            showFloatView();
        } else {
            stopSelf();
        }
    }

    private void pause() {
        try {
            // An interruption is ignored and only cuts the wait short.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Inflates and wires the panel only on the first call; later calls reuse the cached view but
     * still send the screen-view event.
     */
    private View createFloatView() {
        if (floatView == null) {
            floatView = LayoutInflater.from(this).inflate(R.layout.call_reminder, null);
            timeLeftView = (TextView)floatView.findViewById(R.id.timeLeft);
            extendTimeLabel = (TextView)floatView.findViewById(R.id.extendTimeLable);
            extendTimeView = (TextView)floatView.findViewById(R.id.extendTime);
            extendView = (TextView)floatView.findViewById(R.id.extend);
            timeLeftView.setText(formatRemaining(remainingMillis));

            // The extend controls stay hidden until ExtendTask reports a positive estimate.
            extendView.setVisibility(View.GONE);
            extendTimeLabel.setVisibility(View.GONE);
            extendTimeView.setVisibility(View.GONE);

            // Runs asynchronously; until its onPostExecute sets extendMillis, that field is still
            // 0, which is what the click handler would add.
            new ExtendTask().execute();

            final OptimizationManager manager = OptimizationManager.getInstance(this);
            extendView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ModeSettings mode = manager.getCurrentModeWithItems("manual");
                    ModeManager modeManager = manager.getModeManager();
                    // The mode switch needs both a mode and its settings, but the display update
                    // below runs either way.
                    if (mode != null && mode.getSettings() != null) {
                        modeManager.switchMode(mode, false);
                    }

                    extendView.setVisibility(View.GONE);
                    extendTimeLabel.setText(R.string.call_helper_extended_by);
                    extendTimeView.setTextColor(getResources().getColor(R.color.green_normal));
                    // Example: 10 minutes left plus a 25 minute extension shows "35 mins".
                    timeLeftView.setText(formatRemaining(remainingMillis + extendMillis));

                    AnalyticsEvents.sendBatteryEvent(CallReminderService.this.getApplicationContext(), 6, null);
                }
            });

            closeButton = (ImageView)floatView.findViewById(R.id.close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stopping leads to onDestroy, which removes the overlay.
                    stopSelf();
                }
            });

            batteryIcon = (ImageView)floatView.findViewById(R.id.battery);
            BatteryMonitor.BatteryInfo2 bi = BatteryStatusManager.getInstance(this).getBatteryInfo();
            // Picks the next icon at or above the level: 20 maps to the 20 icon, 35 to the 40
            // icon, anything above 80 to the 100 icon.
            if (bi.level <= 20) {
                batteryIcon.setBackgroundResource(R.drawable.icon_battery_20);

            } else if (bi.level <= 40) {
                batteryIcon.setBackgroundResource(R.drawable.icon_battery_40);

            } else if (bi.level <= 60) {
                batteryIcon.setBackgroundResource(R.drawable.icon_battery_60);

            } else if (bi.level <= 80) {
                batteryIcon.setBackgroundResource(R.drawable.icon_battery_80);

            } else {
                batteryIcon.setBackgroundResource(R.drawable.icon_battery_100);
            }

            // Touch to change position
            floatView.setOnTouchListener(touchListener);
        }

        AnalyticsEvents.sendScreenViewEvent(getApplicationContext(), 13, (String) null, (String) null);
        return floatView;
    }

    void updateLayout(View view, WindowManager.LayoutParams layoutParams) {
        // A null window manager means the overlay was never added or was already removed.
        if (windowManager == null) {
            return;
        }
        try {
            windowManager.updateViewLayout(view, layoutParams);
        } catch (RuntimeException e) {
            // If the update fails, the view is detached when it still has a parent and the manager
            // is cleared, so later drags and onDestroy do nothing.
            if (floatView.getParent() != null) {
                windowManager.removeView(floatView);
            }
            windowManager = null;
        }
    }
    /**
     * Window layout parameters
     */
    private WindowManager.LayoutParams createLayoutParams() {
        // Stored in the field so the touch listener edits the same object that was passed to
        // addView.
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = SystemUtils.overlayWindowType;
        // Not focusable, so key input keeps going to the window underneath.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With left-top gravity, x and y are pixel offsets from the top-left corner, matching the
        // values saved by saveLastPosition.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = getLastX();
        layoutParams.y = getLastY();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.alpha = 1.0f;
        return layoutParams;
    }

    private void showFloatView() {
        // Setting windowManager here marks the overlay as attached for updateLayout and onDestroy.
        windowManager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        View floatView = createFloatView();
        windowManager.addView(floatView, createLayoutParams());
    }

    private void initKeyStatuses() {
        // Every tracked key starts as "Not Available"; ExtendTask overwrites those matched by
        // manual-mode settings with "Applied".
        keyStatuses.put(GATracker.Keys.screen_brightness, "Not Available");
        keyStatuses.put(GATracker.Keys.wifi, "Not Available");
        keyStatuses.put(GATracker.Keys.mobile_data, "Not Available");
        keyStatuses.put(GATracker.Keys.bluetooth, "Not Available");
        keyStatuses.put(GATracker.Keys.auto_sync, "Not Available");
    }

    @Override
    public void onDestroy() {
        DebugLog.debug("FloatService", "onDestroy");

        // windowManager is set only in showFloatView and cleared once the overlay is removed, so a
        // service without an attached overlay skips removal.
        if (windowManager != null) {
            windowManager.removeView(floatView);
        }
        super.onDestroy();
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            // DOWN records where the finger is inside the panel; MOVE and UP place the panel so
            // that point stays under the finger, subtracting the status bar height from the
            // screen-relative raw y.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchOffsetY = event.getY();
                    touchOffsetX = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    layoutParams.y = (int)(event.getRawY() - touchOffsetY - statusBarHeight);
                    layoutParams.x = (int)(event.getRawX() - touchOffsetX);
                    updateLayout(view, layoutParams);
                    break;
                case MotionEvent.ACTION_UP:
                    layoutParams.y = (int)(event.getRawY() - touchOffsetY - statusBarHeight);
                    layoutParams.x = (int)(event.getRawX() - touchOffsetX);

                    // Snaps to the nearer side. Example: screen 1080 and panel 600 give a midpoint
                    // of 240, so x 200 becomes 0 and x 300 becomes 480.
                    if (layoutParams.x < (displayMetrics.widthPixels - floatView.getWidth()) / 2) {
                        layoutParams.x = 0;
                    } else {
                        layoutParams.x = displayMetrics.widthPixels - floatView.getWidth();
                    }

                    updateLayout(view, layoutParams);
                    // Saved only on release, so the next start opens where the last drag ended.
                    saveLastPosition(layoutParams.x, layoutParams.y);
                    break;
            }
            // Returning true consumes DOWN, which is needed to keep receiving the MOVE and UP
            // events of the same gesture.
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs when started.
        return null;
    }

    long getRemainingMillis() {
        return RemainTimeManager.getInstance(getApplicationContext()).getRemainingTime();
    }

    void saveLastPosition(int x, int y) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("LAST_X", x);
        editor.putInt("LAST_Y", y);
        // commit writes synchronously and runs once per drag release.
        editor.commit();
    }

    int getLastX() {
        return preferences.getInt("LAST_X", 0);
    }

    int getLastY() {
        // Without a saved position the panel opens at x 0, y 450 pixels.
        return preferences.getInt("LAST_Y", 450);
    }

    /**
     * Shows whole minutes only, truncating: 119000 ms gives "1" with the singular unit, 150000 ms
     * gives "2" with the plural unit, and under one minute gives an empty string.
     */
    private String formatRemaining(long remaining) {
        Resources res = getResources();
        StringBuilder sb = new StringBuilder();

        long mins = remaining / 1000 / 60;
        if (mins >= 1) {
            sb.append(mins).append(" ");
            sb.append((mins == 1) ? res.getString(R.string.time_unit_min) : res.getString(R.string.time_unit_mins));
        }
        return sb.toString();
    }

    /**
     * The background step gathers the manual mode's settings into a key-value map and asks
     * RemainTimeManager for the extra time; onPostExecute then shows or hides the extend controls.
     */
    private class ExtendTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Remains 0 when the manual mode has no items, which hides the controls.
         */
        long extendedMillis = 0;

        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, Object> settingsMap = new HashMap<String, Object>();
            OptimizationManager manager = OptimizationManager.getInstance(CallReminderService.this);
            Boolean hasItems = manager.hasItems("manual");
            if (hasItems) {
                ModeSettings newMode = manager.getCurrentModeWithItems("manual");
                for (Setting item : newMode.getSettings()) {
                    // A repeated setting key keeps only its last value in the map.
                    settingsMap.put(item.key, item.value);

                    GATracker.Keys statusKey = GATracker.keyForName(item.key);
                    if (statusKey != null) {
                        keyStatuses.put(statusKey, "Applied");
                    }
                }
                RemainTimeManager rtm = RemainTimeManager.getInstance(getApplicationContext());
                extendedMillis = rtm.estimateTime(settingsMap);
            }
            return hasItems;
        }

        @Override
        protected void onPostExecute(Boolean hasItems) {
            // An estimate of zero or less hides the controls even when manual items exist.
            if (hasItems && extendedMillis > 0) {
                extendMillis = extendedMillis;
                extendView.setVisibility(View.VISIBLE);
                extendTimeLabel.setVisibility(View.VISIBLE);
                extendTimeLabel.setText(R.string.call_helper_extend_by);
                extendTimeView.setVisibility(View.VISIBLE);
                // Black while offered; the click handler turns it green once applied.
                extendTimeView.setTextColor(getResources().getColor(R.color.black_text));
                extendTimeView.setText(formatRemaining(extendedMillis));
            } else {
                extendView.setVisibility(View.GONE);
                extendTimeLabel.setVisibility(View.GONE);
                extendTimeView.setVisibility(View.GONE);
            }
        }
    }
}
