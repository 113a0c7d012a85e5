/*
 * Shows memory, battery, storage and data status as four round progress rows with a boost button,
 * and runs a one-tap boost whose staged animation ends on a report screen. refreshData loads each
 * category on a background thread, and each load posts a completion message to uiHandler, which
 * enables the boost button once four have arrived. The device-status callbacks redraw each row and
 * cache its text, color and level in ActionRecorder, so restoreCachedText can show them again at
 * the next resume. A boost steps uiHandler through messages 2, 4, 5, 6 and 16 while runBoostTasks
 * kills processes, applies brightness settings and cleans the scanned junk in the background.
 */
package com.zenrivio.batteryadvisor.status;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.zenrivio.app.IntentHelper;
import com.zenrivio.autostart.AutoStartInfo;
import com.zenrivio.autostart.AutoStartManager;
import com.zenrivio.autostart.ui.AutoStartAdapter;
import com.zenrivio.batteryadvisor.activity.MainActivity;
import com.zenrivio.batteryadvisor.activity.SubPaneActivity;
import com.zenrivio.batteryadvisor.alerts.BatteryNotifier;
import com.zenrivio.batteryadvisor.alerts.triggers.RetentionNotificationManager;
import com.nineoldandroids.view.ViewHelper;
import com.zenrivio.batteryadvisor.ga.GAReports;
import com.zenrivio.batteryadvisor.mc.MCMainActivity;
import com.zenrivio.batteryadvisor.mc.MemoryCacheManager;
import com.zenrivio.batteryadvisor.mc.MemoryStatusManager;
import com.zenrivio.batteryadvisor.newmode.ModeManager;
import com.zenrivio.batteryadvisor.newmode.ModeSettings;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.newmode.Setting;
import com.zenrivio.batteryadvisor.permission.BatteryOptimizePermission;
import com.zenrivio.batteryadvisor.permission.StorageCleanPermission;
import com.zenrivio.batteryadvisor.permission.StorageCleanPhoneUsagePermission;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryadvisor.reports.BatteryReportEvent;
import com.zenrivio.batteryadvisor.reports.ReportsActivity;
import com.zenrivio.batteryadvisor.sc.StorageCleanActivity;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.cleaner.storage.AdJunkScanner;
import com.zenrivio.cleaner.storage.CleanTask;
import com.zenrivio.cleaner.storage.ExternalAppCacheScanner;
import com.zenrivio.cleaner.storage.ScanExecutable;
import com.zenrivio.cleaner.storage.ScanTask;
import com.zenrivio.cleaner.storage.StorageCleaner;
import com.zenrivio.cleaner.storage.StorageStats;
import com.zenrivio.cleaner.storage.ThumbnailJunkScanner;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.data.manager.MobileDataManager;
import com.zenrivio.data.sdk.DataManagerUtils;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.monitor.TopAppUtils;
import com.zenrivio.permission.ActivityPermissionHost;
import com.zenrivio.permission.LicensedActionEntry;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.storageclean.SCManager;
import com.zenrivio.sc.fragments.SCFileScanBaseFragment;
import com.zenrivio.sc.storage.StorageSettings;
import com.zenrivio.apptime.extend.AppUtils;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.widget.RoundProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registered with both notifiers in onViewCreated and removed in onDestroy. The memory, storage,
 * data and battery status callbacks post their view and cache updates through TaskRunner rather
 * than touching views on the calling thread.
 */
public class PSMainFragment extends SubPaneFragment
        implements StorageChangeNotifier.StorageChangeListener, DeviceStatusManager.DeviceStatusListener {

    private static final String TAG = "PSMainFragment";

    private ItemClickListener itemClickListener;
    private ItemTouchListener itemTouchListener;
    /**
     * Installed on the four rows only while the sliding panel is expanded. It only collapses the
     * panel, so tapping a row then never opens that row's screen.
     */
    private View.OnClickListener panelClickListener;
    private LinearLayout dataRow;
    private RoundProgressBar dataProgressBar;
    private TextView dataTitle;

    private Context appContext;

    private RoundProgressBar memoryProgressBar;
    private RoundProgressBar batteryProgressBar;
    private RoundProgressBar storageProgressBar;

    private ImageView memoryAnimImage;
    private ImageView batteryAnimImage;
    private ImageView storageAnimImage;
    private ImageView dataAnimImage;

    private AnimationDrawable memoryAnimation;
    private AnimationDrawable batteryAnimation;
    private AnimationDrawable storageAnimation;
    private AnimationDrawable dataAnimation;

    private TextView memoryTitle;
    private TextView batteryTitle;
    private TextView storageTitle;

    private LinearLayout memoryRow;
    private LinearLayout batteryRow;
    private LinearLayout storageRow;

    private RoundProgressBar boostButton;

    /**
     * Killable processes from the last memory load, one item per process. Whether this list,
     * batteryItems and storageItems are empty decides both whether the boost button is enabled and
     * whether a boost does anything.
     */
    private List<StatusItem> memoryItems = new ArrayList<StatusItem>();
    /**
     * Processes returned by MemoryCacheManager on the last load. optimizeMemory kills exactly
     * these, and progress code 1 recolors the memory bar only while this is null or empty.
     */
    private List<ProcessKiller.KillableProcess> runningProcesses = null;

    boolean firstLoad = true;
    /**
     * Set when message 2 starts a boost and cleared only by resetBoostState on resume. While it is
     * set, the fourth completion neither re-enables the button nor resets the counter, which then
     * keeps climbing until the next refreshData sets it back to zero.
     */
    private boolean boostRunning = false;
    private boolean boostCancelled = false;
    /**
     * Set by onResume for a Boost launch. It makes the fourth load completion start a boost by
     * itself and keeps the button disabled until then.
     */
    private boolean boostOnLaunch = false;
    private int memoryLevel = 0;
    private int batteryLevel = 0;
    private int storageLevel = 0;
    private int stageOneCode = 0x31;
    private int stageTwoCode = 0x32;
    private int stageThreeCode = 0x33;
    private int boostStepDelay = 10;

    /**
     * Counts completion messages (what 1) since refreshData reset it. Memory, battery and data
     * each add one when their load returns, and storage adds one when its scan reports FINISH, so
     * 4 means every load has reported.
     */
    private int stageCounter = 0;

    private List<StatusItem> batteryItems;
    private List<StatusItem> storageItems;
    private List<StatusItem> dataItems;
    /**
     * Junk bytes found by the last storage scan. It is zeroed before each scan and again in
     * buildReportData. Dividing by 1024*1024 gives the megabytes compared with the app temp-file
     * threshold.
     */
    private long storageBytes = 0;
    /**
     * Brightness entry copied from the manual mode by loadBatteryItems. It is empty while
     * charging, and saveBrightnessSettings applies it through ModeManager during a boost.
     */
    private Map<String, Object> brightnessSettings;
    /**
     * Time gained by the brightness setting, as estimated by RemainTimeManager. It is assigned
     * only when the load runs while not charging, and buildReportData zeros it.
     */
    private long brightnessTime = 0;
    /**
     * Sum of totalPss over the killable processes, in kB. optimizeMemory divides it by the total
     * memory to get the percent it subtracts from the cached level.
     */
    private int memorySizeSum = 0;
    /**
     * memorySizeSum in bytes, sent to the report as the memory value. loadMemoryItems leaves it
     * unchanged when the cool-down has not finished.
     */
    private long totalMemorySize = 0;
    /**
     * These entries are created only on Marshmallow or later. On those releases, a click on the
     * battery, storage, data or boost control calls startRequest on its entry instead of acting
     * directly, and onActivityResult and onDestroy forward to all four entries.
     */
    private LicensedActionEntry autoStartPermission;
    private LicensedActionEntry storagePermission;
    private LicensedActionEntry dataPermission;
    private LicensedActionEntry boostPermission;
    private SlidingUpPanelLayout slidingLayout;
    private ListView listView;
    /**
     * Written by AutoStartLoadTask on its worker thread and bound to the list in onPostExecute.
     */
    private AutoStartAdapter autoStartAdapter;
    private View loadingContainer;

    /**
     * Drives the screen as a message machine. Code 1 counts load completions, 2 starts a boost, 4,
     * 5 and 6 step the boost animation through memory, battery and storage, 16 ends it, and 2457
     * applies per-category color tweaks. It uses the default Handler constructor, so it is bound
     * to the looper of the thread that creates the fragment.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Activity activity = getActivity();
            if (activity == null)
                return;
            switch (msg.what) {
                case 1:
                    stageCounter++;

                    // One completion is expected per category. The memory, battery and data loads
                    // send theirs as soon as they return, while storage sends its own on scan
                    // FINISH. The fourth one stops all the row animations, and the reset lets the
                    // counter start again.
                    if (stageCounter == 4 && !boostRunning) {
                        stageCounter = 0;
                        // The button is enabled unless all three lists exist and are empty.
                        // Example: memory 0 items, battery 0 and storage 2 leave it enabled, while
                        // 0, 0 and 0 leave it disabled. A pending launch boost skips this step
                        // because it starts the boost below.
                        if (!boostOnLaunch
                                && (memoryItems == null || batteryItems == null || storageItems == null
                                || memoryItems.size() != 0 || batteryItems.size() != 0
                                || storageItems.size() != 0)) {
                            boostButton.setImageRes(R.drawable.ic_boost_def);
                            boostButton.setEnabled(true);
                        }

                        // No more scan in progress, let's stop animations
                        stopMemoryAnimation();
                        memoryProgressBar.stop();
                        resetViewScale(memoryProgressBar);
                        stopBatteryAnimation();
                        batteryProgressBar.stop();
                        resetViewScale(batteryProgressBar);
                        stopStorageAnimation();
                        storageProgressBar.stop();
                        resetViewScale(storageProgressBar);
                        stopDataAnimation();
                        dataProgressBar.stop();
                        resetViewScale(dataProgressBar);
                        // A launch boost starts only here, after every load has reported, so
                        // runBoostTasks works on this refresh's processes and scan results. The
                        // flag is cleared first so that later completions do not start the boost
                        // again.
                        if (boostOnLaunch) {
                            boostOnLaunch = false;
                            MenuTrackingHelper.trackMenuClick(appContext, 1, launchedFromBoost);
                            uiHandler.sendEmptyMessage(2);
                        }
                    }
                    break;

                // Second boost step. Each stage waits 3000 ms when its list has items and is
                // skipped at once otherwise. Example: memory and storage with items and battery
                // empty take 3000 + 0 + 3000 ms, plus 300 ms, before message 16 opens the report.
                case 4:
                    // Stop memory icon animation
                    memoryProgressBar.stop();
                    stopMemoryAnimation();
                    // The memory image is hidden here because stopMemoryAnimation only resets its
                    // frame and leaves it visible.
                    memoryAnimImage.setVisibility(View.GONE);
                    // Reset memory scale
                    ViewPropertyAnimator.animate(memoryProgressBar).scaleX(1.0f)
                            .scaleY(1.0f).alpha(1.0f).setDuration(100);
                    // then start battery animation
                    if (batteryItems != null && batteryItems.size() > 0) {
                        ViewPropertyAnimator.animate(batteryProgressBar).scaleX(1.1f)
                                .scaleY(1.1f).alpha(0.5f);
                        batteryProgressBar.start();
                        batteryAnimImage.setImageResource(R.drawable.battery_frames);
                        // The frame drawable is read back from the view after setImageResource and
                        // cast to AnimationDrawable. The null check skips start when the view
                        // holds no drawable.
                        batteryAnimation = (AnimationDrawable) batteryAnimImage.getDrawable();
                        if (batteryAnimation != null) {
                            batteryAnimation.start();
                        }
                        batteryAnimImage.setVisibility(View.VISIBLE);

                        // Stop battery animation after 3s
                        uiHandler.sendEmptyMessageDelayed(5, 3000);
                    } else {
                        // Skip battery progress and start storage
                        uiHandler.sendEmptyMessage(5);
                    }
                    break;

                // Third boost step. It mirrors the battery stage for storage, and storage_frame
                // plays only when the scan produced items.
                case 5:
                    // Stop icon animation
                    batteryProgressBar.stop();
                    stopBatteryAnimation();
                    // Reset battery scale
                    ViewPropertyAnimator.animate(batteryProgressBar).scaleX(1.0f)
                            .scaleY(1.0f).alpha(1.0f);
                    // then start storage animation
                    if (storageItems != null && storageItems.size() > 0) {
                        ViewPropertyAnimator.animate(storageProgressBar).scaleX(1.1f)
                                .scaleY(1.1f).alpha(0.5f);
                        storageProgressBar.start();
                        storageAnimImage.setImageResource(R.drawable.storage_frame);
                        storageAnimation = (AnimationDrawable) storageAnimImage.getDrawable();
                        if (storageAnimation != null) {
                            storageAnimation.start();
                        }
                        storageAnimImage.setVisibility(View.VISIBLE);
                        uiHandler.sendEmptyMessageDelayed(6, 3000);
                    } else {
                        // Skip storage and stop
                        uiHandler.sendEmptyMessage(6);
                    }
                    break;

                // The 300 ms delay gives the scale reset time to run before message 16 restores
                // the button and leaves for the report.
                case 6:
                    // Stop storage animation and return to initial state
                    storageProgressBar.stop();
                    stopStorageAnimation();
                    // Reset storage scale
                    ViewPropertyAnimator.animate(storageProgressBar).scaleX(1.0f)
                            .scaleY(1.0f).alpha(1.0f);
                    uiHandler.sendEmptyMessageDelayed(16,
                            300);
                    break;

                // Final step. The button becomes tappable again, but boostRunning stays set until
                // resetBoostState runs on the next resume. buildReportData reads and zeros the
                // collected totals before the report activity starts.
                case 16:
                    boostButton.stop();
                    boostButton.setImageRes(R.drawable.ic_boost_def);
                    boostButton.setEnabled(true);
                    showReports(buildReportData());
                    break;

                // Progress messages from sendProgressMessage. arg1 1 comes from loadMemoryItems
                // and 3 from the storage scan, while 2 and 4 fall to default. onPause removes
                // every pending 2457, so any tweak still queued then is lost.
                case 2457:
                    switch (msg.arg1) {
                        case 1:
                            // When no killable processes were found and a memory color is cached,
                            // the bar takes the color from getStatusColor(4, 11) in place of the
                            // one the cached value selects.
                            if ((runningProcesses == null || runningProcesses.isEmpty())
                                    && memoryProgressBar != null) {
                                if (getActivity() != null) {
                                    int color = ActionRecorder.getInt(appContext,
                                            "sp_key_cache_mem_color");
                                    if (color != 0) {
                                        int colorId = DeviceStatusManager.getInstance(appContext).getStatusColor(4,
                                                11);
                                        memoryProgressBar.setCricleProgressColor(
                                                getActivity().getResources().getColor(colorId));
                                    }
                                }
                            }
                            break;

                        case 3:
                            int color = ActionRecorder.getInt(appContext,
                                    "sp_key_cache_storage_color");

                            // Only a cached color of 1 is overridden, and only when the junk
                            // exceeds the app temp-file threshold. Example: storageBytes 314572800
                            // gives 300 MB, so with a threshold of 100 the bar takes
                            // getStatusColor(2, 13) instead.
                            switch (color) {
                                case 1:
                                    long storageMb = storageBytes / (1024 * 1024);
                                    int threshold = StorageSettings.getAppTempFileThreshold(appContext);
                                    if (storageMb > threshold) {
                                        int colorId = DeviceStatusManager.getInstance(appContext).getStatusColor(
                                                2,
                                                13);
                                        storageProgressBar.setCricleProgressColor(appContext
                                                .getResources().getColor(colorId));
                                    }
                                    break;

                                default:
                                    break;
                            }

                            break;

                        default:
                            break;
                    }
                    break;

                // Boost entry point, reached from the button before Marshmallow, from onChanged,
                // or from a launch boost. It uses the same emptiness test as message 1, so with
                // all three lists empty it only logs. Rows and the button stay disabled for the
                // whole chain while runBoostTasks works in the background.
                case 2:
                    if ((memoryItems == null || batteryItems == null || storageItems == null)
                            || (memoryItems.size() != 0 || batteryItems.size() != 0 || storageItems
                            .size() != 0)) {

                        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                            DebugLog.debug(TAG, "begin quick boost");
                        }
                        boostRunning = true;
                        boostCancelled = false;
                        memoryRow.setEnabled(false);
                        batteryRow.setEnabled(false);
                        storageRow.setEnabled(false);
                        dataRow.setEnabled(false);
                        boostButton.setImageRes(R.drawable.ic_boost_des);
                        boostButton.setEnabled(false);
                        runBoostTasks();
                        boostButton.start();

                        if (memoryItems != null && memoryItems.size() > 0) {
                            long startTime = System.currentTimeMillis();
                            // The boost start time is stored under last_get_memory_time only when
                            // there are memory items to animate.
                            ActionRecorder.putLong(appContext,
                                    "last_get_memory_time", startTime);
                            startMemoryAnimation();
                            pulseView(memoryProgressBar);
                            memoryProgressBar.start();
                            // Stop memory animation after about 3s
                            uiHandler.sendEmptyMessageDelayed(4, 3000);
                        } else {
                            uiHandler.sendEmptyMessage(4);
                        }
                    } else {
                        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                            DebugLog.debug(TAG, "no items need to be cleaned");
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Raw memory size from the last onMemoryStatusChanged, which the formula in optimizeMemory
     * treats as bytes. It stays 0 until the first callback, and optimizeMemory then subtracts
     * nothing.
     */
    private long totalMemoryKb = 0;
    /**
     * Set in onResume for a Boost launch. It is passed to menu click tracking and picks the
     * analytics trigger string.
     */
    private boolean launchedFromBoost = false;
    /**
     * Holds the level passed to onMemoryStatusChanged, not a battery value. optimizeMemory writes
     * it back to the memory cache minus the freed percent.
     */
    private int batteryPercent = 0;

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        // TopAppUtils.isSystemApp picks the layout. Only the auto-start variant holds the sliding
        // panel and list that onViewCreated, onResume and onPause look up in that same case.
        title = context.getString(R.string.feature_ps);

        if (TopAppUtils.getInstance(context).isSystemApp()) {
            layoutResId = R.layout.ps_main_with_auto_start_list;
        } else {
            layoutResId = R.layout.ps_main;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The application context outlives the activity, so the background loads and posted
        // callbacks can keep using it after the fragment detaches.
        appContext = getActivity().getApplicationContext();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Every RoundProgressBar is given the screen density so it can size its ring for the
        // display.
        float density = metrics.density;

        // Both listeners stay registered until onDestroy, so status callbacks keep arriving while
        // the fragment is paused.
        DeviceStatusManager.getInstance(appContext).addListener(this);
        StorageChangeNotifier.getInstance(appContext).addListener(this);
        itemClickListener = new ItemClickListener();
        itemTouchListener = new ItemTouchListener();

        memoryProgressBar = (RoundProgressBar) view.findViewById(R.id.rpb_main_memory);
        memoryProgressBar.setDensity(density);
        memoryTitle = (TextView) view.findViewById(R.id.tv_memory_title);
        // Titles start with a 0 placeholder until restoreCachedText or a status callback replaces
        // them.
        memoryTitle.setText(String.format(
                appContext.getString(R.string.lp_memory_title),
                "0"));

        batteryProgressBar = (RoundProgressBar) view.findViewById(R.id.rpb_main_battery);
        batteryProgressBar.setDensity(density);
        batteryTitle = (TextView) view.findViewById(R.id.tv_battery_title);
        batteryTitle.setText(String.format(
                appContext.getString(R.string.lp_battery_title),
                "0"));

        storageProgressBar = (RoundProgressBar) view.findViewById(R.id.rpb_main_storage);
        storageProgressBar.setDensity(density);
        storageTitle = (TextView) view.findViewById(R.id.tv_storage_title);
        storageTitle.setText(String.format(
                appContext.getString(R.string.lp_storage_title),
                "0"));

        dataProgressBar = (RoundProgressBar) view.findViewById(R.id.rpb_main_data);
        dataProgressBar.setDensity(density);
        dataTitle = (TextView) view.findViewById(R.id.tv_data_title);

        // The null check keeps the entries from being created and registered a second time when
        // the view is rebuilt for the same fragment instance. They are unregistered only in
        // onDestroy.
        if (PermissionUtils.isMarshmallowOrLater() && autoStartPermission == null) {
            ActivityPermissionHost batteryHost = new ActivityPermissionHost(this);
            autoStartPermission = new BatteryOptimizePermission(appContext, batteryHost);
            autoStartPermission.register();

            ActivityPermissionHost storageHost = new ActivityPermissionHost(this);
            storagePermission = new StorageCleanPermission(appContext, storageHost);
            storagePermission.register();

            ActivityPermissionHost dataHost = new ActivityPermissionHost(this);
            dataPermission = new StorageCleanPhoneUsagePermission(appContext, dataHost);
            dataPermission.register();

            ActivityPermissionHost boostHost = new ActivityPermissionHost(this);
            boostPermission = new StoragePermissionEntry(appContext, boostHost);
            boostPermission.register();
        }

        memoryRow = (LinearLayout) view.findViewById(R.id.rl_memory);
        memoryRow.setOnClickListener(itemClickListener);
        memoryRow.setOnTouchListener(itemTouchListener);
        batteryRow = (LinearLayout) view.findViewById(R.id.rl_battery);
        batteryRow.setOnClickListener(itemClickListener);
        batteryRow.setOnTouchListener(itemTouchListener);
        storageRow = (LinearLayout) view.findViewById(R.id.rl_storage);
        storageRow.setOnClickListener(itemClickListener);
        storageRow.setOnTouchListener(itemTouchListener);
        dataRow = (LinearLayout) view.findViewById(R.id.rl_data);
        dataRow.setOnClickListener(itemClickListener);
        dataRow.setOnTouchListener(itemTouchListener);

        memoryAnimImage = (ImageView) view.findViewById(R.id.iv_anim_memory);
        batteryAnimImage = (ImageView) view.findViewById(R.id.iv_anim_battery);
        storageAnimImage = (ImageView) view.findViewById(R.id.iv_anim_storage);
        dataAnimImage = (ImageView) view.findViewById(R.id.iv_anim_data);

        // The battery title is then set from the current remaining-time estimate, replacing its
        // placeholder at once.
        batteryTitle.setText(String.format(
                appContext.getString(R.string.lp_battery_title),
                TimeFormatter.formatDuration(appContext,
                        RemainTimeManager.getInstance(appContext)
                                .getRemainingTime())));

        boostButton = (RoundProgressBar) view.findViewById(R.id.rpb_main_boost);
        boostButton.setOnClickListener(itemClickListener);

        // The button stays disabled until uiHandler counts all four load completions, so a boost
        // cannot start on half-loaded lists.
        boostButton.setEnabled(false);
        boostButton.setImageRes(R.drawable.ic_boost_des);

        // Only the system-app layout has the auto-start list and sliding panel. In the other
        // layout these fields stay null, and the later null checks rely on that.
        if (TopAppUtils.getInstance(appContext).isSystemApp()) {
            listView = (ListView) view.findViewById(R.id.list);
            loadingContainer = view.findViewById(R.id.loading_container);
            // OnClickListener to turn panel to collapsed state
            panelClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (slidingLayout != null) {
                        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                }
            };

            final ImageView arrowView = (ImageView) view.findViewById(R.id.arrow);
            slidingLayout = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
            // While the panel is expanded, the row click listeners are swapped for
            // panelClickListener, and collapsing swaps them back. The touch listeners stay the
            // same throughout.
            slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

                @Override
                public void onPanelSlide(View view, float v) {
                }

                @Override
                public void onPanelExpanded(View view) {
                    // when panel becomes expanded we need to stop listening for
                    // item clicks
                    memoryRow.setOnClickListener(panelClickListener);
                    batteryRow.setOnClickListener(panelClickListener);
                    storageRow.setOnClickListener(panelClickListener);
                    dataRow.setOnClickListener(panelClickListener);
                    // change arrow icon to arrow down
                    arrowView.setImageResource(R.drawable.ic_arrowdown);
                }

                @Override
                public void onPanelCollapsed(View view) {
                    // re-enable quick boost items
                    memoryRow.setOnClickListener(itemClickListener);
                    batteryRow.setOnClickListener(itemClickListener);
                    storageRow.setOnClickListener(itemClickListener);
                    dataRow.setOnClickListener(itemClickListener);
                    arrowView.setImageResource(R.drawable.ic_arrowup);
                }

                @Override
                public void onPanelAnchored(View view) {
                }

                @Override
                public void onPanelHidden(View view) {
                }
            });
        }
    }

    /**
     * true shows the loading container and hides the list, and false shows the list and hides the
     * loading container. Either view is skipped when the layout lacks it.
     */
    private void setListVisible(boolean visible) {
        if (listView != null) {
            listView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (loadingContainer != null) {
            loadingContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private AutoStartLoadTask autoStartLoadTask;

    /**
     * A previous load that is still live is cancelled, so two tasks never race to set
     * autoStartAdapter. cancel(true) also interrupts its worker thread.
     */
    private void startAutoStartLoad(boolean showAfter) {
        if (autoStartLoadTask != null && !autoStartLoadTask.isCancelled()) {
            autoStartLoadTask.cancel(true);
        }
        autoStartLoadTask = new AutoStartLoadTask();
        autoStartLoadTask.setShowAfterLoad(showAfter);
        autoStartLoadTask.execute(new Void[]{null, null, null});
    }

    private class AutoStartLoadTask extends
            AsyncTask<Void, Void, Void> {
        boolean showAfterLoad;

        public void setShowAfterLoad(boolean showAfterLoad) {
            this.showAfterLoad = showAfterLoad;
        }

        @Override
        protected void onCancelled() {
            // A cancelled load still hides the loading container, so it does not stay on screen.
            setListVisible(false);
            super.onCancelled();
        }

        AutoStartLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            // With showAfterLoad true, the loading container is shown in place of the list until
            // onPostExecute.
            setListVisible(showAfterLoad);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // getActivity is read on the worker thread. When the fragment is detached, or the
            // manager throws, autoStartAdapter keeps its previous value, which may be null.
            Activity activity = getActivity();
            if (activity != null) {
                Context context = activity.getApplicationContext();
                try {
                    Map<String, AutoStartInfo> list = AutoStartManager.getInstance(context)
                            .getAutoStartApps();
                    autoStartAdapter = new AutoStartAdapter(context, list);
                } catch (Exception se) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            DebugLog.debug(TAG, "onPostExecute");
            if (getActivity() == null)
                return;

            // Clearing the adapter first makes the list rebind even when the same adapter instance
            // is set again. A null adapter makes notifyDataSetChanged throw, and the catch only
            // logs that.
            try {
                setListVisible(false);
                listView.setAdapter(null);
                listView.setAdapter(autoStartAdapter);
                autoStartAdapter.notifyDataSetChanged();
            } catch (Exception re) {
                if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                    DebugLog.debugThrowable(TAG, "", re);
                }
            }
        }
    }

    /**
     * Runs on every resume before refreshData. It unlocks the rows and restores full alpha,
     * undoing any half alpha ItemTouchListener left. With a launch boost pending, the button shows
     * its normal icon but stays disabled until message 1 starts the boost.
     */
    private void resetBoostState() {
        boostRunning = false;
        memoryRow.setEnabled(true);
        batteryRow.setEnabled(true);
        storageRow.setEnabled(true);
        dataRow.setEnabled(true);
        ViewHelper.setAlpha(memoryRow, 1.0f);
        ViewHelper.setAlpha(batteryRow, 1.0f);
        ViewHelper.setAlpha(storageRow, 1.0f);
        ViewHelper.setAlpha(dataRow, 1.0f);
        if (boostOnLaunch) {
            boostButton.setImageRes(R.drawable.ic_boost_def);
            boostButton.setEnabled(false);
        }
    }

    /**
     * Acts only while the animation runs. It puts back the static block image and hides the view,
     * so a second call does nothing.
     */
    private void stopDataAnimation() {
        if (dataAnimation != null && dataAnimation.isRunning()) {
            dataAnimation.stop();
            dataAnimImage.setImageResource(R.drawable.block_data);
            dataAnimImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same pattern as the data variant: it resets and hides the view only while the storage frames
     * are running.
     */
    private void stopStorageAnimation() {
        if (storageAnimation != null && storageAnimation.isRunning()) {
            storageAnimation.stop();
            storageAnimImage.setImageResource(R.drawable.block_storage);
            storageAnimImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same pattern for battery: the row image goes back to its block and becomes invisible once
     * the frames stop.
     */
    private void stopBatteryAnimation() {
        if (batteryAnimation != null && batteryAnimation.isRunning()) {
            batteryAnimation.stop();
            batteryAnimImage.setImageResource(R.drawable.block_battery);
            batteryAnimImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Unlike the other stop methods, it leaves the image visible, so the memory boost step hides
     * it separately.
     */
    private void stopMemoryAnimation() {
        if (memoryAnimation != null && memoryAnimation.isRunning()) {
            memoryAnimation.stop();
            memoryAnimImage.setImageResource(R.drawable.block_memory);
        }
    }

    /**
     * Animates a view back to scale 1 and alpha 1, undoing pulseView's 1.1 scale and 0.5 alpha.
     * The animation is cleared once it ends.
     */
    private void resetViewScale(final View v) {
        ViewPropertyAnimator.animate(v).alpha(1.0f).scaleX(1.0f).scaleY(1.0f)
                .setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                        v.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                    }

                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

                    }
                });
    }

    /**
     * Scan results keyed by scanner name, handed to the boost's CleanTask and to click tracking.
     * Entries are replaced by name, never cleared, so a scanner that finds nothing on a later load
     * leaves its earlier entry in place.
     */
    private final Map<String, List<StorageStats.FileEntry>> storageResults = new HashMap<String, List<StorageStats.FileEntry>>();
    /**
     * Guards dataLoading, so the check-and-set in refreshData and the reset on the worker thread
     * do not interleave.
     */
    private Object loadLock = new Object();

    /**
     * Data has no scan step here. An empty list is created and the completion message and progress
     * code 4 are sent at once, so data counts as one of the four loads.
     */
    private void loadDataItems() {
        dataItems = Collections
                .synchronizedList(new ArrayList<StatusItem>());

        uiHandler.sendEmptyMessage(1);
        sendProgressMessage(4);
    }

    /**
     * Runs on the refreshData worker thread. Three scanners share one ScanTask, and their results
     * are read only when the cleaner reports FINISH. That adds one item and its size for each
     * scanner that found files, then sends the completion message and progress code 3.
     */
    private void loadStorageItems() {
        final ExternalAppCacheScanner appCacheScanner = new ExternalAppCacheScanner();
        final ThumbnailJunkScanner thumbnailScanner = new ThumbnailJunkScanner();
        final AdJunkScanner adScanner = new AdJunkScanner();

        // A synchronized view is used because the cleaner callback fills the list while uiHandler
        // reads its size.
        storageItems = Collections
                .synchronizedList(new ArrayList<StatusItem>());
        ScanTask.ScanListener listener = new ScanTask.ScanListener() {

            @Override
            public void onProgress(StorageStats.ScanState state) {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFile(String category) {
            }
        };
        StorageCleaner.CleanListener cleanListener = new StorageCleaner.CleanListener() {
            @Override
            public void onTaskState(ScanExecutable scanner, StorageCleaner.TaskState state) {
                // Only FINISH is handled, and other states add nothing. Example: 50 MB of app
                // cache, 20 MB of thumbnails and no ad junk give two items and storageBytes of
                // 73400320.
                if (state == StorageCleaner.TaskState.FINISH) {
                    if (appCacheScanner.getItems().size() > 0) {
                        storageResults.put(appCacheScanner.getName(),
                                appCacheScanner.getItems());
                        storageItems
                                .add(new StatusItem(
                                        appContext.getResources().getDrawable(
                                                R.drawable.icon_appcache),
                                        appContext
                                                .getString(R.string.sc_category_app_cache),
                                        appCacheScanner.getTotalSize()));
                        storageBytes += appCacheScanner.getTotalSize();
                    }
                    if (thumbnailScanner.getItems().size() > 0) {
                        storageResults.put(thumbnailScanner.getName(),
                                thumbnailScanner.getItems());
                        storageItems
                                .add(new StatusItem(
                                        appContext.getResources().getDrawable(
                                                R.drawable.icon_thumbnail),
                                        appContext
                                                .getString(R.string.sc_category_thumnail),
                                        thumbnailScanner.getTotalSize()));
                        storageBytes += thumbnailScanner.getTotalSize();
                    }
                    if (adScanner.getItems().size() > 0) {
                        storageResults.put(adScanner.getName(),
                                adScanner.getItems());
                        storageItems.add(new StatusItem(
                                appContext.getResources().getDrawable(
                                        R.drawable.ic_ads_cache),
                                appContext
                                        .getString(R.string.sc_category_ad_junk),
                                adScanner.getTotalSize()));
                        storageBytes += adScanner.getTotalSize();
                    }
                    Message message = new Message();
                    message.what = 1;
                    // arg1 is set to 100, but the counting step never reads it.
                    message.arg1 = 100;
                    uiHandler.sendMessage(message);
                    sendProgressMessage(3);
                }
            }
        };

        // Cleared before the scan is handed over, so the FINISH sums start from zero.
        storageBytes = 0;

        StorageCleaner cleaner = new StorageCleaner();
        ScanTask task = new ScanTask.Builder(appContext)
                .setMaxDepth(StorageSettings.getMaxScanDepth(appContext))
                .setListener(listener).build();

        task.addScanner(thumbnailScanner);
        task.addScanner(appCacheScanner);
        task.addScanner(adScanner);
        // The listener is added before the task is handed to the cleaner, so it is in place for
        // the task's state changes.
        cleaner.addListener(cleanListener);
        cleaner.addFilter(task);
    }

    /**
     * The battery list holds at most the brightness item. When not charging, it copies the manual
     * mode's brightness setting and asks RemainTimeManager how much time that gains, and a
     * positive estimate becomes the only item. While charging, the list and settings stay empty
     * and brightnessTime keeps its earlier value.
     */
    private void loadBatteryItems() {
        long startTime = System.currentTimeMillis();
        batteryItems = Collections
                .synchronizedList(new ArrayList<StatusItem>());

        // get brightness details for scan result view
        brightnessSettings = new HashMap<String, Object>();
        if (batteryState != BatteryManager.BATTERY_STATUS_CHARGING) {
            final Map<String, Object> configObjects = new HashMap<String, Object>();
            final ModeSettings ms = OptimizationManager.getInstance(appContext)
                    .getCurrentModeWithItems("manual");
            if (null != ms && null != ms.getSettings()) {
                for (final Setting mi : ms.getSettings()) {
                    // Only the first brightness setting is taken, so configObjects holds at most
                    // one entry.
                    if (mi.key.equals("brightness")) {
                        configObjects.put(mi.key, mi.value);
                        break;
                    }
                }
            }
            for (final String key : configObjects.keySet()) {
                brightnessSettings.put(key, configObjects.get(key));
            }

            brightnessTime = RemainTimeManager.getInstance(appContext)
                    .estimateTime(brightnessSettings);
            if (brightnessTime > 0) {
                batteryItems.add(new StatusItem(
                        "brightness",
                        "brightness",
                        brightnessTime));
            }
        }

        uiHandler.sendEmptyMessage(1);
        sendProgressMessage(2);
    }

    /**
     * Refills memoryItems and runningProcesses from MemoryCacheManager, but only after its
     * cool-down has finished. Before that, the list stays empty and runningProcesses stays null,
     * so a boost skips the memory stage and kills nothing.
     */
    private void loadMemoryItems() {
        long startTime = System.currentTimeMillis();
        memorySizeSum = 0;
        memoryItems.clear();

        clearRunningProcesses();

        firstLoad = false;

        if (MemoryCacheManager.isCoolDownFinished(appContext)) {
            runningProcesses = MemoryCacheManager.getInstance(appContext)
                    .getKillableApps();

            for (int i = 0; i < runningProcesses.size(); i++) {
                ProcessKiller.KillableProcess process = runningProcesses.get(i);
                // The item key is the first package of the first process in the entry.
                String key = process.processes.get(0).pkgList[0];
                String name = process.label;
                int totalPss = process.totalPss;
                // memoryItems is cleared at the start of each load, so it holds only this
                // refresh's entries.
                memoryItems.add(new StatusItem(key, name, totalPss));
                memorySizeSum += totalPss;
            }
            // PSS is summed in kB, so multiplying by 1024 gives bytes, and the long literal keeps
            // the product from overflowing int. Example: 3000000 kB gives 3072000000 bytes, which
            // is above Integer.MAX_VALUE.
            totalMemorySize = memorySizeSum * 1024L;
        }

        uiHandler.sendEmptyMessage(1);
        sendProgressMessage(1);
    }

    /**
     * The list is emptied in place before the reference is dropped, so any other holder of the
     * same list object also sees it empty.
     */
    private void clearRunningProcesses() {
        if (runningProcesses != null) {
            while (!runningProcesses.isEmpty()) {
                runningProcesses.remove(0);
            }
            runningProcesses = null;
        }
    }

    /**
     * Wraps a category code in arg1 under what 2457. The handler reacts only to codes 1 and 3.
     */
    private void sendProgressMessage(int i) {
        if (uiHandler != null) {
            Message message = new Message();
            message.arg1 = i;
            message.what = 2457;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Passes the report fields to ReportsActivity as extras. Nothing starts when the fragment is
     * detached, and any failure is only logged.
     */
    private void showReports(BatteryReportEvent reportEvent) {
        try {
            if (appContext != null && getActivity() != null) {
                Intent intent = new Intent(appContext, ReportsActivity.class);
                intent.putExtra("report_type", reportEvent.getReportType());
                intent.putExtra("extra_report_type_battery_value", reportEvent.getBatteryValue());
                intent.putExtra("extra_report_type_empty", reportEvent.isEmptyReport());
                intent.putExtra("extra_report_type_memory_value", reportEvent.getMemoryValue());
                intent.putExtra("extra_report_type_storage_value", reportEvent.getStorageValue());
                startActivity(intent);
            }
        } catch (Exception e) {
            DebugLog.debugThrowable(TAG, "showRetentionReports", e);
        }
    }

    /**
     * Snapshots the brightness gain, junk bytes and memory bytes into the report, then zeros all
     * three. A second boost with no new load in between therefore reports zeros.
     */
    private BatteryReportEvent buildReportData() {
        BatteryReportEvent reportEvent = new BatteryReportEvent(1,
                brightnessTime,
                storageBytes,
                totalMemorySize, false, -1);
        brightnessTime = 0;
        storageBytes = 0;
        totalMemorySize = 0;
        return reportEvent;
    }

    /**
     * Grows a view to 1.1 scale and half alpha over 100 ms. resetViewScale or a later animation
     * brings it back.
     */
    private void pulseView(final View v) {
        ViewPropertyAnimator.animate(v).scaleX(1.1f)
                .scaleY(1.1f).alpha(0.5f).setDuration(100).setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                v.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

            }

            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

            }
        });
    }

    /**
     * Swaps in the memory frame list and starts it. The image is made visible even when the
     * drawable is not an animation.
     */
    private void startMemoryAnimation() {
        memoryAnimImage.setImageResource(R.drawable.memory_frame);
        memoryAnimation = (AnimationDrawable) memoryAnimImage.getDrawable();
        if (memoryAnimation != null) {
            memoryAnimation.start();
        }
        memoryAnimImage.setVisibility(View.VISIBLE);
    }

    /**
     * Tracks a menu click with a per-row code, then acts for that row. On Marshmallow or later,
     * the battery, storage, data and boost actions go through their entry's startRequest. Memory
     * always opens its screen directly.
     */
    private class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.rl_memory:
                    MenuTrackingHelper
                            .trackMenuClick(appContext, 3);
                    intent = new Intent(appContext,
                            MCMainActivity.class);
                    startActivity(intent);
                    break;

                case R.id.rl_battery:
                    MenuTrackingHelper.trackMenuClick(appContext,
                            2);
                    if (PermissionUtils.isMarshmallowOrLater()) {
                        if (autoStartPermission != null) {
                            autoStartPermission.startRequest();
                        }
                    } else {
                        intent = new Intent(appContext, MainActivity.class);
                        startActivity(intent);
                    }
                    break;

                case R.id.rpb_main_boost:
                    MenuTrackingHelper.trackMenuClick(appContext,
                            1,
                            launchedFromBoost);
                    if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                        DebugLog.debug(TAG, "mainBoostBtn clicked");
                    }
                    // Before Marshmallow, the boost starts at once through message 2. On later
                    // releases only the entry's request runs here, and onChanged sends message 2.
                    if (PermissionUtils.isMarshmallowOrLater()) {
                        if (boostPermission != null) {
                            boostPermission.startRequest();
                        }
                    } else {
                        uiHandler.sendEmptyMessage(2);
                    }
                    break;
                case R.id.rl_storage:
                    MenuTrackingHelper
                            .trackMenuClick(
                                    appContext,
                                    4);
                    if (PermissionUtils.isMarshmallowOrLater()) {
                        if (storagePermission != null) {
                            storagePermission.startRequest();
                        }
                    } else {
                        intent = new Intent(appContext,
                                StorageCleanActivity.class);
                        startActivity(intent);
                    }
                    break;

                case R.id.rl_data:
                    MenuTrackingHelper.trackMenuClick(appContext,
                            5);
                    if (PermissionUtils.isMarshmallowOrLater()) {
                        if (dataPermission != null) {
                            dataPermission.startRequest();
                        }
                    } else {
                        intent = new Intent(appContext, SubPaneActivity.class);
                        intent.setAction("com.zenrivio.batteryadvisor.action.dmmain");
                        startActivity(intent);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Dims any of the four rows while pressed. Returning false leaves the event unconsumed, so the
     * click listener still fires.
     */
    private class ItemTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.rl_memory:
                    scaleOnTouch(v, event);
                    break;
                case R.id.rl_battery:
                    scaleOnTouch(v, event);
                    break;
                case R.id.rl_storage:
                    scaleOnTouch(v, event);
                    break;
                case R.id.rl_data:
                    scaleOnTouch(v, event);
                    break;
                default:
                    break;
            }

            return false;
        }
    }

    /**
     * Only ACTION_DOWN and ACTION_UP change alpha, and other actions leave it as it is.
     */
    private void scaleOnTouch(View v, MotionEvent ev) {
        if (ev.getAction() == 0) { // MotionEvent.ACTION_DOWN
            ViewHelper.setAlpha(v, 0.5f);
        } else if (ev.getAction() == 1) { // MotionEvent.ACTION_UP
            ViewHelper.setAlpha(v, 1.0f);
        }
    }

    /**
     * The boost state is reset and refreshData starts before the launch intent is read. A Boost
     * launch therefore only sets boostOnLaunch, and the boost itself waits for the fourth load
     * completion.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The quick tour is shown only when neither flag is set.
        if (ActionRecorder.getBoolean(appContext,
                "extra_postion_quick_tour")
                || ActionRecorder.getBoolean(appContext,
                "quick_tour_already_show")) {
        } else {
            showQuickTour();
        }
        resetBoostState();
        refreshData();
        if (TopAppUtils.getInstance(appContext).isSystemApp() && listView != null) {
            startAutoStartLoad(true);
        }
        Intent intent = getActivity().getIntent();
        String action = intent.getAction();

        if ((action != null && action.equals("com.zenrivio.batteryoptimizer.action.Boost"))
                || ActionRecorder
                .getBoolean(appContext,
                        "extra_action_boost_on_qt")) {
            launchedFromBoost = true;
            boostOnLaunch = true;
            // The activity intent is replaced with the Main action and the stored flag is cleared,
            // so a later resume does not start another launch boost.
            getActivity().setIntent(
                    IntentHelper.createPackageIntent(appContext,
                            "com.zenrivio.batteryoptimizer.action.Main"));
            ActionRecorder.putBoolean(appContext,
                    "extra_action_boost_on_qt", false);
            BatteryNotifier.getInstance(getContext()).reportNotificationClick(intent,
                    6);
        }

        // action still holds the intent's action from before the replacement, so this branch is
        // skipped for a Boost launch.
        if (action != null && action.equals("com.zenrivio.batteryoptimizer.action.Main")) {
            BatteryNotifier.getInstance(getContext()).reportNotificationClick(getActivity()
                            .getIntent(),
                    7);
        }

        // Marks every battery notice as seen, then asks BatteryNotifier to refresh with the
        // current activity.
        BatteryNotifier.getInstance(getActivity()).setAllNoticed(true);
        BatteryNotifier.getInstance(getActivity()).requestUpdate(getActivity());

        // This sees the replaced intent after a Boost launch and the launching intent otherwise.
        RetentionNotificationManager.getInstance(getActivity())
                .onNotificationClicked(getActivity().getIntent());

        // The screen report carries the sticky-notification trigger after a Boost launch and the
        // splash trigger otherwise.
        if (launchedFromBoost) {
            GAReports.reportScreenWithState(appContext, GAReports.KeysScreen.application_mainScreen,
                    appContext.getResources().getString(R.string.ga_trigger_sticky_notification));
        } else {
            GAReports.reportScreenWithState(appContext, GAReports.KeysScreen.application_mainScreen,
                    appContext.getResources().getString(R.string.ga_trigger_application_splash));
        }
    }

    private void showQuickTour() {
        showQuickTourIfNeeded();
    }

    /**
     * Only when extra_show_quick_tour is set does it ask ShowFragmentManager to change its state.
     */
    private void showQuickTourIfNeeded() {
        boolean needtoshow = ActionRecorder
                .getBoolean(appContext, "extra_show_quick_tour");
        if (needtoshow) {
            ShowFragmentManager.getInstance(appContext).notifyState(
                    3);
        }
    }

    /**
     * Last state from onBatteryStatusChanged. It is 0 until the first callback, so
     * loadBatteryItems treats that case as not charging.
     */
    private int batteryState;
    private boolean dataLoading = false;

    /**
     * Cached texts are shown at once, then the loads run on one background thread unless a refresh
     * is already running. A second call during a load only restores the cached texts. Storage is
     * started first, but its completion arrives only when its scan finishes, possibly after the
     * other three.
     */
    private void refreshData() {

        restoreCachedText();
        synchronized (loadLock) {
            if (!dataLoading) {
                dataLoading = true;
                // The counter is reset under the lock, before the worker starts, so every
                // completion from this refresh is counted from zero.
                stageCounter = 0;
                BackgroundExecutors.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // DeviceStatusManager is asked to update all statuses before the item
                        // lists are rebuilt.
                        DeviceStatusManager.getInstance(appContext).updateAll("PSMainFragment getAllData");
                        loadStorageItems();

                        loadMemoryItems();

                        loadBatteryItems();

                        loadDataItems();

                        DebugLog.debug("getAllData",
                                "memorySize = "
                                        + memoryItems.size()
                                        + ";batterySize="
                                        + batteryItems
                                        .size()
                                        + ";mStorageDatas="
                                        + storageItems
                                        .size());
                        // dataLoading is cleared once the four load calls return, which lets the
                        // next refreshData start a new run.
                        synchronized (loadLock) {
                            dataLoading = false;
                        }
                    }
                });
            }
        }
    }

    /**
     * Removes every cached title, color and level, but not the cached language, which
     * restoreCachedText writes itself.
     */
    private void clearCachedValues(Context context) {
        ActionRecorder.remove(context, "sp_key_cache_mem");
        ActionRecorder.remove(context, "sp_key_cache_battery");
        ActionRecorder.remove(context, "sp_key_cache_storage");
        ActionRecorder.remove(context, "sp_key_cache_data");
        ActionRecorder.remove(context, "sp_key_cache_mem_color");
        ActionRecorder.remove(context, "sp_key_cache_mem_level");
        ActionRecorder.remove(context, "sp_key_cache_battery_color");
        ActionRecorder.remove(context, "sp_key_cache_battery_level");
        ActionRecorder.remove(context, "sp_key_cache_storage_color");
        ActionRecorder.remove(context, "sp_key_cache_storage_level");
        ActionRecorder.remove(context, "sp_key_cache_data_color");
        ActionRecorder.remove(context, "sp_key_cache_data_level");
    }

    /**
     * Shows the last cached title, color and level of each row, or the loading text when a title
     * is missing, so the screen has content before the callbacks arrive.
     */
    private void restoreCachedText() {
        final Context context = appContext.getApplicationContext();

        String cachedLang = ActionRecorder.getString(context,
                "sp_key_cache_language");
        String currentLang = Locale.getDefault().getDisplayLanguage();

        // On first run the current language is simply stored. A changed language drops every
        // cached value, since those titles were formatted in the old one, so the loading text
        // shows until the callbacks refill them.
        if (cachedLang == null) {
            cachedLang = currentLang = Locale.getDefault().getDisplayLanguage();
        } else {
            if (!cachedLang.equals(currentLang)) {
                clearCachedValues(context);
            } else {
                currentLang = cachedLang;
            }
        }

        ActionRecorder.putString(context,
                "sp_key_cache_language", currentLang);

        String memoryTitleText = ActionRecorder.getString(context,
                "sp_key_cache_mem");
        if (memoryTitleText == null) {
            memoryTitleText = context.getString(R.string.sc_loading);
        }
        memoryTitle.setText(memoryTitleText);

        String batteryTitleText = ActionRecorder.getString(context,
                "sp_key_cache_battery");
        if (batteryTitleText == null) {
            batteryTitleText = context.getString(R.string.sc_loading);
        }
        batteryTitle.setText(batteryTitleText);

        String storageTitleText = ActionRecorder.getString(context,
                "sp_key_cache_storage");
        if (storageTitleText == null) {
            storageTitleText = context.getString(R.string.sc_loading);
        }
        storageTitle.setText(storageTitleText);

        String dataTitleText = ActionRecorder.getString(context, "sp_key_cache_data");
        if (dataTitleText == null) {
            dataTitleText = context.getString(R.string.sc_loading);
        }
        dataTitle.setText(dataTitleText);

        int color = ActionRecorder.getInt(context,
                "sp_key_cache_mem_color");

        // A cached color of 0 counts as nothing cached, so the bar keeps its current color and
        // progress.
        if (color != 0) {
            int colorId = DeviceStatusManager.getInstance(appContext).getStatusColor(
                    color,
                    11);
            memoryProgressBar.setCricleProgressColor(context
                    .getResources().getColor(colorId));

            int level = ActionRecorder.getInt(context,
                    "sp_key_cache_mem_level");
            memoryProgressBar.setProgress(level);
        }

        color = ActionRecorder.getInt(context,
                "sp_key_cache_battery_color");

        if (color != 0) {
            int colorId = DeviceStatusManager.getInstance(appContext).getStatusColor(
                    color,
                    12);
            batteryProgressBar.setCricleProgressColor(context
                    .getResources().getColor(colorId));

            int level = ActionRecorder.getInt(context,
                    "sp_key_cache_battery_level");
            batteryProgressBar.setProgress(level);
        }

        color = ActionRecorder.getInt(context,
                "sp_key_cache_storage_color");
        int colorId;

        if (color != 0) {
            final int colorResort = DeviceStatusManager.getInstance(appContext).getStatusColor(color,
                    13);
            colorId = colorResort;

            // Same override as progress code 3, using storageBytes as it stands in memory, which
            // is 0 after a report or before any scan.
            switch (color) {
                case 1:
                    long storageMb = storageBytes / (1024 * 1024);
                    int threshold = StorageSettings.getAppTempFileThreshold(appContext);
                    if (storageMb > threshold) {
                        colorId = DeviceStatusManager.getInstance(appContext).getStatusColor(
                                2,
                                13);
                    }
                    break;

                default:
                    break;
            }

            storageProgressBar.setCricleProgressColor(context
                    .getResources().getColor(colorId));

            int level = ActionRecorder.getInt(context,
                    "sp_key_cache_storage_level");
            storageProgressBar.setProgress(level);
        }

        color = ActionRecorder.getInt(context,
                "sp_key_cache_data_color");

        if (color != 0) {
            int dataColorId = DeviceStatusManager.getInstance(appContext).getStatusColor(
                    color,
                    14);
            dataProgressBar.setCricleProgressColor(context
                    .getResources().getColor(dataColorId));

            int level = ActionRecorder.getInt(context,
                    "sp_key_cache_data_level");
            dataProgressBar.setProgress(level);
        }
    }

    @Override
    public void onPause() {

        // Boost and progress messages are dropped. Load completion messages (1) and messages 4,
        // 5, 6 and 16 are not removed, so a running load is still counted and an
        // ongoing boost chain can still finish and open the report.
        boostCancelled = true;

        memoryProgressBar.stop();
        batteryProgressBar.stop();
        storageProgressBar.stop();
        dataProgressBar.stop();
        uiHandler.removeMessages(2);
        uiHandler.removeMessages(2457);

        // Only the system-app layout has a sliding panel, and it is collapsed on every pause.
        if(TopAppUtils.getInstance(appContext).isSystemApp()){
            if(slidingLayout != null) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }

        super.onPause();
    }

    /**
     * Level and raw size are stored on the calling thread for optimizeMemory, then the view update
     * is posted. Example: level 35 shows 65 in the title, and a level of 0 or below is shown as
     * is. The text, color and level are also cached for restoreCachedText.
     */
    @Override
    public void onMemoryStatusChanged(final int color, final int level, final long memSize, final long rawMemSize) {
        batteryPercent = level;
        totalMemoryKb = rawMemSize;
        TaskRunner.post(new Runnable() {

            @Override
            public void run() {
                // store last result for live loader
                ActionRecorder.putInt(appContext,
                        "sp_key_cache_mem_color", color);

                int colorId = DeviceStatusManager.getInstance(appContext).getStatusColor(
                        color, 11);
                memoryProgressBar.setCricleProgressColor(appContext
                        .getResources().getColor(colorId));
                memoryProgressBar.setImageRes(R.drawable.block_memory_small);

                ActionRecorder.putInt(
                        appContext,
                        "sp_key_cache_mem_level",
                        level);
                memoryProgressBar.setProgress(level);

                if (level > 0) {
                    String memoryText = String.format(
                            appContext
                                    .getString(R.string.lp_memory_title),
                            100 - level);
                    ActionRecorder.putString(appContext,
                            "sp_key_cache_mem", memoryText);
                    memoryTitle.setText(memoryText);
                } else {
                    String memoryText = String.format(
                            appContext
                                    .getString(R.string.lp_memory_title),
                            level);
                    ActionRecorder.putString(appContext,
                            "sp_key_cache_mem", memoryText);
                    memoryTitle.setText(memoryText);
                }
                StatusNotifier.getInstance(appContext).updateStatus(1);
            }
        });

    }

    /**
     * Posts the storage row update and caches its color, level and text. The title shows 100 minus
     * the level when the level is positive. The bar color follows the same temp-file threshold
     * override as restoreCachedText.
     */
    @Override
    public void onStorageStatusChanged(final int color, final int level, final long storageSize) {

        TaskRunner.post(new Runnable() {

            @Override
            public void run() {
                // store last result for live loader
                ActionRecorder.putInt(appContext,
                        "sp_key_cache_storage_color", color);

                int colorId = DeviceStatusManager.getInstance(appContext).getStatusColor(
                        color,
                        13);
                switch (color) {
                    case 1:
                        long storageMb = storageBytes / (1024 * 1024);
                        int threshold = StorageSettings.getAppTempFileThreshold(appContext);
                        if (storageMb > threshold) {
                            colorId = DeviceStatusManager.getInstance(appContext).getStatusColor(
                                    2,
                                    13);
                        }
                        break;

                    default:
                        break;
                }

                storageProgressBar.setCricleProgressColor(appContext
                        .getResources().getColor(colorId));
                storageProgressBar.setImageRes(R.drawable.block_storage_small);
                storageProgressBar.setProgress(level);

                ActionRecorder.putInt(appContext,
                        "sp_key_cache_storage_level", level);
                if (level > 0) {
                    String storageText = String.format(
                            appContext
                                    .getString(R.string.lp_storage_title),
                            100 - level);
                    ActionRecorder.putString(appContext,
                            "sp_key_cache_storage", storageText);
                    storageTitle.setText(storageText);
                } else {
                    String storageText = String.format(
                            appContext
                                    .getString(R.string.lp_storage_title),
                            level);
                    ActionRecorder.putString(appContext,
                            "sp_key_cache_storage", storageText);
                    storageTitle.setText(storageText);
                }
                StatusNotifier.getInstance(appContext).updateStatus(3);
            }
        });
    }

    @Override
    public void onStorageSizeChanged(int color, long cacheSize) {

    }

    /**
     * Chooses the title in this order: feature unavailable, no limit set (dataThreshold -1),
     * nothing used, otherwise the remaining amount clamped at zero. Example: threshold 1000 and
     * usage 1200 give remaining 0, not -200. Each chosen text is also cached.
     */
    @Override
    public void onDataStatusChanged(final int color, final int level, final long usedData,
                    final long dataThreshold) {

        TaskRunner.post(new Runnable() {

            @Override
            public void run() {
                // store last result for live loader
                ActionRecorder.putInt(appContext,
                        "sp_key_cache_data_color", color);

                int colorId = DeviceStatusManager.getInstance(appContext).getStatusColor(
                        color,
                        14);
                dataProgressBar.setCricleProgressColor(appContext
                        .getResources().getColor(colorId));
                dataProgressBar.setImageRes(R.drawable.block_data_small);

                ActionRecorder.putInt(appContext, "sp_key_cache_data_level", level);
                dataProgressBar.setProgress(level);

                if (MobileDataManager.getInstance(appContext)
                        .isFeatureAvailable()) {
                    if (dataThreshold == -1) {
                        String dmTextSet = appContext
                                .getString(R.string.dm_btn_set_limit);
                        ActionRecorder.putString(appContext,
                                "sp_key_cache_data", dmTextSet);
                        dataTitle.setText(appContext
                                .getString(R.string.dm_btn_set_limit));
                    } else if (usedData == 0) {
                        String dmText = appContext
                                .getString(R.string.lp_bottom_data_zero);
                        ActionRecorder.putString(appContext,
                                "sp_key_cache_data", dmText);
                        dataTitle.setText(dmText);
                    } else {
                        long remaining = dataThreshold - usedData;
                        if (remaining < 0) {
                            remaining = 0;
                        }
                        String dataText = String.format(
                                appContext
                                        .getString(R.string.lp_data_title),
                                DataManagerUtils.formatUsage(appContext, remaining));
                        ActionRecorder.putString(appContext,
                                "sp_key_cache_data", dataText);
                        dataTitle.setText(dataText);
                    }
                } else {
                    String dmTextNotAvailabel = appContext
                            .getString(R.string.lp_bootom_data_no_limit);
                    ActionRecorder.putString(appContext,
                            "sp_key_cache_data", dmTextNotAvailabel);
                    dataTitle.setText(dmTextNotAvailabel);
                }

                StatusNotifier.getInstance(appContext).updateStatus(4);
            }
        });
    }

    /**
     * Example: batteryPercent 80 gives progress 20 and a cached level of 20, while 0 is kept
     * unchanged. The charging icon replaces the block icon when batteryState is charging.
     */
    @Override
    public void onBatteryStatusChanged(final int color, final int batteryPercent,
                  final long timeRemaining, final int batteryState) {

        TaskRunner.post(new Runnable() {

            @Override
            public void run() {
                // The field is assigned inside the posted runnable, so loadBatteryItems sees the
                // new state only after that runnable has run.
                PSMainFragment.this.batteryState = batteryState;
                // store last result for live loader
                ActionRecorder.putInt(appContext,
                        "sp_key_cache_battery_color", color);

                int colorId = DeviceStatusManager.getInstance(appContext).getStatusColor(color,
                        12);
                batteryProgressBar.setCricleProgressColor(appContext
                        .getResources().getColor(colorId));

                int iconRes = R.drawable.block_battery_small;
                if (PSMainFragment.this.batteryState == BatteryManager.BATTERY_STATUS_CHARGING) {
                    iconRes = R.drawable.ic_lending_battery_charge;
                }
                batteryProgressBar.setImageRes(iconRes);

                String batteryText = String.format(
                        appContext.getString(R.string.lp_battery_title),
                        TimeFormatter.formatDuration(appContext, timeRemaining));

                ActionRecorder.putString(appContext,
                        "sp_key_cache_battery", batteryText);

                batteryTitle.setText(batteryText);

                if (batteryPercent > 0) {
                    batteryProgressBar.setProgress(100 - batteryPercent);
                    ActionRecorder.putInt(appContext,
                            "sp_key_cache_battery_level",
                            100 - batteryPercent);
                } else {
                    batteryProgressBar.setProgress(batteryPercent);
                    ActionRecorder.putInt(appContext,
                            "sp_key_cache_battery_level",
                            batteryPercent);
                }

                StatusNotifier.getInstance(appContext).updateStatus(2);
            }
        });
    }

    @Override
    public void onDestroy() {

        // The auto-start load is cancelled and all four permission entries unregistered before the
        // listeners added in onViewCreated are removed.
        if (autoStartLoadTask != null && !autoStartLoadTask.isCancelled()) {
            autoStartLoadTask.cancel(true);
        }
        if (autoStartPermission != null) {
            autoStartPermission.unregister();
        }
        if (storagePermission != null) {
            storagePermission.unregister();
        }
        if (dataPermission != null) {
            dataPermission.unregister();
        }
        if (boostPermission != null) {
            boostPermission.unregister();
        }

        DeviceStatusManager.getInstance(appContext).removeListener(this);
        StorageChangeNotifier.getInstance(appContext).removeListener(this);
        super.onDestroy();
    }

    /**
     * The same result is handed to every permission entry that exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (autoStartPermission != null) {
            autoStartPermission.onActivityResult(requestCode, resultCode, data);
        }

        if (storagePermission != null) {
            storagePermission.onActivityResult(requestCode, resultCode, data);
        }

        if (dataPermission != null) {
            dataPermission.onActivityResult(requestCode, resultCode, data);
        }

        if (boostPermission != null) {
            DebugLog.debug("OnQuickBoostActionCallback", "OnQuickBoostActionCallback");
            boostPermission.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts a boost through message 2, the same path the button takes before Marshmallow.
     */
    @Override
    public void onChanged() {
        DebugLog.debug("OnQuickBoostActionCallback", "OnQuickBoostActionCallback");
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * Posted through TaskRunner from the boost thread. It builds an unnamed ModeSettings from the
     * brightness entries and switches to it with false. With an empty map, as after a load while
     * charging, nothing is switched.
     */
    private void saveBrightnessSettings() {
        TaskRunner.post(new Runnable() {

            @Override
            public void run() {
                if (brightnessSettings != null && brightnessSettings.size() > 0) {
                    final ModeManager mm = OptimizationManager.getInstance(appContext).getModeManager();
                    if (mm != null) {
                        final ModeSettings ms = new ModeSettings("");
                        for (String key : brightnessSettings.keySet()) {
                            final Setting mi = new Setting();
                            mi.key = key;
                            mi.value = brightnessSettings.get(key);
                            if (DebugLog.isLoggable("brightnessOptimize", 0)) {
                                DebugLog.debug("brightnessOptimize", mi.key + ";mi.state" + mi.value);
                            }
                            ms.addSetting(mi);
                        }
                        mm.switchMode(ms, false);
                    }
                }
            }
        });
    }

    /**
     * Kills every process found by the last memory load. Each package is force-stopped when
     * AppUtils reports a system app, otherwise ProcessKiller is used. A force-stop failure is
     * logged and the loop moves on to the next process. With runningProcesses null, nothing is
     * killed and the cache is not touched.
     */
    private void optimizeMemory() {
        if (runningProcesses != null) {
            for (int i = 0; i < runningProcesses.size(); i++) {
                if (AppUtils.isSystemApp(appContext)) {
                    try {
                        for (ActivityManager.RunningAppProcessInfo info : runningProcesses.get(i).processes) {
                            if (info.pkgList[0] != null) {
                                AppUtils.forceStop(
                                        appContext, info.pkgList[0]);
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.debugThrowable(TAG, "optimizeMem", e);
                    }
                } else {
                    ProcessKiller.getInstance(appContext).killProcesses(
                            runningProcesses.get(i).processes);
                }
            }
            // Only this fraction of the freed memory is subtracted from the cached value. Example:
            // totalMemoryKb holds bytes, so divided by 1024 it is in kB like memorySizeSum:
            // memorySizeSum 200000 and totalMemoryKb 4294967296 give 200000*100/4194304 = 4. When
            // the total is not yet known (0, or -1 on failure) nothing is subtracted.
            int freedPercent = totalMemoryKb >= 1024
                    ? (int) (memorySizeSum * 100L / (totalMemoryKb / 1024)) : 0;
            MemoryCacheManager.updateMemoryInCache(appContext, batteryPercent - freedPercent);
            // MemoryStatusManager is refreshed after the cache update, so the next memory status
            // reflects the reduced level.
            MemoryStatusManager.getInstance(appContext).refresh();
        }
    }

    /**
     * Hands the grouped scan results to the shared storage cleaner as one CleanTask. When that
     * task stops, openScanResults records the clean event for those results.
     */
    private void scanJunkFiles() {
        CleanTask.CleanTaskListener cleanTaskListener = new CleanTask.CleanTaskListener() {
            @Override
            public void onProgress(StorageStats.ScanState state) {

            }

            @Override
            public void onStop() {
                if (DebugLog.isLoggable("storage", 0)) {
                    DebugLog.debug("storage", "onFinish()");
                }
                openScanResults();
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onPrepare() {

            }
        };

        CleanTask cleanTask = new CleanTask();
        cleanTask.setPendingItems(storageResults);
        cleanTask.addListener(cleanTaskListener);
        SCManager.getInstance(appContext).getStorageCleaner().addCleanTask(cleanTask);
    }

    /**
     * The clean event is tracked with the optimize-all trigger, and only while the fragment is
     * attached.
     */
    private void openScanResults() {
        Activity activity = getActivity();
        if (activity != null) {
            SCFileScanBaseFragment.trackCleanEvent(activity, activity.getResources().getString(R.string.
                    ga_trigger_optimize_all), storageResults);
        }
    }

    /**
     * Runs on a background thread while the animation chain plays. Processes are killed first,
     * then brightness and cleaning are queued, and finally DeviceStatusManager.updateAll requests
     * fresh status values.
     */
    private void runBoostTasks() {
        BackgroundExecutors.runInBackground(new Runnable() {

            @Override
            public void run() {

                optimizeMemory();
                saveBrightnessSettings();
                scanJunkFiles();
                DeviceStatusManager.getInstance(appContext).updateAll("PSMainFragment");
            }
        });
    }
}
