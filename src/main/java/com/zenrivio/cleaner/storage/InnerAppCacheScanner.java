/*
 * Collects the internal cache size of every installed package on releases before Android M, by
 * calling the package manager's hidden getPackageSizeInfo once per package with an asynchronous
 * stats observer. Each observer records "/data/data/<package>/cache" with its cache size into a
 * shared buffer and decrements pendingCount. checkSpecifiedDirList blocks on lock until the count
 * reaches zero, and moves buffered entries to the scan results with addItem. matches always
 * returns false, so the file walk adds nothing.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.cleaner.storage.StorageStats.FileEntry;
import com.zenrivio.debug.DebugLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class InnerAppCacheScanner extends FileTreeScanner {
    private Context context;

    /**
     * Number of size requests still awaiting a callback; it is incremented before each invoke, so
     * an early reply cannot drive it below the real count.
     */
    AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Guards results and largeCacheFound, which are written on binder threads and read by the
     * scanning thread.
     */
    Object lock = new Object();

    /**
     * Set when a buffered entry reaches 48 KiB (49,152 bytes), and cleared after the buffer is
     * flushed.
     */
    boolean largeCacheFound ;
    ArrayList<FileEntry> results = new ArrayList<FileEntry>();

    @Override
    public void checkSpecifiedDirList(FileScanCallbacks.FileVisitor callbacks){

        // Returns at once from API 23, so no entries are produced there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return;

        PackageManager pm = context.getPackageManager();

        Method getPackageSizeInfo = null;
        try {
            getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
        } catch (NoSuchMethodException e) {
            if (DebugLog.isLoggable("InnerAppCacheScanner", Log.DEBUG))
                DebugLog.debug("InnerAppCacheScanner", "getPackageSizeInfo not found");
        }

        List<ApplicationInfo> list = pm.getInstalledApplications(0);

        if (results.isEmpty() == false){
            results.clear();
        }

        largeCacheFound = false;
        for (ApplicationInfo pkg : list) {

            if (TextUtils.isEmpty(pkg.packageName) ) {
                continue;
            }

            try {
                if (getPackageSizeInfo != null) {
                    pendingCount.incrementAndGet();
                    getPackageSizeInfo.invoke(pm, pkg.packageName, new IPackageStatsObserver.Stub() {

                        @Override
                        public void onGetStatsCompleted(PackageStats pStats, boolean suc) {
                            if (pStats!=null)
                            {
                                // A failed or unnamed reply adds no entry but still counts down.
                                if (TextUtils.isEmpty(pStats.packageName) == false && suc) {
                                    // The package named here is excluded from the results.
                                    if (pStats.packageName.equalsIgnoreCase("com.zenrivio.batteryoptimizer") == false) {
                                        FileEntry cacheEntry = new FileEntry();
                                        cacheEntry.path = "/data/data/" + pStats.packageName + "/cache";
                                        cacheEntry.size = pStats.cacheSize;
                                        synchronized (lock){
                                        results.add(cacheEntry);
                                        // For example, a 60,000-byte cache sets the flag because
                                        // it is at least 49,152 bytes; a 10,000-byte one is
                                        // buffered without setting it.
                                        if (cacheEntry.size >= 48 * 1024){
                                            largeCacheFound = true;
                                        }
                                        }
                                    }
                                }

                                pendingCount.decrementAndGet();
                                // Only the reply that brings the count to zero wakes the waiter;
                                // earlier replies do not notify.
                                if (pendingCount.get() <= 0){
                                    synchronized (lock){
                                        lock.notifyAll();
                                    }
                                }
                            }
                        }
                    });
                }

            } catch (Exception e) {
                if (DebugLog.isLoggable("InnerAppCacheScanner", Log.DEBUG))
                    DebugLog.debug("InnerAppCacheScanner",
                            "*******init*******" + "exception =" + e.toString());
            }

        }

        synchronized (lock){
            while (pendingCount.get() > 0){
                try {
                    // wait releases lock so observers can add to results. After each wake, if any
                    // buffered entry was large, the whole buffer goes to addItem, small entries
                    // included; otherwise the entries stay buffered. For example, replies of
                    // 10,000 and then 60,000 bytes are flushed together.
                    lock.wait();

                    if (largeCacheFound){
                        for (FileEntry entry : results){
                            addItem(entry);
                        }
                        largeCacheFound = false;
                        results.clear();
                    }
                } catch (InterruptedException e) {
                    // An interrupt is logged, and the loop waits again while requests remain.
                    DebugLog.errorThrowable("InnerAppCacheScanner", "exception ", e);
                }
            }
        }
    }
    
    @Override
    public boolean matches(File file, boolean isFile, long size, String parentPath) {
        // Results come only from checkSpecifiedDirList, so no traversed file is ever claimed.
        return false;
    }
    
    @Override
    public void init(Context ctx){
        super.init(ctx);
        // The application context outlives any Activity, so holding it doesn't keep one in memory.
        context = ctx.getApplicationContext();
    }
    
    @Override
    public int getPriority() {
        return 11;
    }

    @Override
    public String getName() {
        // CleanTask handles this key separately in cleanInternalAppCache.
        return "int.appcache";
    }

    
    @Override
    public void onScanEnd()  {
    }
}
