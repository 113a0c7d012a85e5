/*
 * Shows a ranked list of apps that drain the battery and lets the user stop them. onResume clears
 * the selection state and runs the ranker on a background thread, which posts its result as
 * message 1 so the adapter is refreshed. A row tap toggles that row's checkbox when accessibility
 * is enabled; otherwise it stops the app at once, or opens the app's details screen with an
 * optional floating window. When the registry calls onFinished, every row whose position is not in
 * selectedPositions is queued for an accessibility-driven force stop shown in an overlay. The
 * overlay then calls back through the ForceStopCallback methods, which count closed packages and
 * the time they add, and a battery report is sent when the overlay is removed.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.elmetor.accessibility.battery.AccessibilityGA;
import com.elmetor.accessibility.battery.CallbackRegistry;
import com.elmetor.accessibility.battery.Constants;
import com.elmetor.accessibility.script.ScriptCallback;
import com.elmetor.accessibility.utilities.ForceStopManager;
import com.elmetor.battery.accessibilityimpl.BAAccessibilityManager;
import com.elmetor.battery.accessibilityimpl.ui.ForceStopCallback;
import com.elmetor.battery.accessibilityimpl.ui.ForceStopOverlay;
import com.elmetor.battery.accessibilityimpl.ui.ForceStopViewStore;
import com.zenrivio.batteryadvisor.adapter.HogAppAdapter;
import com.zenrivio.batteryadvisor.ga.GAReports;
import com.zenrivio.batteryadvisor.rank.AppPowerUsage;
import com.zenrivio.batteryadvisor.rank.BatteryHogRanker;
import com.zenrivio.batteryadvisor.rank.BatteryInfo;
import com.zenrivio.batteryadvisor.rank.DrainInfoSource;
import com.zenrivio.batteryadvisor.rank.utils.ApplicationUtils;
import com.zenrivio.batteryadvisor.rank.utils.RoundingUtils;
import com.zenrivio.batteryadvisor.reports.BatteryReportEvent;
import com.zenrivio.batteryadvisor.reports.ReportNotifier;
import com.zenrivio.batteryadvisor.service.FloatWinService;
import com.zenrivio.batteryadvisor.utils.DurationFormatter;
import com.zenrivio.batteryadvisor.view.FloatWindowManager;
import com.zenrivio.batteryoptimizer.event.HogAppDataManager;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.battery.R;
import com.zenrivio.apptime.extend.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Serves both as a CallbackRegistry callback, whose onFinished starts the batch stop, and as the
 * ForceStopCallback that supplies the overlay with its texts and completion state.
 */
public class VerticalRankFragment extends FeatureFragment implements CallbackRegistry.Callback, ForceStopCallback {
    /**
     * Current ranked list, replaced only by message 1; forceStopApp removes entries from it in
     * place, and the positions in selectedPositions index into it.
     */
    private List<AppPowerUsage> hogApps;
    private HogAppAdapter adapter;
    private BatteryInfo batteryInfo;
    private Context context;
    private DrainInfoSource ranker;
    private ListView listView;

    /**
     * Looked up in the activity's layout rather than the fragment's, so it can be null; every use
     * checks for that.
     */
    Button stopButton;
    /**
     * Positions of rows whose checkbox the user has cleared; onFinished queues every other row. It
     * is cleared in onResume and onDestroy.
     */
    Vector<Integer> selectedPositions = new Vector<>();

    /**
     * Bound to the main looper, so work posted from other threads, such as the stop script's
     * callbacks, runs on the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Packages whose checkbox was toggled an odd number of times since the last reset, mapped to
     * their new checked state; it is only passed to the selection reports.
     */
    Map<String, Boolean> packageChecked = new HashMap<>();

    /**
     * Packages queued by the latest onFinished batch, keyed by package name, so onPackageClosed
     * can credit each closed app.
     */
    HashMap<String, AppPowerUsage> appsByPackage = new HashMap<String, AppPowerUsage>();

    /**
     * Handles message 1 only: it swaps in the ranked list and sets the adapter again so the
     * ListView rebuilds its rows.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    hogApps = (List<AppPowerUsage>) msg.obj;
                    adapter.setData(hogApps);
                    listView.setAdapter(adapter);

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Created when the overlay is shown and dropped when it is removed; onPackageClosed and
     * getCountText read it in between.
     */
    private ForceStopCounter stopCounter;
    private int closedCount = 0;
    /**
     * Set by onCancel, cleared by onOverlayShown and returned by isFinished.
     */
    private boolean reportDone = false;
    /**
     * Sum of getUid over the last ranked list, written by the loader thread and sent with the
     * report when the overlay is removed.
     */
    private int saveExtendTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vertical_rank, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Registration is what makes the registry call onFinished; a failure is only logged,
            // and the list still works without batch stops.
            CallbackRegistry.register(this);
        } catch (Exception e) {
            DebugLog.warn("VerticalRankFragment", "exception ", e);
        }
        stopButton = (Button) getActivity().findViewById(R.id.stopapp_battery);

    }

    @Override
    public void onPause() {
        super.onPause();


    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getActivity().getApplicationContext();

        //Ranker
        ranker = new BatteryHogRanker();

        //List view
        listView = view.findViewById(R.id.listview);
        adapter = new HogAppAdapter(context);

        listView.setAdapter(adapter);

        //Battery Info
        batteryInfo = new BatteryInfo(context);
        batteryInfo.setMinPercent(1.0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                view.getContext();
                final BAAccessibilityManager manager = BAAccessibilityManager.getInstance();
                DebugLog.debug("VerticalRankFragment", "List view on click");
                // SHOW_TUTORIAL ends the tap here. PERFORM_OPERATION falls through into default,
                // so it and any other result act on the tapped row.
                switch (manager.resolveTutorialAction(getActivity(), AccessibilityGA.TRIGGERS.BATTERY_HOG_APP_DETAILS, false)) {
                    case SHOW_TUTORIAL:
                        DebugLog.debug("VerticalRankFragment", "show tutorial");
                        break;
                    case PERFORM_OPERATION:
                        DebugLog.debug("VerticalRankFragment", "perform operation");
                    default:
                        // position indexes hogApps, so the list and the adapter must hold the same
                        // data; message 1 and forceStopApp always set both together.
                        final AppPowerUsage stat = hogApps.get(position);

                        if (manager.isAccessibilityEnabled(context)) {

                            final CheckBox imgBar = (CheckBox) view.findViewById(R.id.iv_close_checkbox);
                            DebugLog.debug("VerticalRankFragment", "position " + position);

                            // A package already in the map is removed rather than flipped, so two
                            // taps on the same row leave no entry.
                            if (packageChecked.containsKey(stat.getPackageName()))
                                packageChecked.remove(stat.getPackageName());
                            else
                                packageChecked.put(stat.getPackageName(), !imgBar.isChecked());

                            // The checkbox is toggled here, and selectedPositions tracks cleared
                            // rows: checking a row removes its position, clearing a row adds it.
                            if (!imgBar.isChecked()) {
                                imgBar.setChecked(true);
                                if (selectedPositions.contains(position)) {
                                    selectedPositions.removeElement(position);
                                }
                            } else {

                                imgBar.setChecked(false);
                                if (!selectedPositions.contains(position)) {
                                    selectedPositions.addElement(position);
                                }
                            }

                            DebugLog.debug("VerticalRankFragment", "BO Hog app selected size " + selectedPositions.size());

                            // Example with 3 rows: clearing all 3 makes the sizes equal and
                            // disables the stop button, since onFinished would queue nothing;
                            // clearing 2 keeps it enabled.
                            if (selectedPositions.size() == hogApps.size()) {
                                if (stopButton != null)
                                    stopButton.setEnabled(false);
                            } else {
                                if (stopButton != null)
                                    stopButton.setEnabled(true);
                            }

                        } else {
                            // Without accessibility the row is recorded as unchecked and handled
                            // at once instead of being queued.
                            packageChecked.put(stat.getPackageName(), false);

                            // The check takes only the context, not the tapped package; when it
                            // passes the app is stopped directly, otherwise the user is sent to
                            // its details screen.
                            if (AppUtils.isSystemApp(context)) {
                                forceStopApp(stat);

                            } else {

                                if (DebugLog.isLoggable("VerticalRankFragment", 0))
                                    DebugLog.debug("VerticalRankFragment", "hog app standard stop report packagename packagename=" + stat.getPackageName());

                                GAReports.reportHogApps(context, 3, "Standard");
                                GAReports.reportHogAppsSelection(context, 2, packageChecked, "Standard");
                                showFloatWindow(stat);
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Always opens the system details screen for the package. FloatWinService is started with the
     * app's figures only when the show_floating_view_for_stop_hog_app resource is true.
     */
    private void showFloatWindow(AppPowerUsage stat) {

        boolean showFloat = context.getResources().getBoolean(
                R.bool.show_floating_view_for_stop_hog_app);
        // Open application details
        ApplicationUtils.showAppDetails(context, stat.getPackageName());

        if (showFloat) {
            //setCpu value
            String cpuTime;
            // Prefers getLastUsage when it is positive and falls back to getCpuPercent otherwise;
            // either value is rounded to two places, wrapped in text_with_percent and then in
            // rank_cpu_percent.
            if (stat.getLastUsage() > 0) {

                double cpuPercent = stat.getLastUsage();
                cpuTime = String.format(
                        context.getResources().getString(
                                R.string.rank_cpu_percent),
                        String.format(
                                context.getResources().getString(
                                        R.string.text_with_percent),
                                RoundingUtils.roundTo(cpuPercent, 2)));

            } else {
                double cpuPercent = stat.getCpuPercent();
                cpuTime = String.format(
                        context.getResources().getString(
                                R.string.rank_cpu_percent),
                        String.format(
                                context.getResources().getString(
                                        R.string.text_with_percent),
                                RoundingUtils.roundTo(cpuPercent, 2)));
            }

            // start float window service
            Intent intent = new Intent(context, FloatWinService.class);
            // extend_time carries getUid and rating carries getCpuTime, while the Battery line
            // always uses getLastUsage, even when the CPU line fell back to getCpuPercent.
            intent.putExtra("packagename", stat.getPackageName());
            intent.putExtra("extend_time", stat.getUid());
            intent.putExtra("cpu", cpuTime);
            intent.putExtra("Battery",
                    String.format(
                            context.getResources().getString(
                                    R.string.rank_battery_percent),
                            String.format(
                                    context.getResources().getString(
                                            R.string.text_with_percent),
                                    RoundingUtils.roundTo(stat.getLastUsage(), 2))));

            intent.putExtra("rating", stat.getCpuTime());
            intent.putExtra("appname", ApplicationUtils.getAppName(context, stat.getPackageName()));
            intent.putExtra("origin", "detail");

            context.startService(intent);
        }
    }

    /**
     * Force-stops the given hog application and removes it from the list.
     *
     * @param stat
     */
    private void forceStopApp(AppPowerUsage stat) {
        try {
            AppUtils.forceStop(context, stat.getPackageName());

            // Only the first entry with the same package name is removed; setting the adapter
            // again afterwards keeps row positions in line with hogApps.
            for (Iterator<AppPowerUsage> it = hogApps.iterator(); it.hasNext(); ) {
                AppPowerUsage currentStat = it.next();
                if (stat.getPackageName().equals(currentStat.getPackageName())) {
                    it.remove();
                    break;
                }
            }

            adapter.setData(hogApps);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            // If forceStop itself throws, the removal is skipped and the row stays listed.
            DebugLog.error("VerticalRankFragment", "listView.setOnItemClickListener", e);
        }
    }

    private void loadHogApps() {

        // Ranking runs off the main thread; the results reach the UI only through messageHandler,
        // and hogApps is not touched here.
        new Thread() {
            public void run() {
                try {
                    // The load goes ahead when the fragment is detached or its activity is not
                    // finishing; a finishing activity skips it and nothing is posted.
                    if (getActivity() == null || !getActivity().isFinishing()) {
                        List<AppPowerUsage> apps = ranker.getDrainInfos(context);

                        if (apps == null || apps.isEmpty()) {
                            HogAppDataManager.getInstance().updateExtension(0, 0);
                            messageHandler.obtainMessage(1, new ArrayList<AppPowerUsage>()).sendToTarget();
                        } else {

                            // Example: getUid values 30 and 15 give an extendTime of 45, so
                            // updateExtension(45, 2) is called and 45 is kept for the report.
                            int extendTime = 0;
                            for (AppPowerUsage appPowerUsage : apps) {
                                extendTime += appPowerUsage.getUid();
                            }
                            DebugLog.debug("hog_apps", "extend time=" + extendTime);
                            saveExtendTime = extendTime;
                            HogAppDataManager.getInstance().updateExtension(extendTime, apps.size());

                            // The result is posted with message 1 so the list is replaced on the
                            // main thread; an empty or null result posts an empty list while the
                            // extension is reset to zero.
                            messageHandler.obtainMessage(1, apps).sendToTarget();
                        }
                    }
                } catch (Exception ex) {
                    // An error posts no message, so the previous list stays on screen.
                    DebugLog.error("VerticalRankFragment", "getBatteryStats", ex);

                }
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On returning from the details screen, the float window left by showFloatWindow is
        // dismissed.
        if (FloatWindowManager.isShowing())
            FloatWindowManager.dismiss(context.getApplicationContext());

        // Selections are reset because their positions refer to the list that is about to be
        // replaced.
        selectedPositions.clear();

        packageChecked.clear();


        loadHogApps();

        // The float window service is stopped on every resume, which ends any window started by a
        // tap.
        getActivity().getApplicationContext().stopService(new Intent(getActivity().getApplicationContext(), FloatWinService.class));


    }

    @Override
    public void onDestroy() {
        selectedPositions.clear();
        // Unregistering keeps the registry from calling onFinished on a destroyed fragment.
        CallbackRegistry.unregister(this);
        super.onDestroy();

    }


    /**
     * Queues every row not in selectedPositions. Example: with 4 rows and position 1 cleared, rows
     * 0, 2 and 3 are queued, and appsByPackage gets the same three packages.
     */
    @Override
    public void onFinished() {

        if (appsByPackage == null)
            appsByPackage = new HashMap<>();

        ArrayList<Object> packageList = new ArrayList<Object>();


        if (appsByPackage != null)
            appsByPackage.clear();
        // closedCount and appsByPackage are reset together, so hasPendingItems compares against
        // this batch only.
        closedCount = 0;

        for (int i = 0; hogApps != null && i < hogApps.size(); i++) {
            if (selectedPositions != null && !selectedPositions.contains(i)) {
                appsByPackage.put(hogApps.get(i).getPackageName(), hogApps.get(i));
                packageList.add(hogApps.get(i).getPackageName());
            }
        }

        // The stop starts before the reports are sent, and packageChecked is cleared only after
        // both selection reports have used it.
        executeAccessibilityStop(packageList);
        GAReports.reportHogAppsSelection(context, 2, packageChecked, "Accessibility");
        GAReports.reportHogApps(context, 3, "Accessibility");
        GAReports.reportHogAppsSelection(context, 4, packageChecked, "Accessibility");
        if (packageChecked != null)
            packageChecked.clear();

    }

    /**
     * Reuses the overlay stored under the BATTERY key when there is one, so a later batch shows
     * that same overlay; a newly created overlay gets this fragment as its callback.
     */
    private void showForceStopView(final Context context, final ArrayList<Object> list) {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ForceStopOverlay overlay = (ForceStopOverlay) ForceStopViewStore.getInstance().getValue(Constants.FORCESTOPVIEW_ID.BATTERY);
                        if (overlay == null) {
                            overlay = new ForceStopOverlay(getActivity().getApplicationContext(),
                                    list, VerticalRankFragment.this);
                            ForceStopViewStore.getInstance().putValue(Constants.FORCESTOPVIEW_ID.BATTERY, overlay);
                        }
                        overlay.show();

                        Activity activity = getActivity();
                        if (activity != null) {
                            // The restart intent is set only while the fragment is attached to an
                            // activity.
                            overlay.setRestartIntent(activity.getIntent());
                        }

                    } catch (Exception e) {
                        DebugLog.error("VerticalRankFragment", "Exception ", e);
                    }
                }
            });
        }
    }

    /**
     * Does nothing when accessibility is disabled or the list is empty. Otherwise it shows the
     * overlay first, then lets ForceStopManager run the stop, which reports each closed package
     * through onResult.
     */
    private void executeAccessibilityStop(ArrayList<Object> packageList) {

        BAAccessibilityManager accessibilityService = BAAccessibilityManager.getInstance();


        // check accessibility
        if (accessibilityService.isAccessibilityEnabled(context)) {

            DebugLog.debug("VerticalRankFragment", "it is enabled and perform operation");
            if (packageList != null && !packageList.isEmpty()) {
                showForceStopView(context, packageList);
                //perform operation here
                try {
                    ForceStopManager.forceStopPackages(context, packageList, new ScriptCallback<String>() {
                        @Override
                        public void onDone(boolean success) {
                            DebugLog.debug("VerticalRankFragment", "onExecutionFinished");
                            // Dismissal is posted to the main looper because the overlay is a
                            // view.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The overlay closes after 10 ms when checkPending
                                        // returns true, otherwise after 4 seconds so the result
                                        // stays visible.
                                        int delay = 10;
                                        ForceStopOverlay overlay = (ForceStopOverlay) ForceStopViewStore.getInstance().getValue(Constants.FORCESTOPVIEW_ID.BATTERY);
                                        if (overlay != null) {
                                            if (!overlay.checkPending()) {
                                                delay = 4 * 1000;
                                            }
                                            overlay.scheduleDismiss(mainHandler, Constants.FORCESTOPVIEW_ID.BATTERY, delay);
                                            DebugLog.debug("HogAppsActivity", "vertical fragment");
                                        }
                                    } catch (Exception e) {
                                        DebugLog.error("VerticalRankFragment", "exception ", e);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onStart() {
                            DebugLog.debug("VerticalRankFragment", "onExecutionStarted");
                        }

                        @Override
                        public void onResult(String packageName) {
                            DebugLog.debug("VerticalRankFragment", "onResult " + packageName);
                            // Each result credits the package's figures and advances closedCount.
                            onPackageClosed(packageName);

                        }
                    });
                } catch (Exception ex) {
                    DebugLog.warn("VerticalRankFragment", "Exception ex ", ex);
                }

            } else {
                DebugLog.debug("VerticalRankFragment", "Package List is empty");
            }
        }
    }

    /*==========================================
     *           Processing Interface
     *=========================================*/

    @Override
    public void onOverlayShown() {
        // Each showing starts a fresh counter, so totals from an earlier batch never carry over.
        stopCounter = new ForceStopCounter();
        reportDone = false;
    }

    @Override
    public void onOverlayRemoved() {
        // Once appsByPackage is cleared, a later onPackageClosed finds no entry and changes
        // nothing.
        stopCounter = null;
        appsByPackage.clear();
        DebugLog.debug("hog_apps", "showReportPage mSaveExtendTime=" + saveExtendTime);
        // The event carries saveExtendTime, and its boolean is true only when that time is zero or
        // less.
        ReportNotifier.getInstance().notifyListeners(
                new BatteryReportEvent(
                        4, saveExtendTime,
                        -1L, -1L, (saveExtendTime > 0) ? false : true, -1));
    }

    @Override
    public void onPackageClosed(String packageName) {
        DebugLog.debug("VerticalRankFragment", "packageClosed " + packageName);
        AppPowerUsage stat = appsByPackage.get(packageName);
        if (stat != null) {
            // A positive getUid is added as time; otherwise the app's CPU percent is summed
            // instead. Example: closing apps with values 20 and 0 gives a countTime of 20, plus
            // that second app's CPU percent in the other total.
            int count = stat.getUid();
            DebugLog.debug("VerticalRankFragment", "ForceStop packageClosed " + packageName + " count " + count);
            if (count <= 0)
                stopCounter.addCpuPercent(appsByPackage.get(packageName).getCpuPercent());
            else
                stopCounter.addCountTime(count);

            // closedCount is reset in onFinished when a new batch is queued.
            closedCount++;
        }
    }

    /**
     * When countTime is above zero, the text is the cleanup message, a newline, a space and the
     * minutes from DurationFormatter; at zero it falls back to the CPU message.
     */
    @Override
    public synchronized String getCountText() {
        StringBuilder sb = new StringBuilder();
        if (stopCounter.countTime > 0) {
            sb.append(context.getString(R.string.battery_cleanup_msg));
            sb.append("\n");
            sb.append(" ");
            sb.append(DurationFormatter.formatMinutes(stopCounter.countTime));

        } else {
            sb.append(context.getString(R.string.battery_cleanup_msg_cpu));
        }

        DebugLog.debug("VerticalRankFragment", "ForceStop getSuccessMessage " + sb.toString() + " mOutputCount.countTime " + stopCounter.countTime);
        return sb.toString();

    }

    @Override
    public String getResultText() {
        return null;
    }

    @Override
    public int getResultIcon() {
        return R.drawable.block_battery_s03;
    }

    @Override
    public String getCountMessage() {
        StringBuffer buffer = new StringBuffer();
        String str = context.getString(R.string.stopped_apps_count);

        // closedCount is inserted into the stopped_apps_count format string.
        buffer.append(String.format(str, closedCount));
        DebugLog.debug("VerticalRankFragment", "ForceStop getAppClosedCount " + buffer.toString());
        return buffer.toString();
    }

    /**
     * Returns true once closedCount reaches the number of queued packages. Example: with 3 queued
     * and 2 closed the difference is 1 and the result is false; after the third close it is 0 and
     * the result is true.
     */
    @Override
    public boolean hasPendingItems() {
        DebugLog.debug("VerticalRankFragment", "ForceStop isAllAppClosed size" + (appsByPackage.size() - closedCount));

        if (appsByPackage.size() - closedCount <= 0)
            return true;

        return false;
    }

    @Override
    public void onCancel() {
        // Marks the report as done, so isFinished returns true until the next overlay is shown.
        reportDone = true;
    }

    /**
     * Totals for one overlay showing: countTime sums getUid values, and cpuPercentTotal sums the
     * CPU percents of apps that have no positive getUid.
     */
    public static class ForceStopCounter {
        int countTime = 0;
        private double cpuPercentTotal = 0;

        public void addCountTime(int count) {
            countTime += count;
        }

        public void addCpuPercent(double cpuPercent) {

            cpuPercentTotal += cpuPercent;
        }
    }

    @Override
    public boolean isFinished() {
        return reportDone;
    }

    @Override
    public String getTitle() {
        return "BHogAppList";
    }
}
