/*
 * Lists the running apps that hold memory, lets the user choose which ones to stop, stops them,
 * and then hands off to a report screen. A background scan fills processes and the parallel
 * itemStates list. The what codes of the Handler then move the UI through the scan-finished, zoom,
 * list, cleaning and report stages. Stopping takes one of two paths. With accessibility enabled,
 * ForceStopManager closes the selected packages behind a ForceStopOverlay that calls back through
 * the ForceStopCallback methods; otherwise a queue hands processes to ProcessKillerRegistry one at
 * a time for row animations while a background thread kills them all directly. White-list edits
 * are queued as WhiteListAction items on pause and written to WhiteListDao on destroy.
 */
package com.zenrivio.batteryadvisor.mc;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetor.accessibility.battery.AccessibilityGA;
import com.elmetor.accessibility.battery.AccessibilityStorage;
import com.elmetor.accessibility.battery.Constants;
import com.elmetor.accessibility.battery.LabelTriple;
import com.elmetor.accessibility.script.ScriptCallback;
import com.elmetor.accessibility.utilities.ForceStopManager;
import com.elmetor.battery.accessibilityimpl.BAAccessibilityManager;
import com.elmetor.battery.accessibilityimpl.ui.AccessibilityToast;
import com.elmetor.battery.accessibilityimpl.ui.ForceStopCallback;
import com.elmetor.battery.accessibilityimpl.ui.ForceStopOverlay;
import com.elmetor.battery.accessibilityimpl.ui.ForceStopViewStore;
import com.zenrivio.batteryadvisor.animation.AnimationManager;
import com.zenrivio.batteryadvisor.ga.GAReports;
import com.zenrivio.batteryadvisor.status.DeviceStatusManager;
import com.zenrivio.batteryadvisor.status.MenuTrackingHelper;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryadvisor.rank.utils.ApplicationUtils;
import com.zenrivio.batteryadvisor.reports.BatteryReportEvent;
import com.zenrivio.batteryadvisor.reports.ReportsActivity;
import com.zenrivio.batteryadvisor.utils.ObjectQueue;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.batteryoptimizer.whitelist.WhiteListDao;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.cleaner.memory.ProcessKiller.KillableProcess;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.apptime.extend.AppUtils;
import com.zenrivio.widget.RoundProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class MainMcFragment extends SubPaneFragment implements ForceStopCallback, AnimationManager.AnimationCallback, WhiteListForceStopConfirmationDlg.ResultCallback, ProcessKillerRegistry.KillerListener, MemoryPercentageRegistry.PercentageListener, MemoryStatusManager.MemoryChangeListener {
    /**
     * Stored as featureName in onInitialize.
     */
    private static final String MC = "mc";
    private ListView listView;
    /**
     * Recorded in onViewCreated and only used for logging.
     */
    private Thread uiThread;
    private Context context;

    private TextView summaryView;
    private TextView processTipsView;
    private TextView largeTipsView;

    private TextView deselectTips;
    private LinearLayout summaryLayout;
    private RelativeLayout noAppLayout;
    private LinearLayout buttonLayout;
    private ImageView memoryFrame;
    private RelativeLayout largeCircleLayout;
    private RelativeLayout progressLayout;

    /**
     * Frame animation on the scan image. It starts in onViewCreated and is stopped by message 17
     * when the scan ends.
     */
    private AnimationDrawable memoryAnimation;
    private ProcessListAdapter adapter;
    private ItemClickListener clickListener;
    private RelativeLayout zoomInLayout;
    private RoundProgressBar circleProgress;
    private RoundProgressBar largeCircleProgress;
    private Button cleanButton;
    /**
     * Upper bound passed to getKillableProcesses for each scan.
     */
    private final int scanLimit = 1000;
    /**
     * Apps found by the scan, with white-listed ones moved to the end. itemStates holds one entry
     * per element at the same index, so any removal here must be matched there or the two lists
     * drift apart.
     */
    private List<ProcessKiller.KillableProcess> processes;
    /**
     * Sum in MB of totalPss over every listed app, white-listed or not. onFinish lowers it by the
     * cleaned amount, and it is the divisor for improvePercent.
     */
    private int totalMemoryMb = 0;
    /**
     * Available memory in bytes. It comes from the cache when the cache holds a positive value,
     * otherwise from the value MemoryStatusManager reports; onFinish adds the freed amount.
     */
    private long availMemBytes;
    private long totalMemBytes;
    private TranslateAnimation removeAnimation;
    private WhiteListDao whiteListDao;
    /**
     * MB chosen by the last prepareSelection. onFinish copies it to savedMemory and then resets it
     * to 0.
     */
    private int selectedMemoryMb = 0;
    /**
     * Package names on the white list. loadMemoryProcesses replaces the whole list with the DAO
     * result.
     */
    private List<String> whiteList = Collections.synchronizedList(new ArrayList<String>());
    private long lastCleanTime = 0;
    private List<ItemState> itemStates=Collections.synchronizedList(new ArrayList<ItemState>());
    private int removedCount = 0;
    private int pendingCount = 0;
    /**
     * Set by onFinish so that message 8 opens the report directly when arg1 is 2, and cleared when
     * that happens.
     */
    private boolean pendingReport=false;
    /**
     * MB that a clean would free, i.e. the total of the selected rows. updateWhiteListState raises
     * and lowers it, and onFinish zeroes it; message 3, updateView and the scroll listener use it
     * to decide whether the clean button is enabled.
     */
    private int freeableMemoryMb = 0;
    /**
     * Ensures startKill runs once per run. Each clean click clears it; whichever reaches startKill
     * first, the background path or the last removal animation, sets it.
     */
    private boolean cleanupDone=false;
    /**
     * Used-memory percent shown by both circles. buildImprovePercentText lowers it after a clean
     * and caches the result.
     */
    private int memoryPercent;
    private long savedMemory;
    private float density = 0.0f;
    private Animation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
    private int improvePercent = 0;
    /**
     * Apps picked for the current clean, keyed by the first package of their first process.
     * prepareSelection rebuilds it, and both stop paths and the overlay callbacks read it.
     */
    private Map<String, ProcessKiller.KillableProcess> selectedApps = new HashMap<String, ProcessKiller.KillableProcess>();
    /**
     * Starts at 1 and follows the status level in onMemoryChanged until it becomes 3. From then on
     * it stays 3.
     */
    private int alertState = 1;
    /**
     * Bound to the main looper whatever thread posts to it. The accessibility path uses it to run
     * overlay and result handling on the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment. The what codes handled below are private to this class.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 3: // refresh the summary text
                    summaryView.setTextColor(context.getResources().getColor(R.color.gray_summary));
                    summaryView.setText(String.format(context.getString(R.string.mc_summery), getEstimateText(), MemorySizeFormatter.formatSize(context, totalMemoryMb)));
                    // Between them, the two checks cover every non-negative total. Above zero, the
                    // deselect tip shows the amount and the button is enabled; at exactly zero,
                    // the tip is hidden and the button disabled.
                    if (freeableMemoryMb > 0) {
                        deselectTips.setText(String.format(context.getString(R.string.mc_deselect_memory), MemorySizeFormatter.formatSize(context, freeableMemoryMb)));
                        deselectTips.setVisibility(View.VISIBLE);
                        cleanButton.setEnabled(true);
                    }
                    if (freeableMemoryMb == 0) {
                        cleanButton.setEnabled(false);
                        deselectTips.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 4: // start the zoom-out animation
                    processTipsView.setVisibility(View.GONE);
                    // AnimationManager callbacks receive this type. When onFinish gets 2, it
                    // forwards the value in arg1 of message 8, which then opens the report instead
                    // of zooming.
                    AnimationManager.getInstance().animateSlideIn(context, circleProgress, largeCircleLayout, zoomInLayout, 2);
                    break;
                case 5: // zoom-in finished, show the process list
                    summaryLayout.setVisibility(View.VISIBLE);
                    summaryView.setVisibility(View.VISIBLE);
                    MemoryStatusManager.getInstance(context).refresh();
                    // Total minus available, divided by 1048576, gives MB in use. For example, 3
                    // GiB total with 1 GiB available shows 2048 MB.
                    processTipsView.setText(String.format(context.getResources().getString(R.string.mc_percent_detail), MemorySizeFormatter.formatSize(context, (int) ((totalMemBytes - availMemBytes) / 1048576L))));
                    if (DebugLog.isLoggable("mAvilMem", 0)) {
                        DebugLog.debug("mAvilMem", "mTotalMem - mAvilMem=" + (totalMemBytes - availMemBytes) + ";" + "mAvilMem=" + availMemBytes);
                    }
                    processTipsView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    // processes stays null when the scan skipped loading, so the list update is
                    // guarded.
                    if (processes != null) {
                        updateView(processes.size(), 0);
                    }
                    break;
                case 9: // clean button clicked
                    listView.setSelection(0);
                    circleProgress.start();
                    summaryView.setTextColor(context.getResources().getColor(R.color.blue_normal));
                    summaryView.setText(context.getString(R.string.mc_tips_closing));
                    cleanButton.setEnabled(false);
                    deselectTips.setVisibility(View.GONE);
                    break;
                case 17: // scan finished
                    // Posted once by the background scan. It binds the scan result to the adapter,
                    // and message 8, sent 2 s later, decides between zooming in on the list and
                    // going straight to the report.
                    memoryAnimation.stop();
                    memoryFrame.setImageResource(R.drawable.block_memory);
                    largeCircleProgress.stop();
                    largeTipsView.setTextColor(context.getResources().getColor(R.color.gray_text_optimize_complete));
                    MemoryStatusManager.getInstance(context).refresh();
                    // Holds bytes in use (total minus available). It is clamped at 0 because the
                    // available value may come from the cache and exceed the current total.
                    long freeMem = totalMemBytes - availMemBytes;
                    if (freeMem < 0)
                        freeMem = 0;
                    largeTipsView.setText(String.format(context.getString(R.string.mc_status_scan_finish), String.format(context.getString(R.string.text_with_percentage), memoryPercent), MemorySizeFormatter.formatSize(context, freeMem / 1024 / 1024)));
                    DebugLog.debug("landing_page", "Main MC HANDLER_SCAN_FINISH levle=" + memoryPercent );
                    adapter.setData(processes, itemStates);
                    listView.setAdapter(adapter);
                    handler.sendEmptyMessageDelayed(8, 2000);
                    try {
                        // The first-run hint appears only when the scan listed something and the
                        // storage check allows it. The flag is written straight after scheduling,
                        // and any exception from the storage calls just skips the hint.
                        if (itemStates.size() > 0 && AccessibilityStorage.getInstance(getContext()).isFirstTimeMemoryAccessibility()) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The 2.5 s delay may outlast the fragment's attachment, and
                                    // getResources on a detached fragment throws, hence isAdded.
                                    if (isAdded()) {
                                        Rect position = new Rect();
                                        // Each offset is a dimension in pixels divided by the
                                        // display density. A 48 px dimension at density 2.0 gives
                                        // 24.
                                        position.bottom = position.top = (int) (getResources().getDimension(R.dimen.remember_memory_selection_top_bottom) / getResources().getDisplayMetrics().density);
                                        position.left = position.right = (int) (getResources().getDimension(R.dimen.remember_memory_selection_right_left) / getResources().getDisplayMetrics().density);
                                        AccessibilityToast.showToast(getActivity(), false, R.string.first_time_memory_selection_toast, position, 0);
                                    }
                                }
                            }, 2500);
                            AccessibilityStorage.getInstance(getContext()).setFirstTimeMemoryAccessibility(true);
                        }
                    } catch (Exception e) {
                    }
                    break;
                case 8: // send GA, then zoom in or open the report
                    // sendGa reports only when a clean has started, so the first pass after the
                    // scan sends nothing.
                    sendGa(DeviceStatusManager.getInstance(context).getBatteryLevel(memoryPercent), actor);
                    // After a clean, pendingReport is set. A type of 2 in arg1 skips the zoom and
                    // opens the report; other types fall through to the zoom-or-report choice
                    // below.
                    if (pendingReport) {
                        if (msg.arg1 == 2) {
                            pendingReport = false;
                            // The fifth argument is true when savedMemory is zero or less, i.e.
                            // nothing was freed.
                            BatteryReportEvent event = new BatteryReportEvent(2, -1, -1, savedMemory, (savedMemory > 0) ? false : true, DeviceStatusManager.getInstance(context).getBatteryLevel(memoryPercent));
                            openReport(event);
                            break;
                        }
                    }
                    // A non-empty list zooms in to show it; onReset, logged as the zoom-in end,
                    // then posts message 5. With nothing listed, the report opens at once.
                    if (processes != null && processes.size() > 0)
                        AnimationManager.getInstance().zoomIn(context, zoomInLayout, largeCircleLayout, circleProgress, context.getResources().getDimension(R.dimen.edge_interval), context.getResources().getDimension(R.dimen.large_circle_margin_top_100), 1);
                    else {
                        DebugLog.debug("Zoom_in", "report time!" + new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new Date(System.currentTimeMillis())));
                        {
                            BatteryReportEvent event = new BatteryReportEvent(2, -1, -1, savedMemory, (savedMemory > 0) ? false : true, DeviceStatusManager.getInstance(context).getBatteryLevel(memoryPercent));
                            openReport(event);
                        }
                    }
                    break;
                case 2: // animate the removal of a list item
                    // Finds the visible row whose name text matches the process label. getChildAt
                    // covers only rows currently on screen, hence the scroll-and-retry below.
                    Bundle bundle = msg.getData();
                    int index = bundle.getInt("index");
                    int mem = bundle.getInt("mem");
                    String name = bundle.getString("name");

                    View itemView = null;
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View child = listView.getChildAt(i);
                        ProcessListAdapter.ViewHolder holder = (ProcessListAdapter.ViewHolder) child.getTag();
                        // Every child's tag is cast to ProcessListAdapter.ViewHolder, so all rows
                        // must carry one.
                        if (holder.nameView.getText().toString().equals(name)) {
                            itemView = child;
                            break;
                        }
                    }
                    // When the label has left processes and no row matches, the message is
                    // dropped, which ends the retries.
                    if (itemView != null) {
                        animateRemove(itemView, name, mem);
                        break;
                    } else if (hasProcessLabel(name)) {
                        // item not visible yet: scroll down and retry
                        listView.smoothScrollBy(listView.getHeight() + 20, 200);
                        // A fresh Message is needed because the Looper recycles the one being
                        // handled once handleMessage returns. The 500 ms delay lets the 200 ms
                        // scroll finish before the search is repeated.
                        Message submessage = new Message();
                        submessage.what = 2;
                        Bundle subbundle = new Bundle();
                        subbundle.putInt("index", index);
                        subbundle.putInt("mem", mem);
                        subbundle.putString("name", name);
                        submessage.setData(subbundle);
                        handler.sendMessageDelayed(submessage, 500);
                    }
                    break;
                case 18: // zoom-out finished with nothing left, open the report
                    // Reached from onFinish when no listed apps remain. It still sends the
                    // one-time clean report before opening the report screen.
                    DebugLog.debug("Zoom_in", "onZoomOutAnimationEnd report time!" + new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new Date(System.currentTimeMillis())));
                    sendGa(DeviceStatusManager.getInstance(context).getBatteryLevel(memoryPercent), actor);
                    {
                        BatteryReportEvent event = new BatteryReportEvent(2, -1, -1, savedMemory, (savedMemory > 0) ? false : true, DeviceStatusManager.getInstance(context).getBatteryLevel(memoryPercent));
                        openReport(event);
                    }
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * Linear search by label, not package, which matches how message 2 finds rows. It returns
     * false for an empty list.
     */
    private boolean hasProcessLabel(String name) {
        for (KillableProcess process : processes) {
            if (name.equals(process.label)) {
                return true;
            }
        }
        return false;
    }

    private Object animationLock = new Object();
    private boolean animating = false;
    private int selectedTotalKb = 0;

    /**
     * Label passed to sendGa. It starts as Standard and becomes System Permissions or
     * Accessibility depending on which stop path ran.
     */
    private String actor = "Standard";
    /**
     * Guards removals from processes and itemStates made by finishCleanup and by the end of a row
     * removal animation.
     */
    private Object stateLock = new Object();
    /**
     * Raised and lowered inside finishCleanup's locked block. An animation end that sees it true
     * skips its own removal.
     */
    private boolean removing = false;
    /**
     * KillableProcess items waiting for ProcessKillerRegistry. One is dequeued each time a removal
     * animation finishes, and onResume picks up any that are left.
     */
    private ObjectQueue forceStopQueue;
    /**
     * WhiteListAction items that onDestroy writes to WhiteListDao.
     */
    private ObjectQueue whiteListQueue;

    /**
     * Refreshes the percentages and, for a non-empty list, shows the list, summary and clean
     * button.
     */
    private void updateView(int appCount, int type) {
        MemoryStatusManager.getInstance(context).refresh();
        String percentage = getEstimateText();
        // An empty list only sends the healthy screen report. It picks the notification variant
        // when the activity's intent carries extra_notification, and the layout is left unchanged.
        if (appCount == 0) {
            Activity activity = getActivity();
            boolean isFromNotification = false;
            if (activity != null) {
                Intent intent = activity.getIntent();
                if (intent != null) {
                    isFromNotification = intent.getBooleanExtra("extra_notification", false);
                }
            }
            if (isFromNotification) {
                GAReports.reportScreen(context, GAReports.KeysScreen.memory_healthy_from_notification);
            } else {
                GAReports.reportScreen(context, GAReports.KeysScreen.memory_healthy);
            }
        } else {
            listView.setVisibility(View.VISIBLE);
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setTextColor(context.getResources().getColor(R.color.gray_summary));
            summaryView.setText(String.format(context.getString(R.string.mc_summery), percentage, MemorySizeFormatter.formatSize(context, totalMemoryMb)));
            if (DebugLog.isLoggable("MainMcFragment", 0))
                DebugLog.debug("MainMcFragment", "updateView mTotalFreeByte=" + freeableMemoryMb);
            if (freeableMemoryMb > 0) {
                deselectTips.setText(String.format(context.getString(R.string.mc_deselect_memory), MemorySizeFormatter.formatSize(context, freeableMemoryMb)));
                deselectTips.setVisibility(View.VISIBLE);
                cleanButton.setEnabled(true);
            }
            if (freeableMemoryMb == 0) {
                deselectTips.setVisibility(View.INVISIBLE);
                cleanButton.setEnabled(false);
            }
            buttonLayout.setVisibility(View.VISIBLE);
            cleanButton.setVisibility(View.VISIBLE);
            noAppLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the share of device memory held by the listed apps, as a whole percent. For example,
     * 600 MB listed on a 3072 MB device gives 600*100/3072 = 19. Values of 5 or less return an
     * empty string, so small shares are left out of the summary.
     */
    private String getEstimateText() {
        if (DebugLog.isLoggable("getEstimatePercentage", 0))
            DebugLog.debug("getEstimatePercentage", "mTotalMem=" + totalMemBytes + ";" + "mTotalMemory=" + totalMemoryMb);
        long percent = (totalMemBytes > 0) ? (totalMemoryMb * 100 / (totalMemBytes / 1024 / 1024)) : 0;
        if (DebugLog.isLoggable("mAvilMem", 0)) {
            DebugLog.debug("mAvilMem", "mAvilMem=" + availMemBytes);
            DebugLog.debug("getEstimatePercentage", "Process percentage=" + percent);
        }
        if (percent > 5) {
            return String.format(context.getString(R.string.text_with_percentage_or), percent);
        } else {
            return "";
        }
    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        featureName = MC;
        layoutResId = R.layout.mc_main_ba;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The application context outlives the activity. It is used for resources and for every
        // singleton lookup in this class.
        context = getActivity().getApplicationContext();
        clickListener = new ItemClickListener();
        this.uiThread = Thread.currentThread();
        DebugLog.debug("thread_test", "UI thread name= " + uiThread.getName() + ";id = " + uiThread.getId());
        this.removeAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(context, R.anim.anim_vertical_item_remove);
        MemoryStatusManager.getInstance(context).addListener(this);

        whiteListDao = new WhiteListDao(context);
        listView = (ListView) v.findViewById(R.id.lv_mc);
        listView.setDivider(new ColorDrawable(context.getResources().getColor(R.color.gray_border)));
        listView.setDividerHeight(1);
        adapter = new ProcessListAdapter(context);
        listView.setAdapter(adapter);
        // The scan result reaches the UI only through message 17. On the main looper that message
        // is handled after this method has assigned the views below.
        startMemInfoThread();
        this.forceStopQueue=new ObjectQueue();
        this.whiteListQueue=new ObjectQueue();
        ProcessKillerRegistry.getInstance().addListener(this);
        MemoryPercentageRegistry.getInstance().addListener(this);
        AnimationManager.getInstance().addListener(this);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.density = dm.density;
        circleProgress = (RoundProgressBar) v.findViewById(R.id.rpb_memory);
        circleProgress.setDensity(density);
        circleProgress.setOnClickListener(clickListener);
        memoryFrame = (ImageView) v.findViewById(R.id.iv_anim_large);
        largeCircleProgress = (RoundProgressBar) v.findViewById(R.id.rpb_memory_large);
        largeCircleProgress.setDensity(density);
        largeCircleProgress.setOnClickListener(clickListener);
        largeCircleLayout = (RelativeLayout) v.findViewById(R.id.rl_circle_large);
        memoryFrame.setImageResource(R.drawable.memory_frame);
        memoryFrame.setVisibility(View.VISIBLE);
        // getDrawable is cast to AnimationDrawable; the null check covers an image with no
        // drawable.
        memoryAnimation = (AnimationDrawable) memoryFrame.getDrawable();
        if (memoryAnimation != null) {
            memoryAnimation.start();
        }
        largeCircleProgress.start();
        largeTipsView = (TextView) v.findViewById(R.id.tv_process_tips_large);
        cleanButton = (Button) v.findViewById(R.id.btn_mem_clean);
        cleanButton.setOnClickListener(clickListener);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RelativeLayout rl = (RelativeLayout) view;
                if (rl != null) {
                    KillableProcess process = adapter.getProcessAt(position);
                    if(process!=null) {
                        // The package used for white-list checks and select-change tracking is the
                        // first package of the entry's first process.
                        String pkgName = process.processes.get(0).pkgList[0];
                        BAAccessibilityManager accManager = BAAccessibilityManager.getInstance();
                        // Child 3 of the row layout is the selection checkbox.
                        // updateWhiteListState and onConfirm rely on the same index.
                        CheckBox cb = (CheckBox) rl.getChildAt(3);
                        // Confirmation is asked only when a white-listed app is about to be
                        // checked, i.e. its box is currently clear. It is asked for preinstalled
                        // system apps, and in the SUPPORTED case only when accessibility is on.
                        // Any other case toggles straight away, and a confirmed dialog performs
                        // the same toggle through onConfirm.
                        if (whiteList.contains(adapter.getProcessAt(position).processes.get(0).pkgList[0])&&!cb.isChecked()) {
                            switch (accManager.getNotAllowedReason(getActivity())) {
                                case REASON_SYSTEM_PREINSTALLED:
                                    showForceStopConfirmation(view, position);
                                    return;
                                case SUPPORTED:
                                    if (accManager.isAccessibilityEnabled(getContext())) {
                                        showForceStopConfirmation(view, position);
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Order matters: updateWhiteListState flips the box first, so
                        // toggleCheckState records the new checked value.
                        updateWhiteListState(rl, position);
                        toggleCheckState(pkgName, cb);
                    }
                }
            }
        });
        listView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The clean button is disabled while a finger drags the list. It is enabled again
                // when scrolling stops, but only if something is selected.
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        if (freeableMemoryMb > 0)
                            cleanButton.setEnabled(true);
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        cleanButton.setEnabled(false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        summaryView = (TextView) v.findViewById(R.id.tv_mc_summary);
        summaryView.setVisibility(View.VISIBLE);
        buttonLayout = (LinearLayout) v.findViewById(R.id.ll_button);
        noAppLayout = (RelativeLayout) v.findViewById(R.id.rl_no_app_detail);
        deselectTips = (TextView) v.findViewById(R.id.tv_deselect_tips);
        summaryLayout = (LinearLayout) v.findViewById(R.id.ll_summary);
        processTipsView = (TextView) v.findViewById(R.id.tv_process_tips);
        progressLayout = (RelativeLayout) v.findViewById(R.id.rl_progress);
        zoomInLayout = (RelativeLayout) v.findViewById(R.id.rl_zoom_in);
    }

    /**
     * Child 0 of the row is the app icon, passed to the dialog with the label. The dialog reports
     * back through onConfirm with the same view and position.
     */
    private void showForceStopConfirmation(View view, int position) {
        if (view != null) {
            RelativeLayout rl = (RelativeLayout) view;
            FragmentManager fm = getActivity().getSupportFragmentManager();
            KillableProcess pkg = adapter.getProcessAt(position);
            ImageView iv = (ImageView) rl.getChildAt(0);
            WhiteListForceStopConfirmationDlg dlg1 = new WhiteListForceStopConfirmationDlg(pkg.label, iv.getDrawable(), view, position, MainMcFragment.this);
            dlg1.show(fm, "white_list_forceStop_confirmation_dlg");
        }
    }

    /**
     * Flips the row's checkbox and its itemStates entry and moves that app's MB into or out of
     * freeableMemoryMb. For example, clearing an app with totalPss 51200 KB subtracts 50 and
     * reports -50. Positions beyond either list are ignored, so a stale click changes nothing.
     */
    private void updateWhiteListState(RelativeLayout rl, int position) {
        DebugLog.debug("MainMcFragment","updateWhiteListState "+position);
        CheckBox selected = (CheckBox) rl.getChildAt(3);
        if(position < itemStates.size() && position < processes.size()) {
            int freed = 0;
            if (selected.isChecked()) {
                itemStates.get(position).state = 0;
                freed = -processes.get(position).totalPss / 1024;
                freeableMemoryMb -= processes.get(position).totalPss / 1024;
                selected.setChecked(false);
            } else {
                itemStates.get(position).state = 1;
                freed = processes.get(position).totalPss / 1024;
                freeableMemoryMb += processes.get(position).totalPss / 1024;
                selected.setChecked(true);
            }
            // This class also listens to the registry; its onPercentage posts message 3 to redraw
            // the summary.
            MemoryPercentageRegistry.getInstance().setPercentage(freed);
        }
    }

    /**
     * Runs on the background task from the clean click. For each selected row, it queues the
     * process for stopping, queues a white-list removal for its package, records it in
     * selectedApps and adds its MB. For example, two selected rows of 200 MB and 100 MB give
     * selectedMemoryMb 300.
     */
    private void prepareSelection() {
        selectedApps.clear();
        selectedMemoryMb = 0;
        for (int i = 0; i < itemStates.size(); i++) {
            // The size check skips states left without a matching process.
            if (itemStates.get(i).state == 1&&i<processes.size()) {
                forceStopQueue.enqueue(processes.get(i));
                whiteListQueue.enqueue(new WhiteListAction(processes.get(i).processes.get(0).pkgList[0],0));
                selectedApps.put(processes.get(i).processes.get(0).pkgList[0], processes.get(i));
                DebugLog.debug("MainMcFragment", "PkgName " + processes.get(i).processes.get(0).pkgList[0]);
                selectedMemoryMb += processes.get(i).totalPss / 1024;
                // Counts selected apps across runs. onKillStart resets it to 0.
                ++removedCount;
            }
        }
        DebugLog.debug("MainMcFragment", "MRemoveMap size " + selectedApps.size() + " mListedApps " + processes.size() + " mList " + itemStates.size());
    }

    /**
     * Posts to the main thread and creates the overlay only when none is stored under the MEMORY
     * id, so repeated calls show one overlay. onDone later reads the stored entry to schedule its
     * dismissal. Errors are logged, not rethrown.
     */
    private void showForceStopOverlay(final ArrayList<Object> packages) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getContext() != null && (ForceStopOverlay) ForceStopViewStore.getInstance().getValue(Constants.FORCESTOPVIEW_ID.MEMORY) == null) {
                        ForceStopOverlay view = new ForceStopOverlay(context, packages,MainMcFragment.this);
                        ForceStopViewStore.getInstance().putValue(Constants.FORCESTOPVIEW_ID.MEMORY, view);
                        view.show();
                        // The restart intent is the current activity's intent, or null once the
                        // fragment has no activity.
                        view.setRestartIntent(getActivity() != null ? getActivity().getIntent() : null);
                    }
                } catch (Exception e) {
                    DebugLog.errorThrowable("MainMcFragment", "Exception", e);
                }
            }
        });
    }

    /**
     * After an accessibility run, rows whose package is still in selectedApps stay selected, and
     * their totalPss in KB is summed into selectedTotalKb for onScreenDestroyed. Apps already
     * closed were removed from processes by onPackageClosed, so they no longer appear. Rebuilding
     * itemStates from processes keeps both lists the same length.
     */
    private void updateCleanButton() {
        selectedTotalKb = 0;
        itemStates.clear();
        boolean enableCleanButton=false;
        for (int i = 0; i < processes.size(); i++) {
            if (selectedApps.get(processes.get(i).processes.get(0).pkgList[0]) != null) {
                itemStates.add(new ItemState(1));
                selectedTotalKb += processes.get(i).totalPss;
                enableCleanButton=true;
            } else {
                itemStates.add(new ItemState(0));
            }
        }
        DebugLog.debug("MainMcFragment", "enableCleanButton "+enableCleanButton);
        cleanButton.setEnabled(enableCleanButton);
    }

    /**
     * Does nothing unless accessibility is enabled and packages is non-empty. It shows the overlay
     * with resultList, then has ForceStopManager stop the packages. Each closed package comes back
     * through onResult to onPackageClosed. onDone returns to the main thread to release the clean
     * guard, rebuild the list from what is left and schedule the overlay's dismissal.
     */
    private void performAccessibilityCleanup(final ArrayList<String> packages, final ArrayList<Object> resultList) {
        if (BAAccessibilityManager.getInstance().isAccessibilityEnabled(context)) {
            DebugLog.debug("MainMcFragment", "it is enabled and perform operation");
            if (packages.isEmpty()) {
                DebugLog.debug("MainMcFragment", "Package List is empty");
            } else {
                showForceStopOverlay(resultList);
                try {
                    ForceStopManager.forceStopPackages(context, packages, new ScriptCallback<String>() {

                        @Override
                        public void onDone(boolean hasErrors) {
                            DebugLog.debug("MainMcFragment", "onExecutionFinished");
                            actor = "Accessibility";
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Clearing the queue keeps onResume from resuming a
                                        // queue-driven stop after this path.
                                        forceStopQueue.clear();
                                        // Releases the guard taken by the clean click, so another
                                        // run may start.
                                        synchronized (animationLock) {
                                            animating = false;
                                        }
                                        listView.setEnabled(true);
                                        updateCleanButton();
                                        DebugLog.debug("MainMcFragment", "mListedApps " + processes.size() + " mList " + itemStates.size());
                                        adapter.setData(processes, itemStates);
                                        listView.setSelection(0);
                                        if (mainHandler != null) {
                                            updateView(processes.size(), 0);
                                        }
                                        // Guarded so that an empty listed total cannot divide by
                                        // zero. For example, 300 MB selected of 600 MB listed
                                        // gives 50.
                                        if(totalMemoryMb>0) {
                                            improvePercent = selectedMemoryMb * 100 / totalMemoryMb;
                                        }
                                        ProcessKiller.getInstance(context).notifyMemoryChange();
                                    } catch (Exception e) {
                                        DebugLog.errorThrowable("MainMcFragment", "exception", e);
                                    }
                                    // The overlay is read outside the try, so its dismissal is
                                    // scheduled even when the list update throws.
                                    ForceStopOverlay overlay = (ForceStopOverlay) ForceStopViewStore.getInstance().getValue(Constants.FORCESTOPVIEW_ID.MEMORY);
                                    if (overlay != null) {
                                        int delay = 10;
                                        // When checkPending returns false (nothing left, result
                                        // shown) the overlay stays 4 s before dismissal instead of 10 ms.
                                        if (!overlay.checkPending()) {
                                            delay = 4000;
                                        }
                                        overlay.scheduleDismiss(mainHandler, Constants.FORCESTOPVIEW_ID.MEMORY,delay);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onStart() {
                            DebugLog.debug("MainMcFragment", "onExecutionStarted");
                        }

                        @Override
                        public void onResult(String packageName) {
                            DebugLog.debug("MainMcFragment", "onResult " + packageName);
                            onPackageClosed(packageName);
                        }
                    });
                } catch (Exception e) {
                    DebugLog.errorThrowable("MainMcFragment", "Exception ex ", e);
                }
            }
        }
    }

    /**
     * Set when a stop run begins and cleared by sendGa, so each run reports at most once.
     */
    private boolean cleanStarted = false;

    /**
     * Runs on the background task from the clean click. With accessibility enabled, it turns
     * selectedApps into package names and LabelTriple rows (label, empty, package) for the
     * overlay. Otherwise it starts the queue-driven row animations and, on this thread, stops
     * every selected app itself. It then waits 3 s before startKill and finishCleanup.
     */
    private void cleanMemoryInBackground() {
        cleanStarted = true;
        DebugLog.debug("thread_test", "cleanMemoryAtBackground thread name= " + Thread.currentThread().getName() + ";id = " + Thread.currentThread().getId());
        if (BAAccessibilityManager.getInstance().isAccessibilityEnabled(context)) {
            // The accessibility path does not use the queue that prepareSelection filled.
            forceStopQueue.clear();
            DebugLog.debug("MainMcFragment", "ForceStop mQueue is " + forceStopQueue.size());
            Iterator<Entry<String, ProcessKiller.KillableProcess>> entries = selectedApps.entrySet().iterator();
            ArrayList<String> packages = new ArrayList<String>();
            ArrayList<Object> resultList = new ArrayList<Object>();
            {
                while (entries.hasNext()) {
                    Entry<String, ProcessKiller.KillableProcess> entry = entries.next();
                    LabelTriple triple = new LabelTriple();
                    String packageName = entry.getValue().processes.get(0).pkgList[0];
                    String label = entry.getValue().label;
                    triple.primary = label;
                    triple.tertiary = packageName;
                    triple.secondary = "";
                    packages.add(packageName);
                    resultList.add(triple);
                }
            }
            performAccessibilityCleanup(packages, resultList);
        } else {
            // This class is a registry listener; its onKillerSet posts message 2 for this first
            // process. Each removal animation end then dequeues the next one.
            KillableProcess process = (KillableProcess) forceStopQueue.dequeue();
            ProcessKillerRegistry.getInstance().setKiller(process);
            // Message 9 shows the closing state and disables the button while stopping runs.
            handler.sendEmptyMessage(9);
            DebugLog.debug("thread_test", "btn_mem_clean thread name= " + Thread.currentThread().getName() + ";id = " + Thread.currentThread().getId());
            for (Entry<String, ProcessKiller.KillableProcess> entry : selectedApps.entrySet()) {
                // The check takes only the context, so one branch is taken for every entry:
                // force-stop by package, or ProcessKiller on the entry's processes.
                if (AppUtils.isSystemApp(context)) {
                    actor = "System Permissions";
                    try {
                        for (ActivityManager.RunningAppProcessInfo app : entry.getValue().processes) {
                            // Only the first package of each process is force-stopped.
                            if (app.pkgList[0] != null) {
                                AppUtils.forceStop(context, app.pkgList[0]);
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.debugThrowable("MainMcFragment", "cleanMemoryAtBackground", e);
                    }
                } else {
                    ProcessKiller.getInstance(context).killProcesses(entry.getValue().processes);
                }
            }
            try {
                // The pause gives the row animations time to run. If the animations emptied the
                // queue first, cleanupDone is already true and startKill is skipped here.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                DebugLog.debugThrowable("MainMcFragment", "cleanMemoryAtBackground", e);
            }
            if (!cleanupDone) {
                cleanupDone = true;
                ProcessKillerRegistry.getInstance().startKill();
            }
            finishCleanup();
        }
    }

    /**
     * Removes every selected app from processes and marks all remaining rows as unselected, so a
     * later clean starts with nothing checked. The list change is handed to
     * TaskRunner.runOnUiThread while this thread holds stateLock. The queue is also cleared so
     * that no further killer is set.
     */
    private void finishCleanup() {
        synchronized (stateLock) {
            removing = true;
            TaskRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Iterator<KillableProcess> it = processes.iterator();
                    while (it.hasNext()) {
                        KillableProcess tmp = it.next();
                        if (selectedApps.get(tmp.processes.get(0).pkgList[0]) != null) {
                            it.remove();
                        }
                    }
                    itemStates.clear();
                    for (int i=0;i<processes.size();i++){
                        itemStates.add(new ItemState(0));
                    }
                    listView.clearAnimation();
                    adapter.setData(processes,itemStates);
                }
            });
            forceStopQueue.clear();
            if (removing) {
                removing = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onSubPaneChanged(0);
        largeCircleProgress.setEnabled(false);
        MemoryStatusManager.getInstance(context).refresh();
        if(!forceStopQueue.isEmpty()) {
            DebugLog.debug("MainMcFragment", "ForceStop onResume");
            listView.setSelection(0);
            KillableProcess process = (KillableProcess) forceStopQueue.dequeue();
            ProcessKillerRegistry.getInstance().setKiller(process);
        }
    }

    /**
     * Removes the queued messages 2, 9, 5, 3, 4, 8 and 17, so delayed steps such as the 2 s report
     * hand-off do not run against a destroyed view.
     */
    private void cancelPendingMessages() {
        handler.removeMessages(2);
        handler.removeMessages(9);
        handler.removeMessages(5);
        handler.removeMessages(3);
        handler.removeMessages(4);
        handler.removeMessages(8);
        handler.removeMessages(17);
    }

    @Override
    public void onDestroy() {
        cancelPendingMessages();
        // Removing extra_notification keeps later screen reports on this activity from being
        // counted as coming from a notification.
        getActivity().getIntent().removeExtra("extra_notification");
        ProcessKillerRegistry.getInstance().removeListener(this);
        MemoryPercentageRegistry.getInstance().removeListener(this);
        AnimationManager.getInstance().removeListener(this);
        MemoryStatusManager.getInstance(context).removeListener(this);
        // Resetting the flag lets the next onMemoryChanged report the main screen again.
        ActionRecorder.set(context, "is_first_show_color_status", false);
        // persist the pending white list changes
        BackgroundExecutors.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                    DebugLog.debug("Thread_detect", "MC onDestroy name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
                }
                // Actions are applied in queue order, so for a package queued more than once the
                // last action decides the outcome.
                while (!whiteListQueue.isEmpty()) {
                    WhiteListAction action = (WhiteListAction) whiteListQueue.dequeue();
                    if (action.action == 0) {
                        whiteListDao.removePackage(action.packageName);
                    }
                    if (action.action == 1) {
                        whiteListDao.addPackage(action.packageName);
                    }
                }
            }
        });
        super.onDestroy();
    }

    private void startMemInfoThread() {
        BackgroundExecutors.runInBackground(memInfoTask);
    }

    /**
     * Fills processes from ProcessKiller, dropping entries under 1024 KB of totalPss and any
     * package that ApplicationUtils flags. Each kept entry adds its MB to totalMemoryMb and,
     * unless white-listed, to freeableMemoryMb. Sizes are truncated per app, so 1536 KB counts as
     * 1 MB. The totals are added to, not reset.
     */
    private void loadMemoryProcesses() {
        whiteList = whiteListDao.getPackages();
        processes = ProcessKiller.getInstance(context).getKillableProcesses(scanLimit);
        Iterator<ProcessKiller.KillableProcess> it = processes.iterator();
        while (it.hasNext()) {
            ProcessKiller.KillableProcess tmp = it.next();
            String packageNameToCheck = tmp.processes.get(0).pkgList[0];
            if (tmp.totalPss < 1024 || ApplicationUtils.isMcafeeApp(packageNameToCheck)) {
                it.remove();
            } else {
                if (!whiteList.contains(packageNameToCheck)) {
                    freeableMemoryMb += tmp.totalPss / 1024;
                }
                totalMemoryMb += tmp.totalPss / 1024;
            }
        }
        DebugLog.debug("mMemorySave", "mMemorySave=" + savedMemory + ";" + "mTotalMemory=" + totalMemoryMb);
        // With entries left, white-listed apps move to the end and itemStates is rebuilt in the
        // new order. With none, itemStates keeps its earlier contents.
        if (processes.size() > 0) {
            moveWhiteListToEnd();
            rebuildWhiteListState();
        }

    }
    /**
     * Keeps the relative order within both groups: [A, W1, B, W2], with W1 and W2 white-listed,
     * becomes [A, B, W1, W2]. The local list shadows the whiteList field, which the loop reads
     * through this.
     */
    private void moveWhiteListToEnd() {
        List<KillableProcess> whiteList=new ArrayList<KillableProcess>();
        for(int i=0;i<processes.size();i++){
            String packageNameToCheck = processes.get(i).processes.get(0).pkgList[0];
            if(this.whiteList.contains(packageNameToCheck)){
                whiteList.add(processes.get(i));
            }
        }
        for(int i=0;i<whiteList.size();i++){
            processes.remove(whiteList.get(i));
        }
        processes.addAll(whiteList);
    }

    /**
     * Slides and fades one row; AnimationSet.setDuration gives both child animations 80 ms. When
     * the animation ends, the process is taken out of processes and itemStates under stateLock.
     * Then the next queued process is handed to the registry, or, with the queue empty, startKill
     * is called once.
     */
    private void animateRemove(final View view, final String name, final int mem) {
        if (view != null) {
            AnimationSet set = new AnimationSet(true);
            set.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Skipped while finishCleanup is rebuilding the lists itself.
                    if (!removing) {
                        synchronized (stateLock) {
                            int position = -1;
                            Iterator<KillableProcess> it = processes.iterator();
                            while (it.hasNext()) {
                                KillableProcess process = it.next();
                                // Every process with this label is removed. position is the index
                                // of the last match, taken before its removal, and only that one
                                // itemStates entry is dropped.
                                if (name.equals(process.label)) {
                                    position = processes.indexOf(process);
                                    it.remove();
                                }
                            }
                            if (position >= 0) {
                                itemStates.remove(position);
                            }
                            ProcessListAdapter.ViewHolder viewHolder = (ProcessListAdapter.ViewHolder) view.getTag();
                            // The holder is flagged through needInflate before the adapter redraws
                            // the remaining rows.
                            viewHolder.needInflate = true;
                            adapter.notifyDataSetChanged();
                            if(!forceStopQueue.isEmpty()) {
                                KillableProcess process = (KillableProcess) forceStopQueue.dequeue();
                                ProcessKillerRegistry.getInstance().setKiller(process);
                            }
                            else {
                                if (!cleanupDone) {
                                    cleanupDone = true;
                                    ProcessKillerRegistry.getInstance().startKill();
                                    if (removing) {
                                        removing = false;
                                    }
                                }
                            }
                        }
                    }
                }
            });
            set.addAnimation(removeAnimation);
            set.addAnimation(fadeAnimation);
            set.setDuration(80L);
            view.startAnimation(set);
        }
    }
    /**
     * Selects every row except white-listed ones, giving one state per process in the same order.
     */
    private void rebuildWhiteListState() {
        itemStates.clear();
        for (int i = 0; i < processes.size(); i++) {
            String packageNameToCheck = processes.get(i).processes.get(0).pkgList[0];
            ItemState state;
            if (!whiteList.contains(packageNameToCheck)) {
                state = new ItemState(1);
            } else {
                state = new ItemState(0);
            }
            itemStates.add(state);
        }
    }

    /**
     * Runs on pause. It compares each row with the white list loaded at scan time and queues only
     * the differences: a cleared row not on the list is queued for adding, and a selected row on
     * the list for removal. It holds the class monitor, as memInfoTask does, so the two never
     * overlap.
     */
    private Runnable whiteListSyncTask = new Runnable() {
        @Override
        public void run() {
            if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                DebugLog.debug("Thread_detect", "mWhiteListOperate name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
            }
            synchronized (MainMcFragment.class) {
                for (int i = 0; i < itemStates.size(); i++) {
                    // processes is indexed by the itemStates position, which relies on both lists
                    // having the same length.
                    String packageName = processes.get(i).processes.get(0).pkgList[0];
                    // unchecked apps are added to the white list, checked ones removed from it
                    if (itemStates.get(i).state == 0 && (!whiteList.contains(packageName))) {
                        whiteListQueue.enqueue(new WhiteListAction(packageName, 1));
                    }
                    if (itemStates.get(i).state == 1 && (whiteList.contains(packageName))) {
                        WhiteListAction action = new WhiteListAction(packageName, 0);
                        whiteListQueue.enqueue(action);
                    }
                }
            }

        }
    };

    /**
     * Loads the process list when accessibility is enabled and the last overlay run was marked
     * cancelled by getResultText, or else when MemoryCacheManager reports its cool-down as over.
     * Otherwise processes keeps whatever it held. Exceptions from the load are swallowed, and
     * message 17 is posted in every case.
     */
    private Runnable memInfoTask=new Runnable() {
        @Override
        public void run() {
            synchronized(MainMcFragment.class){
                DebugLog.debug("Thread_detect", "mGetMemInfoThread thread name= " + Thread.currentThread().getName() + ";id = " + Thread.currentThread().getId());
                BAAccessibilityManager manager=BAAccessibilityManager.getInstance();
                try {
                    if (manager.isAccessibilityEnabled(context) && (AccessibilityStorage.getInstance(context).isMemoryCleanupCancelled())) {
                        loadMemoryProcesses();
                    } else if (MemoryCacheManager.isCoolDownFinished(context)) {
                        loadMemoryProcesses();
                    }
                } catch (Exception e) {
                }
                if (processes == null || processes.size() <= 0){
                    loadAd();
                }

                handler.sendEmptyMessage(17);
            }
        }
    };

    /**
     * Handles clicks on the two circles, which show a hint toast, and on the clean button.
     */
    private class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rpb_memory:
                    Toast tips = Toast.makeText(context, R.string.mc_tips_for_circle, Toast.LENGTH_LONG);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // getY exists from Honeycomb on, and the toast sits at the circle's height
                        // plus twice its top offset: a height of 200 at y 50 gives 300. Older
                        // versions use the height plus 100.
                        tips.setGravity(Gravity.TOP, 0, (int) (v.getHeight() + v.getY() * 2));
                    } else {
                        tips.setGravity(Gravity.TOP, 0, v.getHeight() + 100);
                    }
                    tips.show();
                    break;
                case R.id.btn_mem_clean:
                    BAAccessibilityManager accessibilityManager = BAAccessibilityManager.getInstance();
                    // SHOW_TUTORIAL ends the click here; PERFORM_OPERATION and any other result
                    // continue to the clean.
                    switch (accessibilityManager.resolveTutorialAction(getActivity(), AccessibilityGA.TRIGGERS.MEMORY_MAIN_SCREEN, false)) {
                        case PERFORM_OPERATION:
                            DebugLog.debug("MainMcFragment", "Perform current clean up operation");
                            if (accessibilityManager.isAccessibilityEnabled(context)) {
                            }
                            break;
                        case SHOW_TUTORIAL:
                            DebugLog.debug("MainMcFragment", "is showing tutorial");
                            return;
                        default:
                            break;
                    }
                    if (itemStates.isEmpty()) {
                        DebugLog.debug("MainMcFragment", "List is empty");
                        return;
                    }
                    // Cleared for each new run so that the startKill guard can fire once more.
                    cleanupDone = false;
                    // The flag is shared with background threads. Only one clean run may start
                    // until onKillStart or the accessibility onDone clears it.
                    synchronized (animationLock) {
                        if (animating) {
                            DebugLog.debug("MainMcFragment", "Animation in progress");
                            return;
                        } else {
                            animating = true;
                        }
                    }
                    // The list is disabled so that selections cannot change while the stop run
                    // reads itemStates.
                    listView.setEnabled(false);
                    long lastGetMemTime = System.currentTimeMillis();
                    ActionRecorder.set(context, "last_get_memory_time", lastGetMemTime);
                    lastCleanTime = System.currentTimeMillis();
                    listView.setSelection(0);
                    // All work on the process lists runs off the UI thread from here. UI changes
                    // go back through handler or TaskRunner.
                    BackgroundExecutors.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                                DebugLog.debug("Thread_detect", "btn_mem_clean name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
                            }
                            prepareSelection();
                            loadAd();
                            if(!forceStopQueue.isEmpty()) {
                                cleanMemoryInBackground();
                            }
                            // This check runs after cleanMemoryInBackground returns. The
                            // accessibility path and finishCleanup both clear the queue, and an
                            // empty selection never fills it, so in those cases the list is
                            // re-enabled.
                            if(forceStopQueue.isEmpty()){
                                TaskRunner.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.setEnabled(true);
                                    }
                                });
                            }
                        }
                    });
                    break;
                case R.id.rpb_memory_large:
                    Toast tipsLarge = Toast.makeText(context, R.string.mc_tips_for_circle, Toast.LENGTH_LONG);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        tipsLarge.setGravity(Gravity.TOP, 0, (int) (v.getHeight() + v.getY() * 2));
                    } else {
                        tipsLarge.setGravity(Gravity.TOP, 0, v.getHeight() + 100);
                    }
                    tipsLarge.show();
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void onKillerSet(KillableProcess killer) {
        int position = processes.indexOf(killer);
        Message msg = new Message();
        msg.what = 2;
        Bundle bundle = new Bundle();
        bundle.putInt("index", position);
        bundle.putInt("mem", killer.totalPss / 1024);
        bundle.putString("name", killer.label);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void onPercentage(int percentage) {
        handler.sendEmptyMessage(3);
    }

    @Override
    public void onKillStart() {
        TaskRunner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugLog.debug("thread_test", "onActionFinished UIThreadHandler thread name= " + Thread.currentThread().getName() + ";id = " + Thread.currentThread().getId());
                resetCleanUi();
            }
        });
        BackgroundExecutors.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                    DebugLog.debug("Thread_detect", "onActionFinished BackgroundWorker 1 thread name= " + Thread.currentThread().getName() + ";id = " + Thread.currentThread().getId());
                }
                synchronized (animationLock) {
                    animating = false;
                }
                pendingCount = whiteListQueue.size();
                removedCount = 0;
                handler.sendEmptyMessage(4);
            }
        });
    }

    /**
     * Stops the small circle and cancels row animations, so rows stuck mid-slide are redrawn
     * normally. It also re-enables the button and the list.
     */
    private void resetCleanUi() {
        circleProgress.stop();
        if (listView != null) {
            removeAnimation.cancel();
            fadeAnimation.cancel();
            cleanButton.setEnabled(true);
            listView.setEnabled(true);
            listView.clearAnimation();
            for (int i = 0; i < listView.getChildCount(); i++) {
                listView.getChildAt(i).clearAnimation();
            }
        }
    }


    /**
     * Reports the select changes and the clean once per run. Later calls do nothing until
     * cleanStarted is set again.
     */
    private void sendGa(int colorStatus, String actor) {
        DebugLog.debug("sendGA", "colorstatus=" + colorStatus + ";actor=" + actor + ";mIsBeginCleanAction=" + cleanStarted);
        if (cleanStarted) {
            cleanStarted = false;
            MemoryGaTracker.trackSelectChange(context, 2, checkStates);
            MemoryGaTracker.trackMemoryClean(context, 1, colorStatus, actor);
        }
    }

    @Override
    public void onPause() {
        BackgroundExecutors.submit(whiteListSyncTask);
        super.onPause();
    }

    @Override
    public void onBegin(int type) {
        DebugLog.debug("circle_animation","onZoomOutAnimationStart");
            largeCircleProgress.setEnabled(false);
            listView.setVisibility(View.GONE);
            summaryView.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
            processTipsView.setVisibility(View.GONE);
            largeTipsView.setVisibility(View.GONE);
            deselectTips.setVisibility(View.INVISIBLE);
            largeCircleProgress.setEnabled(false);

    }

    @Override
    public void onFinish(int type) {
         DebugLog.debug("circle_animation","onZoomOutAnimationEnd");
            pendingReport=true;
            largeTipsView.setTextColor(context.getResources().getColor(R.color.blue_text_optimize_complete));
            String text = context.getString(R.string.mc_summery_save_result);
            int lastParamIndex = text.indexOf("%1$s");
            // A space is inserted before the first format token when a non-space precedes it, e.g.
            // abc%1$s becomes abc %1$s. Requiring the index to be above 0 keeps charAt(-1) out of
            // reach when the token leads the string.
            if (lastParamIndex > 0) {
                if (text.charAt(lastParamIndex - 1) != ' ') {
                    text = text.substring(0, lastParamIndex) + " " + text.substring(lastParamIndex, text.length());
                }
            }
            // Besides returning the text, this call lowers memoryPercent and caches it.
            String improveText = buildImprovePercentText();
            DebugLog.debug("landing_page", "Main MC onZoomOutAnimationEnd levle=" + improveText);
            largeTipsView.setText(String.format((text),improveText, MemorySizeFormatter.formatSize(context, selectedMemoryMb)));
            savedMemory = selectedMemoryMb;
            largeTipsView.setVisibility(View.VISIBLE);
            if (totalMemoryMb > 0)
                improvePercent = selectedMemoryMb * 100 / totalMemoryMb;
            if (processes != null && processes.size() > 0) {
                DebugLog.debug("MainMcFragment", "mListApp size " + processes.size());
                totalMemoryMb = totalMemoryMb - selectedMemoryMb;
                if (DebugLog.isLoggable("mAvilMem", 0)) {
                    DebugLog.debug("mAvilMem", "mAvilMem=" + availMemBytes + ";" + "mSaveMemory=" + selectedMemoryMb);
                }
                // Converts MB to bytes: 300 MB adds 314572800.
                availMemBytes += selectedMemoryMb * 1024 * 1024;
                if (DebugLog.isLoggable("mAvilMem", 0)) {
                    DebugLog.debug("mAvilMem", "mSaveMemory=" + selectedMemoryMb * 1024 * 1024 + ";" + "mAvilMem=" + availMemBytes);
                }
                MemoryCacheManager.setMemoryAvailInCache(context,availMemBytes);
                // Reset so that later summary and selection math starts with nothing selected.
                selectedMemoryMb = 0;
                freeableMemoryMb=0;
                Message msg = new Message();
                msg.arg1 = type;
                msg.what = 8;
                handler.sendMessageDelayed(msg, 2000);

            } else {
                handler.sendEmptyMessageDelayed(18, 2000);
            }
    }

    /**
     * Computes the freed share of device memory as a whole percent, raised to at least 1. For
     * example, 300 MB freeable on 3072 MB gives 9. memoryPercent then drops by that share (70
     * becomes 61) and is cached.
     */
    private String buildImprovePercentText() {
        if (DebugLog.isLoggable("getImprovePercentage", 0))
            DebugLog.debug("getImprovePercentage", "mTotalMem=" + totalMemBytes + ";" + "mTotalFreeByte=" + freeableMemoryMb);
        int percent = (totalMemBytes > 0) ? (int) (freeableMemoryMb * 100 / (totalMemBytes / 1024 / 1024)) : 0;
        if (DebugLog.isLoggable("getImprovePercentage", 0))
            DebugLog.debug("getImprovePercentage", "Process percentage=" + percent);
        String percentText = "";
        if (percent < 1)
            percent = 1;
        percentText = String.format(context.getString(R.string.text_with_percentage_or), percent);
        // Each call lowers memoryPercent again; onFinish, getCountText and getResultText all call
        // this method.
        memoryPercent=memoryPercent-percent;
        DebugLog.debug("getImprovePercentage", "mMemoryPercent percentage=" + memoryPercent);
        DebugLog.debug("landing_page", "MainMc update");
        MemoryCacheManager.updateMemoryInCache(context,memoryPercent);
        return percentText;
    }

    /**
     * Copies the event's values into extras for ReportsActivity. The report starts only while the
     * fragment is attached, but the host activity is finished whenever it exists, so the screen
     * closes either way.
     */
    private void openReport(BatteryReportEvent rptEvent) {
        DebugLog.debug("MainMcFragment", "battery value=" + rptEvent.getBatteryValue() + ";" + "memory value=" + rptEvent.getMemoryValue() + ";" + "storage value=" + rptEvent.getStorageValue());
        Intent intent = new Intent(context.getApplicationContext(), ReportsActivity.class);
        intent.putExtra("report_type", rptEvent.getReportType());
        intent.putExtra("extra_report_type_battery_value", rptEvent.getBatteryValue());
        intent.putExtra("extra_report_type_empty", rptEvent.isEmpty());
        intent.putExtra("extra_report_type_memory_value", rptEvent.getMemoryValue());
        intent.putExtra("extra_report_type_storage_value", rptEvent.getStorageValue());
        if (getActivity() != null) {
            if (isAdded())
                getActivity().startActivity(intent);
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void loadAd() {
        DebugLog.debug("loadAd", "loadAd");
    }

    @Override
    public void onReset(int type) {
        DebugLog.debug("circle_animation", "onZoomInAnimationEnd");
        largeCircleProgress.setEnabled(true);
        Message msg = new Message();
        msg.what = 5;
        msg.arg1 = type;
        handler.sendMessage(msg);
    }

    @Override
    public void onProgress(int type) {
        DebugLog.debug("circle_animation","onZoomInAnimationStart");
            largeTipsView.setVisibility(View.INVISIBLE);
            processTipsView.setVisibility(View.INVISIBLE);
            deselectTips.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onMemoryChanged(final int level, long avilMem, long totalMem) {
        DebugLog.debug("landing_page", "onMemoryDataUpdate level=" + level);
        memoryPercent = MemoryCacheManager.getUsedMemoryPercent(context);
        if(memoryPercent==0){
            memoryPercent=level;
        }
        long availMemoryInCache = MemoryCacheManager.getMemoryAvailInCache(context);
        if (availMemoryInCache > 0) {
            availMemBytes = availMemoryInCache;
        } else {
            availMemBytes = avilMem;
        }

        if (DebugLog.isLoggable("mAvilMem", 0)) {
            DebugLog.debug("mAvilMem", "avilMem=" + avilMem + ";" + "availMemoryInCache=" + availMemoryInCache);
        }
        totalMemBytes = totalMem;
        if (DebugLog.isLoggable("mAvilMem", 0)) {
            DebugLog.debug("mAvilMem", "mTotalMem=" + totalMemBytes);
        }

        // Once alertState reaches 3, later memory updates leave it unchanged.
        if (alertState != 3)
            alertState = DeviceStatusManager.getInstance(context).getBatteryLevel(level);
        TaskRunner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugLog.debug("thread_test", "onMemoryDataUpdate thread name= " + Thread.currentThread().getName() + ";id = " + Thread.currentThread().getId());

                int statusLevel = DeviceStatusManager.getInstance(context).getBatteryLevel(level);
                int color = DeviceStatusManager.getInstance(context).getStatusColor(statusLevel, 11);
                largeCircleProgress.setImageRes(R.drawable.block_memory);
                circleProgress.setCricleProgressColor(context.getResources().getColor(color));
                largeCircleProgress.setCricleProgressColor(context.getResources().getColor(color));
                circleProgress.setProgress(memoryPercent);
                largeCircleProgress.setProgress(memoryPercent);
            }
        });
        if (!ActionRecorder.get(context, "is_first_show_color_status")) {
            boolean isFromNotification = false;
            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = activity.getIntent();
                if (intent != null) {
                    isFromNotification = intent.getBooleanExtra("extra_notification", false);
                }
            }
            if (isFromNotification) {
                GAReports.reportScreenWithState(context, GAReports.KeysScreen.memory_mainScreen_from_notification, MenuTrackingHelper.getAlertStateText(context,DeviceStatusManager.getInstance(context).getBatteryLevel(level)));
            } else {
                GAReports.reportScreenWithState(context, GAReports.KeysScreen.memory_mainScreen, MenuTrackingHelper.getAlertStateText(context,DeviceStatusManager.getInstance(context).getBatteryLevel(level)));
            }
            ActionRecorder.set(context, "is_first_show_color_status", true);
        }
    }

    /**
     * Packages whose checkbox the user changed, each mapped to the value set by the first change.
     * A second change removes the entry, so an entry means an odd number of toggles. sendGa sends
     * the map.
     */
    private Map<String, Boolean> checkStates=new HashMap<String, Boolean>();
    private void toggleCheckState(String pkg, CheckBox cb) {
        if(checkStates.containsKey(pkg)){
            checkStates.remove(pkg);
        }
        else{
            checkStates.put(pkg, cb.isChecked());
        }
    }

    @Override
    public String getCountText() {
        try {
            AccessibilityStorage.getInstance(context).setMemoryCleanupCancelled(false);
        } catch (Exception e) {

        }
        StringBuilder builder=new StringBuilder();
        builder.append(String.format(context.getString(R.string.stopped_apps_count),closedAppCount));
        builder.append("\n");
        builder.append(context.getString(R.string.memory_cleanup_msg));
        DebugLog.debug("MainMcFragment","ForceStop getSuccessMessage "+builder.toString());
        buildImprovePercentText();
        onScreenDestroyed();
        return builder.toString();
    }

    @Override
    public String getResultText() {
        try {
            AccessibilityStorage.getInstance(context).setMemoryCleanupCancelled(true);
        } catch (Exception e) {

        }
        StringBuilder builder=new StringBuilder();
        String text = context.getString(R.string.mc_summery_save_result);
        int lastParamIndex = text.indexOf("%1$s");
        if (lastParamIndex > 0) {
            if (text.charAt(lastParamIndex - 1) != ' ') {
                text = text.substring(0, lastParamIndex) + " " + text.substring(lastParamIndex, text.length());
            }
        }
        builder.append(String.format(text, buildImprovePercentText(), MemorySizeFormatter.formatSize(context, selectedMemoryMb)));
        DebugLog.debug("MainMcFragment","ForceStop getFailurMessage "+builder.toString());
        onScreenDestroyed();
        return builder.toString();
    }

    @Override
    public int getResultIcon() {
        return R.drawable.block_memory_s04;
    }

    @Override
    public void onPackageClosed(String packageName) {
        DebugLog.debug("MainMcFragment","ForceStop pkgClosed "+packageName);
        if(selectedApps.containsKey(packageName)){
            KillableProcess process=selectedApps.get(packageName);
            if(processes.contains(selectedApps.get(packageName))) {
                DebugLog.debug("MainMcFragment","ForceStop app removed from list");
                if (DebugLog.isLoggable("MainMcFragment", 0))
                    DebugLog.debug("MainMcFragment", "updateView mTotalFreeByte=" + freeableMemoryMb + ";mRemoveMap.get(pkgName).mem="+selectedApps.get(packageName).totalPss);
                processes.remove(selectedApps.get(packageName));
            }
            closedAppCount++;
            closedMemoryMb=(selectedApps.get(packageName).totalPss+closedMemoryMb)/1024;
            DebugLog.debug("MainMcFragment","ForceStop memoryCount "+closedMemoryMb);
        }
    }


    /**
     * Reset when the overlay appears and read by the count texts and hasPendingItems.
     */
    int closedAppCount=0;
    int closedMemoryMb=0;
    @Override
    public void onOverlayShown() {
        closedMemoryMb=0;
        closedAppCount=0;
        DebugLog.debug("MainMcFragment","ForceStop mRemoveMap size "+selectedApps.size());
    }

    /**
     * Subtracts the still-selected MB from freeableMemoryMb, adds what remains to the cached
     * available bytes, and sets freeableMemoryMb to the still-selected MB. For example, with
     * freeableMemoryMb 500 and selectedTotalKb 102400, 400 MB is cached as extra available and 100
     * is left. startKill then leads to onKillStart.
     */
    private void onScreenDestroyed() {
        int freeFreeableMemoryMb = freeableMemoryMb;
        DebugLog.debug("MainMcFragment","OnScreen Destroyed");
        freeableMemoryMb = freeableMemoryMb - selectedTotalKb / 1024;
        if (totalMemoryMb > 0)
            improvePercent = freeableMemoryMb * 100 / totalMemoryMb;
        MemoryCacheManager.setMemoryAvailInCache(context, availMemBytes + (freeableMemoryMb * 1024 * 1024));
        freeableMemoryMb = selectedTotalKb / 1024;
        ProcessKillerRegistry.getInstance().startKill();
        actor = "Accessibility";
        if (cleanStarted) {
            sendGa(DeviceStatusManager.getInstance(context).getBatteryLevel(memoryPercent), "Accessibility");
        }
    }

    @Override
    public void onOverlayRemoved() {

    }

    @Override
    public String getCountMessage(){
        StringBuilder builder=new StringBuilder();
        builder.append(String.format(context.getString(R.string.stopped_apps_count), closedAppCount));
        DebugLog.debug("MainMcFragment","ForceStop getAppClosedCount "+builder.toString());
        return builder.toString();
    }

    @Override
    public boolean hasPendingItems() {
        int pending=selectedApps.size()-closedAppCount;
        DebugLog.debug("MainMcFragment","ForceStop isAllAppClosed "+pending);
        if(pending<=0){
            return true;
        }
        return false;
    }

    @Override
    public void onConfirm(Boolean confirmed, int position, View view) {
        if(confirmed){
            if(view!=null){
                updateWhiteListState((RelativeLayout) view, position);
                toggleCheckState(adapter.getProcessAt(position).processes.get(0).pkgList[0], (CheckBox) ((RelativeLayout) view).getChildAt(3));
            }
        }
    }

    @Override
    public void onCancel() {
        forceStopCancelled= true;
    }

    /**
     * Set only by onCancel and not cleared anywhere in this class.
     */
    boolean forceStopCancelled=false;

    @Override
    public boolean isFinished() {
        return forceStopCancelled;
    }

    @Override
    public String getTitle() {
        return "Memory";
    }

    // action 0 removes the package from the white list, 1 adds it
    class WhiteListAction {
        /**
         * Package to add to or remove from the white list.
         */
        String packageName;
        /**
         * onDestroy acts only on 0 and 1.
         */
        int action;

        public WhiteListAction(String packageName, int action) {
            this.packageName = packageName;
            this.action = action;
        }
    }

    // state 1 means the item is selected for cleaning
    public class ItemState {
        /**
         * whiteListSyncTask treats 0 as a candidate for adding to the white list.
         */
        int state;

        public ItemState(int state) {
            this.state = state;
        }
    }
}
