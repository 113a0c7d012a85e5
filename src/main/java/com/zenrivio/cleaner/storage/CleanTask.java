/*
 * Deletes the files and folders that scanners reported, grouped by scanner name, and streams
 * progress to registered listeners. Callers load the work with setPendingItems, register
 * listeners, then execute run. run sends onStart, totals the sizes, handles "int.appcache"
 * entries, deletes the rest and always ends with onStop. cancel sets a flag that is checked
 * between entries, so deletion stops after the current one. stats is shared state guarded by
 * synchronizing on it, and each listener receives its own copy.
 */
package com.zenrivio.cleaner.storage;

import android.os.Build;
import android.text.TextUtils;

import com.zenrivio.cleaner.storage.StorageStats.FileEntry;
import com.zenrivio.cleaner.storage.StorageStats.ScanState;
import com.zenrivio.debug.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CleanTask implements ScanExecutable
{
    private AtomicBoolean running = new AtomicBoolean(false);
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    private ScanState stats = new ScanState();
    private ArrayList<CleanTaskListener> listeners = new ArrayList<CleanTaskListener>();
    /**
     * Maps scanner name to entries; setPendingItems fills it, run drains it and clears it at the
     * end.
     */
    private HashMap<String, ArrayList<FileEntry>> pendingItems = new HashMap<>();
    
    public void setPendingItems(Map<String, List<FileEntry>> items)
    {
        // A null map leaves the previously loaded work in place rather than clearing it.
        if(items == null)
        {
            return;
        }
        
        pendingItems.clear();
        Set<String> keySet = items.keySet();
        for(String name : keySet)
        {
            // Each list is copied, so later changes to the caller's lists don't reach this task;
            // the FileEntry objects themselves are shared.
            pendingItems.put(name, new ArrayList<FileEntry>(items.get(name)));
        }
    }
    
    public boolean addListener(CleanTaskListener listener)
    {
        if(listener == null)
            return false;
        synchronized (listeners)
        {
            // Duplicates are rejected, so a listener registered twice is still notified once per
            // event.
            if(listeners.contains(listener))
                return false;
            return listeners.add(listener);
        }
    }

    public boolean removeListener(CleanTaskListener listener)
    {
        if(listener == null)
            return false;
        synchronized (listeners)
        {
            listeners.remove(listener);
            return true;
        }
    }
    
    private void notifyProgress()
    {
        // Listeners are copied under the lock and called outside it, so a callback can add or
        // remove listeners without breaking the iteration.
        ArrayList<CleanTaskListener> tmpList = null;
        synchronized (listeners)
        {
            tmpList = new ArrayList<CleanTaskListener>(listeners);
        }
        
        for(CleanTaskListener listener : tmpList)
        {
            // Each listener gets a fresh ScanState copy, so it can neither see nor alter later
            // updates to stats.
            listener.onProgress(new ScanState(stats));
        }
    }
    
    private void notifyStart()
    {
        ArrayList<CleanTaskListener> tmpList = null;
        synchronized (listeners)
        {
            tmpList = new ArrayList<CleanTaskListener>(listeners);
        }
        
        for(CleanTaskListener listener : tmpList)
        {
            listener.onStart();
        }
    }
    
    private void notifyStop()
    {
        ArrayList<CleanTaskListener> tmpList = null;
        synchronized (listeners)
        {
            tmpList = new ArrayList<CleanTaskListener>(listeners);
        }
        
        for(CleanTaskListener listener : tmpList)
        {
            listener.onStop();
        }
    }
    
    private void notifyPrepare(){
    	ArrayList<CleanTaskListener> tmpList = null;
        synchronized (listeners)
        {
            tmpList = new ArrayList<CleanTaskListener>(listeners);
        }
        
        for(CleanTaskListener listener : tmpList)
        {
            listener.onPrepare();
        }
    }
    
    public void cancel()
    {
        // This only sets the flag; run and cleanItems check it at fixed points, so a deletion
        // already in progress is not interrupted.
        cancelled.set(true);
    }
    
    private void cleanItems(){
        Set<String> scanner = pendingItems.keySet();
        for(String type : scanner){
            ArrayList<FileEntry> itemsList = pendingItems.get(type);
            if(itemsList == null){
                continue;
            }
            
            for(FileEntry entry : itemsList){
                String filePath = entry.path;
                long mSize = 0;
                
                // entries of these types encode the real path after the "@path" marker
                if (type.equals("top.appjunk")) {
                    if (TextUtils.isEmpty(entry.path) == false
                            && entry.path.startsWith("@package")) {

                        String pkgName = entry.path.substring(
                                "@package".length(), entry.path.indexOf("@type"));
                        String appName = entry.path.substring(entry.path.indexOf("@type") + "@type".length(), entry.path.indexOf("@path"));
                        String appPath = entry.path.substring(entry.path.indexOf("@path") + "@path".length(), entry.path.length());
                        filePath = appPath;
                        mSize = entry.size;
                    }
                }else if(type.equals("uninstalled.app.files")){
                    if (TextUtils.isEmpty(entry.path) == false
                            && entry.path.startsWith("@package")) {

                        String pkgName = entry.path.substring(
                                "@package".length(), entry.path.indexOf("@path"));
                        String appPath = entry.path.substring(entry.path.indexOf("@path") + "@path".length(), entry.path.length());
                        filePath = appPath;
                        mSize = entry.size;
                    }
                }
                
                DebugLog.debug("CleanTask","cleanFiles path=" + filePath + ",oldPath=" + entry.path);
                File targetFile = new File(filePath);
                if(targetFile.exists()){
                    if(targetFile.isDirectory()){
                        // Directories go through StorageUtils.deleteContents, since File.delete
                        // only removes empty directories.
                        StorageUtils.deleteContents(targetFile);
                    }else{
                        targetFile.delete();
                    }
                }
                
                synchronized (stats){
                    stats.deletedCount += 1;
                    // deletedSize adds the scanned size of every processed entry, even one already
                    // missing; lastFile.size then records what is still on disk, or 0 when the
                    // file is gone.
                    stats.deletedSize += entry.size;
                    stats.lastFile.path = entry.path;
                    if (targetFile.exists() == false) {
                        stats.lastFile.size = 0;
                    } else {
                        stats.lastFile.size = StorageUtils.sizeOf(targetFile);
                    }
                    DebugLog.debug("CleanTask","cleanFiles path=" + filePath + ",oldPath=" + entry.path + ",size="+stats.lastFile.size);
                    stats.lastScanner = type;
                    // Progress is sent while holding the stats lock, so listeners run on this
                    // thread with stats locked.
                    notifyProgress();
                }
                
                // This breaks only the inner loop; the outer check then returns, so no further
                // scanner group is started.
                if(cancelled.get()){
                    break;
                }
                
            }
            if(cancelled.get()){
                return;
            }
        }
        
    }

    @Override
    public void run()
    {
        running.set(true);
        notifyStart();
        
        // An early cancel still produces the onStart and onStop pair, with running reset first.
        if(cancelled.get()){
            running.set(false);
            notifyStop();
            return;
        }

	   //update the size information
        long totalCount = 0;
        long totalSize = 0;
        // Counts and sizes are summed across all groups before any deletion; for example, groups
        // of 3 and 2 entries give a count of 5.
        Collection<ArrayList<FileEntry>> totalList = pendingItems.values();
        for (ArrayList<FileEntry> list : totalList){
            totalCount += list.size();
            for (FileEntry item:list){
                totalSize += item.size;
            }
        }
        synchronized (stats){
            stats.totalSize = totalCount;
            stats.totalCleanable = totalSize;
        }

        if(cancelled.get()){
            running.set(false);
            notifyStop();
            return;
        }
        
        try
        {
            if(pendingItems != null)
            {
                // int.appcache is handled first and removed from the map, so cleanItems does not
                // treat those entries as paths.
                cleanInternalAppCache();
                cleanItems();
            }
        }
        catch (Exception e)
        {
            DebugLog.errorThrowable("CleanTask", "execute exception", e);
        }
        
        // The map is cleared even after an exception, so a second run without setPendingItems does
        // nothing.
        pendingItems.clear();
        
        running.set(false);
        notifyStop();
    }
    
    private void cleanInternalAppCache() {

        if (pendingItems.containsKey("int.appcache") == false)
            return;

        // From API 23 these entries stay in the map and reach cleanItems as ordinary paths.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return;

        ArrayList<FileEntry> list = pendingItems.remove("int.appcache");

        notifyPrepare();
        
        // No file is touched here; each entry is only counted as deleted, with lastFile.size set
        // to 0.
        synchronized (stats) {

            for (FileEntry entry : list) {

                stats.deletedCount += 1;
                stats.deletedSize += entry.size;
                stats.lastFile.path = entry.path;
                stats.lastFile.size = 0;
                stats.lastScanner = "int.appcache";
                notifyProgress();
            }
        }
    }

    /**
     * Callbacks run on the thread executing run, and onProgress receives a copy of the counters.
     */
    public interface CleanTaskListener
    {
        void onStart();
        void onProgress(ScanState stats);
        void onStop();
        void onPrepare();
    }  
}
