/*
 * Runs a paged tour over memory, battery, storage and data cards, showing one page at a time in a
 * horizontally scrolling layout with a row of indicator dots. When the view is created it
 * registers with DeviceStatusManager and StatusNotifier, sizes the title bar and attaches one
 * shared click listener to the cards, dots, optimize button, boost area and close button. Cards
 * are first filled from cached values on resume and on status notices, then updated by live device
 * callbacks whose UI work is posted through TaskRunner. Taps, swipes and analytics all share
 * currentPage and the dot array, and the disabled dot marks the active page. Both listeners are
 * removed again in onDestroy.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.ga.GAReports;
import com.zenrivio.batteryadvisor.status.DeviceStatusManager;
import com.zenrivio.batteryadvisor.status.StatusNotifier;
import com.zenrivio.batteryadvisor.quicktour.QuickTourWindow;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryadvisor.utils.PreferenceKeys;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.batteryadvisor.view.ScrollLayout;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.data.manager.MobileDataManager;
import com.zenrivio.data.sdk.DataManagerUtils;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fbreport.McAfeeFBAnalytics;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.widget.RoundProgressBar;

/**
 * Implements the status and scroll listener interfaces, so the two status singletons and the
 * ScrollLayout call back into this fragment once it has registered with them.
 */
public class WizardFragment extends SubPaneFragment implements StatusNotifier.StatusListener,
        DeviceStatusManager.DeviceStatusListener,
        ScrollLayout.OnViewChangeListener, ScrollLayout.OnViewDismissListener {

    private static final String TAG = "WizardFragment";
    private Context appContext;
    private Activity activity;

    private ScrollLayout scrollLayout;
    private LinearLayout pointLayout;

    private LinearLayout memoryLayout;
    private LinearLayout batteryLayout;
    private LinearLayout storageLayout;
    private LinearLayout dataLayout;
    private LinearLayout boostLayout;

    private TextView titleText;
    private ImageView closeButton;

    private RoundProgressBar memoryRing;
    private RoundProgressBar batteryRing;
    private RoundProgressBar storageRing;
    private RoundProgressBar dataRing;

    private TextView memoryTitle;
    private TextView batteryTitle;
    private TextView storageTitle;
    private TextView dataTitle;

    private RelativeLayout titleBar;

    private ImageView pageMemory;
    private ImageView pageBattery;
    private ImageView pageStorage;
    private ImageView pageData;
    private ImageView pageBoost;

    /**
     * Set in initViews from the number of scroll pages; currentPage indexes both the pages and
     * pageIndicators and stays between 0 and pageCount - 1.
     */
    private int pageCount;
    private int currentPage;
    private ImageView[] pageIndicators;
    /**
     * One instance serves every clickable view and tells them apart by view id.
     */
    private TourClickListener clickListener;

    private RoundProgressBar optimizeButton;

    private Intent launchIntent;

    /**
     * Holds the text of the wizard-position extra from the launching intent, or stays null when
     * that extra is absent.
     */
    private String title;

    @Override
    protected void onInitialize(Context activity) {
        super.onInitialize(activity);
        // The layout resource is chosen here, before any view of this pane exists.
        layoutResId = R.layout.activity_wizard;
        // The application context is kept because it outlives the activity and is passed to the
        // status singletons and analytics calls.
        appContext = activity.getApplicationContext();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.activity = this.getActivity();
        getActivity().getWindow().setBackgroundDrawable(null);
        // These registrations are matched by the removals in onDestroy; from here on, callbacks
        // can touch the ring and title views.
        DeviceStatusManager.getInstance(appContext).addListener(this);
        StatusNotifier.getInstance(appContext).addListener(this);

        if (DebugLog.isLoggable(TAG, 0)) {
            DebugLog.debug(TAG, "onViewCreated");
        }
        titleBar = (RelativeLayout) view.findViewById(R.id.rl_title1);
        ViewGroup.LayoutParams params = titleBar.getLayoutParams();
        // Stays 0 when the theme has no actionBarSize attribute, in which case the title bar keeps
        // the height from its layout.
        int actionBarSize = 0;
        TypedValue typedValue = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            // Turns the theme's packed dimension into pixels for this display, so the title bar is
            // exactly as tall as an action bar.
            actionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources()
                    .getDisplayMetrics());
            params.height = actionBarSize;
            titleBar.setLayoutParams(params);
        }

        if (DebugLog.isLoggable(TAG, 0)) {
            DebugLog.debug(TAG, "action bar size=;actionBarHeight=" + actionBarSize);
        }

        launchIntent = activity.getIntent();
        if (launchIntent != null) {
            // The extra is optional, and a missing intent or extra leaves title null.
            CharSequence extra = launchIntent.getCharSequenceExtra(PreferenceKeys.wizardPosition);
            if (extra != null) {
                title = extra.toString();
            }
        }

        titleText = (TextView) view.findViewById(R.id.tv_wizard_title);

        Typeface typeface = Typeface.createFromAsset(appContext.getAssets(), "font/Roboto-Bold.ttf");
        // A null typeface is only logged, and setTypeface below still receives whatever came back.
        if (typeface == null && DebugLog.isLoggable(TAG, 0)) {
            DebugLog.debug(TAG, "typeface is null!");
        }
        titleText.setTypeface(typeface);

        closeButton = (ImageView) view.findViewById(R.id.iv_wizard_close);
        // The listener has to exist before initViews runs, because initViews attaches it to every
        // card and dot.
        clickListener = new TourClickListener();
        closeButton.setOnClickListener(clickListener);

        initViews(view);
    }

    private void initViews(View container) {
        scrollLayout = (ScrollLayout) container.findViewById(R.id.wsl_wizard_scroll);
        pointLayout = (LinearLayout) container.findViewById(R.id.ll_point);

        // Each scroll page needs a matching ImageView child in pointLayout at the same index, or
        // the cast or setEnabled call in the loop fails.
        pageCount = scrollLayout.getChildCount();
        pageIndicators = new ImageView[pageCount];

        for (int i = 0; i < pageCount; i++) {
            pageIndicators[i] = (ImageView) pointLayout.getChildAt(i);
            pageIndicators[i].setEnabled(true);
            // The tag stores the dot's page index.
            pageIndicators[i].setTag(i);
        }
        currentPage = 0;
        // Every dot starts enabled, and disabling only the first one marks page 0 as the active
        // page; this step requires at least one page.
        pageIndicators[currentPage].setEnabled(false);

        // Swipes report back through onViewChange, while taps go through TourClickListener; both
        // paths update currentPage.
        scrollLayout.setOnViewChangeListener(this);
        scrollLayout.setOnViewDismissListener(this);

        memoryLayout = (LinearLayout) container.findViewById(R.id.rl_memory_qt);
        memoryLayout.setOnClickListener(clickListener);
        memoryRing = (RoundProgressBar) container.findViewById(R.id.rpb_main_memory_qt);
        memoryTitle = (TextView) container.findViewById(R.id.tv_memory_title_qt);

        batteryLayout = (LinearLayout) container.findViewById(R.id.rl_battery_qt);
        batteryLayout.setOnClickListener(clickListener);
        batteryRing = (RoundProgressBar) container.findViewById(R.id.rpb_main_battery_qt);
        batteryTitle = (TextView) container.findViewById(R.id.tv_battery_title_qt);

        storageLayout = (LinearLayout) container.findViewById(R.id.rl_storage_qt);
        storageLayout.setOnClickListener(clickListener);
        storageRing = (RoundProgressBar) container.findViewById(R.id.rpb_main_storage_qt);
        storageTitle = (TextView) container.findViewById(R.id.tv_storage_title_qt);

        dataLayout = (LinearLayout) container.findViewById(R.id.rl_data_qt);
        dataLayout.setOnClickListener(clickListener);
        dataRing = (RoundProgressBar) container.findViewById(R.id.rpb_main_data_qt);
        dataTitle = (TextView) container.findViewById(R.id.tv_data_title_qt);

        optimizeButton = (RoundProgressBar) container.findViewById(R.id.btn_optimize_performance_qt);
        optimizeButton.setOnClickListener(clickListener);

        pageMemory = (ImageView) container.findViewById(R.id.iv_page_memory);
        pageMemory.setOnClickListener(clickListener);
        pageBattery = (ImageView) container.findViewById(R.id.iv_page_battery);
        pageBattery.setOnClickListener(clickListener);
        pageStorage = (ImageView) container.findViewById(R.id.iv_page_storage);
        pageStorage.setOnClickListener(clickListener);
        pageData = (ImageView) container.findViewById(R.id.iv_page_data);
        pageData.setOnClickListener(clickListener);
        pageBoost = (ImageView) container.findViewById(R.id.iv_page_boost);
        pageBoost.setOnClickListener(clickListener);

        boostLayout = (LinearLayout) container.findViewById(R.id.fl_boost);
        boostLayout.setOnClickListener(clickListener);

        // Page 0 is visible from the start, so its screen report and the tutorial-begin event are
        // sent here, and later pages are reported by trackPageView.
        GAReports.reportScreen(appContext, GAReports.KeysScreen.tour_memory);
        McAfeeFBAnalytics.getInstance(appContext).reportTutorialBegin();
        McAfeeFBAnalytics.getInstance(appContext).setTourStage(
                GAReports.KeysScreen.tour_memory.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cached values are loaded on every resume, so the cards show the last known numbers
        // before any live status callback arrives.
        refreshMemoryCard();
        refreshBatteryCard();
        refreshStorageCard();
        refreshDataCard();
    }

    class TourClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Ignores clicks that arrive after the fragment has lost its activity, because the
            // branches below need resources and the activity.
            if (getActivity() == null || isDetached() || !isAdded()) {
                return;
            }
            switch (v.getId()) {
                // Tapping a card moves forward one page rather than opening anything.
                case R.id.rl_memory_qt:
                    showNextPage();
                    break;
                case R.id.rl_battery_qt:
                    showNextPage();
                    break;
                case R.id.rl_storage_qt:
                    showNextPage();
                    break;
                case R.id.rl_data_qt:
                    showNextPage();
                    break;
                // The dots jump to fixed indexes 0 to 4, so these branches assume at least five
                // pages.
                case R.id.iv_page_memory:
                    selectPage(0);
                    break;
                case R.id.iv_page_battery:
                    selectPage(1);
                    break;
                case R.id.iv_page_storage:
                    selectPage(2);
                    break;
                case R.id.iv_page_data:
                    selectPage(3);
                    break;
                case R.id.iv_page_boost:
                    selectPage(4);
                    break;
                case R.id.btn_optimize_performance_qt:
                    // Closes the tour window without sending the skip analytics that the close
                    // button sends.
                    QuickTourWindow.remove(activity);
                    break;
                case R.id.iv_wizard_close:
                    if (DebugLog.isLoggable(TAG, 0)) {
                        DebugLog.debug(TAG, "click close!");
                    }
                    // paramValue stays null on page 4 or any unknown page, and trigger keeps the
                    // memory string as its default when no case matches.
                    String paramValue = null;
                    DebugLog.debug("useage_stat", "iv_wizard_close");
                    String trigger = appContext.getResources().getString(R.string.ga_trigger_tour_memory);
                    switch (currentPage) {
                        case 0:
                            trigger = appContext.getResources().getString(R.string.ga_trigger_tour_memory);
                            paramValue = appContext
                                    .getResources()
                                    .getString(R.string.ga_trigger_tour_memory);
                            break;
                        case 1:
                            trigger = appContext.getResources().getString(R.string.ga_trigger_tour_battery);
                            paramValue = appContext
                                    .getResources()
                                    .getString(R.string.ga_trigger_tour_battery);
                            break;
                        case 2:
                            trigger = appContext.getResources().getString(R.string.ga_trigger_tour_storage);
                            paramValue = appContext
                                    .getResources()
                                    .getString(R.string.ga_trigger_tour_storage);
                            break;
                        case 3:
                            trigger = appContext.getResources().getString(R.string.ga_trigger_tour_data);
                            paramValue = appContext.getResources().getString(
                                    R.string.ga_trigger_tour_data);
                            break;
                        case 4:
                            trigger = appContext.getResources().getString(R.string.ga_trigger_tour_quick_boost);
                            break;
                        default:
                            break;
                    }
                    // The main-screen report is sent on every close, tagged with the trigger for
                    // the page the user closed from.
                    GAReports.reportScreenWithState(appContext,
                            GAReports.KeysScreen.application_mainScreen,
                            trigger);
                    // The skip event is sent only for pages 0 to 3, the only pages that set
                    // paramValue.
                    if (!TextUtils.isEmpty(paramValue)) {
                        AnalyticsEvents.sendTourSkipEvent(appContext, paramValue);
                    }
                    QuickTourWindow.remove(activity);
                    break;
                case R.id.fl_boost:
                    DebugLog.debug("wizard", "fl boost!");
                    QuickTourWindow.remove(activity);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves forward one page and stops at the last one: with five pages and currentPage 4, the
     * page stays 4, but the report and the snap are still repeated.
     */
    private void showNextPage() {
        pageIndicators[currentPage].setEnabled(true);
        if (currentPage < pageIndicators.length - 1) {
            currentPage++;
        }
        pageIndicators[currentPage].setEnabled(false);
        trackPageView(currentPage);
        scrollLayout.snapToScreen(currentPage);
    }

    private void selectPage(int index) {
        if (DebugLog.isLoggable(TAG, 0)) {
            DebugLog.debug(TAG, " iv_page_boost");
        }
        // The old dot has to be re-enabled before currentPage changes, or two dots would stay
        // disabled; index is not range-checked here.
        pageIndicators[currentPage].setEnabled(true);
        currentPage = index;
        pageIndicators[currentPage].setEnabled(false);
        trackPageView(currentPage);
        scrollLayout.snapToScreen(currentPage);
    }

    /**
     * Maps a page index to its analytics screen key and tour stage, and an index outside 0 to 4
     * reports nothing.
     */
    private void trackPageView(int page) {
        switch (page) {
            case 0:
                GAReports.reportScreen(appContext, GAReports.KeysScreen.tour_memory);
                McAfeeFBAnalytics.getInstance(appContext).setTourStage(
                        GAReports.KeysScreen.tour_memory.name());
                break;
            case 1:
                GAReports.reportScreen(appContext, GAReports.KeysScreen.tour_battery);
                McAfeeFBAnalytics.getInstance(appContext).setTourStage(
                        GAReports.KeysScreen.tour_battery.name());
                break;
            case 2:
                GAReports.reportScreen(appContext, GAReports.KeysScreen.tour_storage);
                McAfeeFBAnalytics.getInstance(appContext).setTourStage(
                        GAReports.KeysScreen.tour_storage.name());
                break;
            case 3:
                GAReports.reportScreen(appContext, GAReports.KeysScreen.tour_data);
                McAfeeFBAnalytics.getInstance(appContext).setTourStage(
                        GAReports.KeysScreen.tour_data.name());
                break;
            case 4:
                GAReports.reportScreen(appContext, GAReports.KeysScreen.tour_quickBoost);
                McAfeeFBAnalytics.getInstance(appContext).setTourStage(
                        GAReports.KeysScreen.tour_quickBoost.name());
                break;
            default:
                break;
        }
    }

    /**
     * Called by ScrollLayout when the visible page changes, and any exception from updating the
     * page is logged instead of thrown.
     */
    @Override
    public void onViewChange(final int position) {
        try {
            if (!isDetached()) {
                setCurrentPage(position);
            }
        } catch (Exception e) {
            DebugLog.debugThrowable(TAG, "OnViewChange", e);
        }
    }

    /**
     * Set current page, and update point status.
     *
     * @param position Target page index.
     */
    private void setCurrentPage(int position) {
        // Out-of-range positions are ignored; if a snap started by showNextPage or selectPage
        // reports the page already stored, this check stops a second screen report.
        if (!(position >= 0 && position <= pageCount - 1) || currentPage == position) {
            return;
        }
        // The scroll has already moved to this page, so only the dots, currentPage and analytics
        // are updated, with no snapToScreen call.
        pageIndicators[currentPage].setEnabled(true);
        pageIndicators[position].setEnabled(false);
        currentPage = position;
        trackPageView(currentPage);
    }

    /**
     * Updates the battery card from a live reading, and all view changes are deferred through
     * TaskRunner.post.
     */
    @Override
    public void onBatteryStatusChanged(final int status, final int level, final long life,
            final int battery_cahrge_status) {
        TaskRunner.post(new Runnable() {

            @Override
            public void run() {
                // Uses the same second getStatusColor argument, 12, as refreshBatteryCard, so both
                // paths pick the color in the same way.
                batteryRing.setCricleProgressColor(appContext.getResources().getColor(
                        DeviceStatusManager.getInstance(appContext).getStatusColor(status, 12)));
                // The ring shows the charging icon only when the reported charge status is
                // BatteryManager's charging value.
                int image = battery_cahrge_status == BatteryManager.BATTERY_STATUS_CHARGING ?
                        R.drawable.ic_lending_battery_charge : R.drawable.block_battery_small;
                batteryRing.setImageRes(image);
                // The card text is the lp_bottom_memory format filled with the remaining life,
                // formatted by TimeFormatter.
                String time = String.format(appContext.getString(R.string.lp_bottom_memory),
                        TimeFormatter.formatDuration(appContext, life));
                batteryTitle.setText(time);
                // A positive level is inverted before it goes to the ring, so level 80 shows
                // progress 20, while 0 or a negative value is passed through unchanged.
                if (level > 0) {
                    batteryRing.setProgress(100 - level);
                } else {
                    batteryRing.setProgress(level);
                }
            }
        });

    }


    /**
     * The size change is not shown by this screen.
     */
    @Override
    public void onStorageSizeChanged(int type, long size) {

    }

    @Override
    public void onMemoryStatusChanged(final int status, final int level, final long memUsed,
            final long memSize) {
        if (DebugLog.isLoggable(TAG, 0)) {
            DebugLog.debug(TAG,
                    "onMemoryStatusChange color=" + status + ";level=" + level + ";memory="
                            + memUsed
                            + ";total mem=" + memSize);
        }

        TaskRunner.post(new Runnable() {

            @Override
            public void run() {
                int color = DeviceStatusManager.getInstance(appContext).getStatusColor(status, 11);
                memoryRing.setCricleProgressColor(appContext.getResources().getColor(color));
                memoryRing.setImageRes(R.drawable.block_memory_small);
                // The ring takes level unchanged, but the text shows 100 - level when level is
                // positive: level 35 gives ring progress 35 and the number 65 in the text.
                memoryRing.setProgress(level);
                String strMemory = null;
                if (level > 0) {
                    strMemory = String.format(appContext.getString(R.string.lp_bottom_memory1), 100
                            - level);
                    memoryTitle.setText(strMemory);
                } else {
                    strMemory = String.format(appContext.getString(R.string.lp_bottom_memory1),
                            level);
                    memoryTitle.setText(strMemory);
                }

            }
        });

    }

    @Override
    public void onStorageStatusChanged(final int status, final int level, final long size) {
        TaskRunner.post(new Runnable() {

            @Override
            public void run() {
                storageRing.setCricleProgressColor(appContext.getResources().getColor(
                        DeviceStatusManager.getInstance(appContext).getStatusColor(status, 13)));
                storageRing.setImageRes(R.drawable.block_storage_small);
                storageRing.setProgress(level);

                String strStorage = null;
                // Same split as the memory card: a positive level of 70 puts 30 into the text,
                // while the ring below keeps 70.
                if (level > 0) {
                    strStorage = String.format(appContext.getString(R.string.lp_bottom_storage1),
                            100 - level);
                    storageTitle.setText(strStorage);
                } else {
                    strStorage = String
                            .format(appContext.getString(R.string.lp_bottom_storage1), level);
                    storageTitle.setText(strStorage);
                }

            }
        });
    }

    @Override
    public void onDataStatusChanged(final int status, final int level, long usage, long limit) {
        TaskRunner.post(new Runnable() {

            @Override
            public void run() {
                dataRing.setCricleProgressColor(appContext.getResources()
                        .getColor(
                                DeviceStatusManager.getInstance(appContext).getStatusColor(status, 14)));
                dataRing.setImageRes(R.drawable.block_data_small);
                dataRing.setProgress(level);

                String strStorage = null;
                // Without the mobile data feature, the card shows a fixed label, whatever usage
                // and limit say.
                if (MobileDataManager.getInstance(appContext).isFeatureAvailable()) {

                    // A limit of -1 shows the set-limit prompt instead of any amount.
                    if (limit == (-1)) {
                        strStorage = appContext.getString(R.string.dm_btn_set_limit);
                        dataTitle.setText(appContext.getString(R.string.dm_btn_set_limit));
                    } else {
                        // Zero usage shows its own label, even when a limit is set.
                        if (usage == 0) {
                            strStorage = appContext.getString(R.string.lp_bottom_data_zero);
                            dataTitle.setText(strStorage);
                        } else {
                            // What is left is clamped at zero: a limit of 500 with usage 650 gives
                            // -150, which is shown as 0.
                            long left = limit - usage;
                            if (left < 0) {
                                left = 0;
                            }
                            strStorage = String.format(
                                    appContext.getString(R.string.lp_bottom_data),
                                    DataManagerUtils.formatUsage(appContext, left));
                            dataTitle.setText(strStorage);
                        }
                    }

                } else {
                    strStorage = appContext.getString(R.string.lp_bootom_data_no_limit);
                    dataTitle.setText(strStorage);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations from onViewCreated before the superclass tears the fragment
        // down.
        DeviceStatusManager.getInstance(appContext).removeListener(this);
        StatusNotifier.getInstance(appContext).removeListener(this);
        super.onDestroy();
    }

    // 1 memory, 2 battery, 3 storage, 4 data, 5 all cards
    @Override
    public void onStatusChanged(int status) {
        // Any code other than 1 to 5 is ignored.
        switch (status) {
            case 1:
                refreshMemoryCard();
                break;
            case 2:
                refreshBatteryCard();
                break;
            case 3:
                refreshStorageCard();
                break;
            case 4:
                refreshDataCard();
                break;
            case 5:
                refreshMemoryCard();
                refreshBatteryCard();
                refreshStorageCard();
                refreshDataCard();
                break;
            default:
                break;
        }
    }

    /**
     * Fills the data card from the three cached values stored through ActionRecorder, and runs on
     * the calling thread with no TaskRunner.post.
     */
    private void refreshDataCard() {
        int state = ActionRecorder.getInt(appContext, "sp_key_cache_data_color");
        String status = ActionRecorder.getString(appContext, "sp_key_cache_data");
        int level = ActionRecorder.getInt(appContext, "sp_key_cache_data_level");
        if (DebugLog.isLoggable(TAG, 0)) {
            DebugLog.debug(TAG, "data color=" + state + ";status=" + status + ";level=" + level);
        }

        dataRing.setCricleProgressColor(appContext.getResources().getColor(
                DeviceStatusManager.getInstance(appContext).getStatusColor(state, 14)));
        // The cached level goes to the ring unchanged, and the cached status string becomes the
        // card text as it is.
        dataRing.setProgress(level);
        dataTitle.setText(status);
    }

    private void refreshStorageCard() {
        int state = ActionRecorder.getInt(appContext, "sp_key_cache_storage_color");
        String status = ActionRecorder.getString(appContext, "sp_key_cache_storage");
        int level = ActionRecorder.getInt(appContext, "sp_key_cache_storage_level");
        if (DebugLog.isLoggable(TAG, 0)) {
            DebugLog.debug(TAG, "storage color=" + state + ";status=" + status + ";level=" + level);
        }
        storageRing.setCricleProgressColor(appContext.getResources().getColor(
                DeviceStatusManager.getInstance(appContext).getStatusColor(state, 13)));
        storageRing.setProgress(level);
        storageTitle.setText(status);
    }

    /**
     * The cached battery level is applied unchanged, while onBatteryStatusChanged inverts positive
     * levels before showing them.
     */
    private void refreshBatteryCard() {
        int state = ActionRecorder.getInt(appContext, "sp_key_cache_battery_color");
        String status = ActionRecorder.getString(appContext, "sp_key_cache_battery");
        int level = ActionRecorder.getInt(appContext, "sp_key_cache_battery_level");
        if (DebugLog.isLoggable(TAG, 0)) {
            DebugLog.debug(TAG, "battery color=" + state + ";status=" + status + ";level=" + level);
        }
        batteryRing.setCricleProgressColor(appContext.getResources().getColor(
                DeviceStatusManager.getInstance(appContext).getStatusColor(state, 12)));
        batteryRing.setProgress(level);
        batteryTitle.setText(status);
    }

    private void refreshMemoryCard() {
        int state = ActionRecorder.getInt(appContext, "sp_key_cache_mem_color");
        String status = ActionRecorder.getString(appContext, "sp_key_cache_mem");
        int level = ActionRecorder.getInt(appContext, "sp_key_cache_mem_level");
        if (DebugLog.isLoggable(TAG, 0)) {
            DebugLog.debug(TAG, "memory color=" + state + ";status=" + status + ";level=" + level);
        }
        memoryRing.setCricleProgressColor(appContext.getResources().getColor(
                DeviceStatusManager.getInstance(appContext).getStatusColor(state, 11)));
        memoryRing.setProgress(level);
        memoryTitle.setText(status);
    }
}
