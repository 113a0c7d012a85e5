/*
 * Shows data usage for one app over a chosen period and lets the user stop that app while it is
 * running. onCreateView reads the period option and a serialized AppUsageInfo from the arguments
 * and binds them at once. onViewCreated reads the cycle start day, wires the period spinner, and
 * registers this fragment with the config storage and the usage manager. Each reload cancels the
 * previous UsageLoadTask and starts a new one, which queries usage for the startDate–endDate range
 * in the background and rebinds the view on the main thread. The stop button either runs an
 * accessibility-driven force stop, which shows an overlay and answers its callbacks through
 * pendingUsage, appClosed and forceStopPending, or calls the system force-stop helper directly.
 */
package com.zenrivio.data.manager.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elmetor.accessibility.battery.AccessibilityGA;
import com.elmetor.accessibility.battery.Constants;
import com.elmetor.accessibility.script.ScriptCallback;
import com.elmetor.accessibility.utilities.ForceStopManager;
import com.elmetor.battery.accessibilityimpl.BAAccessibilityManager;
import com.elmetor.battery.accessibilityimpl.ui.ForceStopCallback;
import com.elmetor.battery.accessibilityimpl.ui.ForceStopOverlay;
import com.elmetor.battery.accessibilityimpl.ui.ForceStopViewStore;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.data.manager.MobileDataManager;
import com.zenrivio.data.manager.activity.DataManagerActivity;
import com.zenrivio.data.sdk.AppUsageInfo;
import com.zenrivio.data.sdk.DataManagerUtils;
import com.zenrivio.data.sdk.UsageListener;
import com.zenrivio.data.storage.DataStorageSettings;
import com.zenrivio.data.view.RatioBar;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.module.res.R;
import com.zenrivio.process.RunningAppProcesses;
import com.zenrivio.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class DMDetailFragment extends SubPaneFragment implements ForceStopCallback, Storage.ChangeListener{
    private static String TAG = "AppDetailFragment";
    private Button stopButton;
    private View fgbgView;
    private RatioBar dwupBar, fgbgBar;
    private View rootView = null;
    private TextView planPeriodView;
    private Spinner planSpinner;
    private Context appContext = null;
    /**
     * Holds the two spinner labels: index 0 is today, and index 1 is either the plan period or
     * this month. The adapter wraps this same array, so rewriting an entry and notifying the
     * adapter updates the spinner.
     */
    private final String[] periodLabels = new String[2];
    private ArrayAdapter<String> planAdapter;
    private UsageLoadTask usageTask;
    private AppUsageInfo appUsage;
    /**
     * 0 selects today and 1 selects the cycle period. It is first read from the arguments, then
     * overwritten by buildPeriodText on each spinner selection.
     */
    private int periodOption = 0;
    /**
     * Day of month on which the usage cycle starts. It is read from settings with a default of 1
     * and fed to getCycleDate.
     */
    private int startDay = 1;
    /**
     * startDate and endDate are the range for the background query. They are kept in the form
     * returned by getCycleDate and getToday, and toIsoDate converts them just before the query.
     */
    private String startDate = "";
    private String endDate = "";

    private boolean otherPeriodEnabled;
    private Storage configStore;
    /**
     * Bound to the main looper, so overlay work and the delayed reload run on the UI thread
     * whichever thread posts them.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Loads fresh usage for the current app and range off the UI thread, then rebinds on the UI
     * thread. The result travels through the shared appUsage field rather than through the task's
     * result type.
     */
    private class UsageLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        protected Void doInBackground(Void... params) {
            // With no app or package known, the query is skipped and appUsage stays as it was, so
            // onPostExecute rebinds the old record.
            if (null != appUsage && null != appUsage.pkgName) {
                String sdateStr = DataManagerUtils.toIsoDate(startDate);
                String edateStr = DataManagerUtils.toIsoDate(endDate);
                AppUsageInfo app = MobileDataManager.getInstance(appContext).getUsageInfo(appUsage.pkgName, sdateStr, edateStr);
                // Replaces the shared record from the background thread; onPostExecute reads it
                // afterwards on the main thread.
                appUsage = app;

                // The running flag is set only when a matching process is found. bindAppDetails
                // shows or hides the stop row from this flag.
                if (isAppRunning(app.pkgName))
                    app.isRunning = true;
            }
            return null;
        }

        protected void onPostExecute(final Void haveUsage) {
            // Binding is skipped once the fragment has no activity, because bindAppDetails calls
            // getResources(), which a detached fragment cannot serve.
            if (null != DMDetailFragment.this.getActivity())
                bindAppDetails(rootView, appUsage);
        }
    }

    /**
     * Returns true when the running-process list holds a non-system process whose first package
     * entry equals pkgName.
     */
    private boolean isAppRunning(String pkgName) {

        boolean isAppRunning = false;

        // Packages matched by isOwnPackage are reported as not running, so the stop button never
        // appears for them.
        if (!TextUtils.isEmpty(pkgName) && isOwnPackage(pkgName))
            return false;

        final List<ActivityManager.RunningAppProcessInfo> procInfos = RunningAppProcesses.getInstance(appContext).getRunningAppProcesses();
        // The list is scanned only when it has more than one entry; with none or one entry the
        // result stays false.
        if (null != procInfos && procInfos.size() > 1) {
            for (ActivityManager.RunningAppProcessInfo run : procInfos) {
                // Only the first package of each process is compared. The system-app check uses
                // pkgName, so one system package rejects every match.
                if (!TextUtils.isEmpty(run.pkgList[0]) && run.pkgList[0].equals(pkgName) && !SystemUtils.isSystemApp(appContext, pkgName)) {
                    isAppRunning = true;
                    break;
                }
            }
        }
        return isAppRunning;
    }

    /**
     * Draws both the closed spinner view and its dropdown rows with 13sp grey text, always taken
     * from labelValues.
     */
    public class PeriodSpinnerAdapter<T> extends ArrayAdapter<String> {
        private Context context;
        private String[] labelValues;

        public PeriodSpinnerAdapter(final Context context, final String[] labels) {
            super(context, android.R.layout.simple_spinner_item, labels);
            this.context = context;
            this.labelValues = labels;
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View ret = convertView;
            if (null == ret)
                ret = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);

            TextView label = (TextView) ret.findViewById(android.R.id.text1);
            // Reads from the same array that was passed to the super constructor, so label changes
            // show after notifyDataSetChanged.
            label.setText(labelValues[position]);
            label.setTextSize(13.0f);
            label.setTextColor(getResources().getColor(R.color.dm_color_text_grey));
            return ret;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = convertView;
            if (null == ret)
                ret = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);

            TextView label = (TextView) ret.findViewById(android.R.id.text1);
            label.setText(labelValues[position]);
            label.setTextSize(13.0f);
            label.setTextColor(getResources().getColor(R.color.dm_color_text_grey));
            return ret;
        }

    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        this.layoutResId = R.layout.dm_app_detail;
        // Keeps the application context, which outlives the activity. The background task, the
        // listeners and the spinner adapter all use it.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
        // These keys must match the ones DMDetailsFragment's pager adapter writes: "period option"
        // and "app detailed usage".
        periodOption = args.getInt("period option");
        appUsage = (AppUsageInfo) args.getSerializable("app detailed usage");
        // Binds the passed-in record right away, so the screen has content before the first
        // background load finishes.
        bindAppDetails(rootView, appUsage);
        periodLabels[0] = appContext.getResources().getString(R.string.dm_spinner_plan_today);
        periodLabels[1] = appContext.getResources().getString(R.string.dm_spinner_plan_other_period);
        // Label 1 depends on the bandwidth-limit setting: the plan-period text when a limit
        // exists, and the this-month text when none does. onChanged repeats this whenever settings
        // change.
        otherPeriodEnabled = DataStorageSettings.hasBandwidthLimit(appContext);
        if (!otherPeriodEnabled)
            periodLabels[1] = appContext.getResources().getString(R.string.dm_spinner_plan_this_month);
        return rootView;
    }

    /**
     * Fills the name, icon, total, ratio bars and stop row from one usage record. It is called at
     * view creation and again after each background load.
     */
    private void bindAppDetails(View rootView, final AppUsageInfo appUsageInfo) {
        TextView name = (TextView) rootView.findViewById(R.id.name);
        name.setText(AppInfoHelper.getAppLabel(appContext, appUsageInfo.pkgName));

        ImageView icon = (ImageView) rootView.findViewById(R.id.icon);
        icon.setImageDrawable(AppInfoHelper.getAppIcon(appContext, appUsageInfo.pkgName));

        TextView tv = (TextView) rootView.findViewById(R.id.used_content);
        String usagePercentString = DataManagerUtils.formatUsageWithPercent(appContext, appUsageInfo.totalUsage, appUsageInfo.totalPercent);
        tv.setText(getResources().getString(R.string.dm_detail_used_content, usagePercentString));
        tv.setTextSize(24.0f);

        // upLinkPercent is a fraction that is truncated after scaling. For example, 0.256 becomes
        // 25, so the bar is split 75 download to 25 upload.
        int uplinkPercent = (int) (appUsageInfo.upLinkPercent * 100);
        dwupBar = (RatioBar) rootView.findViewById(R.id.dwup_bar);
        dwupBar.setRatio(100 - uplinkPercent, uplinkPercent);
        ((TextView) rootView.findViewById(R.id.id_uplink_used_data)).setText(DataManagerUtils.formatUsageWithPercent(appContext,
                appUsageInfo.upLinkUsage, appUsageInfo.upLinkPercent));
        ((TextView) rootView.findViewById(R.id.id_downlink_used_data)).setText(DataManagerUtils.formatUsageWithPercent(appContext,
                appUsageInfo.downLinkUsage, appUsageInfo.downLinkPercent));

        fgbgView = rootView.findViewById(R.id.fgbg_view);

        // Below Android M the foreground and background split is shown. From M onward that section
        // is hidden.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            fgbgView.setVisibility(View.VISIBLE);
            int bgPercent;
            fgbgBar = (RatioBar) rootView.findViewById(R.id.fgbg_bar);
            // Rounds to the nearest whole percent. For example, 0.337 gives 33.7 + 0.5 = 34.2,
            // which becomes 34, so the bar is split 66 to 34.
            bgPercent = (int) (appUsageInfo.bgPercent * 100.0f + 0.5);
            fgbgBar.setRatio(100 - bgPercent, bgPercent);
            ((TextView) rootView.findViewById(R.id.id_background_used_data)).setText(DataManagerUtils.formatUsageWithPercent(appContext,
                    appUsageInfo.bgUsage, appUsageInfo.bgPercent));
            ((TextView) rootView.findViewById(R.id.id_foreground_used_data)).setText(DataManagerUtils.formatUsageWithPercent(appContext,
                    appUsageInfo.fgUsage, appUsageInfo.fgPercent));
        } else {
            fgbgView.setVisibility(View.GONE);
        }
        if (appUsageInfo != null) {
            // A running app gets a visible stop row and a click handler. Otherwise the row is
            // hidden and any old handler is cleared, since the same views are rebound after each
            // reload.
            if (appUsageInfo.isRunning) {
                View stopApp = rootView.findViewById(R.id.stopApp);
                if (stopApp != null) {
                    stopApp.setVisibility(View.VISIBLE);
                }
                stopButton = (Button) rootView.findViewById(R.id.stopBtn);
                stopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Check if Accessibility option is enabled and if not show the tutorial screens.
                        BAAccessibilityManager accessibilityManager = BAAccessibilityManager.getInstance();
                        // When accessibility is off, resolveTutorialAction decides the path.
                        // SHOW_TUTORIAL returns without stopping, and PERFORM_OPERATION falls
                        // through to the stop.
                        if (!accessibilityManager.isAccessibilityEnabled(getActivity())) {
                            // Inform user how to enable Accessibility so that ForceStop can be performed.
                            Constants.ACCESSIBILITY_SHOW_TUTORIAL actions = accessibilityManager.resolveTutorialAction(getActivity(), AccessibilityGA.TRIGGERS.DATA_DETAILS, false);
                            switch (actions) {
                                case SHOW_TUTORIAL:
                                    DebugLog.debug(TAG, "Show Tutorial");
                                    return;
                                case PERFORM_OPERATION:
                                    DebugLog.debug(TAG, "Perform Operation");
                                    break;
                            }

                        }
                        // Records which app is being stopped, so onPackageClosed can match it
                        // against the package reported by the force-stop callback.
                        pendingUsage = appUsageInfo;
                        stopAppAndRefresh(appUsageInfo.pkgName);
                    }
                });
            } else {
                stopButton = (Button) rootView.findViewById(R.id.stopBtn);
                stopButton.setOnClickListener(null);
                View stopApp = rootView.findViewById(R.id.stopApp);
                if (stopApp != null) {
                    stopApp.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        configStore = (Storage) new StorageManagerDelegate(appContext).getStorage("dm.cfg");
        // The listener is added here and removed in onDestroyView.
        configStore.addListener(this);
        // Sets the initial range from the cycle date (start day default 1) to today. The spinner
        // selection below recomputes the range anyway.
        startDay = DataStorageSettings.getInt(appContext, "start_day", 1);
        startDate = DataManagerUtils.getCycleDate(startDay);
        endDate = DataManagerUtils.getToday();

        planPeriodView = (TextView) rootView.findViewById(R.id.plan_period);
        planSpinner = (Spinner) rootView.findViewById(R.id.plan_spinner);
        planAdapter = new PeriodSpinnerAdapter<String>(appContext, periodLabels);

        planAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        planSpinner.setAdapter(planAdapter);
        planSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // buildPeriodText also updates periodOption and the date range, so it must run
                // before reloadUsage uses them.
                planPeriodView.setText(buildPeriodText(position));
                if (position == 0) {
                    AnalyticsEvents.sendDataEvent(appContext, 3,
                            appContext.getResources().getString(R.string.ga_event_label_plan_period_to_oday), null, null,
                            null);
                } else {
                    AnalyticsEvents.sendDataEvent(appContext, 3,
                            appContext.getResources().getString(R.string.ga_event_label_today_to_plan_period), null, null,
                            null);
                }
                reloadUsage();
                DebugLog.debug(TAG, "onItemSelected");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        // Any non-zero option selects position 1. Setting the selection fires onItemSelected,
        // which sets the dates and reloads.
        int selectPos = periodOption == 0 ? 0 : 1;
        planSpinner.setSelection(selectPos);
        // Registered here but removed in onDestroy, not onDestroyView, so it stays active across
        // view recreation.
        MobileDataManager.getInstance(appContext).addListener(usageListener);
        AnalyticsEvents.sendScreenViewEvent(getActivity().getApplicationContext(), 11,
                (String) null, (String) null);
    }

    /**
     * Returns the display text and, as a side effect, sets periodOption, startDate and endDate.
     * Position 0 gives today to today, shown as one date; position 1 gives the cycle date to
     * today, joined with " - ".
     */
    private String buildPeriodText(int position) {
        String ret = "";

        if (position > periodLabels.length || position < 0)
            return ret;

        StringBuilder sb = new StringBuilder();
        if (position == 0) {
            periodOption = 0;
            startDate = DataManagerUtils.getToday();
            endDate = DataManagerUtils.getToday();
            sb.append(endDate);
        } else {
            periodOption = 1;
            startDate = DataManagerUtils.getCycleDate(startDay);
            endDate = DataManagerUtils.getToday();
            sb.append(startDate).append(" - ").append(endDate);
        }
        ret = sb.toString();
        return ret;
    }

    /**
     * Reloads whenever the manager reports new usage; the token and the number are ignored.
     */
    private UsageListener usageListener = new UsageListener() {
        @Override
        public void onUsage(String token, long l) {
            reloadUsage();
        }
    };

    /**
     * A cancelled AsyncTask calls onCancelled instead of onPostExecute, so cancelling before
     * starting a new task lets only the newest load rebind the view.
     */
    private void reloadUsage() {
        if (null != usageTask && !usageTask.isCancelled())
            usageTask.cancel(true);

        usageTask = new UsageLoadTask();
        usageTask.execute((Void[]) null);
    }

    @Override
    public void onStop() {
        // Stops a pending load from rebinding a hidden view, and clears the field so a later
        // reload starts clean.
        if (null != usageTask && !usageTask.isCancelled()) {
            usageTask.cancel(true);
            usageTask = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (null != configStore)
            configStore.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MobileDataManager.getInstance(appContext).removeListener(usageListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart and onResume both start a load. reloadUsage in onResume cancels this one, so the
        // onResume load is the one that binds.
        usageTask = new UsageLoadTask();
        usageTask.execute((Void[]) null);
    }

    @Override
    public void onChanged(Storage storage, String key) {
        if (null == storage || TextUtils.isEmpty(key))
            return;

        otherPeriodEnabled = DataStorageSettings.hasBandwidthLimit(appContext);
        periodLabels[1] = appContext.getResources().getString(R.string.dm_spinner_plan_other_period);

        if (!otherPeriodEnabled)
            periodLabels[1] = appContext.getResources().getString(R.string.dm_spinner_plan_this_month);

        if (null != planAdapter)
            planAdapter.notifyDataSetChanged();

        reloadUsage();
    }

    public void onResume() {
        super.onResume();
        reloadUsage();
    }

    /**
     * Uses the accessibility-driven stop when it is enabled, and otherwise the direct system
     * helper. It then notifies DataManagerActivity and schedules a reload.
     */
    private void stopAppAndRefresh(String pkgName) {

        BAAccessibilityManager manager = BAAccessibilityManager.getInstance();
        if (manager.isAccessibilityEnabled(getContext())) {
            runForceStop(pkgName);
        } else {
            SystemUtils.forceStopApp(appContext, pkgName);
        }

        Activity activity = getActivity();
        if (activity != null && activity instanceof DataManagerActivity) {
            // Reports the package from the shared appUsage field, which the background task may
            // have replaced, rather than the pkgName argument.
            String mPackageName = appUsage.pkgName;
            ((DataManagerActivity) activity).onAppStopped(true, mPackageName);
        }

        // Reloads one second after the stop so the refreshed state can show. The reload call
        // itself runs on the main thread.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                    DebugLog.debug("Thread_detect", "DMDetailFragment name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
                }
                reloadUsage();
            }
        }, 1000);

    }

    /**
     * Reuses the overlay stored under the DATA id, or creates one with this fragment as its
     * callback and stores it. It then shows the overlay on the main thread with the activity's
     * intent for restart. Exceptions are only logged.
     */
    private void showForceStopView(final String pkgName) {
        if (TextUtils.isEmpty(pkgName) || mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ForceStopOverlay overlay = (ForceStopOverlay) ForceStopViewStore.getInstance().getValue(
                            Constants.FORCESTOPVIEW_ID.DATA);
                    if (overlay == null) {
                        overlay = new ForceStopOverlay(getActivity().getApplicationContext(), pkgName,
                                DMDetailFragment.this);
                        ForceStopViewStore.getInstance().putValue(Constants.FORCESTOPVIEW_ID.DATA, overlay);
                    }
                    overlay.show();
                    Activity activity = getActivity();
                    if (activity != null) {
                        overlay.setRestartIntent(activity.getIntent());
                    }
                } catch (Exception e) {
                    DebugLog.debugThrowable(TAG, "Exception ", e);
                }
            }
        });
    }

    /**
     * Wraps the one package in a list, shows the overlay, and asks ForceStopManager to stop it.
     * onResult forwards each reported package to onPackageClosed, and onDone schedules the
     * overlay's dismissal on the main thread.
     */
    private void runForceStop(String pkgName) {

        if(!TextUtils.isEmpty(pkgName)){
            ArrayList<String> mPackageList = new ArrayList<String>();
            mPackageList.add(pkgName);
                if (BAAccessibilityManager.getInstance().isAccessibilityEnabled(appContext)) {
                    DebugLog.debug(TAG, "it is enabled and perform operation");
                    if (mPackageList.isEmpty()) {
                        DebugLog.debug(TAG, "Package List is empty");
                    } else {
                        showForceStopView(pkgName);
                        try {
                            ForceStopManager.forceStopPackages(appContext, mPackageList, new ScriptCallback<String>() {

                                @Override
                                public void onDone(boolean success) {
                                    DebugLog.debug(TAG, "onExecutionFinished");
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                ForceStopOverlay overlay = (ForceStopOverlay) ForceStopViewStore.getInstance().getValue(
                                                        Constants.FORCESTOPVIEW_ID.DATA);
                                                if (overlay != null) {
                                                    // When checkPending() returns true, the overlay is
                                                    // dismissed after 10 ms. When it returns false, it
                                                    // shows the result and stays up for 4 s first.
                                                    int delay = 10;
                                                    if (!overlay.checkPending()) {
                                                        delay = 4000;
                                                    }
                                                    overlay.scheduleDismiss(mainHandler, Constants.FORCESTOPVIEW_ID.DATA, delay);
                                                }
                                            } catch (Exception e) {
                                                DebugLog.warnThrowable(TAG, "Exception", e);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onStart() {
                                    DebugLog.debug(TAG, "onExecutionStarted");
                                }

                                @Override
                                public void onResult(String pkg) {
                                    DebugLog.debug(TAG, "onResult " + pkg);
                                    onPackageClosed(pkg);
                                }
                            });
                        } catch (Exception ex) {
                            DebugLog.warnThrowable(TAG, "Exception ex ", ex);
                        }

                    }
                }

        }
    }

    // Packages of this product family are never reported as running.
    private boolean isOwnPackage(String pkg) {
        // Matches two prefixes by substring anywhere in the name, plus two exact package names.
        return pkg.indexOf("com.zenrivio.") != -1 || pkg.equals("com.quavevex.suite")
                || pkg.equals("com.truekey.android") || pkg.indexOf("com.elmetor.") != -1;
    }

    /**
     * The usage record of the stop in progress. It is set by the stop button and cleared by
     * onOverlayRemoved.
     */
    AppUsageInfo pendingUsage;
    /**
     * Becomes true once the callback reports the pending package closed. hasPendingItems and
     * getCountMessage read it.
     */
    boolean appClosed;

    @Override
    public void onPackageClosed(String pkg) {
        // Assumes a stop was started from the button. pendingUsage is null before that and again
        // after onOverlayRemoved.
        if (pendingUsage.pkgName.equals(pkg))
            appClosed = true;
    }

    @Override
    public void onOverlayShown() {
        // Showing the overlay clears the cancel flag that isFinished reports.
        forceStopPending = false;
    }

    @Override
    public void onOverlayRemoved() {
        // Resets the stop state so the next stop starts from a clean state.
        appClosed = false;
        pendingUsage = null;
    }

    @Override
    public String getCountText() {
        StringBuilder sbSummary = new StringBuilder();
        // Always reports a count of 1, followed on a new line by the cleanup message, whatever the
        // outcome.
        sbSummary.append(String.format(appContext.getString(R.string.stopped_apps_count), 1));
        sbSummary.append("\n");
        sbSummary.append(appContext.getString(R.string.data_cleanup_msg));
        DebugLog.debug(TAG, "ForceStop getSuccessMessage " + sbSummary.toString());
        return sbSummary.toString();
    }

    @Override
    public String getResultText() {
        return null;
    }

    @Override
    public int getResultIcon() {
        return R.drawable.block_data;
    }

    @Override
    public String getCountMessage() {
        StringBuffer sb = new StringBuffer();

        // The count is 1 when appClosed is set and 0 otherwise.
        sb.append(String.format(appContext.getString(R.string.stopped_apps_count),
                appClosed ? 1 : 0));
        DebugLog.debug(TAG, "ForceStop getAppClosedCount " + sb.toString());

        return sb.toString();

    }

    @Override
    public boolean hasPendingItems() {
        DebugLog.debug(TAG, "ForceStop isAllAppClosed " + appClosed);
        return appClosed;
    }
    /**
     * Set by onCancel, cleared by onOverlayShown, and returned by isFinished.
     */
    boolean forceStopPending = false;

    @Override
    public void onCancel() {
        forceStopPending = true;
    }

    @Override
    public boolean isFinished() {
        return forceStopPending;
    }

    @Override
    public String getTitle() {
        return "DATA";
    }

}
