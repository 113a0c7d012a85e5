/*
 * Runs storage junk scans and clean runs on top of ScanTask and CleanTask. Two ScanCallback
 * objects each hold at most one ScanSession at a time. One builds an incremental scan with ten
 * scanners. The other builds an exclusive scan-and-clean task with cache and thumbnail scanners.
 * Each callback passes task events to its ScanListeners by posting to the background handler, and
 * drops its session on finish or cancel so the next request builds a new one. Clean requests go
 * through CleanTaskManager, which registers one CleanSession per request; the session removes
 * itself when it stops.
 */
package com.zenrivio.storageclean;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.zenrivio.cleaner.storage.AdJunkScanner;
import com.zenrivio.cleaner.storage.ApkScanner;
import com.zenrivio.cleaner.storage.BaseScanner;
import com.zenrivio.cleaner.storage.BigFileScanner;
import com.zenrivio.cleaner.storage.CacheUtils;
import com.zenrivio.cleaner.storage.DataCollectScanner;
import com.zenrivio.cleaner.storage.ExternalAppCacheScanner;
import com.zenrivio.cleaner.storage.InnerAppCacheScanner;
import com.zenrivio.cleaner.storage.ScanTask;
import com.zenrivio.cleaner.storage.StorageStats;
import com.zenrivio.cleaner.storage.StorageStats.FileEntry;
import com.zenrivio.cleaner.storage.StorageStats.ScanState;
import com.zenrivio.cleaner.storage.SysDownloadScanner;
import com.zenrivio.cleaner.storage.ThumbnailJunkScanner;
import com.zenrivio.cleaner.storage.TopAppJunkScanner;
import com.zenrivio.cleaner.storage.UninstalledAppScanner;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.sc.fileinfo.FileInfoServiceManager;
import com.zenrivio.sc.storage.StorageSettings;
import com.zenrivio.sc.utils.StorageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Front end for storage scans and cleans. Each manager owns one incremental scan callback and one
 * full-scan callback (the auto clean, startAutoClean), plus a registry of clean sessions.
 */
public class StorageCleanManager {

    private Context context;
    /**
     * Callback for incremental scans started by getScanSession; its listener list and pending
     * scanner names back addScanListener, removeScanListener and containsPath.
     */
    private ScanCallback scanCache;
    /**
     * Full-scan callback reached only through startAutoClean; cancelScan and the listener methods
     * do not touch it, so its listener list stays empty unless filled elsewhere.
     */
    private ScanCallback innerScanSession;
    /**
     * Owns every CleanSession created through startClean until that session stops.
     */
    private CleanTaskManager taskManager;
    /**
     * Created lazily by getFileInfo and kept for the life of this manager.
     */
    private FileInfoServiceManager fileInfo;

    public StorageCleanManager(Context context){
       // Keeps the application context rather than the caller's, so the manager and its callbacks
       // do not hold on to an activity.
       this.context = context.getApplicationContext();
       scanCache = new ScanCallback(this.context);
       innerScanSession = new ScanCallback(this.context, true);
       taskManager = new CleanTaskManager(this.context);
    }

    /**
     * While a scan is running this returns the same session, so repeated calls join it instead of
     * starting a second task. After onFinish or cancelScan clears it, the next call builds a fresh
     * session.
     */
    public ScanSession getScanSession() {
        return scanCache.getOrCreateSession();
    }

    /**
     * Starts (or joins) the scan-and-clean session that deletes app caches and thumbnails as it
     * scans; SCComponent runs it when storage passes the auto-clean threshold.
     */
    public ScanSession startAutoClean() {
        return innerScanSession.getOrCreateSession();
    }

    /**
     * Cancels only the incremental scan. The callback then runs onFinish itself, so listeners
     * still get onScanFinish and the next getScanSession starts over.
     */
    public void cancelScan(){
        scanCache.cancelSession();
    }

    /**
     * Listens to the scans getScanSession starts; the calls come on the background handler.
     */
    public void addScanListener(ScanListener listener) {
        scanCache.listeners.add(listener);
    }

    public void removeScanListener(ScanListener listener) {
        scanCache.listeners.remove(listener);
    }

    public boolean containsPath(String name){
        // True while the scanner with this name has not reported onFile for the current
        // session.
        return scanCache.isPathPending(name);
    }

    /**
     * Each call creates a new CleanSession, even for a map already being cleaned. The listener may
     * be null, in which case the session runs with no listener until addListener is called.
     */
    public CleanSession startClean(Map<String, List<StorageStats.FileEntry>> pendingFiles, final CleanListener listener){
        return taskManager.startCleanTask(pendingFiles, listener);
    }

    public FileInfoServiceManager getFileInfo() {
        // The lock is the FileInfoServiceManager class object, shared by all managers, but the
        // field is per manager, so each manager still gets its own instance; creation happens once
        // per manager.
        synchronized (FileInfoServiceManager.class) {
            if (fileInfo == null)
                fileInfo = new FileInfoServiceManager();
            return fileInfo;
        }
    }

    /**
     * Calls arrive on the background handler thread in the order the scan callback posted them,
     * not on the scanning thread.
     */
    public static interface ScanListener {
        public void onScanStart(ScanTask task);
        public void onScanProgress(ScanTask task, StorageStats.ScanState state);
        public void onScanFinish(ScanTask task);
    }
    /**
     * onStop receives the cleaned entries grouped by scanner name, or null when nothing was
     * recorded as cleaned.
     */
    public static interface CleanListener {
        public void onStart(com.zenrivio.cleaner.storage.CleanTask task);
        public void onProgress(com.zenrivio.cleaner.storage.CleanTask task, ScanState state);
        public void onStop(com.zenrivio.cleaner.storage.CleanTask task, Map<String, List<StorageStats.FileEntry>> files);
    }

   /**
    * Locks on itself around session and pendingPaths. Listener calls are posted to the handler, so
    * listener code runs outside that lock and cannot block the scan task's thread.
    */
   private static class ScanCallback implements ScanTask.ScanListener{
       private Context context;
       private boolean fullScan;
       private Handler handler = BackgroundExecutors.getBackgroundHandler();
       /**
        * Scanner names of the current session that have not yet come back through onFile; an
        * incremental session refills this list each time it is built.
        */
       private List<String> pendingPaths = new ArrayList<String>();
       private UniqueItemList<ScanListener> listeners = new UniqueItemList<ScanListener>();
       /**
        * Null between scans; every event handler checks it first, so events that arrive after
        * finish or cancel are dropped.
        */
       private ScanSession session;

       private ScanCallback(Context context){
           this(context, false);
       }

       private ScanCallback(Context context, boolean isFullScan){
          this.context = context.getApplicationContext();
           this.fullScan = isFullScan;
       }

       @Override
       public void onStart() {
           synchronized (this) {
               DebugLog.debug("StoragetCleanManager", "onScanStart..");
               if (session == null) {
                   return;
               }
               // The task is copied into a final local so the posted runnable still has it after
               // onFinish sets session to null.
               final ScanTask task = session.scanTask;
               if (task != null && listeners.size() > 0) {
                   handler.post(new Runnable() {
                       @Override
                       public void run() {
                           for (final ScanListener listener : listeners.snapshot()) {
                               listener.onScanStart(task);
                           }
                       }
                   });
               }
           }
       }

       @Override
       public void onProgress(final ScanState state) {
           synchronized (this) {
               if (session == null) {
                   return;
               }
               // Stored on the session so a caller that joins a running scan through
               // getScanSession can read the latest state from getProgress.
               session.setProgress(state);
               final ScanTask task = session.scanTask;
               if (task != null && listeners.size() > 0) {
                   handler.post(new Runnable() {
                       @Override
                       public void run() {
                           for (final ScanListener listener : listeners.snapshot()) {
                               listener.onScanProgress(task, state);
                           }
                       }
                   });
               }
           }
       }

       @Override
       public void onFile(String path) {
           synchronized (this) {
               // Only the removal needs the lock; the timing log below runs outside it and only
               // when the SC_SCAN_PERF tag is loggable at debug level.
               pendingPaths.remove(path);
           }
           if (DebugLog.isLoggable("SC_SCAN_PERF", Log.DEBUG)) {
               DebugLog.debug("SC_SCAN_PERF","finish(" + path + "):" + (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
           }
       }

       @Override
       public void onFinish() {
           synchronized (this) {
               DebugLog.debug("StoragetCleanManager", "onScanFinish..");
               if (session == null) {
                   return;
               }
               if (DebugLog.isLoggable("SC_SCAN_PERF", Log.DEBUG)) {
                   DebugLog.debug("SC_SCAN_PERF","finish:" + (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
               }
               // Runnables already posted keep their captured task, so listeners can still receive
               // onStart or onProgress after this method has cleared the session.
               final ScanTask task = session.scanTask;
               if (task != null) {
                   if (listeners.size() > 0) {
                       handler.post(new Runnable() {
                           @Override
                           public void run() {
                               for (final ScanListener listener : listeners.snapshot()) {
                                   listener.onScanFinish(task);
                               }
                           }
                       });
                   }
                   // Detaching before clearing session stops further callbacks from the old task;
                   // one already in flight finds session null and returns.
                   session.scanTask.removeListener(this);
               }
               session = null;
           }
       }

       /**
        * Builds the mode 2, exclusive task used by startAutoClean. The external app cache scanner
        * is always added; the thumbnail scanner only when that category is checked in settings,
        * giving one or two scanners. An existing session is returned unchanged, so a second auto
        * clean joins the first.
        */
       private ScanSession createSession(){
           if(session == null){
               if (DebugLog.isLoggable("SC_SCAN_PERF", Log.DEBUG)) {
                   DebugLog.debug("SC_SCAN_PERF","start:" + (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
               }
               session = new ScanSession(new ScanTask.Builder(context).setListener(this)
                       .setMode(2).setExclusive(true).build());
               session.scanners.add(new ExternalAppCacheScanner());
               if(StorageHelper.isThumbnailCategoryChecked(context))
               session.scanners.add(new ThumbnailJunkScanner());
               for(BaseScanner scanner : session.scanners){
                   pendingPaths.add(scanner.getName());
                   session.scanTask.addScanner(scanner);
               }
               // Hands the built task to the storage cleaner from SCManager; until this call the
               // task has scanners but is not registered.
               SCManager.getInstance(context).getStorageCleaner().addFilter(session.scanTask);
           }
           return session;
       }

       /**
        * The full-scan callback delegates to createSession. Otherwise it builds a mode 1,
        * non-exclusive task limited to the configured scan depth, with ten scanners. Each scanner
        * name goes into pendingPaths and is removed again when onFile reports it, so containsPath
        * turns false scanner by scanner.
        */
       private ScanSession getOrCreateSession(){
           synchronized (this){
               if(fullScan) {
                   return createSession();
               }
               if(session == null){
                   if (DebugLog.isLoggable("SC_SCAN_PERF", Log.DEBUG)) {
                        DebugLog.debug("SC_SCAN_PERF","start:" + (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
                   }
                   session = new ScanSession(new ScanTask.Builder(context).setListener(ScanCallback.this)
                           .setMode(1).setExclusive(false)
                           .setMaxDepth(StorageSettings.getMaxScanDepth(context)).build());
                   session.scanners.add(new ExternalAppCacheScanner());
                   session.scanners.add(new InnerAppCacheScanner());
                   session.scanners.add(new TopAppJunkScanner());
                   session.scanners.add(new UninstalledAppScanner());
                   session.scanners.add(new ThumbnailJunkScanner());
                   session.scanners.add(new ApkScanner());
                   session.scanners.add(new SysDownloadScanner());
                   // The big-file size threshold is read from settings each time a session is
                   // built, so a changed setting applies from the next scan.
                   session.scanners.add(new BigFileScanner(StorageSettings.getBigFileThresholdBytes(context)));
                   session.scanners.add(new AdJunkScanner());
                   session.scanners.add(new DataCollectScanner(context));
                   // Cleared before refilling so names left from an earlier session that never
                   // reported onFile do not stay pending.
                   pendingPaths.clear();
                   for(BaseScanner scanner : session.scanners) {
                       pendingPaths.add(scanner.getName());
                       session.scanTask.addScanner(scanner);
                   }
                   SCManager.getInstance(context).getStorageCleaner().addFilter(session.scanTask);
               }

               return session;
           }
       }

       private void cancelSession(){
           synchronized(this) {
               if(session != null){
                   // onFinish is called directly after cancel, so listeners get onScanFinish and
                   // the session is cleared at once. A finish the task reports later finds the
                   // callback detached or session null.
                   session.scanTask.cancel();
                   // Called under the same lock. Java monitors are reentrant, so onFinish can
                   // take it again without deadlock.
                   onFinish();
               }
           }
       }

       public boolean isPathPending(String path){
           // A plain list lookup. The same name may appear more than once if it was added twice;
           // one onFile call removes only one occurrence.
           return pendingPaths.contains(path);
       }

   }

    /**
     * One clean run. It wraps a single CleanTask, records each cleaned entry by scanner name from
     * progress events, and passes start, progress and stop to its CleanListeners on the background
     * handler. On stop it detaches from the task and removes itself from its CleanTaskManager.
     */
    public static class CleanSession implements com.zenrivio.cleaner.storage.CleanTask.CleanTaskListener {
        private Context context;
        private Handler handler = BackgroundExecutors.getBackgroundHandler();
        private UniqueItemList<CleanListener> listeners = new UniqueItemList<CleanListener>();
        private com.zenrivio.cleaner.storage.CleanTask cleanTask;
        /**
         * Keyed by state.lastScanner. It uses its own monitor, separate from the session lock that
         * guards cleanTask.
         */
        private Map<String, List<StorageStats.FileEntry>> cleanedFiles = new HashMap<String, List<StorageStats.FileEntry>>();
        /**
         * Filled once in the constructor and never changed afterwards by the shown methods.
         */
        private final Map<String, List<StorageStats.FileEntry>> pendingFiles = new HashMap<String, List<FileEntry>>();
        private Object owner;
        private CleanTaskManager manager;

        private CleanSession(Context context, Object owner, Map<String, List<StorageStats.FileEntry>> pendingFiles, CleanTaskManager manager){
            this.context = context.getApplicationContext();
            this.manager = manager;
            this.owner = owner;
            // Each category list is copied into a new ArrayList, so later changes to the caller's
            // lists do not reach the session; the FileEntry objects themselves are shared.
            for(String category : pendingFiles.keySet()){
                this.pendingFiles.put(category, new ArrayList<FileEntry>(pendingFiles.get(category)));
            }
        }

        public Map<String, List<FileEntry>> getPendingFiles() {
            // Builds a new map and new lists on every call, so callers can change the result
            // without affecting the session.
            Map<String, List<FileEntry>> result = new HashMap<String, List<FileEntry>>();
            for(String category : pendingFiles.keySet()){
                result.put(category, new ArrayList<FileEntry>(pendingFiles.get(category)));
            }
            return result;
        }

        @Override
        public void onStart() {
            DebugLog.debug("StoragetCleanManager", "on clean start");
            synchronized (this){
                // Events that arrive after onStop has cleared cleanTask post nothing.
                final com.zenrivio.cleaner.storage.CleanTask task = cleanTask;
                if(task != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                                DebugLog.debug("Thread_detect", "StorageCleanManager  name=" + Thread.currentThread().getName()
                                        + ";id=" + Thread.currentThread().getId());
                            }
                            for (CleanListener listener : listeners.snapshot()) {
                                listener.onStart(task);
                            }
                        }
                    });

                }
            }
        }

        /**
         * Creates the task only once. A second call while a task exists does nothing. The map
         * given here is handed to the task as it is, not the session's copy.
         */
        private void startTask(Map<String, List<FileEntry>> cleaned) {
            synchronized(this){
                if(cleanTask == null) {
                   cleanTask =  new com.zenrivio.cleaner.storage.CleanTask();
                    cleanTask.setPendingItems(cleaned);
                    // The session listens before the task reaches the storage cleaner, so it is
                    // already registered for the task's first event.
                    cleanTask.addListener(this);
                   SCManager.getInstance(context).getStorageCleaner().addCleanTask(cleanTask);
                }
            }
        }

        @Override
        public void onProgress(final ScanState state) {
            String lastScanner = state.lastScanner;
            final StorageStats.FileEntry cleanFilePath = state.lastFile;
            // Progress without a scanner name or a file path is logged and skipped, with no
            // recording and no listener call.
            if(!TextUtils.isEmpty( lastScanner ) && !TextUtils.isEmpty(cleanFilePath.path)) {
                DebugLog.debug("StoragetCleanManager", "on onCleanProgress! " + cleanFilePath.path);
                synchronized(cleanedFiles) {
                    // Lists are created on the first entry for a scanner. For example, progress
                    // (A, f1), (A, f2), (B, f3) leaves {A: [f1, f2], B: [f3]}.
                    List<StorageStats.FileEntry>cleaned = cleanedFiles.get(lastScanner);
                    DebugLog.debug("StoragetCleanManager", "cleanFilePath is " + cleanFilePath);
                    if (cleaned == null) {
                        cleaned = new ArrayList<StorageStats.FileEntry>();
                        cleaned.add(cleanFilePath);
                        cleanedFiles.put(lastScanner, cleaned);
                    }else{
                        cleaned.add(cleanFilePath);
                    }
                }
                synchronized (this){
                    final com.zenrivio.cleaner.storage.CleanTask task = cleanTask;
                    if(task != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                                    DebugLog.debug("Thread_detect", "StorageCleanManager 2  name=" + Thread.currentThread().getName()
                                            + ";id=" + Thread.currentThread().getId());
                                }
                                for (CleanListener listener : listeners.snapshot()) {
                                    listener.onProgress(task, state);
                                }
                            }
                        });
                    }
                }
            }else{
                DebugLog.debug("StoragetCleanManager", "on onCleanProgress no path!");
            }
        }

        /**
         * Returns null, not an empty map, when nothing has been cleaned. Categories with empty
         * lists are left out. The returned lists are the session's own lists, not copies.
         */
        public HashMap<String, List<StorageStats.FileEntry>> getCleanedFiles(){
            synchronized (cleanedFiles){
                if(cleanedFiles.size() > 0){
                    HashMap<String, List<FileEntry>> result = new HashMap<String, List<FileEntry>>();
                    for(String key : cleanedFiles.keySet()){
                        List<StorageStats.FileEntry> files = cleanedFiles.get(key);
                        if(files != null && files.size() > 0){
                            result.put(key, files);
                        }
                    }
                    return result;
                }
            }
            return null;
        }

        /**
         * The runnable calls getCleanedFiles when it runs, once per listener, so each listener
         * gets its own map. A repeated call finds cleanTask null and posts nothing. removeTask
         * then has nothing left to remove.
         */
        @Override
        public void onStop() {
           DebugLog.debug("StoragetCleanManager", "on onClean finish");
           synchronized(this) {
                final com.zenrivio.cleaner.storage.CleanTask task = cleanTask;
                if(task != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (CleanListener listener : listeners.snapshot()) {
                                listener.onStop(task, getCleanedFiles());
                            }
                        }
                    });
                    cleanTask.removeListener(this);
                    DebugLog.debug("StoragetCleanManager", "set clean task as null!");
                    cleanTask = null;
                }
            }
            // Called outside the session lock, so the manager's lock is never taken while this
            // session's lock is held.
            manager.removeTask(this);
        }

        @Override
        public void onPrepare() {
            DebugLog.debug("StoragetCleanManager", "Clean inner cache.");
            // Freeing storage is posted to the background handler; listeners are not told about
            // this step.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CacheUtils.freeStorage(context);
                }
            });
        }

        public void addListener(CleanListener listener) {
            // Together with the check, a listener added twice is only called once per event.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }

        public void cancelClean(){
            synchronized (this){
                if(cleanTask != null){
                    // onStop is called directly after cancel, so listeners are notified and the
                    // session leaves the manager without waiting for the task. The reentrant
                    // monitor lets onStop take this lock again.
                    cleanTask.cancel();
                    onStop();
                }
            }
        }

        public com.zenrivio.cleaner.storage.CleanTask getCleanTask(){
            // Returns null once the session has stopped or been cancelled.
            synchronized (this){
                DebugLog.debug("StoragetCleanManager", "get clean task as !" + cleanTask);
                return cleanTask;
            }
        }
    }

    /**
     * Groups a scan task with the scanners added to it. progress is volatile so threads reading
     * getProgress see the latest state set by the scan callback without taking its lock.
     */
    public static class ScanSession{
        public final ScanTask scanTask;
        public List<BaseScanner> scanners = new ArrayList<BaseScanner>();
        private volatile ScanState progress = new ScanState();

        public ScanSession(ScanTask task){
            this.scanTask = task;
        }

        public ScanState getProgress() {
            return progress;
        }

        public void setProgress(ScanState progress) {
            this.progress = progress;
        }

    }

    /**
     * Holds started CleanSessions from creation until each one reports stop.
     */
    private static class CleanTaskManager{
        private final Context context;
        private List<CleanSession> tasks = new ArrayList<CleanSession>();
        private CleanTaskManager(Context context){
            this.context = context.getApplicationContext();
        }
        public CleanSession startCleanTask(Map<String, List<StorageStats.FileEntry>> pendingFiles, CleanListener listener){
            return startCleanTask(null, pendingFiles, listener);
        }

        /**
         * The session is created and listed under the manager lock. The listener is attached
         * before startTask so it is already present when the task's onStart arrives.
         */
        public CleanSession startCleanTask(Object owner, Map<String, List<StorageStats.FileEntry>> pendingFiles, CleanListener listener){
            CleanSession task = null;
            synchronized (this){
                task = new CleanSession(context, owner, pendingFiles, this);
                tasks.add(task);
            }

            if (listener != null) {
                task.addListener(listener);
            }
            task.startTask(pendingFiles);
            return task;
        }

        /**
         * Matches by identity, so only this exact session is removed; a null session is ignored.
         */
        public void removeTask(CleanSession task){
            synchronized (this){
                synchronized (this){
                    if(task == null)
                        return;
                    Iterator<CleanSession> iterator = tasks.iterator();
                    while(iterator.hasNext()){
                        if(iterator.next() == task){
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }
}
