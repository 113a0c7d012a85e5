package com.zenrivio.monitor;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.concurrent.ItemCollection;
import com.zenrivio.concurrent.MeasurableHandler;
import com.zenrivio.concurrent.SortedItemList;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.monitor.AppMonitorPolicy.MonitorPolicy;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tracks which app is in the foreground on a single worker thread and notifies listeners in
 * priority order; the detection method depends on the policy reported by AppMonitorPolicy.
 */
public final class TopAppMonitor implements Handler.Callback, SystemAccessibilityService.ServiceListener, OomAdjObserver.AdjListener, ScreenStateMonitor.ScreenListener {
    private static volatile TopAppMonitor instance;
    
    private final HandlerThread workerThread;
    private final Handler handler;
    private final TopAppInfo topInfo = new TopAppInfo();
    
    private final SortedItemList<ListenerEntry> listeners = new SortedItemList<ListenerEntry>(4);
    private final ItemCollection<TopAppMonitor.PolicyListener> policyListeners = new UniqueItemList<PolicyListener>(4);
    
    
    // Used to hold the watched processes
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, ProcessEntry> processEntries = new HashMap<Integer, ProcessEntry>();
    /**
     * Bumped on every running-tasks scan; process entries not stamped with the current value are
     * stopped and dropped at the end of that scan.
     */
    private int generation = 0; // helps prevent stale entry observation
    
    /**
     * Doubles as the monitor for cross-thread state and as the reusable result object of
     * updateFromRunningTasks, so that result is shared, not a fresh copy.
     */
    private final TopAppInfo lock = new TopAppInfo();
    private boolean enabled;
    private long delay = 0;
    
    private Context context;
    private String packageName;
    
    private String lastPackage = "";
    private String lastClass = "";
    
    private final static long baseDelay;
    private final static long maxDelay;
    
    /**
     * Cached process watchers are restarted after this many milliseconds without a refresh: 4000
     * below SDK 13, otherwise 60000.
     */
    private final static long cacheTimeout = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 ? 4:60)*1000 ;
    
    private final String inputMethodPackage = "com.google.android.inputmethod.latin";
    
    private boolean needsFirstPackage = false;
    
    private TopAppMonitor(final Context context) {
        this.context = context.getApplicationContext();
        packageName = this.context.getPackageName();
        workerThread = new HandlerThread("appMonitor.worker");
        workerThread.setDaemon(true);
        workerThread.start();
        handler = new MeasurableHandler(workerThread.getLooper(), this);
        
        synchronized(lock) {
            // The screen monitor's return value becomes the initial enabled state, so checks run
            // only if it reports enabled.
            enabled = ScreenStateMonitor.getInstance(this.context).addListener(this);
        }
        SystemAccessibilityService.addListener(this);
    }
    
    public static TopAppMonitor getInstance(final Context context) {
        if(instance == null) {
            synchronized(TopAppMonitor.class) {
                if(instance == null) {
                    instance = new TopAppMonitor(context);
                }
            }
        }
        return instance;
    }
    
    public TopAppInfo addListener(final TopAppListener listener, final int priority) {
        // Priority is negated so that higher caller priorities sort first in the ascending list; a
        // listener added at priority 10 is stored as -10 and runs before one stored at -5.
        if(1 == listeners.add(new ListenerEntry(listener, -priority))) {
            // this is the first listener. schedule a check
            scheduleCheck(0);
        }
        
        // Returns a snapshot taken under the lock, so later changes to the live top info do not
        // show through to the caller.
        final TopAppInfo info = new TopAppInfo();
        synchronized(lock) {
            info.packageName = topInfo.packageName;
            info.task = topInfo.task;
            info.policy = topInfo.policy;
        }
        return info;
    }
    
    public void removeListener(final TopAppListener listener) {
        // Equality ignores priority, so 0 is only a placeholder for the lookup; the check then
        // switches to the no-listener reset path.
        if(0 == listeners.remove(new ListenerEntry(listener, 0))) {
            // removed the last listener. schedule a check.
            scheduleCheck(0);
        }
    }
    
    /**
     * All scheduled checks use message code 0, so clearing them here merges bursts of triggers
     * into one pass.
     */
    @Override
    public boolean handleMessage(final Message msg) {
        // discard pending requests any way
        handler.removeMessages(0);
        
        final boolean hasListeners;
        synchronized(lock) {
            hasListeners = enabled && listeners.size() != 0;
        }
        
        if(hasListeners) {
            boolean topChanged = false;
            boolean policyChanged = false;
            
            try {
                final TopAppInfo updatedTop = resolveTopInfo();
                synchronized(lock) {
                    topChanged = hasTopChanged(topInfo, updatedTop);
                    // A change from no policy to some policy is not reported; only a switch away
                    // from an existing policy is.
                    policyChanged =
                        topInfo.policy != null &&
                        updatedTop.policy != topInfo.policy;
                    // update the top info difference
                    topInfo.packageName = updatedTop.packageName;
                    topInfo.task = updatedTop.task;
                    topInfo.policy = updatedTop.policy;
                }
                // Written outside the lock, unlike the other fields.
                topInfo.running = updatedTop.running;
            }
            catch(Throwable ex) {
                DebugLog.warnThrowable("TopAppMonitor", "handleMessage()", ex);
            }
            
            if(DebugLog.isLoggable("TopAppMonitor", Log.DEBUG)) {
                DebugLog.debug("TopAppMonitor", "[H]Final top package: " + topInfo.packageName);
                if(topInfo.task != null)
                    DebugLog.debug("TopAppMonitor", "[H]Final top activity = " + topInfo.task.topActivity);
            }
            
            if(topChanged) {
                DebugLog.debug("TopAppMonitor", "Top application changed to: " + topInfo.packageName);
                notifyTopAppChanged();
            }
            
            if(policyChanged) {
                DebugLog.debug("TopAppMonitor", "Monitor policy changed");
                notifyPolicyChanged();
            }
            
            //reschedule the check
            if(topInfo.policy != AppMonitorPolicy.MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE) {
                if (!topInfo.running) {
                  // top process is not in the foreground yet. check again soon
                  delay = 300L;
                } else if (topChanged || topInfo.policy == AppMonitorPolicy.MonitorPolicy.POLICY_GET_RUNNING_PROCESSES) {
                  // reset the delay
                  delay = baseDelay;
                } else {
                  // Backoff doubles from baseDelay and restarts when it is out of range: 300s
                  // becomes 600s, 1200s, 2400s, up to maxDelay, then back to 600s.
                  if ((baseDelay > delay) || (maxDelay <= delay))
                    delay = baseDelay;
                  delay <<= 1;
                }
                scheduleCheck(delay);
            }
        }
        else {
            // no listeners. reset.
            for (final ProcessEntry entry : processEntries.values()) {
              entry.monitor.endWatching();
            }
            processEntries.clear();
            synchronized(lock) {
                topInfo.packageName = null;
                topInfo.task = null;
                topInfo.running = false;
                topInfo.policy = null;
            }
            notifyTopAppChanged();
        }
        
        return true;
    }
    
    @Override
    public void onStateChanged(final boolean enabled) {
        synchronized(lock) {
            this.enabled = enabled;
        }
        scheduleCheck(0);
    }
    
    @Override
    public void onAdjChanged() {
        // let the system stabilize before taking any action
        scheduleCheck(100L);
    }
    
    private void scheduleCheck(final long delayMs) {
        handler.sendEmptyMessageDelayed(0, delayMs);
    }
    
    private void notifyTopAppChanged(){
        // Iterates over a copy so listeners may add or remove themselves during the callback.
        final Collection<ListenerEntry> copy = listeners.snapshot();
        for(final ListenerEntry entry : copy) {
            try {
                // A true return stops delivery to the lower-priority listeners that follow.
                if(entry.listener.onTopAppChanged(topInfo)) {
                    // the entry returns true
                    break;
                }
            }
            catch(Throwable ex) {
                DebugLog.warnThrowable("TopAppMonitor", "notifyTopAppChanged()", ex);
            }
        }
    }
    
    private void notifyPolicyChanged() {
        final Collection<PolicyListener> copy = policyListeners.snapshot();
        for(final PolicyListener listener : copy) {
            try {
                listener.onPolicyChanged(topInfo.policy);
            }
            catch(Throwable ex) {
                DebugLog.warnThrowable("TopAppMonitor", "notifyMonitorPolicyChanged ()", ex);
            }
        }
    }
    
    /**
     * Cached watcher for one pid; generation marks the last scan that saw it alive.
     */
    private static class ProcessEntry {
        int generation;
        long lastCheckTime;
        OomAdjObserver monitor;
    }
    
    /**
     * Fills the shared lock object, resetting its fields first, and uses the top of the four most
     * recent tasks as the top package; running is true only when that package's process reports
     * adj 0.
     */
    private TopAppInfo updateFromRunningTasks() {
        // the result is kept in the shared lock object
        final TopAppInfo info = lock;
        info.packageName = null;
        info.task = null;
        info.running = false;
        info.policy = AppMonitorPolicy.MonitorPolicy.POLICY_GET_RUNNING_TASKS;
        
        final ActivityManager activityManager =
            (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        final Set<String> topPackages = new HashSet<String>();
        int n = 0;
        
        // look up the top 4 tasks
        for(final RunningTaskInfo task :
            activityManager.getRunningTasks(4)) {
            // add this package to the map
            if (n == 0) {
                info.packageName = task.topActivity.getPackageName();
                info.task = task;
                n = 1;
            }
            topPackages.add(task.topActivity.getPackageName());
            if(DebugLog.isLoggable("TopAppMonitor", Log.DEBUG)) {
                DebugLog.debug("TopAppMonitor",
                    "RunningTask: " + task.topActivity);
            }
        }
        
        if(DebugLog.isLoggable("TopAppMonitor", Log.DEBUG)) {
            // Assumes at least one running task was returned; with none, info.task is null here.
            DebugLog.debug("TopAppMonitor",
                "Top task is: " + info.task.topActivity);
        }
        
        // increase the generation counter
        ++generation;
        
        // query the running processes
        boolean foundTop = false;
        for(final RunningAppProcessInfo process :
            activityManager.getRunningAppProcesses()) {
            // process each package in the process info
            int adj = -1;
            boolean findAdj = true;
            // Each process is queried only once, even when several of its packages are among the
            // top tasks.
            for(final String pkg : process.pkgList) {
                if(topPackages.contains(pkg)) {
                    // found a package that we care
                    if(findAdj) {
                        findAdj = false;
                        adj = queryProcess(process.pid);
                        if(DebugLog.isLoggable("TopAppMonitor", Log.DEBUG)) {
                            DebugLog.debug("TopAppMonitor",
                                "Monitoring: " + pkg + '(' + process.pid + ')');
                        }
                    }
                    
                    if(foundTop) {
                        break; // done
                    }
                    
                    // is this the top package?
                    if(pkg.equals(info.packageName)) {
                        info.running = adj == 0 ? true : false;
                        foundTop = true;
                        break; // done. save action to get task
                    }
                }
            }
        }
        
        // clean up old monitors
        Iterator<Map.Entry<Integer,ProcessEntry>> iter =
            processEntries.entrySet().iterator();
        while(iter.hasNext()) {
            final ProcessEntry holder = iter.next().getValue();
            if(holder.generation != generation) {
                holder.monitor.endWatching();
                iter.remove();
            }
        }
        
        return info;
    }
    
    /**
     * Returns the process adjustment for pid, or a negative value if it has ended; repeat calls
     * within the same generation reuse the live watcher value.
     */
    private int queryProcess(final int pid) {
        ProcessEntry entry = processEntries.get(pid);
        if(entry == null) {
            // create this entry
            entry = new ProcessEntry();
            entry.monitor = new OomAdjObserver(pid, this);
            entry.lastCheckTime = SystemClock.elapsedRealtime();
            processEntries.put(pid, entry);
        }
        else if(entry.generation == generation) {
            // this process is active. compute its priority
            return entry.monitor.getAdj();
        }
        else if(SystemClock.elapsedRealtime() > entry.lastCheckTime + cacheTimeout) {
            // restart watching the process (occasionally)
            entry.monitor.endWatching();
            entry.lastCheckTime = SystemClock.elapsedRealtime();
        }
        
        // check the process status
        int adj = entry.monitor.beginWatching();
        // A negative value means the process is gone, so its entry is dropped instead of being
        // stamped with this generation.
        if (adj < 0) {
            // process has terminated
            entry.monitor.endWatching();
            processEntries.remove(pid);
        }
        else {
            // this process is active
            entry.generation = generation;
        }
        return adj;
    }
    
    @Override
    public void onEvent(AccessibilityEvent event){
        DebugLog.debug("TopAppMonitor", "AEventReceived");
        
        // Events from this keyboard package are ignored, so it is never recorded as the top app.
        if( event.getPackageName().equals( inputMethodPackage ) ){
            if(DebugLog.isLoggable("TopAppMonitor", Log.DEBUG)) {
                DebugLog.debug("TopAppMonitor",
                    "Ignored inputmethod application: " + event.getPackageName());
            }
            return;
        }
        
        lastPackage = event.getPackageName().toString();
        lastClass = event.getClassName().toString();
        // The last event is only recorded here; resolving happens on the worker thread after a
        // short delay.
        scheduleCheck( 100L );
    }
    
    @Override
    public void onConnectionChanged(boolean connected) {
        if( !connected ){
            scheduleCheck( 100L );
        }
    }
    
    /**
     * Builds a fresh TopAppInfo from the current policy; under the running-tasks policy the shared
     * lock object is returned instead.
     */
    private TopAppInfo resolveTopInfo() {
        TopAppInfo info = new TopAppInfo();
        MonitorPolicy policy = AppMonitorPolicy.getInstance(context).getPolicy();
        final ActivityManager activityManager =
            (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        
        switch(policy) {
            case POLICY_GET_RUNNING_PROCESSES:
                DebugLog.debug("TopAppMonitor", "Policy: P");
                if(activityManager != null && activityManager.getRunningAppProcesses() != null) {
                    needsFirstPackage = true;
                    
                    // Falls back to the first process's first package when no foreground process
                    // is found below.
                    info.packageName = activityManager.getRunningAppProcesses().get( 0 ).pkgList[0];
                    
                    for(final RunningAppProcessInfo appProcess :
                        activityManager.getRunningAppProcesses()){
                        if( appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND ){
                            if( needsFirstPackage ){
                                needsFirstPackage = false;
                                info.packageName = appProcess.pkgList[0];
                            }
                            
                            if( !TopAppUtils.isLegacyVersion() ) {
                                try{
                                    // Reads the hidden processState field by reflection; any
                                    // failure is logged and the loop still stops at this process.
                                    Field processState = ActivityManager.RunningAppProcessInfo.class.getDeclaredField( "processState" );
                                    Integer num = processState.getInt( appProcess );
                                    
                                    if( num.intValue() == 1 ){
                                        info.packageName = appProcess.processName;
                                    }
                                    
                                    if( num.intValue() != 2 ){
                                        // Skips foreground processes whose state is not 2, after
                                        // possibly taking processName when the state is 1.
                                        continue;
                                    }
                                    info.packageName = appProcess.pkgList[0];
                                    
                                }catch( Exception e){
                                    DebugLog.warnThrowable("TopAppMonitor", "process exception", e);
                                }
                                
                                break;
                            }
                        }
                    }
                    
                    if(DebugLog.isLoggable("TopAppMonitor", Log.DEBUG)) {
                        DebugLog.debug("TopAppMonitor",
                            "Original top package: " + info.packageName);
                    }
                    
                    info.running = true;
                    info.policy = MonitorPolicy.POLICY_GET_RUNNING_PROCESSES;
                    
                    info.task = getTaskForPackage(info.packageName);
                    
                    // Handle the EmergencyDialer being the top app.
                    if( info.task != null && info.task.topActivity.getClassName().equals( "com.android.phone.EmergencyDialer" ) ){
                        // With the emergency dialer on top, this app's own package is reported
                        // instead.
                        info.packageName = packageName;
                    }
                }
                break;
            case POLICY_ACCESSIBILITY_SERVICE:
                DebugLog.debug("TopAppMonitor", "Policy: A");
                info = new TopAppInfo();
                if(!TextUtils.isEmpty(lastPackage) && !TextUtils.isEmpty(lastClass)) {
                    info.packageName = lastPackage;
                    final RunningTaskInfo task = new RunningTaskInfo();
                    task.topActivity = new ComponentName(lastPackage, lastClass);
                    info.task = task;
                    info.running = true;
                    info.policy = MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE;
                }
                break;
            case POLICY_GET_RUNNING_TASKS:
                DebugLog.debug("TopAppMonitor", "Policy: T");
                info = updateFromRunningTasks();
                break;
            default:
                DebugLog.warn("TopAppMonitor", "Invalid policy");
                break;
        }
        return info;
    }
    
    public TopAppInfo getTopInfo() {
        // Resolves immediately on the caller's thread when no result is cached yet; this updates
        // topInfo without holding the lock.
        if(topInfo != null && topInfo.packageName == null) {
            TopAppInfo info = null;
            try {
                // Need to apply strategy to get the top infomation
                info = resolveTopInfo();
            } catch (Exception ex) {
                DebugLog.warn("TopAppMonitor", "apply Strategy exception");
            }
            if (info == null) {
                info = new TopAppInfo();
                return info;
            }
            topInfo.packageName = info.packageName;
            topInfo.task = info.task;
            topInfo.running = info.running;
            topInfo.policy = info.policy;
        }
        if(DebugLog.isLoggable("TopAppMonitor", Log.DEBUG)) {
            DebugLog.debug("TopAppMonitor", "[G]Final top package: " + topInfo.packageName);
            if(topInfo.task != null)
                DebugLog.debug("TopAppMonitor", "[G]Final top activity = " + topInfo.task.topActivity);
        }
        return topInfo;
    }
    
    /**
     * Reports a change for a new package, or for the same package with a different top activity
     * class when both are known; a new result with no package never counts as a change.
     */
    private boolean hasTopChanged(final TopAppInfo oldTop, final TopAppInfo newTop) {
        if(newTop == null || newTop.packageName == null) {
            return false; // no new info to compare
        }
        else if(oldTop != null && oldTop.packageName != null) {
            if(oldTop.packageName.equals(newTop.packageName)) {
                if(oldTop.task == null
                    || newTop.task == null
                    || oldTop.task.topActivity == null
                    || newTop.task.topActivity == null
                    || oldTop.task.topActivity.getClassName().equals(newTop.task.topActivity.getClassName()) ) {
                    
                    return false; // we have the same package name
                }
            }
            return true; // we have a different package name
        }
        
        // error in getting old info. this is our first time
        return true;
    }
    
    private static class ListenerEntry implements Comparable<ListenerEntry>{
        final TopAppListener listener;
        final int priority;
        
        public ListenerEntry(final TopAppListener listener, final int priority) {
            this.listener = listener;
            this.priority = priority;
        }
        
        @Override
        public int compareTo(ListenerEntry object) {
            return comparePriority(object);
        }
        
        public int comparePriority(final ListenerEntry other) {
            // Plain subtraction; negated priorities near the int limits could overflow.
            return priority-other.priority;
        }
        
        @Override
        public boolean equals(final Object other) {
            // Identity follows the listener alone, so one listener cannot be registered twice at
            // different priorities.
            return this == other || 
                other instanceof ListenerEntry &&
                listener.equals(((ListenerEntry)other).listener);
        }
        
        @Override
        public int hashCode() {
            return listener.hashCode();
        }
    }
    
    /**
     * Returns the newest task only if it belongs to topPackage, to this app, or shows the
     * emergency dialer; otherwise null.
     */
    private RunningTaskInfo getTaskForPackage(String topPackage) {
        if (TextUtils.isEmpty(topPackage))
            return null;
        
        ActivityManager activitymanager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activitymanager == null)
            return null;
        
        List<RunningTaskInfo> recentTasks = activitymanager.getRunningTasks(2);
        if (recentTasks == null || recentTasks.size() <= 0)
            return null;
        
        DebugLog.debug("DevTrace", "topPackage: " + topPackage);
        for (int i= 0; i < recentTasks.size(); i++) {
            RunningTaskInfo info = recentTasks.get(i);
            DebugLog.debug("DevTrace", i + " running " + info.baseActivity.getPackageName() + ", " + info.topActivity.getClassName());
        }
        RunningTaskInfo task = recentTasks.get(0);
        if (task == null)
            return null;
        
        if(task.baseActivity.getPackageName().equals(
                topPackage)
            || task.baseActivity.getPackageName().equals(
                packageName)
            || task.topActivity.getClassName()
            .equals(
                "com.android.phone.EmergencyDialer") ) {
            return task;
        } else {
            return null;
        }
    }
    
    /**
     * Holder for top application info.
     */
    public static final class TopAppInfo {
        public String packageName;
        public RunningTaskInfo task;
        boolean running;
        public MonitorPolicy policy;
    }
    
    /**
     * Listener for top application changes.
     */
    public interface TopAppListener {
        /**
         * Notify the listener of top processs change.
         *
         * @return True to cancel further notifications;
         * False to continue notifying other listeners.
         */
        public boolean onTopAppChanged(final TopAppInfo info);
    }
    
    /**
     * Listener for monitor policy changes.
     */
    public interface PolicyListener {
        /**
         * Notify the listener of monitor policy change.
         */
        public void onPolicyChanged(final MonitorPolicy policy);
    }
    
    // Static initializer
    static {
        baseDelay = 300 * 1000L;
        
        // On SDK above 19, polling backs off to at most 600s; older versions allow up to 2400s.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            maxDelay = 2 * baseDelay;
        }
        else {
            maxDelay = 8 * baseDelay;
        }
    }
}
