/*
 * Shows per-app mobile data usage for either today or the current billing cycle, with an optional
 * ring chart measured against a stored limit, and lets the user force-stop apps from the list.
 * onViewCreated wires the views, the period spinner, the "dm.cfg" storage listener and a usage
 * listener. Spinner selections, storage changes, usage events, resume and a return to sub-pane 0
 * all call loadUsageData, which cancels any earlier UsageLoadTask and starts a new one. The task
 * reads and sorts usage between startTime and endTime off the main thread and marks which apps are
 * running; onPostExecute then swaps in usageItems and refreshes the list, the totals and the
 * no-data views. Stopping goes through stopApp, which uses the force-stop overlay when
 * accessibility is enabled and the direct SystemUtils path otherwise; stoppableApps and
 * stoppedAppCount carry the progress that the overlay reads through the ForceStopCallback methods.
 */
package com.zenrivio.data.manager.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elmetor.accessibility.battery.AccessibilityGA;
import com.elmetor.accessibility.battery.CallbackRegistry;
import com.elmetor.accessibility.battery.Constants;
import com.elmetor.accessibility.script.ScriptCallback;
import com.elmetor.accessibility.utilities.ForceStopManager;
import com.elmetor.battery.accessibilityimpl.BAAccessibilityManager;
import com.elmetor.battery.accessibilityimpl.ui.ForceStopCallback;
import com.elmetor.battery.accessibilityimpl.ui.ForceStopOverlay;
import com.elmetor.battery.accessibilityimpl.ui.ForceStopViewStore;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryoptimizer.whitelist.WhiteListManager;
import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.data.manager.MobileDataManager;
import com.zenrivio.data.manager.activity.DataManagerActivity;
import com.zenrivio.data.sdk.AppUsageInfo;
import com.zenrivio.data.sdk.DataManagerUtils;
import com.zenrivio.data.sdk.UsageListener;
import com.zenrivio.data.storage.DataStorageSettings;
import com.zenrivio.data.view.BaseCircle;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.process.RunningAppProcesses;
import com.zenrivio.resources.datamanager.R;
import com.zenrivio.utils.MenuUtils;
import com.zenrivio.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DMMainFragment extends SubPaneFragment implements CallbackRegistry.Callback, ForceStopCallback, Storage.ChangeListener {
    /**
     * Application context captured in onInitialize; the view setup, settings lookups and the
     * background task all read it, so onInitialize must run before onViewCreated.
     */
    private Context appContext = null;
	private ListView appListView;
	private View loadingContainer;

	private TextView planPeriodView;
	private Spinner planSpinner;
	private TextView usedContentView;

	// inner circle
	private BaseCircle innerCircle;
	private TextView usedDataView;
    private TextView quotaDataView;

	private ImageView innerCircleImage;

	/**
	 * Rows behind appListAdapter, replaced whole by UsageLoadTask.onPostExecute; the click
	 * listener, hasUsageData and onFinished read whatever list is current.
	 */
	private List<AppInfoHelper.AppItem> usageItems = new LinkedList<AppInfoHelper.AppItem>();
	/**
	 * Spinner labels, index 0 for today and index 1 for the cycle, whose text depends on whether a
	 * bandwidth limit is set; PeriodAdapter holds this same array, so rewriting an element changes
	 * the spinner after notifyDataSetChanged.
	 */
	private final String[] periodOptions = new String[2];

	/**
	 * 0 when today is selected and 1 for the cycle period; getPeriodLabel sets it, onChanged
	 * reuses it and the details fragment receives it as "period option".
	 */
	private int periodIndex = 0;
	/**
	 * startTime and endTime bound the usage query in display form; UsageLoadTask converts them
	 * with toIsoDate before calling MobileDataManager.
	 */
	private String startTime = "";
	private String endTime = "";
	private ArrayAdapter<String> periodAdapter;
	/**
	 * Day of the month on which the billing cycle starts, read from the "start_day" setting with 1
	 * as default and refreshed in onChanged.
	 */
	private int startDay = 1;

	private String backStackTag = "dm_app_detail";

	private View totalDiagramView;
	/**
	 * Sum of the latest usage totals; both trackScreenView and updateUsageViews reset it to 0 and
	 * add it up again.
	 */
	private long totalUsage = 0;
	private boolean dataLimitEnabled = false;
	private Button setLimitButton;
	/**
	 * Written by UsageLoadTask.doInBackground and read in its onPostExecute to fill the summary
	 * views.
	 */
	private long[] usageTotals;
	/**
	 * At most one load is meant to be live; loadUsageData cancels this one before starting
	 * another.
	 */
	private UsageLoadTask usageTask;
	private Storage storageConfig;

	/**
	 * Sets the title and layout that SubPaneFragment uses, and keeps the application context for
	 * later settings and resource lookups.
	 */
	@Override
    protected void onInitialize(Context context) {
	    super.onInitialize(context);
		this.title = context.getString(R.string.feature_dm);
		this.layoutResId = R.layout.dm_main;
        this.appContext = context.getApplicationContext();
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Decides between the no-data overlay and the set-limit button before anything else, using
        // only settings and the current usageItems, which are still empty here.
        checkDataAccess();
        StorageManagerDelegate smd = new StorageManagerDelegate(appContext);
        // Changes to the "dm.cfg" storage arrive in onChanged; onDestroy removes this listener.
        this.storageConfig = (Storage) smd.getStorage("dm.cfg");
        this.storageConfig.addListener(this);
        this.startDay = DataStorageSettings.getInt(appContext, "start_day", 1);
        // The initial query window runs from the cycle start date to today, and it stays so until
        // getPeriodLabel is called by a spinner selection.
        startTime = DataManagerUtils.getCycleDate(startDay);
        endTime = DataManagerUtils.getToday();
        if(view==null) {
            DebugLog.warn("DMMainFragment","DM view is null");
        }
        appListView = (ListView) view.findViewById(R.id.monitor_app_list);
        loadingContainer = view.findViewById(R.id.loading_container);

        usedContentView = (TextView) view.findViewById(R.id.used_content);

        if(usedContentView!=null) {
            usedContentView.setText(this.getResources().getString(R.string.dm_main_no_data));
        }

        innerCircleImage = (ImageView) view.findViewById(R.id.inner_circle_color);
        totalDiagramView = view.findViewById(R.id.total_diagram);

        // The ring diagram is shown only when a bandwidth limit exists; updateUsageViews applies
        // the same rule again after each load.
        dataLimitEnabled = DataStorageSettings.hasBandwidthLimit(appContext);
        if (totalDiagramView != null) {
            if (dataLimitEnabled) {
                totalDiagramView.setVisibility(View.VISIBLE);
                // setLimitButton is assigned only by showSetLimitButton or hideSetLimitButton, so
                // this text is set only if checkDataAccess above already looked the button up.
                if (setLimitButton != null) {
                    setLimitButton.setText(R.string.dm_btn_my_limit);
                }
            } else {
                totalDiagramView.setVisibility(View.GONE);
            }
        }
        innerCircle = (BaseCircle)view.findViewById(R.id.dm_circle_inner);
        usedDataView = (TextView) view.findViewById(R.id.id_used_data);
        quotaDataView = (TextView) view.findViewById(R.id.id_quota_data);
        // Option 1 reads "other period" when a limit is set and "this month" when none is;
        // onChanged and PeriodAdapter apply the same rule again later.
        periodOptions[0] = this.appContext.getResources().getString(R.string.dm_spinner_plan_today);
        periodOptions[1] = this.appContext.getResources().getString(R.string.dm_spinner_plan_other_period);
        if (!dataLimitEnabled) {
            periodOptions[1] = this.appContext.getResources().getString(R.string.dm_spinner_plan_this_month);
        }
        planPeriodView = (TextView) view.findViewById(R.id.plan_period);
        planSpinner = (Spinner) view.findViewById(R.id.plan_spinner);
        if (planSpinner != null) {
            // The adapter gets the periodOptions array itself, not a copy, which is why later
            // writes into that array show up in the spinner.
            periodAdapter = new PeriodAdapter<String>(appContext, this.periodOptions);
            periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            planSpinner.setAdapter(periodAdapter);
            DebugLog.debug("DMMainFragment", "setOnItemSelectedListener");
            // Each selection first recomputes periodIndex, startTime and endTime through
            // getPeriodLabel, then starts a load that reads those fields, so the order of the two
            // calls matters.
            planSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int pos, long id) {
                    DebugLog.debug("DMMainFragment", "onItemSelected");
                    DMMainFragment.this.planPeriodView.setText(DMMainFragment.this.getPeriodLabel(pos));
                    if (pos == 0) {
                        //send today  ga events
                        AnalyticsEvents.sendDataEvent(appContext, 2,
                                appContext.getResources().getString(R.string.ga_event_label_plan_period_to_oday),
                                null, null, null);
                    } else {
                        //send plan period ga events
                        AnalyticsEvents.sendDataEvent(appContext, 2,
                                appContext.getResources().getString(R.string.ga_event_label_today_to_plan_period),
                                null, null, null);
                    }
                    // Passing true hides the list and shows the loading container until the task
                    // finishes or is cancelled.
                    loadUsageData(true);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // Every usage event from MobileDataManager triggers a silent reload; onDestroy removes
        // this listener.
        MobileDataManager.getInstance(appContext).addListener(usageListener);
        DebugLog.debug("DMMainFragment", "onViewCreated");
        // A failed registration is only logged, so the screen still works without registry
        // callbacks.
        try {
            CallbackRegistry.register(this);
        } catch (Exception e) {
            DebugLog.warnThrowable("DMMainFragment", "exception ", e);
        }
        trackScreenView();
    }

    /**
     * Picks the alert state reported with the screen view. It starts as green; when
     * "monthly_bandwidth" is positive it sums cycle usage and compares the percent of the limit
     * with the notify threshold (default 70): above a nonzero threshold gives red, otherwise above
     * 50 gives yellow, and anything else stays green. For example, 800 of 1000 is 80, which is
     * red; with the threshold at 0 the same 80 becomes yellow.
     */
    private void trackScreenView() {
        String screenState =  getActivity().getApplicationContext().getString(R.string.ga_screen_alert_state_green);
        long simpleBandwidth = DataStorageSettings.getLong(appContext, "monthly_bandwidth", -1);
        if (simpleBandwidth > 0) {
            String dateCycle = DataManagerUtils.toIsoDate(DataManagerUtils.getCycleDate(DataStorageSettings.getInt(appContext, "start_day", 1)));
            String today = DataManagerUtils.toIsoDate(DataManagerUtils.getToday());
            long dataLimit = DataStorageSettings.getMonthlyBandwidth(appContext);
            totalUsage = 0;            
            long [] usages = MobileDataManager.getInstance(appContext).getTotalUsages(dateCycle, today);
            for (int i = 0; i < usages.length; i ++) {
                totalUsage += usages[i];
            }
            // Long division truncates before Math.round sees the value, so 699 of 1000 gives 69,
            // not 69.9 rounded to 70.
            int percent = Math.round(totalUsage * 100 / dataLimit);
            int threshold = DataStorageSettings.getInt(appContext, "notify_threshold", 70);
            // A threshold of 0 turns red off, so the state can only be yellow or green.
            if (percent > threshold && threshold != 0) { 
                screenState = getActivity().getApplicationContext().getString(R.string.ga_screen_alert_state_red);
            } else {
                if(percent > 50)
                    screenState = getActivity().getApplicationContext().getString(R.string.ga_screen_alert_state_yellow);
                else
                    screenState = getActivity().getApplicationContext().getString(R.string.ga_screen_alert_state_green);
            }
        }
        // The "extra_notification" extra on the launching intent decides whether the event is
        // labelled as coming from the sticky notification or from the main screen.
        Intent intent = getActivity().getIntent();
        boolean bsticky = false;
        if (intent != null)
        {
            bsticky = intent.getBooleanExtra("extra_notification", false);
        }
        String sticky_notif = "";
        if (bsticky)
        {
            sticky_notif = getResources().getString(R.string.ga_trigger_sticky_notification);
        }
        else
        {
            sticky_notif = getResources().getString(R.string.ga_screen_main);
        }
        AnalyticsEvents.sendScreenViewEvent(getActivity().getApplicationContext(), 9, sticky_notif, screenState);
    }

    /**
     * Undoes the registrations made in onViewCreated: the registry callback, the usage listener
     * and the storage listener.
     */
    @Override
    public void onDestroy() {
        CallbackRegistry.unregister(this);
        MobileDataManager.getInstance(appContext).removeListener(usageListener);
        if(storageConfig != null) {
            storageConfig.removeListener(this);
            storageConfig = null;
        }
        // The static image carries a click listener only while "dm_access" is still true, because
        // updateStaticImage sets that flag to false when it hides the image.
        if (DataStorageSettings.getBoolean(appContext, "dm_access", true)) {
            View staticImage = getActivity().findViewById(R.id.staticImage);
            if (staticImage != null) {
                staticImage.setOnClickListener(null);
            }
        }
        if (appListView != null) {
            appListView.setOnItemClickListener(null);
        }
        super.onDestroy();
    }

    /**
     * Returns the label for a spinner option and also sets periodIndex, startTime and endTime as a
     * side effect. Option 0 makes both dates today and returns that single date; any other
     * accepted option spans from the cycle start date to today and returns "start - end". A
     * negative option returns an empty label and changes no state.
     */
    private String getPeriodLabel(int option) {
        if (option > this.periodOptions.length || option < 0) {
            return "";
        }
        DebugLog.debug("DMMainFragment", "getPeriod");
        StringBuilder sb = new StringBuilder();
        if (option == 0) {
            periodIndex = 0;
            startTime = DataManagerUtils.getToday();
            endTime = DataManagerUtils.getToday();
            sb.append(endTime);
        } else {
            periodIndex = 1;
            startTime = DataManagerUtils.getCycleDate(startDay);
            endTime = DataManagerUtils.getToday();
            sb.append(startTime)
                    .append(" - ").append(endTime);
        }
        return sb.toString();
    }

    /**
     * Only the newest task delivers a result: a cancelled AsyncTask runs onCancelled, which hides
     * the loading view, instead of onPostExecute. The flag controls whether the loading container
     * replaces the list while the new task runs.
     */
    private void loadUsageData(boolean showLoading) {
        if (usageTask != null && !usageTask.isCancelled()) {
            usageTask.cancel(true);
        }
        usageTask = new UsageLoadTask();
        usageTask.setShowProgress(showLoading);
        usageTask.execute(null, null, null);
    }

    /**
     * Sums the totals array and shows it, or the no-data text when the sum is 0; a null array
     * leaves every view unchanged. With a limit set, the text becomes the usage with its share of
     * the limit, and the ring gets the limit as its maximum and the total as its progress. For
     * example, 300 used of a 1000 limit gives 0.3 and a green ring.
     */
    private void updateUsageViews(long []usages) {
        if (usages == null) {
            return;
        }
        totalUsage = 0;
        for (int i = 0; i < usages.length; i ++) {
            totalUsage += usages[i];
        }
        // Fragment.getResources needs an attached activity, so the no-data text is set only while
        // one is attached.
        if (totalUsage != 0) {
            usedContentView.setText(DataManagerUtils.formatUsage(this.appContext, totalUsage));
        } else if (getActivity() != null) {
            usedContentView.setText(this.getResources().getString(R.string.dm_main_no_data));
        }
        dataLimitEnabled = DataStorageSettings.hasBandwidthLimit(appContext);
        if (dataLimitEnabled) {
            totalDiagramView.setVisibility(View.VISIBLE);
            if (setLimitButton != null) {
                setLimitButton.setText(R.string.dm_btn_my_limit);
            }
            // The name is kept as it stands; the value is in whatever unit "monthly_bandwidth" is
            // stored in. When that value is not positive, the percent text and the ring colour
            // keep whatever they showed before.
            long dataLimitInMB = DataStorageSettings.getLong(appContext, "monthly_bandwidth", -1);
            if (dataLimitInMB > 0) {
                String formattedStringValue = DataManagerUtils.formatUsageWithPercent(this.appContext, totalUsage, (float) 1.0 * totalUsage / dataLimitInMB);
                usedContentView.setText(formattedStringValue + " " + this.appContext.getResources().getString(R.string.of_total));
            }
            usedDataView.setText(DataManagerUtils.formatUsage(this.appContext, totalUsage));
            quotaDataView.setText(DataManagerUtils.formatUsageInteger(this.appContext, dataLimitInMB));

            // The ring is scaled to the limit, so progress equal to the limit fills it completely.
            innerCircle.setRingMaxValue(dataLimitInMB);
            innerCircle.setRingProgress(totalUsage);
            innerCircle.setAnimationType(1, true);
            // The same colour goes to both ring parts and the inner image, so they always match
            // the status from getStatusColorRes.
            if (dataLimitInMB > 0) {
                int colorResId = getStatusColorRes((float) 1.0 * totalUsage / dataLimitInMB);
                int color = appContext.getResources().getColor(colorResId);
                innerCircle.setRingDynamicPercentColor(color);
                innerCircle.setRingStaticPercentColor(color);
                innerCircleImage.setBackgroundColor(color);
            }
        } else {
            totalDiagramView.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the usage fraction to a colour, using the same rules as the screen-view alert state:
     * red above a nonzero threshold, orange above 50 percent, green otherwise. The cast truncates,
     * so 0.709 becomes 70, which with the default threshold of 70 is not above it and gives
     * orange.
     */
    private int getStatusColorRes(float fPercent) {
        int resid = R.color.dm_status_green;
        int threshold = DataStorageSettings.getInt(appContext, "notify_threshold", 70);
        int percent = (int) (fPercent * 100);
        if (percent > threshold && threshold != 0) {
            resid = R.color.dm_status_red;
        } else {
            if(percent > 50)
                resid = R.color.dm_status_orange;
            else
                resid = R.color.dm_status_green;
        }
        return resid;
    }

    /**
     * Loads per-app usage and totals for the current window. UI work runs only in onPreExecute,
     * onPostExecute and onCancelled, and doInBackground does none.
     */
    private class UsageLoadTask extends AsyncTask<Void, Void, Void> {
        boolean showProgress = false;
        List<AppInfoHelper.AppItem> loadedItems;

        public  UsageLoadTask() {
        }

        /**
         * Must be set before execute so that onPreExecute knows whether to show the loading
         * container.
         */
        public void setShowProgress(boolean showProgress) {
            this.showProgress = showProgress;
        }

        /**
         * Restores the list view when a newer load cancels this one.
         */
        @Override
        protected void onCancelled() {
            showLoading(false);
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            DebugLog.debug("DMMainFragment", "onPreExecute");
            showLoading(this.showProgress);
        }
        @Override
        protected Void doInBackground(Void... params) {
            DebugLog.debug("DMMainFragment", "doInBackground");
            // Builds a fresh local list, deliberately shadowing the field, so the rows on screen
            // stay untouched while this one fills.
            List<AppInfoHelper.AppItem> usageItems = new LinkedList<AppInfoHelper.AppItem>();
            String sTime = DataManagerUtils.toIsoDate(startTime);
            String eTime = DataManagerUtils.toIsoDate(endTime);
            List<AppUsageInfo> infos = MobileDataManager.getInstance(appContext).getUsageInfoList(sTime, eTime);
            for (AppUsageInfo item : infos) {
                // Apps with zero usage are dropped, so every loaded row has a positive total.
                if (item.totalUsage > 0) {
                    AppInfoHelper.AppItem appItem = new AppInfoHelper.AppItem(appContext, item);
                    usageItems.add(appItem);
                }
            }
            //Sort the app item
            synchronized (DMMainFragment.class) {
                // The new list is built locally and then swapped in whole on the main thread, so
                // the adapter never sees a list that is only half filled.
                loadedItems = usageItems;
                Collections.sort(loadedItems, new AppInfoHelper.UsageComparator());
            }
            // Running flags are set on the sorted rows here on the background thread, before the
            // rows reach the adapter.
            if (loadedItems != null && loadedItems.size() > 0) {
                updateRunningState(loadedItems);
            }
            // Totals come from the same ISO window as the per-app list, so the summary and the
            // list cover the same period.
            usageTotals = MobileDataManager.getInstance(appContext).getTotalUsages(sTime, eTime);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            DebugLog.debug("DMMainFragment", "onPostExecute");
            // The field is swapped even if the fragment is detached; the view updates below need
            // an activity.
            DMMainFragment.this.usageItems = loadedItems;
            if (getActivity() != null) {
                try {
                    showLoading(false);
                    updateDataReadyView();
                    // Clearing and re-setting the adapter makes the list rebuild its rows from the
                    // new usageItems.
                    appListView.setAdapter(null);
                    appListView.setAdapter(appListAdapter);
                    appListView.setOnItemClickListener(DMMainFragment.this.itemClickListener);
                    appListAdapter.notifyDataSetChanged();
                    if (usageTotals != null) {
                        updateUsageViews(usageTotals);
                    }
                    // Checked again after the load because whether the no-data overlay shows
                    // depends on the usage just loaded.
                    checkDataAccess();
                } catch (Exception e) {
                    if(DebugLog.isLoggable("DMMainFragment", Log.DEBUG)) {
                        DebugLog.debugThrowable("DMMainFragment", "", e);
                    }
                }
            }
        }
    }

    /**
     * Main-looper handler used to reach the UI from force-stop callbacks and to delay the reload
     * after a stop.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reloads without the loading view; because each call cancels the previous task, a burst of
     * events ends with only the last load applied.
     */
    private UsageListener usageListener = new UsageListener() {

        @Override
        public void onUsage(String pkgName, long currentSize) {
            loadUsageData(false);
        }
    };

    /**
     * Opens DMDetailsFragment in the sub-pane with the period index, the tapped position and all
     * rows' usage serialized in list order, then sends an analytics event that depends on whether
     * the tapped app is running.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Activity activity = DMMainFragment.this.getActivity();
            if (activity == null) {
                return;
            }
            // Without a subPane container in the activity the tap does nothing.
            View viewContainer = activity.findViewById(R.id.subPane);
            if(viewContainer == null){
                return;
            }
            String FRAGMENT_NAME = DMDetailsFragment.class.getName();
            int layoutResId = R.id.subPane;
            String backStackName = DMMainFragment.this.backStackTag;
            Bundle bundle = new Bundle();
            bundle.putInt("period option", DMMainFragment.this.periodIndex);
            bundle.putInt("app position", position);
            ArrayList<AppUsageInfo> infos = new ArrayList<AppUsageInfo>();
            if (usageItems != null && usageItems.size() > 0) {
                for (AppInfoHelper.AppItem item: usageItems) {
                    infos.add(item.usageInfo);
                }
            }
            if (infos.size() > 0) {
                bundle.putByteArray("apps detailed usage", AppUsageSerializer.serialize(infos));
            }
            DataManagerUtils.startFragment(activity, FRAGMENT_NAME, layoutResId, null, backStackName, bundle);
            // infos is built in usageItems order, so the list position picks out the same app the
            // user tapped.
            AppUsageInfo selAppItemUsageInfo = infos.get(position);
            String uiElement = "";
            String appLabel = AppInfoHelper.getAppLabel(appContext, selAppItemUsageInfo.pkgName);
            String versionCode = String.valueOf(AppInfoHelper.getVersionCode(appContext, selAppItemUsageInfo.pkgName));
            if(selAppItemUsageInfo.isRunning) {
                uiElement = DMMainFragment.this.appContext.getResources().getString(R.string.ga_event_label_data_stop_app_show);
                AnalyticsEvents.sendDataEvent(appContext, 4,
                        uiElement,
                        appLabel,
                        versionCode,
                        selAppItemUsageInfo.pkgName);
            } else {
                uiElement = DMMainFragment.this.appContext.getResources().getString(R.string.ga_event_label_data_stop_app_hide);
                AnalyticsEvents.sendDataEvent(appContext, 4,
                        uiElement,
                        appLabel,
                        versionCode,
                        selAppItemUsageInfo.pkgName);
            }
        }
    };

    /**
     * Shows the current usageItems, locking on the list object itself; because onPostExecute
     * replaces the list, each call locks whichever list is current at that moment.
     */
    private final BaseAdapter appListAdapter = new BaseAdapter() {
        public int getCount() {
            synchronized (DMMainFragment.this.usageItems) {
                return DMMainFragment.this.usageItems.size();
            }
        }

        // Returns no item, so the row data must be read from usageItems by position.
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only inflated when the list has none to give.
            if (convertView == null) {
                convertView = View.inflate(DMMainFragment.this.appContext, R.layout.dm_app_list_item, null);
            }
            synchronized (DMMainFragment.this.usageItems) {
                // With no rows loaded, a blank inflated row comes back instead of an index error.
                if (DMMainFragment.this.usageItems.size() == 0) {
                    return convertView;
                }
                AppInfoHelper.AppItem appItem = DMMainFragment.this.usageItems.get(position);
                bindAppRow(convertView, appItem);
                return convertView;
            }
        }
    };


    /**
     * Spinner adapter sharing the periodOptions array; both views use text size 13 in grey and
     * rewrite label 1 to "this month" when no limit is set.
     */
    public class PeriodAdapter<T> extends ArrayAdapter<String> {
        private Context context;
        private String[] periodLabels;
        public PeriodAdapter(Context context, String[] periodLabels) {
            super(context, android.R.layout.simple_spinner_item, periodLabels);
            this.context = context;
            this.periodLabels = periodLabels;
        }
        @Override
        public View getDropDownView(int i, View convertView, ViewGroup viewgroup) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, viewgroup, false);
            }
            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);                    
            // Writes into the shared array, so the label stays correct even before onChanged has
            // run after a limit is removed.
            if (!DMMainFragment.this.dataLimitEnabled && i == 1) {
                periodLabels[i] = context.getResources().getString(R.string.dm_spinner_plan_this_month);
            }
            tv.setText(periodLabels[i]);
            tv.setTextSize(13);
            tv.setTextColor(DMMainFragment.this.getResources().getColor(R.color.dm_color_text_grey));
            return convertView;
        }
        @Override
        public View getView(int i, View convertView, ViewGroup viewgroup) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, viewgroup, false);
            }
            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            if (!DMMainFragment.this.dataLimitEnabled && i == 1) {
                periodLabels[i] = context.getResources().getString(R.string.dm_spinner_plan_this_month);
            }
            tv.setText(periodLabels[i]);
            tv.setTextSize(13);
            tv.setTextColor(DMMainFragment.this.getResources().getColor(R.color.dm_color_text_grey));
            return convertView;
        }
    }

    /**
     * Exactly one of the list and the loading container is visible after each call.
     */
    private void showLoading(boolean isShow) {
        appListView.setVisibility(isShow ? View.GONE : View.VISIBLE);
        loadingContainer.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }    

    /**
     * Fills one list row: icon, name, usage text, background and the stop button.
     */
    private void bindAppRow(View row, AppInfoHelper.AppItem appContainer) {
        bindIcon(row, appContainer);
        bindName(row, appContainer);
        bindUsageState(row, appContainer);
        applyRowBackground(row);
        bindStopButton(row, appContainer);
    }

    /**
     * The stop button is visible only for rows that updateRunningState marked as running. A tap
     * while accessibility is off asks BAAccessibilityManager what to do: SHOW_TUTORIAL ends the
     * tap without stopping anything, and any other answer goes on to stopApp.
     */
    private void bindStopButton(View row, final AppInfoHelper.AppItem appContainer) {
        Button stopApp = (Button) row.findViewById(R.id.stop_app);
        if (stopApp != null) {
            if (appContainer.usageInfo.isRunning) {
                stopApp.setVisibility(View.VISIBLE);
                stopApp.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Check the accessibility state
                        BAAccessibilityManager accManager = BAAccessibilityManager.getInstance();
                        if(!accManager.isAccessibilityEnabled(appContext)) {
                            switch (accManager.resolveTutorialAction(DMMainFragment.this.getActivity(), AccessibilityGA.TRIGGERS.DATA_MAIN_SCREEN, false)) {
                            case SHOW_TUTORIAL:
                                DebugLog.debug("DMMainFragment", "Show Tutorial");
                                return;
                            case PERFORM_OPERATION:
                                DebugLog.debug("DMMainFragment", "Perform operation");
                                break;
                            default:
                                break;
                            }
                        }

                        // When accessibility is now on, the batch is reset to this one app so that
                        // the overlay's count covers only it; when it is still off, stoppableApps
                        // is left as it is and stopApp takes the direct path.
                        if (BAAccessibilityManager.getInstance().isAccessibilityEnabled(appContext)) {
                            stoppableApps.clear();
                            stoppableApps.put(appContainer.usageInfo.pkgName, appContainer);
                        }
                        stopApp(appContainer.usageInfo.pkgName);
                    }
                });
            } else {
                // Recycled rows can carry a listener for another app, so it is cleared when the
                // row is not running.
                stopApp.setOnClickListener(null);
                stopApp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Packages in the current force-stop batch keyed by package name; onPackageClosed counts only
     * names found here, and hasPendingItems compares its size with the count.
     */
    HashMap<String, AppInfoHelper.AppItem> stoppableApps = new HashMap<>();
    /**
     * Packages from the current batch that reported closed; onOverlayShown resets it to 0.
     */
    int stoppedAppCount = 0;
    /**
     * Set by onCancel, cleared by onOverlayShown, and returned by isFinished.
     */
    boolean forceStopDone = false;

    private void bindIcon(View row, final AppInfoHelper.AppItem appContainer) {
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        // If setting the icon throws, the row shows no icon instead of failing the bind.
        try {
            icon.setImageDrawable(appContainer.icon);
        } catch (Exception e) {
            icon.setImageBitmap(null);
        }
    }

    private void bindName(View row, final AppInfoHelper.AppItem appContainer) {
        TextView text = (TextView) row.findViewById(R.id.name);
        text.setText(appContainer.label);
    }


    /**
     * Shows the app's usage together with its precomputed share, which is taken from the usage
     * info as it is and not recalculated here.
     */
    private void bindUsageState(View row, final AppInfoHelper.AppItem appContainer) {
        double sizeInfo = appContainer.usageInfo.totalUsage;
        float totalPercent = appContainer.usageInfo.totalPercent;
        TextView dataState = (TextView) row.findViewById(R.id.app_data_state);
        String stateInfo = DataManagerUtils.formatUsageWithPercent(this.appContext, sizeInfo, totalPercent);
        dataState.setText(stateInfo);
    }

    private void applyRowBackground(View row) {
        MenuUtils.setBackgroundResource(row, R.drawable.bg_entry_mid);
    }

    /**
     * A null storage or an empty key is ignored. Any other key recomputes option 1's label and the
     * limit flag; only "start_day" also reloads startDay and recomputes the window with the
     * current periodIndex, so the user's choice is kept. Every accepted change ends with a silent
     * reload.
     */
    @Override
    public void onChanged(Storage storage, String key) {
        if (storage == null || TextUtils.isEmpty(key)) {
            return;
        }
        DebugLog.debug("DMMainFragment", "onStorageChanged");
        this.periodOptions[1] = this.appContext.getResources().getString(R.string.dm_spinner_plan_other_period);
        dataLimitEnabled = DataStorageSettings.hasBandwidthLimit(appContext);
        if (!dataLimitEnabled) {
            this.periodOptions[1] = this.appContext.getResources().getString(R.string.dm_spinner_plan_this_month);
        }
        // Only a change to the cycle start day moves the dates; other keys keep the current
        // window.
        if ("start_day".equalsIgnoreCase(key)) {
            startDay = DataStorageSettings.getInt(appContext, "start_day", 1);
            planPeriodView.setText(getPeriodLabel(periodIndex));
        }
        // Redraws the spinner from the shared array whose label 1 was just rewritten.
        if (periodAdapter != null) {
            periodAdapter.notifyDataSetChanged();
        }
        loadUsageData(false);
    }

    /**
     * Reloads without the loading view each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadUsageData(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only a source id of 0 triggers a silent reload before the base class handles the change.
     */
    @Override
    protected void onSubPaneChanged(int sourceId) {
        if (sourceId == 0) {
            loadUsageData(false);
        }
        super.onSubPaneChanged(sourceId);
    }

    /**
     * Sets isRunning on every row, true only when the package name is non-empty, not protected,
     * not in the whitelist (a null whitelist counts as empty), equal to the first package of some
     * running process and not a system app. All other rows are reset to false, so stale flags from
     * an earlier load cannot remain.
     */
    private void updateRunningState(List<AppInfoHelper.AppItem> sortedItems) {
        RunningAppProcesses procItem = RunningAppProcesses.getInstance(appContext);
        List<ActivityManager.RunningAppProcessInfo> processes = procItem.getRunningAppProcesses();

        WhiteListManager wlmanager = WhiteListManager.getInstance(appContext);
        List<String> whiteList = wlmanager.getWhiteList();

        synchronized(DMMainFragment.class) {
            if(sortedItems != null && sortedItems.size() > 0) {
                for (AppInfoHelper.AppItem item: sortedItems) {
                    boolean isRunning = false;
                    if (!TextUtils.isEmpty(item.usageInfo.pkgName)
                            && !isProtectedPackage(item.usageInfo.pkgName)
                            && (whiteList == null || !whiteList.contains(item.usageInfo.pkgName))) {
                        for (ActivityManager.RunningAppProcessInfo info: processes) {
                            // Only the first entry of each process's package list is compared, so
                            // a package that shares a process but is not listed first is not
                            // matched.
                            if (!TextUtils.isEmpty(item.usageInfo.pkgName)
                                    && !TextUtils.isEmpty(info.pkgList[0])
                                    && item.usageInfo.pkgName.equals(info.pkgList[0])
                                    && !SystemUtils.isSystemApp(appContext, item.usageInfo.pkgName)) {
                                isRunning = true;
                                break;
                            }
                        }
                    }
                    item.usageInfo.isRunning = isRunning;
                }
            }
        }
    }

    /**
     * Returns true for names containing either of two prefixes anywhere in the name (indexOf, not
     * a start match) or equal to either of two exact names. Null or empty names return false.
     */
    private boolean isProtectedPackage(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            if (packageName.indexOf("com.zenrivio.") != -1) {
                return true;
            }
            if (packageName.equals("com.quavevex.suite")) {
                return true;
            }
            if (packageName.equals("com.truekey.android")) {
                return true;
            }
            if (packageName.indexOf("com.elmetor.") != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * With accessibility on, the package goes through forceStopAll as a one-item batch with the
     * overlay; otherwise SystemUtils stops it directly. A DataManagerActivity host is told at
     * once, and the list reloads one second later so the running flags can change.
     */
    private void stopApp(String packageName) {

        if(BAAccessibilityManager.getInstance().isAccessibilityEnabled(this.getContext())){
            ArrayList<Object> packageList = new ArrayList<>();
            packageList.add(packageName);
            forceStopAll(packageList);
        }
        else {
            SystemUtils.forceStopApp(appContext, packageName);
        }
        FragmentActivity activity = getActivity();
        if(activity != null && activity instanceof DataManagerActivity) {
            ((DataManagerActivity)activity).onAppStopped(false, packageName);
        }
        //Stop the apps and refresh the main screen
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                    DebugLog.debug("Thread_detect", "DMDetailFragment stopApp name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
                }
                    loadUsageData(false);
                }
        }, 1000);
    }

    /**
     * Runs on the main thread: reuses the overlay stored under the DATA id, or creates and stores
     * one, then shows it and gives it the current activity's intent to restart with. Any error is
     * only logged.
     */
    private void showForceStopView(final Context context, final ArrayList<Object> list){
        if(mainHandler == null){
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ForceStopOverlay forceStopView = (ForceStopOverlay) ForceStopViewStore.getInstance().getValue(Constants.FORCESTOPVIEW_ID.DATA);
                    if(forceStopView == null){
                        forceStopView = new ForceStopOverlay(getActivity().getApplicationContext(), list, DMMainFragment.this);
                        ForceStopViewStore.getInstance().putValue(Constants.FORCESTOPVIEW_ID.DATA, forceStopView);
                    }
                    forceStopView.show();
                    Activity activity = DMMainFragment.this.getActivity();
                    if (activity != null) {
                        Intent intent = activity.getIntent();
                        forceStopView.setRestartIntent(intent);
                    }

                } catch (Exception e) {
                    DebugLog.debugThrowable("DMMainFragment", "Exception ", e);
                }
            }
        });
    }
    /**
     * Does nothing unless accessibility is enabled, and only logs for an empty list. Otherwise the
     * overlay is posted first and ForceStopManager then works through the packages; each result
     * goes to onPackageClosed, which counts it, and onDone posts the overlay's timed dismissal to
     * the main thread.
     */
    private void forceStopAll(final ArrayList<Object> packages) {
        if(BAAccessibilityManager.getInstance().isAccessibilityEnabled(appContext)==true) {
            DebugLog.debug("DMMainFragment", "it is enabled and perform operation");
            if(packages.isEmpty()) {
                DebugLog.debug("DMMainFragment", "Package List is empty");
            }
            else {
                // The overlay is posted, not shown directly, so it appears on the main thread
                // while the stop work runs.
                showForceStopView(appContext, packages);
                try {
                    ForceStopManager.forceStopPackages(appContext, packages, new ScriptCallback<String>() {
                        @Override
                        public void onDone(boolean isCanceled) {
                            DebugLog.debug("DMMainFragment", "onExecutionFinished");
                            // onDone may arrive off the main thread, so the dismissal is posted
                            // through mainHandler.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ForceStopOverlay forceStopView = (ForceStopOverlay) ForceStopViewStore.getInstance().getValue(Constants.FORCESTOPVIEW_ID.DATA);
                                        if (forceStopView != null) {
                                            // While items are still pending the overlay closes
                                            // almost at once. Once it shows the result it stays
                                            // for four seconds so the result can be read.
                                            int delay = forceStopView.checkPending()? 10 : 4000;
                                            forceStopView.scheduleDismiss(mainHandler, Constants.FORCESTOPVIEW_ID.DATA, delay);
                                        }
                                    } catch (Exception ex) {
                                        DebugLog.warnThrowable("DMMainFragment", "Exception", ex);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onStart() {
                            DebugLog.debug("DMMainFragment", "onExecutionStarted");
                        }

                        @Override
                        public void onResult(String result) {
                            DebugLog.debug("DMMainFragment", "onResult " + result);
                            // The result string is treated as the name of the package that closed.
                            DMMainFragment.this.onPackageClosed(result);
                        }
                    });
                } catch (Exception e) {
                    DebugLog.warnThrowable("DMMainFragment", "Exception ex ", e);
                }
            }
        }

    }

    /**
     * Looks the button up on first use, then shows and enables it; a tap opens
     * DMSetDataLimitFragment in the sub-pane under the back stack name "setDataLinitStack".
     */
    private void showSetLimitButton() {
        if (setLimitButton == null) {
            View fragmentView = this.getView();
            if (fragmentView != null) {
                setLimitButton = (Button) fragmentView.findViewById(R.id.set_limit);
            }
        }
        if (setLimitButton != null) {
            setLimitButton.setVisibility(View.VISIBLE);
            setLimitButton.setEnabled(true);
            setLimitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    DataManagerUtils.startFragment(getActivity(), 
                            DMSetDataLimitFragment.class.getCanonicalName(), 
                            R.id.subPane, null, "setDataLinitStack", null);
                }
            });
        }
    }

    /**
     * Mirrors showSetLimitButton: hides and disables the button and drops its listener.
     */
    private void hideSetLimitButton() {
        if (setLimitButton == null) {
            View fragmentView = this.getView();
            if (fragmentView != null) {
                setLimitButton = (Button) fragmentView.findViewById(R.id.set_limit);
            }
        }
        if (setLimitButton != null) {
            setLimitButton.setVisibility(View.GONE);
            setLimitButton.setOnClickListener(null);
            setLimitButton.setEnabled(false);
        }
    }

    /**
     * Shows the static image with the no-data text and hides the set-limit button, or removes the
     * image, shows the button and stores "dm_access" as false.
     */
    private void updateStaticImage(boolean isVisible) {
        View staticImage = getActivity().findViewById(R.id.staticImage);

        if (staticImage != null) {
            if (isVisible) {
                TextView tv = (TextView) getActivity().findViewById(R.id.data_status);
                if (tv != null) {
                    tv.setText(R.string.dm_no_data);
                }
                staticImage.setVisibility(View.VISIBLE);
                // consumes clicks so they do not reach the views underneath
                staticImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    }
                });
                hideSetLimitButton();
            } else {
                staticImage.setOnClickListener(null);
                staticImage.setVisibility(View.GONE);
                showSetLimitButton();
                // Once stored as false, checkDataAccess skips the overlay for good and only shows
                // the set-limit button.
                DataStorageSettings.setBoolean(appContext, "dm_access", false);
            }
        }
    }

    /**
     * While "dm_access" is true (its default), the overlay is hidden if the feature is available
     * and is otherwise shown only when no usage data is loaded. Called from onViewCreated with an
     * empty list, an unavailable feature shows the overlay until a later load finds data.
     */
    private void checkDataAccess() {
        if (DataStorageSettings.getBoolean(appContext, "dm_access", true)) {
            if(MobileDataManager.getInstance(appContext).isFeatureAvailable()) {
                updateStaticImage(false);
            } else {
                updateStaticImage(hasUsageData() ? false : true);
            }
        } else {
            showSetLimitButton();
        }
    }

    /**
     * Shows the data_not_ready view in place of the list when there is no usage, and the list
     * otherwise; nothing happens while detached.
     */
    private void updateDataReadyView() {
        final Activity activity = this.getActivity();
        if (activity != null) {
            View dataNotReady = activity.findViewById(R.id.data_not_ready);
            if (!hasUsageData()) {
                if (dataNotReady != null) {
                    dataNotReady.setVisibility(View.VISIBLE);
                }
                if (appListView != null) {
                    appListView.setVisibility(View.GONE);
                }
            }
            else {
                if (dataNotReady != null) {
                    dataNotReady.setVisibility(View.GONE);
                }
                if(appListView != null){
                    appListView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * True when the summed usage of the rows is above 0; null or empty gives false. Because
     * UsageLoadTask keeps only rows with positive usage, a non-empty list from it gives true.
     */
    private boolean hasUsageData() {
        if (usageItems == null || usageItems.size() <= 0) {
            return false;
        }
        int count = usageItems.size();
        long totalUsage = 0;
        for(int i = 0;i < count;i ++){
            totalUsage += usageItems.get(i).usageInfo.totalUsage;
        }
        return totalUsage > 0? true:false;
    }

    /**
     * Builds a new batch from every row marked running, resets stoppableApps to exactly that set
     * and passes it to forceStopAll.
     */
    @Override
    public void onFinished() {
        final ArrayList<Object> packages = new ArrayList<>();
        stoppableApps.clear();
        for (AppInfoHelper.AppItem item: usageItems) {
            if (item.usageInfo.isRunning) {
                stoppableApps.put(item.pkgName, item);
                packages.add(item.pkgName);
            }
        }
        forceStopAll(packages);
    }

    /**
     * Stopped count on the first line and the cleanup message on the second.
     */
    @Override
    public String getCountText() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(appContext.getString(R.string.stopped_apps_count), stoppedAppCount));
        sb.append("\n").append(appContext.getString(R.string.data_cleanup_msg));
        DebugLog.debug("DMMainFragment", "ForceStop getSuccessMessage " + sb.toString());
        return sb.toString();

    }

    @Override
    public String getResultText() {
        return null;
    }

    @Override
    public int getResultIcon() {
        return R.drawable.block_data;
    }

    /**
     * Counts a closed package only if it belongs to the current batch, so results for other
     * packages leave the count unchanged.
     */
    @Override
    public void onPackageClosed(String packageName) {
        if (stoppableApps.containsKey(packageName)) {
            DebugLog.debug("DMMainFragment", "ForceStop packageClosed " + packageName);
            stoppedAppCount ++;
        }
    }

    /**
     * A new overlay starts a new count and clears the cancel flag.
     */
    @Override
    public void onOverlayShown() {
        stoppedAppCount = 0;
        forceStopDone = false;
    }

    @Override
    public void onOverlayRemoved() {

    }

    /**
     * Same count line as getCountText, without the cleanup message.
     */
    @Override
    public String getCountMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(appContext.getString(R.string.stopped_apps_count), stoppedAppCount));
        DebugLog.debug("DMMainFragment", "ForceStop getAppClosedCount " + sb.toString());
        return sb.toString();
    }

    /**
     * Returns true once the count of closed packages has reached the batch size: with 3 in the
     * batch, 3 closed gives 0 and true, while 2 closed gives 1 and false.
     */
    @Override
    public boolean hasPendingItems() {
        int pendingItems = stoppableApps.size() - stoppedAppCount;
        DebugLog.debug("DMMainFragment", "ForceStop isAllAppClosed " + pendingItems);
        return pendingItems <= 0;
    }

    /**
     * Marks the run as ended so that isFinished returns true until the next overlay is shown.
     */
    @Override
    public void onCancel() {
        forceStopDone = true;
    }

    /**
     * Becomes true only after onCancel and is cleared again by onOverlayShown.
     */
    @Override
    public boolean isFinished() {
        return forceStopDone;
    }

    @Override
    public String getTitle() {
        return "DATA";
    }

}
