/*
 * Records when each package was last in the foreground and tracks installs and removals, storing
 * records in AppUsageDatabase and notifying AppUsageListeners. After enable() registers with
 * TopAppMonitor, every foreground change writes a timestamped record. Add and remove events passed
 * to enqueuePackageAdded/Removed are queued and handled on a worker thread, which updates the
 * store and notifies a snapshot of the listeners. Record lookups can add PackageInfo and size
 * stats to each record. Sizes come from a reflective getPackageSizeInfo call whose asynchronous
 * callback the caller waits for, guarded by the instance monitor and statsLock.
 */
package com.zenrivio.cleaner.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.monitor.TopAppMonitor.TopAppInfo;
import com.zenrivio.monitor.TopAppMonitor.TopAppListener;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppManager implements TopAppListener {
    private static final String TAG = "AppManager";
    private AppUsageDatabase usageStore = null;
    private List<AppUsageListener> listeners = null;
    private TopAppMonitor foregroundMonitor;
    private Context appContext = null;
    /**
     * Result of the latest size query. The observer callback writes it and queryPackageSize reads
     * it after awaitStats returns, so concurrent queries must not overlap.
     */
    PackageStats packageStats = null;
    private Object statsLock = new Object();
    /**
     * Set true before a size request and cleared by the observer callback; awaitStats waits on
     * statsLock until it is false.
     */
    private boolean statsPending = false;
    private boolean enabled = false;
    private Object queueLock = new Object();
    boolean started = false;
    /**
     * True while a drain thread is running, so at most one thread empties pendingOps at a time.
     */
    private AtomicBoolean queueRunning = new AtomicBoolean(false);
    private final ConcurrentLinkedQueue<PendingOp> pendingOps = new ConcurrentLinkedQueue<PendingOp>();
    
    private AppUsageReceiver usageReceiver;
    
    public AppManager(Context context) {
        usageStore = new AppUsageDatabase(context);
        listeners = new ArrayList<AppUsageListener>();
        foregroundMonitor = TopAppMonitor.getInstance(context);
        appContext = context.getApplicationContext();
        
        // Register for package added and package removed
        usageReceiver = new AppUsageReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: URI, and an IntentFilter without a data scheme only
        // matches intents that have no data, so this line is needed for any of them to arrive.
        filter.addDataScheme("package");
        appContext.registerReceiver(usageReceiver, filter);
    }

    /**
     * Returns stored records with package info and sizes filled in, plus a new record for each
     * requested package the store lacked. For example, pkgList [a, b, c] with stored records for a
     * and c yields a, c, and then a filled record for b with no launch time set.
     */
    public List<AppUsageRecord> getInstalledAppUsage(List<String> pkgList) {
        List<AppUsageRecord> lst = usageStore.getLaunchRecords(pkgList);
        // With an empty pkgList the store result is returned as is, without package info or sizes.
        if (pkgList.size() <= 0)
            return lst;

        PackageManager pm = null;
        try {
            pm = appContext.getPackageManager();
        } catch (Exception e) {
            DebugLog.debugThrowable(TAG, "", e);
        }
        if (DebugLog.isLoggable(TAG, Log.INFO) && pm == null) {
            DebugLog.debug(TAG, "getInstalledAppUsage(): pm is null");
        }
        if (pm != null) {
            fillUsageInfoList(pm, lst);
            // A matching count skips the missing-package scan; otherwise each requested name is
            // searched linearly in the records.
            if (pkgList.size() != lst.size()) {
                for (String pkg : pkgList) {
                    boolean founded = false;
                    if (lst.size() > 0) {
                        for (AppUsageRecord appUsageInfoTmp : lst) {
                            if (pkg.equals(appUsageInfoTmp.pkg)) {
                                founded = true;
                                break;
                            }
                        }
                    }

                    if (!founded) {
                        AppUsageRecord appUsageInfo1 = new AppUsageRecord();
                        appUsageInfo1.pkg = pkg;
                        fillUsageInfo(pm, appUsageInfo1);
                        lst.add(appUsageInfo1);
                    }

                }
            }
        }
        return lst;
    }

    /**
     * Returns the stored records only, with no package info or sizes loaded.
     */
    public List<AppUsageRecord> getAppUsage(List<String> pkgList) {
        List<AppUsageRecord> lst = usageStore.getLaunchRecords(pkgList);
        return lst;
    }

    /**
     * Enable the app manager to monitor app usage.
     */
    public void enable() {
        DebugLog.debug(TAG, "Enabled.");
        synchronized (this) {
            // The flag makes repeated enable() calls register the listener with TopAppMonitor only
            // once.
            if (!enabled) {
                foregroundMonitor.addListener(this, 101);
                enabled = true;
            }
        }
    }

    /**
     * Disable the app mnager.
     */
    public void disable() {
        DebugLog.debug(TAG, "disabled.");
    }
    
    /**
     * Add an AppUsageListener to the app manager to get notified
     * when app usage data has changed.
     */
    public void addListener(AppUsageListener listener) {
        synchronized (listeners) {
            // Null and duplicate listeners are ignored, so each listener is notified at most once
            // per event.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }
    
    /**
     * Remove the AppUsageListener from the app manager.
     */
    public void removeListener(AppUsageListener listener) {
        synchronized (listeners) {
            if (listener != null) {
                listeners.remove(listener);
            }
        }
    }

	@Override
	public boolean onTopAppChanged(TopAppInfo newInfo) {
        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "Top app changed. pkg: " + newInfo.packageName);
        }

        if (null != newInfo.packageName) {
            AppUsageRecord info = new AppUsageRecord();
            info.pkg = newInfo.packageName;
            info.lastLaunchTime = System.currentTimeMillis();
            usageStore.addRecord(info);
            
            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debug(TAG, "Top app changed time: " + String.valueOf(info.lastLaunchTime));
            }
        }
		
		return false;
	}
	
	/**
	 * Handle ACTION_PACKAGE_REMOVED intent.
	 * 
	 */
	public void packageRemoved(String packageName) {
	    // The record is deleted before listeners are told. Listeners are copied under the lock and
	    // called outside it, so a callback can add or remove listeners without blocking or
	    // breaking the iteration.
	    usageStore.deleteRecord(packageName);
	    List<AppUsageListener> lst;
        synchronized (listeners) {
            lst = new ArrayList<AppUsageListener>(listeners);
        }
        if (lst.size() > 0){
            List<String> removeInfo = new ArrayList<String>();
            removeInfo.add(packageName);
            
            for (AppUsageListener listener : lst) {
                listener.onAppsRemoved(removeInfo);
            }
        }
	}
	
	/**
	 * Handle ACTION_PACKAGE_ADDED intent.
	 */
    public void packageAdded(String packageName) {
        AppUsageRecord info = new AppUsageRecord();
        info.pkg = packageName;
        info.lastLaunchTime = System.currentTimeMillis();
        // The record is stored even when no listener exists. Package info and size are loaded only
        // when there is a PackageManager and at least one listener to receive them.
        usageStore.addRecord(info);
        List<AppUsageListener> lst;
        synchronized (listeners) {
            lst = new ArrayList<AppUsageListener>(listeners);
        }
        PackageManager pm = null;
        try {
            pm = appContext.getPackageManager();
        } catch (Exception e) {
            DebugLog.debugThrowable(TAG, "", e);
        }
        if (pm != null && lst.size() > 0){
            List<AppUsageRecord> addInfo = new ArrayList<AppUsageRecord>();
            addInfo.add(info);
            fillUsageInfoList(pm, addInfo);
            
            for (AppUsageListener listener : lst) {
                listener.onAppsAdded(addInfo);
            }
        }
    }
	
    void loadUsageInfo(AppUsageRecord info, PackageManager pm)
            throws PackageManager.NameNotFoundException {
        // If the package is not installed, getPackageInfo throws before the size query, so
        // pkgStats is left unchanged.
        info.pkgInfo = pm.getPackageInfo(info.pkg, 0);
        info.pkgStats = queryPackageSize(pm, info.pkg);
    }

    private void fillUsageInfo(PackageManager pm, AppUsageRecord usageInfo) {
        try {
            loadUsageInfo(usageInfo, pm);
        } catch (Exception e) {
            DebugLog.debugThrowable(TAG, "", e);
        }
        
        if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "completeUsageInfo pkg: "+ usageInfo.pkg + " time:" +
                    String.valueOf(usageInfo.lastLaunchTime));
        }        
    }

    void fillUsageInfoList(PackageManager pm, List<AppUsageRecord> infos) {
        if (infos != null && infos.size() > 0) {
            for (AppUsageRecord usageInfo : infos) {
                fillUsageInfo(pm, usageInfo);                
            }
        }
    }

    private PackageStats queryPackageSize(PackageManager pm, final String pkg) {
        // The instance monitor serializes size queries, because they share packageStats and
        // statsPending; enable() also locks on this monitor.
        synchronized (this) {
            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debug(TAG, "getAppSize in the pkg is " + pkg);
            }
            // Cleared first, so any failure before the callback returns null rather than a stale
            // result from an earlier package.
            packageStats = null;
            statsPending = true;
            
            try {
                // The size method is found by reflection with the signature (String,
                // IPackageStatsObserver). If it does not exist, the exception is logged and null
                // is returned.
                java.lang.reflect.Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                try {
                    getPackageSizeInfo.invoke(pm, pkg,
                            new IPackageStatsObserver.Stub() {
                                @Override
                                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                                    // A null result, or stats for another package, becomes empty
                                    // stats for pkg, so a finished callback always leaves a
                                    // non-null value.
                                    if (pStats == null || !TextUtils.equals(pkg, pStats.packageName)) {
                                        packageStats = new PackageStats(pkg);
                                    } else {
                                        packageStats = new PackageStats(pStats);
                                    }
                                    notifyStatsReady();

                                    if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                                        DebugLog.debug(TAG, "getcompleted! the pkg is " + pkg
                                                + ", the size info is " + packageStats
                                                + "succeeded  is " + succeeded);
                                    }
                                }
                            });

                    // Blocks the caller until the callback calls notifyStatsReady, which turns the
                    // asynchronous query into a synchronous return value.
                    awaitStats();

                } catch (IllegalArgumentException e) {
                    DebugLog.debugThrowable(TAG, "", e);
                } catch (IllegalAccessException e) {
                    DebugLog.debugThrowable(TAG, "", e);
                } catch (InvocationTargetException e) {
                    DebugLog.debugThrowable(TAG, "", e.getTargetException());
                }

            } catch (NoSuchMethodException e) {
                DebugLog.debugThrowable(TAG, "", e);
            }

            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debug(TAG, "getAppSize out the pkg is " + pkg
                        + ", the size info is " + packageStats);
            }

            return packageStats;
        }
    }

    void enqueuePackageAdded(String packageName) {
        PendingOp op = new PendingOp();
        op.isAdd = true;
        op.packageName = packageName;
        pendingOps.add(op);
        // Each enqueue tries to start a drain; if one is already running, that thread picks up
        // this op.
        drainQueue();
    }
    
    void enqueuePackageRemoved(String packageName) {
        PendingOp op = new PendingOp();
        op.isAdd = false;
        op.packageName = packageName;
        pendingOps.add(op);
        drainQueue();
    }
    
    /**
     * A queued package event: isAdd selects packageAdded, otherwise packageRemoved.
     */
    private class PendingOp {
        String packageName;
        boolean isAdd;
    }
    
    private void drainQueue() {
        // The check and the set happen together under queueLock, so two callers cannot both start
        // drain threads.
        synchronized (queueLock) {
            if (queueRunning.get()) {
                return;
            }
            queueRunning.set(true);
        }
        
        Runnable drainRunnable = new Runnable() {
            @Override
            public void run() {
                // Ops are handled one at a time in FIFO order on this thread, so store writes and
                // listener callbacks happen off the caller's thread.
                while (!(pendingOps.size() == 0)) {
                    PendingOp op = pendingOps.poll();
                    // poll() can return null if the queue empties after the size check, so null is
                    // skipped.
                    if (null == op) {
                        continue;
                    }
                    if (op.isAdd) {
                        packageAdded(op.packageName);
                    } else {
                        packageRemoved(op.packageName);
                    }
                }
                // An op added after the loop ends but before this reset starts another drain.
                queueRunning.set(false);
                if (!pendingOps.isEmpty()) {
                    drainQueue();
                }
            }
        };
        // Each drain runs on a new thread, which ends once the queue is empty.
        Thread drainThread = new Thread(drainRunnable);
        drainThread.start();
    }
    
    private void awaitStats () {
        synchronized (statsLock) {
            // The loop re-checks the flag after every wake-up, so a spurious wake-up cannot end
            // the wait early. An interrupt is logged and the wait continues.
            while (statsPending){
                try {
                    statsLock.wait();
                } catch (InterruptedException e) {
                    DebugLog.debugThrowable(TAG, "", e);
                }
            }
        }
    }
    
    void notifyStatsReady() {
        synchronized (statsLock) {
            statsPending = false;
            // notifyAll wakes the thread blocked in awaitStats, which then sees statsPending false
            // and returns.
            statsLock.notifyAll();
        }
    }
}
