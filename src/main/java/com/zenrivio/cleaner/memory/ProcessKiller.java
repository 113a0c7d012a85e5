/*
 * Frees memory by killing background processes that pass every enabled ProcessRule, and tracks a
 * memory-used percentage for listeners. A single instance, built on first use, holds the
 * application context, the rules keyed by bit id, the clean state and three listener lists.
 * cleanUp moves the state from Idle or CleanFinished to Cleaning and then to CleanFinishPre with
 * the freed megabytes; scheduleIdleReset then moves it to CleanFinished and, five seconds later,
 * back to Idle. getKillableProcesses applies the same rule check to build a list of apps grouped
 * by package and sorted by memory, whose processes killProcesses can then kill.
 */
package com.zenrivio.cleaner.memory;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.process.RunningAppProcesses;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ProcessKiller
{
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile  ProcessKiller instance = null;

    /**
     * Delay in milliseconds before idleResetTask returns a CleanFinished state to Idle.
     */
    private final int idleDelayMs = 5000;

    private Context appContext;

    /**
     * Fraction of memory in use, from 0 to 1; -1 means not yet computed, which makes
     * getMemoryPercent compute it on first read. Guarded by the instance monitor.
     */
    private float memoryPercent = -1;
    /**
     * Guarded by stateLock; read and written only through getCleanState and setCleanState.
     */
    private CleanMemState cleanState = CleanMemState.Idle;
    private Object stateLock = new Object();

    private ArrayList<CleanStateListener> cleanStateListeners
            = new ArrayList<CleanStateListener>();

    private ArrayList<MemoryStatusListener> memoryStatusListeners
            = new ArrayList<MemoryStatusListener>();
    private ArrayList<MemoryChangeListener> memoryListeners = new ArrayList<MemoryChangeListener>();

    /**
     * Enabled rules keyed by their bit id; the map itself is also the lock for building and
     * iterating them.
     */
    private SparseArray<ProcessRule> rulesById = new SparseArray<ProcessRule>();

    public interface CleanStateListener
    {
        void onCleanStateChanged(CleanMemState state, CleanResult result);
    }

    public interface MemoryStatusListener {
        void onStatusChanged();
    }

    public enum CleanMemState {
        Idle, Cleaning, CleanFinishPre, CleanFinished
    }

    /**
     * freedMb is the change in available memory in MiB and is negative when available memory
     * dropped during the clean.
     */
    public class CleanResult
    {
        public long freedMb;
    }

    /**
     * One app's processes grouped by first package name: totalPss sums the PSS of all of them in
     * kB, and pid is that of the first process added.
     */
    public class KillableProcess {
        public List<ActivityManager.RunningAppProcessInfo> processes;
        public String label;
        public int totalPss;
        public int pid;
    }

	private ProcessKiller(Context context)
	{
		appContext = context.getApplicationContext();
		// 7 is the bits 1, 2 and 4 OR-ed together, so all three Rule entries are enabled.
		initRules(7);
	}


    public interface MemoryChangeListener {
        void onMemoryChanged(int percent, long avail, long total);
    }

    public void notifyMemoryChange() {
        dispatchMemoryInfo();
    }

    /**
     * Reads percent, available and total memory once and passes the same values to each listener;
     * the list is iterated directly, not copied.
     */
    private void dispatchMemoryInfo() {
        final int percent = getMemoryPercent();
        final long freeMemory = getAvailMem(appContext);
        final long totalMemory = getTotalMem(appContext);
        DebugLog.debug("getEstimatePercentage", "Process killer totalMem=" + totalMemory);
        for (MemoryChangeListener l : memoryListeners) {
            l.onMemoryChanged(percent, freeMemory, totalMemory);
        }
    }

	/**
	 * The context is used only by the call that creates the instance; later calls return the
	 * existing one whatever context they pass.
	 */
	public static ProcessKiller getInstance(Context context)
	{
		if (instance == null) {
			synchronized (ProcessKiller.class) {
				if (instance == null) {
					instance = new ProcessKiller(context);
				}
			}
		}
		return instance;
	}

    /**
     * A rule is enabled when its id bit is set in rules. A value of 0 returns before clearing,
     * keeping any rules already loaded. A rule whose class cannot be instantiated is logged and
     * left out, so shouldKill never consults it.
     */
    private void initRules(int rules) {
        if (rules == 0) {
            return;
        }

        synchronized (rulesById) {
            rulesById.clear();
            Rule[] list = Rule.values();
            for (Rule rule : list) {
                final int id = rule.getId();
                if ((id & rules) != 0) {
                    ProcessRule r = null;
                    try {
                        r = rule.createInstance();
                    } catch (Exception e) {
                        DebugLog.debugThrowable("ProcessKiller", "", e);
                    }

                    if (r != null) {
                        rulesById.put(id, r);
                    }
                }
            }
        }

        if (DebugLog.isLoggable("ProcessKiller", Log.DEBUG)) {
            DebugLog.debug("ProcessKiller", "initialize size : " + rulesById.size());
        }
    }

    public void addCleanStateListener(CleanStateListener listener)
    {
        if (listener == null) {
            return;
        }

        // Duplicates are ignored, so a listener registered twice is notified once and a single
        // removal detaches it.
        synchronized (cleanStateListeners) {
            if (!cleanStateListeners.contains(listener)) {
                cleanStateListeners.add(listener);
            }
        }
    }
    
    public void removeCleanStateListener(CleanStateListener listener)
    {
        if (listener != null) {
            synchronized (cleanStateListeners) {
                cleanStateListeners.remove(listener);
            }
        }
    }

    public void addMemoryStatusListener(MemoryStatusListener listener)
    {
        if (listener == null) {
            return;
        }

        synchronized (memoryStatusListeners) {
            if (!memoryStatusListeners.contains(listener)) {
                memoryStatusListeners.add(listener);
            }
        }
    }
    
    public void removeMemoryStatusListener(MemoryStatusListener listener)
    {
        if (listener != null) {
            synchronized (memoryStatusListeners) {
                memoryStatusListeners.remove(listener);
            }
        }
    }
    
    public List<KillableProcess> getKillableProcesses(int max)
    {
        final List<KillableProcess> listResult = new ArrayList<KillableProcess>();

        PackageManager pm = appContext.getPackageManager();
        if (pm == null) {
            return listResult;
        }

        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return listResult;
        }

        // The process list comes from RunningAppProcesses here, whereas cleanUp asks
        // ActivityManager directly.
        List<RunningAppProcessInfo> procList = RunningAppProcesses.getInstance(appContext).getRunningAppProcesses();
        if (procList == null) {
            return listResult;
        }

        if (DebugLog.isLoggable("ProcessKiller", Log.DEBUG)) {
            DebugLog.debug("ProcessKiller", "process.size:" + procList.size());
        }

        for (RunningAppProcessInfo runproc : procList) {
            // Each process is judged by its first package: packages flagged FLAG_SYSTEM are
            // skipped, and a package that cannot be found counts as non-system.
            if (isSystemPackage(runproc.pkgList[0]))
                continue;
            if (shouldKill(runproc)) {
                DebugLog.debug("ProcessKiller", "should kill, pid: " + runproc.pid +
                        " package: " + runproc.pkgList[0]);
                try {
                    final String label = getAppLabel(pm, runproc.pkgList[0]);
                    // An app whose label cannot be loaded gets null from getAppLabel and is left
                    // out of the result.
                    if (label != null) {
                        final Debug.MemoryInfo mi[] = am.getProcessMemoryInfo(new int[]{runproc.pid});
                        final int memory =  mi[0].getTotalPss();

                        // Processes of the same package merge into one entry: two processes with
                        // PSS 20000 and 15000 kB give one entry with totalPss 35000 and the first
                        // process's pid.
                        KillableProcess process = findProcessByPackage(listResult, runproc.pkgList[0]);
                        if (process == null) {
                            process = new KillableProcess();
                            process.processes = new ArrayList<RunningAppProcessInfo>();
                            process.processes.add(runproc);
                            process.label = label;
                            process.totalPss = memory;
                            process.pid = runproc.pid;
                            listResult.add(process);
                        } else {
                            process.processes.add(runproc);
                            process.totalPss += memory;
                        }
                        if (DebugLog.isLoggable("ProcessKiller", Log.DEBUG)) {
                            DebugLog.debug("ProcessKiller", "added pkg:" +
                                    runproc.pkgList[0] + ";memory =" + memory);
                        }
                    }
                } catch (Exception e) {
                    // A failure for one process only drops that process; the loop goes on with the
                    // rest.
                    DebugLog.debugThrowable("ProcessKiller", "get running process info failed.", e);
                }
            }
        }

        if (!listResult.isEmpty()) {
            if (DebugLog.isLoggable("ProcessKiller", Log.DEBUG)) {
                DebugLog.debug("ProcessKiller", "killable process.size:" + listResult.size());
            }

            sortByMemory(listResult);
            // Caps the count at the list size: with 5 entries, max 3 keeps the 3 largest and max
            // 10 keeps all 5. The result is a subList view of the sorted list.
            max = listResult.size() > max?max:listResult.size();
            return listResult.subList(0, max);
        }

        return listResult;
    }

    /**
     * Linear search matching the first package of each entry's first process.
     */
    private KillableProcess findProcessByPackage(List<KillableProcess> list, String pkg) {
        if (list.isEmpty())
            return null;

        for (KillableProcess process: list) {
            if (process.processes != null) {
                if (process.processes.size() > 0 && process.processes.get(0).pkgList[0].equals(pkg))
                    return process;
            }

        }

        return null;
    }

    private String getAppLabel(PackageManager pm, String packageName)
    {
        String lab = null;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            CharSequence lablseq = ai.loadLabel(pm);
            if (lablseq != null) {
                lab = lablseq.toString();
            }
        } catch (Exception e) {} 
        
        return lab;
    }

    /**
     * Sorts largest totalPss first; equal sizes compare as 0 and keep their order, since
     * Collections.sort is stable.
     */
    private void sortByMemory(List<KillableProcess> list)
    {
        Collections.sort(list, new Comparator<KillableProcess>() {

            @Override
            public int compare(KillableProcess a1, KillableProcess a2) {
                int ret = 0;
                if (a1.totalPss > a2.totalPss) {
                    ret = -1;
                } else if (a1.totalPss < a2.totalPss) {
                    ret = 1;
                }
                return ret;
            }
            
        });
    }

    /**
     * Decide whether a process should be killed.
     * This method will test process against all
     * enabled rules, if all rules returned true,
     * then return true, otherwise false.
     *
     * @param info process which need to determine
     * @return true if the process should be killed,
     *         false otherwise.
     */
    private boolean shouldKill(RunningAppProcessInfo info) {
        // Starts true, so with no enabled rules every process counts as killable; the first rule
        // that refuses stops the loop.
        boolean result = true;

        synchronized (rulesById) {
            for (int i = 0; i < rulesById.size(); i++) {
                int key = rulesById.keyAt(i);
                ProcessRule rule = rulesById.get(key, null);
                if (rule != null && !rule.shouldKill(appContext, info)) {
                    result = false;
                    break;
                }
            }
        }

        if (DebugLog.isLoggable("ProcessKiller", Log.DEBUG)) {
            DebugLog.debug("ProcessKiller", "shouldKill : " + result);
        }

        return result;
    }

    public void killProcesses(List<RunningAppProcessInfo> list)
    {
        for (RunningAppProcessInfo info : list) {
            killProcess(info);
        }

        // Refreshes the cached percentage after the kills, which also notifies memory status
        // listeners.
        updateMemoryPercent();
    }

    private void killProcess(RunningAppProcessInfo info) {
        ActivityManager am = (ActivityManager)
                appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Every package hosted by the process is passed to killBackgroundProcesses, not only the
        // first.
        if (am != null && info.pkgList != null) {
            for (int i = 0; i < info.pkgList.length; i++) {
                DebugLog.debug("ProcessKiller", "killProcessInternal : " + info.pkgList[i]);
                am.killBackgroundProcesses(info.pkgList[i]);
            }
        }
    }

    /**
     * Acts only right after a clean; the delayed task moves the state on to Idle unless a new
     * cleanUp has changed the state or removed the task first.
     */
    public void scheduleIdleReset() {
        if (CleanMemState.CleanFinishPre == getCleanState()) {
            setCleanState(CleanMemState.CleanFinished, null);
            BackgroundExecutors.getBackgroundHandler().postDelayed(idleResetTask, idleDelayMs);
        }
    }

    /**
     * Listeners are notified even when the state does not change, and they read getCleanState at
     * notify time, which may already differ from state if another thread changed it.
     */
    private void setCleanState(CleanMemState state, CleanResult result) {
        synchronized (stateLock) {
            if (state != cleanState) {
                cleanState = state;
            }
        }


        notifyCleanStateListeners(result);
    }

    public CleanMemState getCleanState() {
        synchronized (stateLock) {
            return cleanState; 
        }
    }

    private void notifyCleanStateListeners(CleanResult result)
    {
        // Listeners are copied under the lock and called outside it, so a callback can add or
        // remove listeners without breaking the iteration or holding the lock during the call.
        ArrayList<CleanStateListener> listenerDup = null;
        synchronized (cleanStateListeners) {
            listenerDup = new ArrayList<CleanStateListener>(cleanStateListeners);
        }
        
        for (CleanStateListener l : listenerDup) {
            l.onCleanStateChanged(getCleanState(), result);
        }
    }

    private void notifyMemoryStatusListeners()
    {
        ArrayList<MemoryStatusListener> listenerDup = null;
        synchronized (memoryStatusListeners) {
            listenerDup = new ArrayList<MemoryStatusListener>(memoryStatusListeners);
        }
        
        for (MemoryStatusListener l : listenerDup) {
            l.onStatusChanged();
        }
    }

    private Runnable idleResetTask = new Runnable() {
        @Override
        public void run() {
            // Checks the state again because cleanUp may have started a new clean in the meantime.
            if (CleanMemState.CleanFinished == getCleanState()) {
                setCleanState(CleanMemState.Idle, null);
            }

        }
    };
    
    /**
     * Synchronized on the instance, the same monitor getMemoryPercent and updateMemoryPercent use.
     * A call while Cleaning or CleanFinishPre does nothing and returns 0, so a new clean needs
     * scheduleIdleReset to have moved the state on first.
     */
    public synchronized int cleanUp()
    {
        int result = 0;

        DebugLog.debug("ProcessKiller", "cleanUp");
        CleanMemState curState = getCleanState();

        if (CleanMemState.Cleaning != curState && CleanMemState.CleanFinishPre != curState) {
            if (CleanMemState.CleanFinished == curState) {
                // Drops the pending idle reset so it cannot flip the state to Idle in the middle
                // of this clean.
                BackgroundExecutors.getBackgroundHandler().removeCallbacks(idleResetTask);
            }

            setCleanState(CleanMemState.Cleaning, null);

            long memAvailBeforeClean = getAvailMem(appContext);
            ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<RunningAppProcessInfo> procList = am.getRunningAppProcesses();
                if (procList != null) {
                    for (RunningAppProcessInfo runproc : procList) {
                        if (shouldKill(runproc)) {
                            killProcess(runproc);
                        }
                    }
                }

                long memAvailAfterClean = getAvailMem(appContext);

                if (DebugLog.isLoggable("ProcessKiller", Log.DEBUG)) {
                    DebugLog.debug("ProcessKiller", "memBeforeClean : " + memAvailBeforeClean);
                    DebugLog.debug("ProcessKiller", "memAfterClean : " + memAvailAfterClean);
                    DebugLog.debug("ProcessKiller",
                            "cleaned" + (int)((memAvailBeforeClean - memAvailAfterClean) / (1024 * 1024)));
                }

                // Freed MiB is the rise in available memory: 800 MiB available before and 1100 MiB
                // after gives 300.
                result = (int) ((memAvailAfterClean - memAvailBeforeClean) / (1024 * 1024));

                CleanResult crs = new CleanResult();
                crs.freedMb = result;
                setCleanState(CleanMemState.CleanFinishPre, crs);

                updateMemoryPercent();
            } else {
                // Without an ActivityManager nothing is killed, but the state still reaches
                // CleanFinishPre with 0 freed so listeners see the clean end.
                CleanResult crs = new CleanResult();
                crs.freedMb = result;
                setCleanState(CleanMemState.CleanFinishPre, crs);
            }
        }

        return result;
    }
    
    public void refreshMemoryPercent()
    {
        updateMemoryPercent();
    }
    
    public int getMemoryPercent()
    {
        int result = 0;
        synchronized (this) {
            if (memoryPercent < 0) {
                updateMemoryPercent();
            }
            
            // Adding 0.005 before truncating rounds to the nearest whole percent: a fraction of
            // 0.736 becomes 74.1 and then 74.
            result = (int)((memoryPercent + 0.005) * 100);
        }
        return result;
    }
    
    private void updateMemoryPercent()
    {
        // The value is stored under the monitor, and listeners are notified after the synchronized
        // block.
        synchronized (this) {
            memoryPercent = computeMemoryPercent();
        }
        
        notifyMemoryStatusListeners();
    }
    
    private float computeMemoryPercent()
    {
        float result = 0;

        long availMem = getAvailMem(appContext);
        if (availMem >= 0) {
            long totalMem = getTotalMem(appContext);
            if (totalMem > 0) {
                // Used fraction is 1 minus available over total: 1.5 GB available of 4 GB gives
                // 0.375 free and 0.625 used. A ratio of 1 or more yields 1.0, and a negative
                // available or non-positive total yields 0.
                result = (float)availMem / totalMem;

                if (DebugLog.isLoggable("ProcessKiller", Log.DEBUG)) {
                    DebugLog.debug("ProcessKiller", "availMem : " + availMem);
                    DebugLog.debug("ProcessKiller", "totalMem : " + totalMem);
                    DebugLog.debug("ProcessKiller", "" + result);
                }

                result = result < 1.0f ? 1.0f - result : 1.0f;
            } else {
                result = 0;
            }
        } else {
            result = 0;
        }

        return result;
    }
    
    /**
     * Returns -1 when there is no ActivityManager.
     */
    public long getAvailMem(Context context) {
        long availMem = -1;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            MemoryInfo mi = new MemoryInfo();
            am.getMemoryInfo(mi);
            availMem = mi.availMem;
        }
        return availMem;
    }

    @SuppressLint("NewApi")
    public long getTotalMem(Context context) {
        long totalMem = -1;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            MemoryInfo mi = new MemoryInfo();
            am.getMemoryInfo(mi);
            // From Jelly Bean on, MemoryInfo.totalMem gives the total; older releases read the
            // first line of /proc/meminfo, take its second whitespace-separated token as kB and
            // multiply by 1024, so "MemTotal: 2048000 kB" gives 2097152000. A read or parse
            // failure returns -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                totalMem = mi.totalMem;
            } else {
                BufferedReader reader = null;
                FileReader fstream = null;
                try {
                    fstream = new FileReader("/proc/meminfo");
                    if (fstream != null) {
                        reader = new BufferedReader(fstream, 2048);
                        String memStr = reader.readLine();
                        if (!TextUtils.isEmpty(memStr)) {
                            String[] pairs = memStr.split("\\s+");
                            totalMem = Long.parseLong(pairs[1]) * 1024;
                        }
                    }
                } catch (Exception e) {
                    totalMem = -1;
                } finally {
                    if (fstream != null) {
                        try {
                            fstream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }

        return totalMem;
    }

    private boolean isSystemPackage(String packageName) {
        boolean returnValue = false;
        if (!TextUtils.isEmpty(packageName)) {
            PackageManager pkgManager = appContext.getPackageManager();
            try {
                ApplicationInfo applicationInfo = pkgManager.getApplicationInfo(packageName, 0);
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    returnValue = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                DebugLog.warn("ProcessKiller", "Get app info exception: " + packageName);
            }

        }
        return returnValue;
    }

    /**
     * Enumeration of application self-defined process rule for killing running process.
     * We defined 3 rules:
     *  1). important rule: processes with an importance value below 300 will not be killed.
     *  2). system rule: this rule will decide whether a process is system process based
     *      on process's userId.
     *
     *  3). whitelist rule: this rule keeps our own process and the home screen
     *      processes alive.
     *
     * All rules or above will be treated serial, and only all of them return true, the 
     * process is thought be killable.         
     */
    enum Rule {
        /**
         * Ids are distinct powers of two so a set of rules fits in one int mask, as initRules
         * expects.
         */
        ImportantProcRule(1, ImportantProcessRule.class),
        SystemProcRule(1<<1, SystemProcessRule.class),
        WhiteListProcRule(1<<2, WhiteListProcessRule.class);

        private int mId;
        private final Class<? extends ProcessRule> mClass;

        Rule(int id, Class<? extends ProcessRule> clazz) {
            mId = id;
            mClass = clazz;
         }

        public int getId() {
            return mId;
        }

        /**
         * Class.newInstance needs an accessible no-argument constructor; its exceptions propagate
         * to initRules, which logs them and skips the rule.
         */
        private ProcessRule createInstance() throws IllegalAccessException, InstantiationException {
            return mClass.newInstance();
        }
    }
}
