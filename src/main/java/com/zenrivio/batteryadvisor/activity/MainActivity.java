/*
 * Runs the home screen: a slide layout with a control drawer (sub-view 0) holding a horizontal row
 * of device toggles and a hog drawer (sub-view 1) that reports how much time closing hog apps
 * could add. Toggle, hog-data, mode, connectivity and battery-status callbacks all flow into
 * shared flags (charging, hasHogApps, extendAllowed, dataReady, hasLoaded, panelPending), and
 * updateDrawerState turns those flags into what is shown. scheduleRefresh re-reads whether
 * "manual" optimization items exist, after a 2-second delay on a timer, and applies the result on
 * the UI thread. Every listener added in onCreate is removed in onDestroy, so the two methods must
 * stay in step.
 */
package com.zenrivio.batteryadvisor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentHelper;
import com.zenrivio.batteryadvisor.adapter.DeviceControlAdapter;
import com.zenrivio.batteryadvisor.alerts.BatteryNotifier;
import com.zenrivio.batteryadvisor.fragment.BatteryStatusFragment;
import com.zenrivio.batteryadvisor.fragment.OptimizeMenu;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.state.StateNotifier;
import com.zenrivio.batteryadvisor.newmode.ModeManager;
import com.zenrivio.batteryadvisor.newmode.ModeSettings;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.newmode.Setting;
import com.zenrivio.batteryadvisor.status.PSMainActivity;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryadvisor.setting.DeviceManager;
import com.zenrivio.batteryadvisor.setting.SettingControl;
import com.zenrivio.batteryadvisor.setting.ToggleListener;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.batteryadvisor.view.SlideLayout;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.batteryoptimizer.event.HogAppDataManager;
import com.zenrivio.apptime.extend.AppUtils;
import com.zenrivio.concurrent.ItemCollection;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerWrapper;
import com.zenrivio.fragment.FragmentTransactionWrapper;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.widget.HorizontalListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The home screen of the app with panel for control hog apps
 */

public class MainActivity extends BaseActivity implements BatteryStatusFragment.StatusListener {
    /**
     * Holds both drawers; sub-view 0 is the control drawer and sub-view 1 the hog drawer, and most
     * drawer code checks hasSubView before using either.
     */
    private SlideLayout slideLayout;
    /**
     * Shows the toggles as child views whose tags are DeviceControl objects; child views exist
     * only once the list has been laid out, so lookups by name can find nothing.
     */
    private HorizontalListView deviceListView;
    /**
     * Toggle names that DeviceManager found and reported as supported in onCreate; onDestroy walks
     * the same list to remove the toggle listener.
     */
    private List<String> hogAppPackages;
    private BatteryStatusFragment statusFragment;

    /**
     * Settings from the last extend (set in onShareResult); its keys are matched against adapter
     * device names to choose the scroll position, and hideExtendTime sets it back to null.
     */
    private HashMap<String, Object> hogAppsMap = null;

    private HogAppDataManager.HogAppListener batteryChangeListener;
    /**
     * Text from the last extend; a non-empty value marks an extend as being displayed and drives
     * onPause, the mode listener and hideExtendTime.
     */
    private String extendedTimeText = null;
    /**
     * Extra time reported by HogAppDataManager, in minutes, since formatExtendTime multiplies it
     * by 60,000 to get milliseconds.
     */
    private int extendTime;
    /**
     * Reused by formatExtendTime so that one formatter is created and then only has its
     * millisecond value updated.
     */
    private TimeFormatter timeFormatter;
    private TextView extendTimeView;
    /**
     * Duration from the last extend, formatted in short form by updateExtendTime.
     */
    private long extendDuration;
    /**
     * Set in onPause while extend text is shown; while set, closing the control drawer keeps the
     * extend text, and onResume clears the flag before closing the drawer so that the close
     * listener then hides it.
     */
    private boolean reopenOnResume = false;

    private ModeManager.ModeStateListener modeListener;

    private BroadcastReceiver connectivityReceiver;

    /**
     * Returned by isCharging(). Set true while charging or full and false when discharging; while
     * true, refreshes and the hog drawer are suppressed.
     */
    private boolean charging = false;
    /**
     * Set from onHogUpdate whenever the reported app count is above zero.
     */
    private boolean hasHogApps = false;
    /**
     * Whether "manual" optimization items exist (set by scheduleRefresh or onExtendStateChanged);
     * while false and hog apps exist, updateDrawerState opens the hog drawer.
     */
    private boolean extendAllowed = false;
    /**
     * Set once onExtendStateChanged has run; together with hasLoaded it selects the full branch of
     * updateDrawerState.
     */
    private boolean dataReady = false;
    /**
     * Set once the first hog update has arrived via setHogAppsAvailable.
     */
    private boolean hasLoaded = false;

    /**
     * True after an extend starts in onShareResult; it keeps updateDrawerState from closing the
     * hog drawer and is cleared when the hog drawer opens.
     */
    private boolean extendActive = false;

    /**
     * Guards the refresh thread inside the class-level lock; it is reset right after the task is
     * scheduled, so it is normally false by the time the task runs 2 seconds later.
     */
    private boolean timerRunning = false;
    /**
     * Carries the "manual" query result from the timer thread to the UI-thread runnable that
     * applies it.
     */
    private boolean pendingExtendAllowed = false;
    /**
     * The timer of the latest scheduleRefresh call; a new call cancels it, which drops a task that
     * has not run yet.
     */
    private Timer timer;

    /**
     * Set when the mode state becomes 5 while a control drawer exists and cleared when that drawer
     * opens; while set, toggle updates are queued and refreshes and drawer updates are skipped.
     */
    private boolean panelPending = false;

    /**
     * Toggle names that changed while panelPending was set and list children existed; they are
     * flushed when the control drawer opens.
     */
    private ItemCollection<String> pendingPackages;
    /**
     * Toggle names that changed while panelPending was set and the list had no children yet;
     * flushed together with pendingPackages.
     */
    private ItemCollection<String> deferredPackages;
    /**
     * Supplies the toggle views and maps list positions to device names for scrollToSelectedApps.
     */
    private DeviceControlAdapter adapter;

    private SlideLayout.OnDrawerOpenListener drawerOpenListener;
    private SlideLayout.OnDrawerCloseListener drawerCloseListener;
    private View.OnClickListener viewAllClickListener;
    private ToggleListener hogAppListener;

    /**
     * Set by openDrawer(1) so the next hog-drawer open is reported as automatic rather than
     * user-triggered, then reset.
     */
    private boolean autoOpened = false;

    /**
     * Builds the toggle list, registers every listener in the order onDestroy undoes, and opens
     * the control drawer half a second later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be inflated before any findViewById below, because each lookup runs
        // against it.
        setContentView(R.layout.main);

        slideLayout = (SlideLayout) findViewById(R.id.slide_view);
        deviceListView = (HorizontalListView) findViewById(R.id.deviceLisView);
        adapter = new DeviceControlAdapter(this);
        deviceListView.setAdapter(adapter);

        hogAppPackages = new ArrayList<String>();
        // Only names that DeviceManager can find and that report supported become list items, in
        // this array order; for example, if "grayscale" and "vibrate" are unsupported, the list
        // holds six entries.
        String[] packages = {"wifi", "bt", "sync", "brightness", "vibrate", "timeout", "data", "grayscale"};
        DeviceManager manager = DeviceManager.getInstance(this);
        SettingControl setting;
        for (int i = 0; i < packages.length; ++i) {
            setting = manager.findToggle(packages[i]);
            if (setting != null) {
                if (setting.isSupported()) {
                    hogAppPackages.add(packages[i]);
                }
            }
        }
        adapter.setDevices(hogAppPackages);
        adapter.notifyDataSetChanged();

        // Reacts to a toggle's state change by name, taking one of three branches depending on
        // panelPending and whether the list has laid out children.
        hogAppListener = new ToggleListener() {
            @Override
            public void onStateChanged(SettingControl setting) {
                final String who = setting.getName();
                // An empty or null name cannot be matched against any control, so the change is
                // dropped.
                if (!TextUtils.isEmpty(who)) {
                    if (deviceListView != null) {
                        int count = deviceListView.getChildCount();
                        // With a pending panel and no children yet, the name goes to
                        // deferredPackages; with no pending panel the matching visible control
                        // updates now; with a pending panel and children, the name goes to
                        // pendingPackages; all queued names wait for the control drawer to open.
                        if (count == 0 && panelPending) {
                            if (deferredPackages == null) {
                                deferredPackages = new UniqueItemList<String>();
                            }
                            deferredPackages.add(who);
                        } else if (!panelPending) {
                            for (int i = 0; i < count; i++) {
                                final View v = deviceListView.getChildAt(i);
                                if (v != null) {
                                    Object tag = v.getTag();
                                    if (tag instanceof DeviceControlAdapter.DeviceControl) {
                                        final DeviceControlAdapter.DeviceControl dc = (DeviceControlAdapter.DeviceControl) tag;
                                        if (dc.getDeviceName().equals(who)) {
                                            // The view update goes through runOnUiThread, which
                                            // runs it at once when already on the UI thread and
                                            // posts it otherwise.
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    dc.updateLevel(v);
                                                    adapter.updateState(who);
                                                }
                                            });
                                            // A refresh is scheduled only when isCharging() is
                                            // false, the same rule used on resume and on a wifi
                                            // connection.
                                            if (!isCharging()) {
                                                scheduleRefresh();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if (pendingPackages == null) {
                                pendingPackages = new UniqueItemList<String>();
                            }
                            pendingPackages.add(who);
                        }
                    }
                }
            }
        };
        // Registers the listener only on toggles that are still found and supported, the same
        // check onDestroy uses when it removes them.
        if ((hogAppPackages != null) && !hogAppPackages.isEmpty()) {
            for (int i = 0; i < hogAppPackages.size(); ++i) {
                setting = manager.findToggle(hogAppPackages.get(i));
                if (setting != null && setting.isSupported()) {
                    setting.addListener(hogAppListener);
                }
            }
        }

        // hide battery tip by default
        showFragment(R.id.battery_health_tip, false);

        // The options menu offers the recommended optimizations; on recreation the fragment
        // manager has restored the menu already.
        if (getSupportFragmentManager().findFragmentByTag("optimize_menu") == null) {
            getSupportFragmentManager().beginTransaction().add(new OptimizeMenu(), "optimize_menu")
                    .commitAllowingStateLoss();
        }

        // Hog-data callbacks are moved to the UI thread before onHogAppsChanged touches views and
        // flags.
        batteryChangeListener = new HogAppDataManager.HogAppListener() {
            @Override
            public void onHogUpdate(final int extTime, final int numberOfApps) {
                MainActivity.this.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.onHogAppsChanged(extTime, numberOfApps);
                            }
                        });
            }
        };

        HogAppDataManager.getInstance().addHogListener(batteryChangeListener);

        // The view-all button is looked up here and again wherever it is styled, because no field
        // keeps it.
        final Button viewAll = (Button) findViewById(R.id.btn_battery_view_all_apps);

        viewAllClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // record user's action
                AnalyticsEvents.sendBatteryEvent(MainActivity.this.getApplicationContext(), 3, null);
                MainActivity.this.showHogAppsScreen();
            }
        };

        if (deviceListView != null) {
            // A tap toggles the DeviceControl stored in the tapped view's tag; views without that
            // tag are ignored.
            deviceListView.setItemClickListener(new HorizontalListView.ItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id, MotionEvent motion) {
                    Object tag = view.getTag();

                    if (tag != null && tag instanceof DeviceControlAdapter.DeviceControl) {
                        ((DeviceControlAdapter.DeviceControl) tag).toggle(view);
                    }
                }

            });
        }

        viewAll.setOnClickListener(viewAllClickListener);

        if (null != slideLayout) {
            // Handles both drawers opening: sub-view 1 updates the hog drawer styling and
            // analytics, anything else is treated as the control drawer.
            drawerOpenListener = new SlideLayout.OnDrawerOpenListener() {
                @Override
                public void onDrawerOpened(int who) {
                    // show extend time drawer and update up/down arrow
                    if (who == 1) {
                        // The hog drawer may be hidden (hideSubView) by updateDrawerState, so its
                        // open event is ignored unless sub-view 1 exists.
                        if (null != slideLayout && slideLayout.hasSubView(1)) {

                            updateUnfoldButton(true);
                            // The view-all button gets primary styling only without extendAllowed.
                            showDrawer(!extendAllowed);

                            // clear the pending extend state once the hog drawer is opened
                            if (extendActive) {
                                if (statusFragment != null) {
                                    statusFragment.setExtended(false);
                                }
                                extendActive = false;
                            }

                            String triggerType = null;
                            // autoOpened is consumed here, so exactly one open after openDrawer(1)
                            // is reported with the automatic trigger and later opens count as
                            // user-triggered.
                            if (autoOpened) {
                                triggerType = MainActivity.this.getResources().getString(R.string.ga_screen_trigger_hog_drawer_open_trigger_auto);
                                autoOpened = false;  //reset the drawer open state
                            } else
                                triggerType = MainActivity.this.getResources().getString(R.string.ga_screen_trigger_hog_drawer_open_trigger_user);

                            // record user's action
                            AnalyticsEvents.sendScreenViewEvent(MainActivity.this.getApplicationContext(), 8,
                                    triggerType, null);
                        }
                    } else {
                        // Swaps the up-handle icon to its close state when the control drawer
                        // opens.
                        if (null != slideLayout && slideLayout.hasSubView(0)) {
                            View v = slideLayout.getUpHandleView();
                            if (null != v && v instanceof ImageView) {
                                ((ImageView) v).setImageResource(R.drawable.icon_sensorpanel_close);
                            }
                        }
                        // After a mode state change to 5, opening the control drawer scrolls the
                        // list to the extended settings and then replays every toggle change that
                        // was queued while the panel was pending.
                        if (panelPending) {
                            // panelPending is still true during the scroll and is cleared right
                            // after, before the queued updates run.
                            scrollToSelectedApps();
                            panelPending = false;
                            if (pendingPackages != null) {
                                // Iterates over a snapshot of the queue and clears it afterwards;
                                // a name whose control is not laid out yet gets one more try 500
                                // ms later and is then dropped.
                                if ((pendingPackages.snapshot() != null) && (pendingPackages.snapshot().size() > 0)) {
                                    for (final String p : pendingPackages.snapshot()) {
                                        if (!updateVisibleControl(p)) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateVisibleControl(p);
                                                }
                                            }, 500);
                                        }
                                    }
                                    pendingPackages.clear();
                                }
                            }
                            if (deferredPackages != null) {
                                if ((deferredPackages.snapshot() != null) && (deferredPackages.snapshot().size() > 0)) {
                                    for (final String p : deferredPackages.snapshot()) {
                                        if (!updateVisibleControl(p)) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateVisibleControl(p);
                                                }
                                            }, 500);
                                        }
                                    }
                                    deferredPackages.clear();
                                }
                            }
                            // Once the queues are flushed, the same refresh rule as elsewhere
                            // applies: schedule one only when not charging.
                            if (!isCharging()) {
                                scheduleRefresh();
                            }
                            // record user's action
                            AnalyticsEvents.sendScreenViewEvent(MainActivity.this.getApplicationContext(), 7,
                                    null, null);
                        }
                    }
                }
            };

            // Restores the arrow and icons when a drawer closes; closing the control drawer also
            // hides the extend text unless a resume is expected to handle it.
            drawerCloseListener = new SlideLayout.OnDrawerCloseListener() {
                @Override
                public void onDrawerClosed(int who) {
                    if (who == 1) {
                        // close hog drawer, update up/down arrow
                        if (null != slideLayout && slideLayout.hasSubView(1)) {

                            updateUnfoldButton(false);
                        }
                    } else {
                        if (null != slideLayout && slideLayout.hasSubView(0)) {
                            View v = slideLayout.getUpHandleView();
                            if (null != v && v instanceof ImageView) {
                                ((ImageView) v).setImageResource(R.drawable.icon_sensorpanel);
                            }
                        }
                        // While reopenOnResume is set (the activity was paused with extend text
                        // visible), the text stays until onResume clears the flag.
                        if (!reopenOnResume) {
                            hideExtendTime();
                        }
                    }
                }
            };

            slideLayout.setOnDrawerOpenListner(drawerOpenListener);
            slideLayout.setOnDrawerCloseListner(drawerCloseListener);
        }

        // The extend-time line under the control drawer; updateExtendTime and hideExtendTime show
        // and hide it.
        extendTimeView = (TextView) findViewById(R.id.extend_time_status);

        // On mode state 5, marks the control panel as pending and, when extend text exists, shows
        // it and runs refreshHogApps, which opens and later closes the control drawer.
        modeListener = new ModeManager.ModeStateListener() {
            @Override
            public void onModeStateChanged(int state) {
                if (state == 5) {
                    if (slideLayout != null) {
                        if (slideLayout.hasSubView(0)) {
                            panelPending = true;
                        }
                    }
                    // Both checks mean the same thing; the UI update only runs when an extend has
                    // supplied text.
                    if (null != extendedTimeText && !TextUtils.isEmpty(extendedTimeText)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateExtendTime();
                                refreshHogApps();
                            }
                        });
                    }
                }
            }
        };

        if (null == connectivityReceiver) {
            // Only a connectivity change that leaves wifi as the active network schedules a
            // refresh, and only while not charging; a lost connection (null network info) does
            // nothing.
            connectivityReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String action = intent.getAction();

                        if (!TextUtils.isEmpty(action)) {
                            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                                if (null != activeNetInfo) {
                                    int type = activeNetInfo.getType();
                                    if (type == ConnectivityManager.TYPE_WIFI) {
                                        if (!isCharging()) {
                                            scheduleRefresh();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            };
        }

        // Registered for the activity's lifetime and unregistered in onDestroy.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        OptimizationManager optimizationManager = OptimizationManager.getInstance(this);
        ModeManager modeManager = optimizationManager.getModeManager();

        modeManager.addStateListener(modeListener);

        // The status fragment must already be attached under R.id.battery_status, since getWrapped
        // is called on the lookup result without a null check.
        statusFragment = (BatteryStatusFragment) supportFragmentManagerWrapper().findFragmentById(R.id.battery_status).getWrapped();

        if (null != slideLayout) {
            // Opens the control drawer 500 ms after creation on the main looper, giving the layout
            // time to be measured first.
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    openDrawer(0);
                }
            }, 500);
        }

        sendMainScreenEvent();
    }

    /**
     * Sends one main-screen view event with the cached battery color and whether the launch came
     * from the notification.
     */
    private void sendMainScreenEvent() {
        // send screen event
        int colorFlag = ActionRecorder.getCachedColor(getApplicationContext(), "sp_key_cache_battery_color");
        String cachedColorSate = getResources().getString(R.string.ga_alert_state_green);
        // Cached flag 2 maps to yellow, 1 to green and 3 to red; any other value keeps the green
        // default set just above.
        if (colorFlag == 2)
            cachedColorSate = getResources().getString(R.string.ga_alert_state_yellow);
        else if (colorFlag == 1)
            cachedColorSate = getResources().getString(R.string.ga_alert_state_green);
        else if (colorFlag == 3)
            cachedColorSate = getResources().getString(R.string.ga_alert_state_red);

        // check trigger reason: notification or main screen clicking
        boolean entryFromNotificaton = false;
        Intent startIntent = getIntent();
        if (null != startIntent) {
            // The "extra_notification" boolean extra marks a launch from the notification; without
            // it, or without an intent, the main-screen trigger is reported.
            entryFromNotificaton = startIntent.getBooleanExtra("extra_notification", false);
        }
        String triggerType = entryFromNotificaton ?
                MainActivity.this.getResources().getString(R.string.ga_trigger_sticky_notification)
                : MainActivity.this.getResources().getString(R.string.ga_screen_main);

        AnalyticsEvents.sendScreenViewEvent(getApplicationContext(), 5,
                triggerType, cachedColorSate);
    }

    /**
     * Shows the control drawer, then 5 seconds later refreshes every toggle state and closes it
     * again, so the user sees the settings an extend changed.
     */
    protected void refreshHogApps() {

        if (null != slideLayout) {
            if (slideLayout.hasSubView(0)) {
                openDrawer(0);
            }
        }

        // The delayed runnable checks slideLayout again but not whether the activity still exists;
        // it only needs the adapter and the layout fields.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != slideLayout) {
                    adapter.refreshStates();
                    closeDrawer(0);
                }
            }
        }, 5000);
    }

    /**
     * Shows "extended" followed by extendDuration in short form, and only when an extend has
     * supplied text and the duration formats to something non-empty.
     */
    private void updateExtendTime() {
        if (null != extendTimeView) {
            if (null != slideLayout) {
                if (!TextUtils.isEmpty(extendedTimeText)) {
                    TimeFormatter f = new TimeFormatter(extendDuration);

                    String text = f.formatShort(getApplicationContext());

                    if (!TextUtils.isEmpty(text)) {
                        String oldText = getString(R.string.extended);
                        extendTimeView.setText(oldText + " " + text);
                        extendTimeView.setVisibility(View.VISIBLE);

                        // Re-measures the slide layout at most screen size so the drawer positions
                        // take the now-visible line into account.
                        DisplayMetrics metrics = new DisplayMetrics();
                        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        wm.getDefaultDisplay().getMetrics(metrics);

                        slideLayout.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
                    }
                }
            }
        }
    }

    /**
     * Undoes updateExtendTime, forgets the extend's settings and text, and restyles the hog drawer
     * button; it does nothing unless extend text exists.
     */
    private void hideExtendTime() {
        if (!TextUtils.isEmpty(extendedTimeText)) {
            if (null != extendTimeView) {
                extendTimeView.setText("");
                extendTimeView.setVisibility(View.GONE);

                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);

                // slideLayout must be non-null here and below, since it is used without a check;
                // the re-measure accounts for the line being removed.
                slideLayout.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
            }
            // Clearing these makes later calls no-ops and stops scrollToSelectedApps from using
            // stale settings.
            hogAppsMap = null;
            extendedTimeText = null;
            if (slideLayout.hasSubView(1)) {
                // showDrawer(true) gives the view-all button primary styling and opens the hog
                // drawer when hog apps exist.
                showDrawer(true);
            }
        }
    }

    /**
     * Returns true once a laid-out child with this device name is found and its update posted;
     * returns false when no visible child matches, for example before the list is laid out.
     */
    private boolean updateVisibleControl(final String deviceName) {
        int count = deviceListView.getChildCount();
        for (int i = 0; i < count; i++) {
            final View v = deviceListView.getChildAt(i);
            if (v != null) {
                Object tag = v.getTag();
                if (tag instanceof DeviceControlAdapter.DeviceControl) {
                    final DeviceControlAdapter.DeviceControl dc = (DeviceControlAdapter.DeviceControl) tag;
                    if (dc.getDeviceName().equals(deviceName)) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                dc.updateLevel(v);
                                adapter.updateState(deviceName);
                            }
                        });
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scrolls the toggle list so that the controls changed by the last extend are centred, using
     * their mean position relative to the list centre.
     */
    private void scrollToSelectedApps() {
        if (hogAppsMap != null) {
            if ((hogAppsMap.size() > 0)) {
                List<Integer> list = new ArrayList<Integer>();
                // For each extend setting key, records every adapter position whose device name
                // equals it; keys with no matching control add nothing.
                for (String key : hogAppsMap.keySet()) {
                    if (adapter != null) {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            String name = adapter.getDeviceName(i);
                            if (!TextUtils.isEmpty(name) && name.equals(key)) {
                                list.add(i);
                            }
                        }
                    }
                }
                // Item width comes from the first child; with no children it stays 0, which leaves
                // maxScroll at 0 so no scroll happens.
                int width = 0;
                View v = deviceListView.getChildAt(0);
                if (null != v) {
                    width = v.getWidth();
                }
                DisplayMetrics metrics = new DisplayMetrics();

                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int right = metrics.widthPixels;
                int maxScroll = 0;
                if (width > 0) {
                    // Scroll range is total item width minus screen width; for example, 8 items of
                    // 100 px on a 480 px screen give 800 - 480 = 320.
                    maxScroll = adapter.getCount() * width - right;
                }
                int position = 0;
                for (int i : list) {
                    position += i;
                }
                float targetPos = 0;
                if (list.size() > 0) {
                    // Offsets the mean matched position from the list centre; with 8 items and
                    // matches at 6 and 7: (13 / 2 - 7 / 2) * 100 = (6.5 - 3.5) * 100 = 300 px.
                    targetPos = ((float) position / list.size() - (adapter.getCount() - 1) / 2.0f) * width;
                }
                // A list that fits on screen (maxScroll of 0 or less) is never scrolled.
                if (0 < maxScroll) {
                    // With matches at 2 and 4 the target is (3 - 3.5) * 100 = -50, so the list
                    // scrolls to the start; a target of 300 with a 320 range scrolls to 300 + 480
                    // / 2 = 540.
                    if (targetPos <= 0) {
                        deviceListView.scrollTo(0);
                    } else if (targetPos >= maxScroll) {
                        if (null != deviceListView) {
                            deviceListView.scrollTo(maxScroll + right / 2);
                        }
                    } else {
                        if (null != deviceListView) {
                            deviceListView.scrollTo((int) targetPos + right / 2);
                        }
                    }
                }
                list.clear();
            }
        }
    }

    /**
     * Returns charging; see that field.
     */
    public boolean isCharging() {
        return charging;
    }

    public boolean hasHogApps() {
        return hasHogApps;
    }

    /**
     * Returns extendAllowed.
     */
    public boolean isExtendAllowed() {
        return extendAllowed;
    }

    /**
     * Debounces refreshes: each call cancels the previous timer and schedules a new task 2 seconds
     * out, so calls at 0 s and 1 s produce a single update at about 3 s. Skipped entirely while
     * panelPending is set.
     */
    public void scheduleRefresh() {
        if (!panelPending) {
            new Thread(
                    new Runnable() {
                        public void run() {
                            // The class-level lock keeps two refresh threads from swapping the
                            // shared timer at the same time.
                            synchronized (MainActivity.class) {
                                if (!timerRunning) {
                                    timerRunning = true;
                                    if (timer != null) {
                                        try {
                                            // Cancelling drops any task still waiting on the old
                                            // timer; an exception from cancel is ignored so the
                                            // new timer is still created.
                                            timer.cancel();
                                        } catch (Exception exp) {
                                        }
                                    }

                                    timer = new Timer();
                                    // Captured so the UI runnable cancels the timer that ran it,
                                    // ending that timer's thread, even if a newer timer has
                                    // replaced the field.
                                    final Timer current = timer;
                                    // query the manual mode state off the UI thread, then apply it on the UI thread
                                    TimerTask task = new TimerTask() {
                                        @Override
                                        public void run() {
                                            // Runs on the timer thread, so the "manual" items
                                            // query stays off the UI thread; the result is applied
                                            // in the runnable below.
                                            if (!timerRunning) {
                                                pendingExtendAllowed = extendAllowed;
                                                pendingExtendAllowed = OptimizationManager
                                                        .getInstance(getApplicationContext())
                                                        .hasItems("manual");
                                            }

                                            if (!timerRunning) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (!timerRunning) {
                                                            if (statusFragment != null) {
                                                                statusFragment.setExtendAllowed(pendingExtendAllowed);
                                                            }

                                                            // While charging the extend button stays hidden
                                                            // whatever the query returned.
                                                            if (!isCharging()) {
                                                                if (null != slideLayout && slideLayout.hasSubView(1)) {

                                                                    // The view-all styling follows extendAllowed as
                                                                    // it was before it is updated below.
                                                                    updateViewAllButton(!extendAllowed);
                                                                }
                                                                if (statusFragment != null) {
                                                                    statusFragment.setExtendButtonVisible(pendingExtendAllowed);
                                                                }
                                                            } else {
                                                                if (statusFragment != null) {
                                                                    statusFragment.setExtendButtonVisible(false);
                                                                }
                                                            }

                                                            // extendAllowed takes the "manual" query result.
                                                            extendAllowed = pendingExtendAllowed;

                                                            // Without hog apps the drawer state is recomputed
                                                            // here; with hog apps onHogUpdate already drives
                                                            // updateDrawerState.
                                                            if (!isCharging()) {
                                                                if (!hasHogApps()) {
                                                                    updateDrawerState();
                                                                }
                                                            }

                                                            if (null != current) {
                                                                try {
                                                                    current.cancel();
                                                                } catch (Exception exp) {
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    };

                                    // timerRunning is reset right after scheduling, so it is false
                                    // when the task fires 2 seconds later and the checks inside
                                    // the task pass.
                                    timer.schedule(task, 2000);
                                    timerRunning = false;
                                }
                            }
                        }
                    }
            ).start();
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The home view is wired after onCreate has set the content view.
        setupHomeButton();
    }

    private void setupHomeButton() {
        View view = findViewById(R.id.actionbar_home);
        view.setEnabled(true);
        view.setClickable(true);
        // Tapping home opens PSMainActivity and finishes this activity, so back does not return
        // here.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open PSMainActivity
                Intent intent = new Intent(MainActivity.this.getApplicationContext(), PSMainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void handleAttachFragment(FragmentHolder f) {
        super.handleAttachFragment(f);
    }


    @Override
    protected void onResume() {
        if (reopenOnResume) {
            // The flag is cleared before closeDrawer, so the close listener sees it as false and
            // hides the extend text itself.
            reopenOnResume = false;
            if (null != slideLayout && !slideLayout.isDrawerOpen(0)) {
                hideExtendTime();
            } else if (null != slideLayout && slideLayout.isDrawerOpen(0)) {
                closeDrawer(0);
            }
        }
        // While panelPending is set, toggle views are left alone; queued names are replayed when
        // the control drawer opens.
        if (deviceListView != null && !panelPending) {
            int count = deviceListView.getChildCount();
            // With no laid-out children, the adapter refreshes its states so the views come out
            // current when they are created.
            if (count == 0) {
                adapter.refreshStates();
            }
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    final View v = deviceListView.getChildAt(i);
                    if (v != null) {
                        Object tag = v.getTag();
                        if (tag instanceof DeviceControlAdapter.DeviceControl) {
                            DeviceControlAdapter.DeviceControl dc = (DeviceControlAdapter.DeviceControl) tag;
                            dc.updateLevel(v);
                        }
                    }
                }
            }
        }
        if (!isCharging()) {
            scheduleRefresh();
        }
        if (!panelPending) {
            updateDrawerState();
        }

        // Once threshold 2 has been reached it is marked as noticed and the notifier is asked to
        // update.
        if (BatteryNotifier.getInstance(this).isThresholdReached(2)) {
            BatteryNotifier.getInstance(this).setNoticedFlag(2, true);
            BatteryNotifier.getInstance(this).requestUpdate(this);
        }

        // Passes the launch intent so a notification click can be reported; the intent is read on
        // every resume.
        BatteryNotifier.getInstance(this).reportNotificationClick(getIntent(), 2);

        super.onResume();
        setTitle(getString(R.string.bo_actionbar_title));
        // Re-applies the remaining-time algorithm each time the screen comes back.
        RemainTimeManager.getInstance(this).setAlgorithm();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Extend text still shown at pause time means onResume has to hide it or close the control
        // drawer.
        if (!TextUtils.isEmpty(extendedTimeText)) {
            reopenOnResume = true;
        }
    }


    /**
     * Removes each listener added in onCreate; toggles are looked up again by name and only
     * supported ones are unregistered, as at registration.
     */
    @Override
    protected void onDestroy() {
        if (hogAppPackages != null && !hogAppPackages.isEmpty()) {
            DeviceManager manager = DeviceManager.getInstance(this);
            SettingControl ctrl;
            for (int i = 0; i < hogAppPackages.size(); ++i) {
                ctrl = manager.findToggle(hogAppPackages.get(i));
                if (ctrl != null && ctrl.isSupported()) {
                    ctrl.removeListener(hogAppListener);
                }
            }
        }

        if (null != batteryChangeListener) {
            HogAppDataManager.getInstance().removeHogListener(batteryChangeListener);
            batteryChangeListener = null;
        }

        Button viewAll = (Button) findViewById(R.id.btn_battery_view_all_apps);
        if (null != viewAll) {
            viewAll.setOnClickListener(null);
            viewAllClickListener = null;
        }
        if (null != slideLayout) {
            slideLayout.setOnDrawerOpenListner(null);
            slideLayout.setOnDrawerCloseListner(null);
            drawerOpenListener = null;
            drawerCloseListener = null;
        }
        if (null != modeListener) {
            OptimizationManager manager = OptimizationManager.getInstance(this);
            ModeManager modeManager = manager.getModeManager();
            modeManager.removeStateListener(modeListener);

            modeListener = null;
        }
        if (null != deviceListView) {
            deviceListView.setItemClickListener(null);
        }

        if (null != connectivityReceiver) {
            // connectivityReceiver is always created and registered in onCreate, so it is
            // unregistered here.
            unregisterReceiver(connectivityReceiver);
        }
        super.onDestroy();
    }

    /**
     * Refreshes the status fragment 100 ms later on the UI thread; the one-shot timer cancels
     * itself first so its thread ends.
     */
    private void refreshStatusFragment() {
        final Timer statusTimer = new Timer();
        statusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                statusTimer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (statusFragment != null) {
                            statusFragment.updateDisplay();
                        }
                    }
                });
            }
        }, 100);
    }

    /**
     * A charging update marks the device as charging, which hides the extend button and, through
     * updateDrawerState, the hog drawer.
     */
    @Override
    public void onChargingTimeChanged(long time, int level) {
        refreshStatusFragment();
        charging = true;
        updateDrawerState();
        if (statusFragment != null) {
            statusFragment.setExtendButtonVisible(false);
        }
        if (slideLayout != null) {
            slideLayout.postInvalidate();
        }
    }

    @Override
    public void onBatteryReset() {
        refreshStatusFragment();
        charging = true;
        updateDrawerState();
        if (statusFragment != null) {
            statusFragment.setExtendButtonVisible(false);
        }
    }

    @Override
    public void onDischargingTimeChanged(long time, int when) {
        refreshStatusFragment();
        charging = false;
        updateDrawerState();
        scheduleRefresh();
        if (slideLayout != null) {
            slideLayout.postInvalidate();
        }
    }

    @Override
    public void onShareResult(boolean extending, boolean manual, HashMap<String, Object> settings, String extendTime, long duration) {
        extendActive = extending;
        if (extending) {
            // settings must be non-null when extending, since its entries are iterated below
            // without a check.
            hogAppsMap = settings;
            extendedTimeText = extendTime;
            extendDuration = duration;
            OptimizationManager manager = OptimizationManager.getInstance(this);
            ModeManager modeManager = manager.getModeManager();

            if (null != modeManager) {
                // Each extend setting becomes a Setting with the same key and value inside an
                // unnamed ModeSettings before the mode switch.
                ModeSettings modeSettings = new ModeSettings("");
                Setting ctrl;
                for (Map.Entry<String, Object> entry : hogAppsMap.entrySet()) {
                    ctrl = new Setting();
                    ctrl.key = entry.getKey();
                    ctrl.value = entry.getValue();
                    modeSettings.addSetting(ctrl);
                }
                modeManager.switchMode(modeSettings, false);
            }
            // Records the current time as the last manual extend and then notifies state listeners
            // so they can read it.
            StateNotifier.getInstance(getApplicationContext()).setLastExtendManual(System.currentTimeMillis());
            StateNotifier.getInstance(getApplicationContext()).notifyListeners();
        }
    }

    /**
     * Styles the view-all button and, when hog apps exist, opens the hog drawer; the argument
     * picks primary (true) or secondary (false) styling.
     */
    public void showDrawer(boolean viewAll) {
        updateViewAllButton(viewAll);
        showExtendDrawerIfNeeded();
    }

    private void updateViewAllButton(boolean viewAll) {

        Button viewAllButton = (Button) findViewById(R.id.btn_battery_view_all_apps);
        // Primary styling uses the "extend more" label with a white label on the primary
        // background; secondary styling restores the "view all apps" label but leaves the text
        // color as it was.
        if (viewAll) {
            if (viewAllButton != null) {
                viewAllButton.setText(R.string.battery_extend_more);
                viewAllButton.setBackgroundResource(R.drawable.bg_button_primary);
                viewAllButton.setTextColor(Color.WHITE);
            }
        } else {
            if (viewAllButton != null) {
                viewAllButton.setText(R.string.view_all_apps);
                viewAllButton.setBackgroundResource(R.drawable.bg_button_secondary);
            }
        }

        if (null != slideLayout) {
            // The button is visible only while the hog drawer sub-view exists.
            setViewAllButtonVisible(slideLayout.hasSubView(1));
        }
    }

    private void setViewAllButtonVisible(boolean visible) {
        Button viewAllButton = (Button) findViewById(R.id.btn_battery_view_all_apps);
        if (null != viewAllButton) {
            if (visible) {
                viewAllButton.setVisibility(View.VISIBLE);
            } else {
                viewAllButton.setVisibility(View.GONE);
            }
        }
    }

    private void showExtendDrawerIfNeeded() {
        // Opens the hog drawer only when hog apps exist and the sub-view has not been hidden.
        if (hasHogApps() && slideLayout != null && slideLayout.hasSubView(1)) {
            openDrawer(1);
        }
    }

    /**
     * Opens a drawer with animation only when it is closed; any value other than 1 means the
     * control drawer.
     */
    private void openDrawer(int who) {
        if (null != slideLayout) {
            if (who == 1) {
                if (!slideLayout.isDrawerOpen(1)) {
                    // Marks the next hog drawer open as automatic, read and reset by the drawer
                    // open listener.
                    autoOpened = true;
                    slideLayout.openWithAnimation(1);
                }
            } else {
                if (!slideLayout.isDrawerOpen(0)) {
                    slideLayout.openWithAnimation(0);
                }
            }
        }
    }

    /**
     * Switches the hog drawer header between open styling (down arrow, white text, dark title bar)
     * and closed styling (grey up arrow, dark text, white title bar).
     */
    private void updateUnfoldButton(boolean up) {
        final ImageButton expandView = (ImageButton) findViewById(R.id.imgv_unfold_hog_apps);
        TextView textView = (TextView) findViewById(R.id.txv_hog_app_ext_time_desc);

        if (up) {
            // view is unfold state
            if (expandView != null) {
                expandView.setImageResource(R.drawable.icon_down);
            }
            if (textView != null) {
                textView.setTextColor(getResources().getColor(R.color.white));
            }
            setContentTitleColor(getResources().getColor(R.color.dark_status_bar));
            refreshFooter(true);
        } else {
            setContentTitleColor(getResources().getColor(R.color.white));
            if (expandView != null) {
                expandView.setImageResource(R.drawable.icon_up_gray);
            }
            if (textView != null) {
                textView.setTextColor(getResources().getColor(R.color.black_text));
            }
            refreshFooter(false);
        }
    }


    private void refreshFooter(boolean state) {

    }

    /**
     * Closes a drawer with animation only when it is open; any value other than 1 means the
     * control drawer.
     */
    private void closeDrawer(int who) {
        if (null != slideLayout) {
            if (who == 1) {
                if (slideLayout.isDrawerOpen(1)) {
                    slideLayout.closeWithAnimation(1);
                }
            } else {
                if (slideLayout.isDrawerOpen(0)) {
                    slideLayout.closeWithAnimation(0);
                }
            }
        }
    }

    /**
     * Closes the hog drawer only while its sub-view exists.
     */
    private void closeHogDrawer() {
        if (null != slideLayout && slideLayout.hasSubView(1)) {
            closeDrawer(1);
        }
    }


    /**
     * Picks HogAppsActivity2 when AppUtils reports a system app and HogAppsActivity otherwise.
     */
    private void showHogAppsScreen() {
        DebugLog.debug("new_page", "showHogAppsScreen is system app = " +AppUtils.isSystemApp(this.getApplicationContext()));
        Intent intent =null;
        if(AppUtils.isSystemApp(this.getApplicationContext())) {
            DebugLog.debug("new_page", "showHogAppsScreen is system app  HogAppsActivity2= " + AppUtils.isSystemApp(this.getApplicationContext()));
             intent = IntentHelper.createIntent(this, HogAppsActivity2.class);
        }else{
            DebugLog.debug("new_page", "showHogAppsScreen is system app  HogAppsActivity1= " + AppUtils.isSystemApp(this.getApplicationContext()));
             intent = IntentHelper.createIntent(this, HogAppsActivity.class);
        }
        startActivity(intent);
    }

    /**
     * With true, shows the unfold arrow, the formatted extra time and the "available" description;
     * with false, hides the arrow, blanks the time and shows the "unavailable" description in
     * grey.
     */
    private void updateExtendTimeViews(boolean needInit) {
        if (needInit) {
            ImageButton expandView = (ImageButton) findViewById(R.id.imgv_unfold_hog_apps);

            if (expandView != null) {
                expandView.setVisibility(View.VISIBLE);
            }

            TextView textView = (TextView) findViewById(R.id.txv_hog_app_ext_time);
            if (textView != null) {
                textView.setText(formatExtendTime());
            }
            textView = (TextView) findViewById(R.id.txv_hog_app_ext_time_desc);
            if (textView != null) {
                textView.setText(getString(R.string.hog_app_available_text));
                textView.setTextColor(getResources().getColor(R.color.black));
            }
        } else {
            ImageButton expandView = (ImageButton) findViewById(R.id.imgv_unfold_hog_apps);

            if (expandView != null) {
                expandView.setVisibility(View.GONE);
            }

            TextView textView = (TextView) findViewById(R.id.txv_hog_app_ext_time);
            if (textView != null) {
                textView.setText(""); // hidden value
            }

            textView = (TextView) findViewById(R.id.txv_hog_app_ext_time_desc);
            if (textView != null) {
                textView.setText(getString(R.string.hog_app_unavailable_text));
                textView.setTextColor(getResources().getColor(R.color.extra_dark_grey));
            }
        }
    }

    private void setContentTitleColor(int color) {
        View contentTitle = findViewById(R.id.ll_hog_apps_content_title);

        if (contentTitle != null) {
            contentTitle.setBackgroundColor(color);
        }
    }

    /**
     * Converts extendTime from minutes to milliseconds and formats it in long form; zero minutes
     * give an empty string.
     */
    private String formatExtendTime() {
        String formatedExtendTime;
        // For example, 5 minutes give 5 * 60 * 1000 = 300,000 ms; the long literals keep the
        // product from overflowing int for large minute counts.
        long mills = extendTime * 60L * 1000L;

        if (null == timeFormatter) {
            timeFormatter = new TimeFormatter(mills);
        } else {
            timeFormatter.setMillis(mills);
        }
        if (mills != 0) {
            formatedExtendTime = timeFormatter.formatLong(this);
        } else
            formatedExtendTime = "";

        return formatedExtendTime;
    }


    /**
     * Called on the UI thread from the hog listener; stores the new extra time and turns the app
     * count into the hasHogApps flag.
     */
    private void onHogAppsChanged(int totalExtTime, int numberOfApps) {
        if (DebugLog.isLoggable("MainActivity", Log.DEBUG)) {
            DebugLog.debug("MainActivity", "onHogAppsChanged(), "
                    + "extendTime=" + totalExtTime + ", size=" + numberOfApps);
        }

        if (extendTime != totalExtTime) {
            extendTime = totalExtTime;
        }

        // Any count above zero counts as having hog apps; zero or a negative count clears the
        // flag.
        setHogAppsAvailable(numberOfApps > 0 ? true : false);
    }

    /**
     * Sets extendAllowed directly and marks the data as ready, which together with hasLoaded
     * enables the full branch of updateDrawerState.
     */
    @Override
    public void onExtendStateChanged(boolean allowed) {
        extendAllowed = allowed;
        dataReady = true;

        if (!panelPending) {
            updateDrawerState();
        }
    }

    /**
     * Updates the flag, marks hog data as loaded, then restyles the hog panel before recomputing
     * which drawers show.
     */
    private void setHogAppsAvailable(boolean hasHogApps) {
        this.hasHogApps = hasHogApps;
        hasLoaded = true;
        updateHogPanel();
        updateDrawerState();
    }

    /**
     * Posted to the UI thread because it changes views; the arrow follows the hog drawer's open
     * state only when that sub-view exists.
     */
    private void updateHogPanel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hasHogApps()) {
                    updateExtendTimeViews(true);
                    if (null != slideLayout && slideLayout.hasSubView(1)) {
                        updateUnfoldButton(slideLayout.isDrawerOpen(1));
                    }
                } else {
                    updateUnfoldButton(false);
                    updateExtendTimeViews(false);
                }
            }
        });
    }

    /**
     * The battery tip is shown only with no hog apps, extendAllowed false and charging false. The
     * hog drawer is shown when there are hog apps and charging is false, and hidden when
     * charging is true or there are no hog apps. Before data is ready, only charging decides.
     */
    public void updateDrawerState() {
        // Runs on the UI thread so that callers on any thread (timer task, callbacks) can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The full rules apply only after both the extend state (dataReady) and the hog
                // data (hasLoaded) have arrived once.
                if (dataReady && hasLoaded) {
                    boolean showBatteryTip = false;
                    if (!hasHogApps() &&
                            !isExtendAllowed() && !isCharging()) {
                        showBatteryTip = true;
                    }

                    showFragment(R.id.battery_health_tip, showBatteryTip);

                    // showComplete is true exactly when not charging, the tip is hidden and hog
                    // apps exist; the hog drawer sub-view is then shown.
                    boolean showComplete = false;
                    if (!isCharging()) {
                        if (!showBatteryTip) {
                            if (hasHogApps()) {
                                showComplete = true;
                            }
                        }
                    }

                    if (null != slideLayout) {
                        if (showComplete) {
                            slideLayout.showSubView(1);
                        } else {
                            View v = findViewById(R.id.ll_hog_apps_content_title);
                            if (isCharging() || !hasHogApps()) {
                                slideLayout.hideSubView(1);
                            }
                            // The hog header is hidden while charging or while the tip is shown;
                            // otherwise it stays visible and its texts follow hasHogApps.
                            if (isCharging() || showBatteryTip) {
                                if (v != null) {
                                    v.setVisibility(View.GONE);
                                }
                            } else {
                                if (v != null) {
                                    v.setVisibility(View.VISIBLE);
                                    updateExtendTimeViews(hasHogApps());
                                }
                            }
                        }
                    }
                    // With hog apps and extendAllowed false, the hog drawer opens unless the
                    // control drawer is open. With extendAllowed true and no pending extend, it is
                    // closed.
                    if (hasHogApps()) {
                        if (dataReady) {
                            if (!isExtendAllowed()) {
                                if (!isCharging()) {
                                    // slideLayout is used here without a null check, so this path
                                    // requires the layout to exist.
                                    if (!slideLayout.isDrawerOpen(0)) {
                                        showExtendDrawerIfNeeded();
                                    }
                                }
                            } else if (!extendActive) {
                                if (!isCharging()) {
                                    if (null != slideLayout) {
                                        if (slideLayout.isEnabled()) {
                                            closeHogDrawer();
                                            updateUnfoldButton(false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Before both data sources have reported, the hog drawer sub-view is shown
                    // when not charging and closed then hidden when charging, and the tip stays
                    // hidden.
                    if (slideLayout != null) {
                        if (!isCharging()) {
                            slideLayout.showSubView(1);
                        } else {
                            if (slideLayout.isDrawerOpen(1)) {
                                closeHogDrawer();
                            }
                            slideLayout.hideSubView(1);
                        }
                    }
                    showFragment(R.id.battery_health_tip, false);
                }
            }
        });
    }


    /**
     * Shows or hides a fragment given by layout id (Integer), tag (String) or FragmentHolder; any
     * other argument, or a fragment that cannot be found, changes nothing.
     */
    private void showFragment(Object id, boolean show) {
        Object fragment = null;
        FragmentHolder holder = null;
        FragmentManagerWrapper fragmentManager = supportFragmentManagerWrapper();

        if (id instanceof Integer) {
            holder = fragmentManager.findFragmentById((Integer) id);
        } else if (id instanceof String) {
            holder = fragmentManager.findFragmentByTag((String) id);

        } else if (id instanceof FragmentHolder) {
            holder = (FragmentHolder) id;
        }

        if (holder != null) {
            fragment = holder.getWrapped();
        }

        if (fragment != null) {
            FragmentTransactionWrapper transactionWrapper = supportFragmentManagerWrapper().beginTransaction();
            if (show) {
                transactionWrapper.show(fragment);
            } else {
                transactionWrapper.hide(fragment);
            }
            // Committing with state loss allowed lets this run from callbacks that arrive after
            // the activity's state has been saved.
            transactionWrapper.commitAllowingStateLoss();
        }
    }
}
