/*
 * Shows apps ranked by battery drain in a check-box list, lets the user pick which ones to stop,
 * and stops them one at a time while animating each row out. Loading and the stop pass run on
 * plain threads, and their results reach the screen through the Handler's numbered messages: 1
 * shows a fresh list, 3 starts a stop run, 2 removes one row, and 4 ends the run with a toast.
 * Rows and check states are parallel lists matched by index; the animation end handler and the
 * whitelist task touch them under a shared lock. Unchecked rows stand for whitelisted packages.
 * Whitelist changes are queued on pause and written to the store by a task submitted in onDestroy.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.adapter.AppListAdapter;
import com.zenrivio.batteryadvisor.adapter.AppListAdapter.ViewHolder;
import com.zenrivio.batteryadvisor.ga.GAReports;
import com.zenrivio.batteryadvisor.rank.AppPowerUsage;
import com.zenrivio.batteryadvisor.rank.BatteryHogRanker;
import com.zenrivio.batteryadvisor.rank.BatteryInfo;
import com.zenrivio.batteryadvisor.rank.DrainInfoSource;
import com.zenrivio.batteryadvisor.rank.utils.ApplicationUtils;
import com.zenrivio.batteryadvisor.service.FloatWinService;
import com.zenrivio.batteryadvisor.toast.SimpleToast;
import com.zenrivio.batteryadvisor.utils.DurationFormatter;
import com.zenrivio.batteryadvisor.utils.ObjectQueue;
import com.zenrivio.batteryadvisor.view.FloatWindowManager;
import com.zenrivio.batteryoptimizer.event.AppEventHub;
import com.zenrivio.batteryoptimizer.event.HogAppDataManager;
import com.zenrivio.batteryoptimizer.whitelist.WhiteListDao;
import com.zenrivio.apptime.extend.AppUtils;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.res.battery.advisor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VerticalRankFragment2 extends FeatureFragment
{
    /**
     * Rows in rank order; each index lines up with checkStates, so a removal from one must be
     * matched in the other.
     */
    private List<AppPowerUsage> appList;
    private Context context;
    private ListView listView;
    private AppListAdapter appAdapter;
    private DrainInfoSource rankManager;
    private TextView hintText;
    private ImageView hintImage;
    private BatteryInfo batteryInfo;
    private Button stopButton;
    private TranslateAnimation removeAnimation;
    /**
     * AppPowerUsage entries picked for stopping; the stop button takes the first and removeNextApp
     * takes each one after it.
     */
    private ObjectQueue removeQueue;
    /**
     * Pending whitelist add and remove operations, filled by the stop button and the pause task
     * and drained into WhiteListDao in onDestroy.
     */
    private ObjectQueue operateQueue;
    /**
     * Null until loadApps fills it from WhiteListDao; buildCheckStates and the pause task call
     * contains on it, so it must be loaded before check states exist.
     */
    private List<String> whiteList = null;
    private List<CheckState> checkStates;
    private WhiteListDao whiteListManager;
    private Set<String> selectedPackages;
    /**
     * Fades a row from fully opaque to transparent; it is combined with removeAnimation in one
     * set.
     */
    private Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
    /**
     * Sum of the getUid values of the apps picked in the current stop run; when above zero it is
     * formatted as minutes in the closing toast.
     */
    private int extendTime = 0;
    /**
     * Display names of the picked apps, each followed by a space, shown in the closing toast.
     */
    private StringBuffer appNames;

    /**
     * Compares each row's check state with the loaded whitelist and queues only the differences,
     * so untouched rows cause no store writes. Example: with whitelist "b", row "a" at state 0 and
     * row "b" at state 1 give ADD for "a" and REMOVE for "b".
     */
    private Runnable whiteListRunnable = new Runnable() {

        @Override
        public void run() {
            if(DebugLog.isLoggable("Thread_detect", Log.DEBUG)){
                DebugLog.debug("Thread_detect","mWhiteListOperate  name=" + Thread.currentThread().getName() + ";id=" +Thread.currentThread().getId());
            }
            synchronized (lock) {
                // A pause that comes before loadApps has built the states finds nothing to
                // compare.
                if (checkStates == null) {
                    return;
                }
                for (int i = 0; i < checkStates.size(); i++) {
                    // Rows and states are walked by the same index inside the lock, so a row
                    // removal can't shift them mid-loop.
                    String name = appList.get(i).getPackageName();
                    if (checkStates.get(i).state == 0 && !whiteList.contains(name)) {
                        operateQueue.enqueue(new ListOperation(name,
                                ListOperation.ACTION_ADD));
                    }
                    if (checkStates.get(i).state == 1 && whiteList.contains(name)) {
                        operateQueue.enqueue(new ListOperation(name,
                                ListOperation.ACTION_REMOVE));
                    }
                }
            }
        };
    };

    /**
     * Starts whitelisted packages unchecked (state 0) and all others checked (state 1), one entry
     * per row in the same order. Example: rows "a" and "b" with whitelist "b" give states 1, 0.
     * The list is always replaced, and it stays empty when there are no rows.
     */
    private void buildCheckStates()
    {
        checkStates = Collections.synchronizedList(new ArrayList<CheckState>());
        if (null != appList && !appList.isEmpty())
        {
            for (int i = 0; i < appList.size(); i++)
            {
                CheckState cs;
                if (whiteList.contains(appList.get(i).getPackageName())){
                    cs = new CheckState(0);
                } else{
                    cs = new CheckState(1);
                }
                checkStates.add(cs);
            }
        }
    }

    /**
     * Sum of getUid over the loaded rows; it picks the blue or the gray hint and is passed to
     * updateExtension.
     */
    private int totalSaving = 0;

    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                // With rows, the hint depends on whether totalSaving is above zero and the button
                // is enabled; with none, the extension is reset to zero. The adapter is set again
                // in both cases, so the list always shows the latest rows.
                case 1:
                    if (appList.size() > 0)
                    {
                        // show hint text and image
                        if (totalSaving <= 0)
                        {
                            hintImage.setImageResource(R.drawable.hint_image_gray);
                            hintText.setText(R.string.rank_sort_tips6);
                        } else
                        {
                            hintImage.setImageResource(R.drawable.hint_image_blue);
                            hintText.setText(R.string.rank_sort_tips3);
                        }
                        stopButton.setEnabled(true);
                    }else{

                        HogAppDataManager.getInstance().updateExtension(0,0);
                    }
                    appAdapter.setData(appList, checkStates);
                    listView.setAdapter(appAdapter);
                    break;
                case 2:
                    Bundle bundle = msg.getData();
                    String name = bundle.getString("app_name");
                    String pkgname = bundle
                            .getString("app_packagename");
                    View view = null;
                    // Only rows currently attached to the ListView are searched, and they are
                    // matched by their shown name, so of two apps with the same label the first
                    // visible row is taken.
                    for (int i = 0; i < listView
                            .getChildCount(); i++)
                    {
                        if (((AppListAdapter.ViewHolder) listView
                                .getChildAt(i).getTag()).nameText
                                .getText().toString()
                                .equals(name))
                        {
                            view = listView.getChildAt(i);
                            break;
                        }
                    }

                    if (view != null)
                    {
                        removeItemWithAnimation(view, name, pkgname);
                    } else if (listView.getLastVisiblePosition() >= listView.getCount() - 1)
                    {
                        // The list is at the bottom and the row is not shown, so this app is
                        // skipped and the run moves on.
                        removeNextApp();
                    } else
                    {
                        // If the row is not on screen, the list scrolls down by one height plus 20
                        // px and the same bundle is retried 500 ms later. This repeats until the
                        // row becomes visible or the list reaches the bottom.
                        listView.smoothScrollBy(
                                listView.getHeight() + 20, 200);
                        Message delayMsg = new Message();
                        delayMsg.what = 2;
                        delayMsg.setData(bundle);
                        handler.sendMessageDelayed(
                                delayMsg, 500);
                    }

                    break;
                // Marks a run as active so the scroll listener keeps the button off, jumps to the
                // top so the row search in case 2 starts at the first row and only ever scrolls
                // down, then forwards the same bundle as message 2.
                case 3:
                    HogAppDataManager.getInstance().notifyTime(2);
                    removing = true;
                    stopButton.setEnabled(false);
                    listView.setSelection(0);
                    Message delayMsg = new Message();
                    delayMsg.setData(msg.getData());
                    delayMsg.what = 2;
                    handler.sendMessage(delayMsg);
                    break;
                // Ends the run and toasts the picked names, with the summed time or with the
                // variant that has no time. It then resets the extension when no rows are left, or
                // re-enables the button otherwise.
                case 4:
                    removing = false;
                    String text;
                    if (extendTime > 0)
                    {
                        text = String.format(getResources().getString(R.string.popup_toast_extend_time), appNames, DurationFormatter.formatMinutes(extendTime));
                    } else
                    {
                        text = String.format(getResources().getString(R.string.popup_toast_extend_time1), appNames);
                    }
                    SimpleToast.makeToast(context,
                            text,
                            0).show();
                    if (appList.size() <= 0)
                    {
                        HogAppDataManager.getInstance().updateExtension(0,0);
                    }else{
                        stopButton.setEnabled(true);
                        HogAppDataManager.getInstance().notifyTime(1);
                    }
                    GAReports.reportHogAppsSelection(context, 2, checkedApps, "System Permissions");
                    checkedApps.clear();
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Packages the user toggled, mapped to their new checked state; a second toggle removes the
     * entry, so only net changes reach the reports.
     */
    private Map<String, Boolean> checkedApps = new HashMap<String, Boolean>();
    /**
     * Guards appList and checkStates so the whitelist task and a row removal don't work on them at
     * the same time.
     */
    private Object lock = new Object();
    /**
     * Read when a row's animation ends; while it is true the run halts there without touching the
     * lists, because removeNextApp is not called.
     */
    private boolean pendingStop = false;
    /**
     * True from case 3 until case 4; it keeps the scroll listener from re-enabling the button
     * during a run.
     */
    private boolean removing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vertical_rank2, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        // Queues the whitelist differences on a background thread; the store itself is written
        // only by the task submitted in onDestroy.
        BackgroundExecutors.submit(whiteListRunnable);
        super.onPause();
    }

    @Override
    public void onViewCreated(View containerView, Bundle savedInstanceState) {
        super.onViewCreated(containerView, savedInstanceState);
        context = getActivity().getApplicationContext();
        rankManager = new BatteryHogRanker();
        removeQueue = new ObjectQueue();
        operateQueue = new ObjectQueue();
        whiteListManager = new WhiteListDao(context);
        selectedPackages = new HashSet<String>();
        listView = (ListView) containerView.findViewById(R.id.listview2);
        appAdapter = new AppListAdapter(context);
        listView.setAdapter(appAdapter);
        batteryInfo = new BatteryInfo(context);
        batteryInfo.setMinPercent(1.0);
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The row layout's third child is taken as its CheckBox; a different row layout
                // would break this cast.
                CheckBox checkBox = (CheckBox) (((RelativeLayout) view)
                        .getChildAt(2));
                if(checkedApps.containsKey(appList.get(position).getPackageName())){
                    checkedApps.remove(appList.get(position).getPackageName());
                }else{
                    checkedApps.put(appList.get(position).getPackageName(), !checkBox.isChecked());
                }
                // The box is read before it is flipped: a checked box becomes unchecked with state
                // 0, meaning keep, and an unchecked box becomes checked with state 1, meaning
                // stop.
                if (checkBox.isChecked()) {
                    checkStates.get(position).state = 0;
                    checkBox.setChecked(false);
                } else {
                    checkStates.get(position).state = 1;
                    checkBox.setChecked(true);
                }

            }
        });

        listView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    stopButton.setEnabled(false);
                    break;
                case OnScrollListener.SCROLL_STATE_IDLE:
                    if (!removing) {
                        stopButton.setEnabled(true);
                    }
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });

        stopButton = (Button) containerView.findViewById(R.id.btn_stop_apps);
        stopButton.setEnabled(false); // disabled until the list is loaded
        stopButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The stop pass runs on a new thread and reads appList and checkStates by the same
                // index without the lock, so both must still have the same length at this point.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        GAReports.reportHogAppsSelection(context, 2, checkedApps, "System Permissions");
                        GAReports.reportHogApps(context, 3, "System Permissions");
                        GAReports.reportHogAppsSelection(context, 4, checkedApps, "System Permissions");
                        checkedApps.clear();
                        // Totals are reset on each press so the closing toast covers only this
                        // run.
                        extendTime = 0;
                        appNames = new StringBuffer();
                        DebugLog.debug("tracer_crash","mListCheckstatus size=" + checkStates.size() + ";mList size=" + appList.size());
                        for (int i = 0; i < checkStates.size(); i++)
                        {
                            DebugLog.debug("tracer_crash","i=" + i);
                            // Each checked row is queued for removal, queued to leave the
                            // whitelist, and its getUid value and name are added to the run
                            // totals.
                            if (checkStates.get(i).state == 1) // CHECK ON
                            {
                                removeQueue.enqueue(appList.get(i));
                                operateQueue.enqueue(new ListOperation(appList.get(i).getPackageName(), ListOperation.ACTION_REMOVE));
                                selectedPackages.add(appList.get(i).getPackageName());
                                extendTime += appList.get(i).getUid();
                                appNames.append(ApplicationUtils.getAppName(context, appList.get(i).getPackageName())).append(" ");
                            }
                        }

                        // Only the first app is dequeued here; each later one is dequeued by
                        // removeNextApp after the previous row's animation ends, so apps are
                        // stopped strictly one after another.
                        if (null != removeQueue && !removeQueue.isEmpty())
                        {
                            Message msg = new Message();
                            msg.what = 3;
                            Bundle bundle = new Bundle();
                            AppPowerUsage app = (AppPowerUsage) removeQueue
                                    .dequeue();
                            bundle.putCharSequence(
                                    "app_name",
                                    ApplicationUtils.getAppName(context,
                                            app.getPackageName()));
                            bundle.putCharSequence("app_packagename",
                                    app.getPackageName());
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    }
                }).start();

            }
        });

        hintImage = (ImageView) containerView.findViewById(R.id.iv_hint_image2);
        hintText = (TextView) containerView.findViewById(R.id.tv_hint_text2);
        removeAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(
                context, R.anim.anim_vertical_item_remove);
    }

    /**
     * Fetches the ranking and the whitelist on a new thread, builds check states and posts message
     * 1 for the UI. The work runs when there is no activity or when it is not finishing. Any
     * exception is logged and no message is sent, so the previous rows stay on screen.
     */
    private void loadApps()
    {
        new Thread(){
            public void run() {
                try {
                    if(getActivity() == null || !getActivity().isFinishing()){
                        appList = rankManager.getDrainInfos(context);
                        whiteList = new ArrayList<String>();
                        whiteList = whiteListManager.getPackages();
                        if(appList != null && !appList.isEmpty()){
                            totalSaving = 0;
                            // Example: rows with getUid values 30 and 15 give totalSaving 45,
                            // which is reported with a count of 2.
                            for (AppPowerUsage app : appList) {
                                totalSaving += app.getUid();
                            }
                            buildCheckStates();

                            HogAppDataManager.getInstance().updateExtension(totalSaving,appList.size());
                            handler.sendEmptyMessage(1);
                        }else{
                            // An empty or null result still replaces the rows on screen; message 1
                            // resets the extension to zero.
                            appList = new ArrayList<AppPowerUsage>();
                            buildCheckStates();
                            handler.sendEmptyMessage(1);
                        }
                    }
                } catch (Exception e) {
                    DebugLog.debugThrowable("VerticalRankFragment", "getBatteryStats", e);
                }

            };
        }.start();

    }

    /**
     * Either posts the next queued app as message 2 or, once the queue is empty, posts message 4
     * to close the run and clears pendingStop.
     */
    private void removeNextApp() {
        if (!removeQueue.isEmpty()) {
            Message msg = new Message();
            msg.what = 2;
            Bundle bundle = new Bundle();
            AppPowerUsage app = (AppPowerUsage) removeQueue.dequeue();
            bundle.putCharSequence(
                    "app_name",
                    ApplicationUtils.getAppName(context,
                            app.getPackageName()));
            bundle.putCharSequence("app_packagename", app.getPackageName());
            msg.setData(bundle);
            handler.sendMessage(msg);
        } else {
            handler.sendEmptyMessage(4);
            if (pendingStop) {
                pendingStop = false;
            }
        }
    }

    /**
     * Slides and fades the row over 80 ms, and only when the animation ends does it stop the app
     * and remove it from the data, so the next row search sees the updated list. With a null view
     * nothing happens and the chain ends; case 2 only calls it with a found view.
     */
    private void removeItemWithAnimation(final View view, final String name,
            final String pkgname) {
        if (null != view) {
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (pendingStop) {
                        return;
                    }
                    synchronized (lock) {

                        // The matching row's index is taken before it is removed from appList, and
                        // the same index is then removed from checkStates so the two lists stay
                        // aligned; if no row matches, checkStates is left alone.
                        int index = -1;
                        // An explicit iterator is used so the match can be removed during the
                        // walk; removing inside a for-each loop would throw
                        // ConcurrentModificationException.
                        for (Iterator<AppPowerUsage> it = appList.iterator(); it.hasNext();) {
                            AppPowerUsage app = it.next();
                            if (pkgname.equals(app.getPackageName())) {
                                index = appList.indexOf(app);
                                stopApp(app);
                                it.remove();
                            }
                        }
                        if (index >= 0) {
                            checkStates.remove(index);
                        }

                        // The holder is flagged as removed before notifyDataSetChanged redraws the
                        // rows.
                        ViewHolder vh = (ViewHolder) view.getTag();
                        vh.removed = true;
                        appAdapter.notifyDataSetChanged();
                        // Chaining to the next app from inside the animation callback is what
                        // drives the run forward.
                        removeNextApp();
                    }

                }
            });
            animationSet.addAnimation(removeAnimation);
            animationSet.addAnimation(alphaAnimation);
            animationSet.setDuration(80);
            view.startAnimation(animationSet);
        }
    }

    /**
     * Force-stops the package, then publishes its name and getUid value to AppEventHub only when
     * that value is above zero, even if the stop threw.
     */
    private void stopApp(AppPowerUsage app) {
        try
        {
            AppUtils.forceStop(context, app.getPackageName());
        } catch (Exception e)
        { // a failed stop is ignored

        }
        if (app.getUid() > 0) {
            AppEventHub.getInstance().publish(app.getPackageName(), app.getUid());
        }
    }

    /**
     * Reloads the list on every resume, and closes the floating window and its service while this
     * screen is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (FloatWindowManager.isShowing()){
            FloatWindowManager.dismiss(context.getApplicationContext());
        }
        loadApps();
        getActivity().getApplicationContext().stopService(new Intent(getActivity().getApplicationContext(), FloatWinService.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drains every queued whitelist operation into WhiteListDao in queue order, so when a
        // package has several operations the last one decides its state.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                if(DebugLog.isLoggable("Thread_detect", Log.DEBUG)){
                    DebugLog.debug("Thread_detect","VerticalRankFragment2  name=" + Thread.currentThread().getName() + ";id=" +Thread.currentThread().getId());
                }

                while (!operateQueue.isEmpty()) {
                    ListOperation lo = (ListOperation) operateQueue.dequeue();
                    if (lo.action == ListOperation.ACTION_REMOVE) {
                        whiteListManager.removePackage(lo.packageName);
                    }
                    if (lo.action == ListOperation.ACTION_ADD) {
                        whiteListManager.addPackage(lo.packageName);
                    }
                }
            }
        };
        BackgroundExecutors.submit(r);
    }

    /**
     * Mutable per-row flag: 0 means unchecked (whitelisted, kept) and 1 means checked (stopped
     * when the button is pressed).
     */
    public class CheckState {
        public CheckState(int state)
        {
            this.state = state;
        }
        public int state;
    }

    /**
     * One queued whitelist change for a package; action is ACTION_ADD or ACTION_REMOVE.
     */
    class ListOperation
    {
        public ListOperation(String name, int action)
        {
            this.packageName = name;
            this.action = action;
        }

        String packageName;
        int action;
        public static final int ACTION_REMOVE = 0;
        public static final int ACTION_ADD = 1;
    }



}
