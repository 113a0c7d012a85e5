/*
 * Gathers the device's memory figures on demand and hands them to registered listeners. Each
 * refresh reads the used-memory percentage and free memory from MemoryCacheManager and the total
 * from ProcessKiller, then calls every listener with the same three values. Listeners are kept in
 * a list guarded by locking on the list, with null and duplicate entries refused, so each listener
 * is called at most once per refresh.
 */
package com.zenrivio.batteryadvisor.mc;

import android.content.Context;

import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;

public class MemoryStatusManager {

    public interface MemoryChangeListener {
        void onMemoryChanged(int percentage, long freeMemMB, long totalMemMB);
    }


    private ArrayList<MemoryChangeListener> listeners;
    private Context context;

    private static MemoryStatusManager instance;

    /**
     * Only the context from the first call is stored; contexts passed on later calls are ignored.
     */
    public static MemoryStatusManager getInstance(Context context) {
        if(instance == null) {
            synchronized (MemoryStatusManager.class) {
                if(instance == null) {
                    instance = new MemoryStatusManager(context);
                }
            }
        }
        return instance;
    }


    private MemoryStatusManager(Context context) {
        listeners = new ArrayList<MemoryChangeListener>();
        this.context = context;
    }

    public void addListener(MemoryChangeListener listener) {
        if(listener != null) {
            synchronized (listeners) {
                // contains compares with equals, so a listener equal to one already registered is
                // not added again.
                if(!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }

    public void removeListener(MemoryChangeListener listener) {
        if(listener != null) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * refresh is the only caller of notifyListeners, so listeners hear nothing until someone calls
     * it.
     */
    public void refresh() {
        notifyListeners();
    }

    private void notifyListeners() {

        DebugLog.debug("MCStatusMgr", "Percentage notifyMemoryDataChange");
        // The figures are read once, before the snapshot, so every listener in one refresh gets
        // the same numbers.
        int percentage = MemoryCacheManager.getUsedMemoryPercent(context);
        long freeMemMB =  MemoryCacheManager.getMemoryAvailInCache(context);
        long totalMemMB = ProcessKiller.getInstance(context).getTotalMem(context);

        DebugLog.debug("getEstimatePercentage","Process killer totalMem="+totalMemMB);


        // A copy is taken under the lock, so listeners may be added or removed during a notify.
        ArrayList<MemoryChangeListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<MemoryChangeListener>(listeners);
        }
        for(MemoryChangeListener listener: snapshot) {
            listener.onMemoryChanged(percentage, freeMemMB, totalMemMB);
        }
    }
}
