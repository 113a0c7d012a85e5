/*
 * Keeps a memory-use percent and an available-memory figure in ActionRecorder storage so callers
 * can reuse them instead of asking ProcessKiller each time, and filters ProcessKiller's killable
 * processes. Getters return the stored value when it is positive and otherwise fall back to
 * ProcessKiller, while getMemoryLevel refreshes the stored values only when isCoolDownFinished
 * allows. Only getKillableApps uses the singleton; the other methods are static and take their own
 * Context.
 */
package com.zenrivio.batteryadvisor.mc;

import android.content.Context;
import android.os.Build;

import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryadvisor.rank.utils.ApplicationUtils;
import com.zenrivio.batteryoptimizer.whitelist.WhiteListDao;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.cleaner.memory.ProcessKiller.KillableProcess;
import com.zenrivio.debug.DebugLog;

import java.util.Iterator;
import java.util.List;

public class MemoryCacheManager {
    private Context appContext;

    private static volatile MemoryCacheManager instance = null;

    private MemoryCacheManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Double-checked locking, where the volatile field makes the built instance visible to threads
     * that skip the lock. Only the first caller's application context is kept.
     */
    public static MemoryCacheManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MemoryCacheManager.class) {
                if (instance == null) {
                    instance = new MemoryCacheManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Filters ProcessKiller's list in place, dropping entries whose totalPss is below 1024,
     * packages that ApplicationUtils flags, and white-listed packages.
     */
    public List<KillableProcess> getKillableApps() {
        List<String> whiteList = new WhiteListDao(appContext).getPackages();
        long startTime = System.currentTimeMillis();
        List<KillableProcess> memoryApps = ProcessKiller
                .getInstance(appContext).getKillableProcesses(1000);
        DebugLog.debug("memory_info", "memoryApps size="
                + memoryApps.size() + ";build version=" + Build.VERSION.SDK_INT);
        DebugLog.debug("time_consuming", "getKillableApps="
                + (System.currentTimeMillis() - startTime));
        Iterator<KillableProcess> iterator = memoryApps.iterator();
        while (iterator.hasNext()) {
            KillableProcess app = iterator.next();
            // Each entry is judged by the first package of its first process, so an entry with no
            // process or no package makes this throw.
            String pkg = app.processes.get(0).pkgList[0];
            if (app.totalPss < 1024 || ApplicationUtils.isMcafeeApp(pkg)
                    || whiteList.contains(pkg)) {
                // Iterator.remove avoids the ConcurrentModificationException that List.remove
                // inside this loop would cause.
                iterator.remove();
            }
        }
        return memoryApps;
    }

    public static int getMemoryLevel(Context context, long total_avail_mem) {
        long currentTime;
        int currentLevel;
        long lastTime = ActionRecorder.getLong(context, "last_time_get_memory_level");
        currentTime = System.currentTimeMillis();
        if (DebugLog.isLoggable("currentLevel", 0)) {
            DebugLog.debug("currentLevel", "(currentTime - lastUpdateTime)=" + (currentTime - lastTime));
        }
        if (isCoolDownFinished(context)) {
            currentLevel = ProcessKiller.getInstance(context).getMemoryPercent();
            ActionRecorder.setLong(context, "last_time_get_memory_level", currentTime);
            ActionRecorder.setInt(context, "memory_cache", currentLevel);
            ActionRecorder.setLong(context, "memory_avail_in_cache", total_avail_mem);
            DebugLog.debug("landing_page", "MemoryApps isCoolDownFinished level=" + currentLevel);
            if (DebugLog.isLoggable("currentLevel", 0)) {
                DebugLog.debug("currentLevel", "currentLevel=" + currentLevel);
            }
        } else {
            currentLevel = ActionRecorder.getInt(context, "memory_cache");
            DebugLog.debug("landing_page", "MemoryApps isCoolDownFinished false level=" + currentLevel);
            DebugLog.debug("MemoryApps", "percent=" + currentLevel);
            // A stored level of zero or less counts as missing. The fresh value is stored, but the
            // timestamp and available memory stay unchanged.
            if (currentLevel <= 0) {
                currentLevel = ProcessKiller.getInstance(context).getMemoryPercent();
                ActionRecorder.setInt(context, "memory_cache", currentLevel);
            }
        }
        return currentLevel;
    }

    public static void updateMemoryInCache(Context context, int level) {
        DebugLog.debug("landing_page", "update updateMemoryIncache level=" + level);
        ActionRecorder.setInt(context, "memory_cache", level);
    }

    public static void setMemoryAvailInCache(Context context, long total_avail_mem) {
        ActionRecorder.setLong(context, "memory_avail_in_cache", total_avail_mem);
    }

    /**
     * The read time is stamped first, so it is recorded even when the stored level is returned. A
     * fallback percent is not stored, so later calls ask ProcessKiller again.
     */
    public static int getUsedMemoryPercent(final Context context) {
        long lastTime = System.currentTimeMillis();
        ActionRecorder.setLong(context, "last_time_get_memory_level", lastTime);

        int levelCache = ActionRecorder.getInt(context, "memory_cache");
        if (levelCache > 0) {
            return levelCache;
        }
        long start = System.currentTimeMillis();
        int percent = ProcessKiller.getInstance(context).getMemoryPercent();
        DebugLog.debug("card_time_consum", "get used memory percent time=" + (System.currentTimeMillis() - start));
        return percent;
    }

    public static long getMemoryAvailInCache(final Context context) {
        long avail = ActionRecorder.getLong(context, "memory_avail_in_cache");
        if (avail > 0) {
            return avail;
        }
        // This value is not written back, so the lookup repeats until setMemoryAvailInCache or
        // getMemoryLevel stores a positive value.
        return ProcessKiller.getInstance(context).getAvailMem(context);
    }

    // true when more than five minutes have passed since the last recorded memory read
    public static boolean isCoolDownFinished(Context context) {
        // 300000 ms. The comparison is strict, so exactly five minutes still counts as not
        // finished.
        long coolDown = 5 * 60 * 1000;
        long lastTime = ActionRecorder.getLong(context, "last_get_memory_time");
        boolean isCoolDownFinished = ((System.currentTimeMillis() - lastTime) > coolDown);
        return isCoolDownFinished;
    }
}
