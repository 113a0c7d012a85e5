/*
 * Keeps a list of file categories built from a storage scan and updates it as clean sessions
 * finish, telling observers of each change. onStart builds a CategoryLoader from the current scan
 * session. The loader seeds one cleanable category per scanner, then reruns on the service's
 * worker every 500 ms, merging scanner items into the categories and the shared categoryMerger
 * tree. startClean hands each session to a single CleanUpdater that polls every 200 ms, applies
 * cleaned sizes once a session's clean task is gone, and removes the session. The categories list
 * is its own lock, while cleanLock guards the updater and its task list, and observers receive
 * CategoriesEvent, TaskEvent or StorageEvent objects.
 */
package com.zenrivio.sc.fileinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.zenrivio.cleaner.storage.BaseScanner;
import com.zenrivio.cleaner.storage.StorageStats.FileEntry;
import com.zenrivio.cleaner.storage.StorageStats.ScanState;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.storageclean.SCManager;
import com.zenrivio.storageclean.StorageCleanManager.CleanSession;
import com.zenrivio.storageclean.StorageCleanManager.ScanSession;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AllFilesInfoService  extends FilesInfoService implements FileInfoTypes{
    
    /**
     * Receives the loader's per-category items and its path-to-category map through
     * refreshSelection whenever a merge pass updates at least one category.
     */
    protected final FileInfoTree categoryMerger = new FileInfoTree();
    
    /**
     * Set and cleared only under cleanLock; null means no updater is polling, so the next
     * startClean creates and posts one.
     */
    private volatile CleanUpdater cleanUpdater = null;
    
    /**
     * Guards cleanUpdater and the updater's task list and idle flag; no listener is called while
     * it is held.
     */
    private Object cleanLock = new Object();
    
    /**
     * Shared category list, also used as its own monitor by every method that reads or changes it;
     * addCategory replaces an entry of the same name rather than adding a second one.
     */
    private List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
    
    /**
     * Cleared by the loader's cancel once polling stops, after which getStorageInfo returns null.
     */
    private volatile CategoryLoader categoryLoader = null;

    public AllFilesInfoService(Context context, String name) {
        super(context, name);
        // The priority is read when a worker thread is created, so setting it here covers every
        // worker this service starts.
        priority = Thread.MIN_PRIORITY;
    }
    
    /**
     * Polls registered clean sessions on the service worker every 200 ms until a pass finds
     * nothing running and the next finds the list empty, then clears cleanUpdater.
     */
    private class CleanUpdater implements Runnable{
        
        /**
         * Guarded by cleanLock; processTasks and runTaskSteps work on copies, so sessions are
         * handled without holding the lock.
         */
        private List<CleanSession> cleanTasks = new ArrayList<CleanSession>();
        
        /**
         * Set by a pass that found no running clean task and cleared by the next pass that sees
         * any task; read and written under cleanLock.
         */
        private volatile boolean idle = false;
        
        /**
         * Category counts are released outside cleanLock and observers are told outside it too,
         * so listeners never run while the task lock is held.
         */
        private void removeTasks(List<CleanSession> tasks){
            synchronized(cleanLock){
                for (CleanSession task : tasks) {
                    DebugLog.debug("AllFilesInfoService_Clean", "removeCleanTaskHolder" + task);
                    cleanTasks.remove(task);
                }
            }
            // Releases the counts addTask acquired, using the same pending-file keys.
            for(CleanSession task : tasks){
                releaseCategories(task.getPendingFiles().keySet());
            }
            
            for (CleanSession task : tasks) {
                // Event code 2 marks a removal; addTask sends code 1 for an addition.
                TaskEvent event = new TaskEvent(2, task);
                AllFilesInfoService.this.setChanged();
                AllFilesInfoService.this.notifyObservers(event);
            }
        }
        
        private void addTask(CleanSession task){
            if(DebugLog.isLoggable("AllFilesInfoService", Log.DEBUG)){
                DebugLog.debug("AllFilesInfoService_Clean", "addCleanTaskHolder" + task);
            }
            // Counts are acquired before the session is added to the list, so the release in
            // removeTasks always comes after this acquire.
            acquireCategories(task.getPendingFiles().keySet());
            synchronized(cleanLock){
                cleanTasks.add(task);
            }
            TaskEvent event = new TaskEvent(1, task);
            AllFilesInfoService.this.setChanged();
            AllFilesInfoService.this.notifyObservers(event);
        }
        
        private boolean isIdle(){
            synchronized (cleanLock) {
                return idle;
            }
        }
        
        /**
         * Despite the name, this only cancels every registered task; it works on a copy so
         * cancelClean runs without holding cleanLock.
         */
        private void runTaskSteps(){
            List<CleanSession> taskCopies = null;
            synchronized(cleanLock){
                taskCopies = new ArrayList<CleanSession>(cleanTasks);
            }
            for(CleanSession task : taskCopies){
                // Only cancellation is requested here; each session stays registered until a pass
                // sees its clean task gone.
                task.cancelClean();
            }
        }
        
        private void setIdle(){
            synchronized (cleanLock) {
                idle = true;
            }
        }
        
        //return true when finished
        private boolean processTasks(){
            if(DebugLog.isLoggable("AllFilesInfoService", Log.DEBUG)){
                DebugLog.debug("AllFilesInfoService_Clean",
                        "run CleanUpdater start  " + this);
            }
            
            // Becomes true if any session still has a clean task, which keeps the updater from
            // going idle.
            boolean activeTask = false;
            Collection<CleanSession> currTasks;
            
            synchronized (cleanLock) {
                currTasks = new ArrayList<CleanSession>(cleanTasks);
                if (DebugLog.isLoggable("AllFilesInfoService", Log.DEBUG)) {
                    DebugLog.debug("AllFilesInfoService_Clean",
                            "the clean taskholder size is " + currTasks.size());
                }
                // Ending needs two passes: one that sets idle and one that then sees an empty
                // list. Clearing cleanUpdater here under cleanLock lets startClean create a new
                // updater without racing this one.
                if (isIdle() && currTasks.size() == 0) {
                    if (DebugLog.isLoggable("AllFilesInfoService", Log.DEBUG)) {
                        DebugLog.debug("AllFilesInfoService_Clean",
                                "run CleanUpdater terminate  " + this);
                    }
                    resetCleanUpdater();
                    return true;
                }
                // A pass that sees any task resets idle, so a task added after idle was set delays
                // the ending by at least one more pass.
                idle = false;
            }

            List<String> updatedCategories = new ArrayList<String>();
            List<CleanSession> finishedTasks = new ArrayList<CleanSession>();

            for (CleanSession task : currTasks) {
            	// A non-null clean task means the session is still cleaning; it stays in the list
            	// for a later pass.
            	if(task.getCleanTask() != null){
                    activeTask = true;
                    continue;
                }
            	
                if (DebugLog.isLoggable("AllFilesInfoService", Log.DEBUG)) {
                    DebugLog.debug("AllFilesInfoService_Clean", "clean finished!");
                }
            	
                // Example: sessions A and B both finish in one pass; the names returned for each
                // are merged into updatedCategories without duplicates, so a single
                // CategoriesEvent covers both.
                List<String> overlappedCategories = cleanCategories(task
                        .getCleanedFiles());
                for (String oCat : overlappedCategories) {
                    if (!updatedCategories.contains(oCat)) {
                        updatedCategories.add(oCat);
                    }
                }

                if (DebugLog.isLoggable("AllFilesInfoService", Log.DEBUG)) {
                    DebugLog.debug("AllFilesInfoService_Clean", "clean finished! "
                            + task);
                }
                finishedTasks.add(task);
            }

            if (DebugLog.isLoggable("AllFilesInfoService", Log.DEBUG)) {
                DebugLog.debug("AllFilesInfoService_Clean", "notify categories of "
                        + updatedCategories.size());
            }
            
            // With no running session this pass sets idle; if the list is still empty on the next
            // pass, the updater ends.
            synchronized(cleanLock){
                if(!activeTask){
                    setIdle();
                }
            }

            if (updatedCategories.size() > 0) {
                CategoriesEvent event = new CategoriesEvent();
                event.categoryNames = updatedCategories;
                AllFilesInfoService.this.setChanged();
                AllFilesInfoService.this.notifyObservers(event);
            }
            
            // Finished sessions are removed after the CategoriesEvent, so observers see the new
            // sizes before the removal TaskEvent.
            removeTasks(finishedTasks);
            if(DebugLog.isLoggable("AllFilesInfoService", Log.DEBUG)){
                DebugLog.debug("AllFilesInfoService_Clean","run CleanUpdater end");
            }
            
            return false;
        }
        
        @Override
        public void run() {
            // Reposted through postDelayed, so each pass runs on the worker thread 200 ms after
            // the previous one ends.
            if(!processTasks()){
                postDelayed(this, 200);
            }
        }
    }
    
    /**
     * Turns one scan session into categories: it seeds them in its constructor, then merges
     * scanner results on each run until polling stops.
     */
    private class CategoryLoader implements Runnable{
        private volatile boolean cancelled;
        
        private final ScanSession scan;
        
        /**
         * Maps each file path to the names of every merged category listing it; it grows across
         * passes, so a file found by two scanners ends up with two names.
         */
        final HashMap<String, List<String>> pathToCategories = new HashMap<String, List<String>>();
        
        /**
         * The loader's own category objects by name; the shared list only receives copies of
         * these.
         */
        final HashMap<String, CategoryInfo> categoriesByName = new HashMap<String, CategoryInfo>();
        
        private CategoryLoader(ScanSession scan){
            this.scan = scan;
            // Runs in the constructor, so the seeded categories and their CategoriesEvent reach
            // observers on the thread that calls onStart, before the first run.
            loadInitialCategories();
        }
        
        private void loadInitialCategories(){
            List<String> categoryNames = new ArrayList<String>();
            for(BaseScanner scanner: scan.scanners){
                CategoryInfo categoryInfo = new CategoryInfo(scanner.getName());
                // mergeResult replaces a seeded entry only while that entry is still cleanable.
                categoryInfo.id.cleanable = true;
                AllFilesInfoService.this.addCategory(categoryInfo);
                categoryNames.add(scanner.getName());
                categoriesByName.put(scanner.getName(), categoryInfo);
            }
            
            if(categoryNames.size() > 0){
                CategoriesEvent event = new CategoriesEvent();
                event.categoryNames = categoryNames;
                AllFilesInfoService.this.setChanged();
                AllFilesInfoService.this.notifyObservers(event);
            }
        }
        
        private ScanState getStorageInfo(){
            return scan.getProgress();
        }
        
        public void cancel(){
            // Clearing categoryLoader here stops getStorageInfo from reporting progress for this
            // service.
            cancelled = true;
            categoryLoader = null;
        }
        
        @Override
        public void run(){
            final ScanSession sc = scan;
            if(!cancelled){
                // keep polling until the scan task reaches state 6 or 5
                if(sc.scanTask != null && sc.scanTask.getStage() != 6 && sc.scanTask.getStage() != 5){
                    postDelayed(this, 500);
                }else{                    
                    // Polling also stops when there is no scan task at all; the merge below still
                    // runs one last time.
                    cancel();
                }
                if(sc != null){
                    // The repost above only schedules the next run; this pass still merges the
                    // current results.
                    mergeResult(sc, cancelled);
                }
            }
        }
        
        private void mergeResult(ScanSession scanSession, boolean exit){
            if (scanSession != null && scanSession.scanners != null) 
            {
                List<String> updatedCatNames = new ArrayList<String>();
                
                for (BaseScanner scanner : scanSession.scanners)
                {
                    String category = scanner.getName();
                    // A category is merged only while containsPath reports false for the scanner
                    // name and its stored entry is cleanable; the merged entry is stored with
                    // cleanable false.
                    boolean cleanable = SCManager.getInstance(AllFilesInfoService.this.context).getStorage().containsPath(category);
                    if (!cleanable) 
                    {
                        CategoryInfo categoryInfo = categoriesByName.get(category);
                        if (categoryInfo != null && categoryInfo.isCleanable())
                        {
                            CategoryInfo info = new CategoryInfo();
                            categoriesByName.put(category, info);
                            // info.files is the list getItems returned, and the sort below
                            // reorders that list.
                            info.files = scanner.getItems();
                            info.id = new CategoryId(category);
                            info.id.cleanable = cleanable;
                            updatedCatNames.add(category);
                            for (FileEntry entry : info.files) {
                                List<String> overlappedCategories = pathToCategories.get(entry.path);
                                if (overlappedCategories == null) 
                                {
                                    overlappedCategories = new ArrayList<String>();
                                    pathToCategories.put(entry.path, overlappedCategories);
                                }

                                overlappedCategories.add(info.id.categoryName);
                            }
                            
                            if (DebugLog.isLoggable("AllFilesInfoService_Merge", Log.DEBUG)) 
                            {
                                DebugLog.debug("AllFilesInfoService_Merge",
                                        "the category name is " + category);
                            }
                            
                            // Only the ext.apk category gets package names and labels, read from
                            // each archive.
                            if (TextUtils.equals(category, "ext.apk")) {
                                resolveAppInfo(info);
                            }

                            // Largest files come first, and equal sizes are ordered by path using
                            // the default locale's collator.
                            Collections.sort(info.files, new ItemComparator());
                        }
                    }
                }

                // refreshSelection gets every loader category and the full path map, together with
                // the names changed in this pass.
                if (updatedCatNames.size() > 0 && categoriesByName.size() > 0) 
                {
                    if(DebugLog.isLoggable("SC_SCAN_PERF", Log.DEBUG))
                    {
                        DebugLog.debug("SC_SCAN_PERF", "Merging:"+DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
                    }
                    AllFilesInfoService.this.categoryMerger.refreshSelection(
                            categoriesByName, pathToCategories, updatedCatNames);
                    if(DebugLog.isLoggable("SC_SCAN_PERF", Log.DEBUG))
                    {
                        DebugLog.debug("SC_SCAN_PERF", "Merging finish:"+DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
                    }
                    if (DebugLog.isLoggable("AllFilesInfoService_Merge", Log.DEBUG)) 
                    {
                        DebugLog.debug("AllFilesInfoService_Merge",
                                "update category of " + updatedCatNames.size());
                    }
                }

                for (String updatedCategory : updatedCatNames) 
                {
                    if (DebugLog.isLoggable("AllFilesInfoService_Merge", Log.DEBUG)) 
                    {
                        DebugLog.debug("AllFilesInfoService_Merge",
                                "update category of " + updatedCategory);
                    }
                    CategoryInfo info = categoriesByName.get(updatedCategory);
                    // The size is computed on the loader's object before copying, so the copy
                    // placed in the shared list carries it, and addCategory keeps the old entry's
                    // use count.
                    info.id.totalSize = info.totalSize();
                    CategoryInfo infoCopy = new CategoryInfo(info);
                    AllFilesInfoService.this.addCategory(infoCopy);
                }

                if (updatedCatNames.size() > 0) 
                {
                    CategoriesEvent event = new CategoriesEvent();
                    event.categoryNames = updatedCatNames;
                    if (DebugLog.isLoggable("AllFilesInfoService", Log.DEBUG))
                    {
                        DebugLog.debug("AllFilesInfoService", "notify categories"
                                + event.categoryNames.size());
                    }
                    AllFilesInfoService.this.setChanged();
                    AllFilesInfoService.this.notifyObservers(event);
                }
                
                // Sent on every merge pass, even one that updated nothing, so observers can follow
                // scan progress.
                StorageEvent event = new StorageEvent(scanSession.getProgress());
                AllFilesInfoService.this.setChanged();
                AllFilesInfoService.this.notifyObservers(event);
            }
            
        }
    }

    @Override
    protected void onStart() {
        ScanSession scanSession = SCManager.getInstance(context).getStorage().getScanSession();
        // Building the loader seeds the categories at once; only the merging runs on the worker.
        categoryLoader = new CategoryLoader(scanSession);
        post(categoryLoader);
    }

    @Override
    protected void onStop() {
        SCManager.getInstance(context).getStorage().cancelScan();
        CleanUpdater tempUpdater = null;
        synchronized (cleanLock) {
            tempUpdater = cleanUpdater;
        }
        if(tempUpdater != null){
            // Cancelled outside cleanLock; the updater itself then retires once the tasks finish.
            tempUpdater.runTaskSteps();
        }
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Pruning runs on the worker, behind any merge or clean passes already queued.
        post(new Runnable() {
			
			@Override
			public void run() {
		        pruneMissingFiles();
			}
		});
    }
    
    private void pruneMissingFiles(){
        synchronized (categories) {
            if (categories != null && categories.size() > 0) {
                for (CategoryInfo category : categories) {
                    if (category != null) {
                        // Runs under the categories lock, so it cannot interleave with a merge
                        // copy or a clean pass.
                        category.removeMissingFiles();
                    }
                }
            }
        }
    }

    /**
     * Applies a finished session's results. For each cleaned path, every shared entry whose path
     * matches one in that path's list is removed when the reported size is 0 or less; otherwise it
     * takes the reported size. Example: a reported size of 0 drops the file, and 4096 sets its
     * size to 4096. Every category's name is collected once the map has any key, and a null map
     * yields an empty list.
     */
    private List<String> cleanCategories(Map<String, List<FileEntry>> cleanedFiles){

    	List<String> nameList = null;
        if (cleanedFiles == null) {
            nameList = new ArrayList<String>();
        } else {
            Set<String> paths = cleanedFiles.keySet();
            nameList = new ArrayList<String>();
            synchronized (categories) {
                for (String path : paths) {
                    List<FileEntry> matchedSizes = cleanedFiles.get(path);
                    for (CategoryInfo category : categories) {
                        CategoryId id = category.id;
                        if (!nameList.contains(id.categoryName)) {
                            nameList.add(id.categoryName);
                        }
                        List<FileEntry> items = category.files;
                        Iterator<FileEntry> iter = items.iterator();
                        while (iter.hasNext()) {
                            FileEntry entry = iter.next();
                            FileEntry matchedEntry = null;
                            for(FileEntry e: matchedSizes){
                                if(e.path.equals(entry.path)){
                                    matchedEntry = e;
                                    break;
                                }
                            }
                            
                            if (matchedEntry != null) {
                                if(matchedEntry.size <= 0){
                                    iter.remove();
                                }else{
                                    entry.size = matchedEntry.size;
                                }
                            }
                        }
                    }
                }

                for (String name : nameList) {
                    if (DebugLog.isLoggable("AllFilesInfoService_Clean", Log.DEBUG)){
                        DebugLog.debug("AllFilesInfoService_Clean", "clean, the category is " + name);
                    }
                    
                    // Totals are recomputed while the categories lock is still held, so
                    // getCategory never returns an entry whose total lags its files.
                    updateCategorySize(name);
                }
            }
        }
        return nameList;
    }
    
    /**
     * Replaces a stored entry of the same name, or appends one if none matches, and copies the old
     * use count onto the new entry so acquired counts survive a merge. The replacement goes to the
     * end of the list, so list order follows the most recent update.
     */
    private void addCategory(CategoryInfo info){
        synchronized(categories){
            Iterator<CategoryInfo> iter = categories.iterator();
            while(iter.hasNext()){
                CategoryInfo storedCategory = iter.next();
                if(storedCategory != null && storedCategory.id != null && storedCategory.id.categoryName != null
                        && info != null && info.id != null && info.id.categoryName != null
                        && TextUtils.equals(storedCategory.id.categoryName, info.id.categoryName)){
                    info.setUseCount(storedCategory.id.useCount.get());
                    iter.remove();
                    break;
                }
            }
            
            categories.add(info);
        }
    }
    
    /**
     * matchesName decides the match; callers already hold the categories lock, which Java monitors
     * let this method take again.
     */
    private CategoryInfo findCategory(String info){
        synchronized(categories){
            Iterator<CategoryInfo> iter = categories.iterator();
            while(iter.hasNext()){
                CategoryInfo storedCategory = iter.next();
                if(storedCategory.matchesName(info)){
                    return storedCategory;
                }
            }
        }
        return null;
    }
    
    /**
     * Callers get a new CategoryInfo built from the stored entry rather than the entry the service
     * keeps changing, or null when no name matches.
     */
    public CategoryInfo getCategory(String category){
        synchronized(categories){
            CategoryInfo categoryInfo = findCategory(category);
            if(categoryInfo != null){
                return new CategoryInfo(categoryInfo);
            }else{
                return null;
            }
        }
    }
    
    public void resolveAppInfo(CategoryInfo categoriesInfo){
        for (FileEntry fileEntry : categoriesInfo.files) {
            if (!TextUtils.isEmpty(fileEntry.path)) {
                AppInfo appInfo = new AppInfo();
                appInfo.packageName = getPackageName(fileEntry.path);
                appInfo.label = getAppLabel(fileEntry.path);
                if (DebugLog.isLoggable("AllFilesInfoService_Merge", Log.DEBUG)) {
                    DebugLog.debug("AllFilesInfoService_Merge", "path is " + fileEntry.path);
                    DebugLog.debug("AllFilesInfoService_Merge", "pkgName is " + appInfo.packageName);
                }
                categoriesInfo.appInfos.put(fileEntry.path, appInfo);
            }
        }
    }
    
    /**
     * Only paths ending in .apk are parsed; any Throwable while reading the archive is logged and
     * yields null.
     */
    public String getPackageName(String path){
        String pkgName=null;
        if(!TextUtils.isEmpty(path) && path.endsWith(".apk")){
            try {
                PackageManager pm = context.getPackageManager();
                if(pm != null){
                    PackageInfo pkgInfo = pm.getPackageArchiveInfo(path, 0);
                    if(pkgInfo != null && pkgInfo.applicationInfo!=null){
                        pkgName = pkgInfo.applicationInfo.packageName;
                    }
                }
            } catch (Throwable e) {
                DebugLog.debugThrowable("AllFilesInfoService_Merge", "exception happened!", e);
            }
        }
        return pkgName;
    }
    
    public String getAppLabel(String path){
        CharSequence appLable=null;
        if(!TextUtils.isEmpty(path) && path.endsWith(".apk")){
            try {
                PackageManager pm = context.getPackageManager();
                if(pm != null){
                    PackageInfo pkgInfo = pm.getPackageArchiveInfo(path, 0);
                    if(pkgInfo != null && pkgInfo.applicationInfo!= null){
                        // Pointing both source dirs at the archive makes loadLabel resolve the
                        // label against the file at path.
                        pkgInfo.applicationInfo.sourceDir = path;
                        pkgInfo.applicationInfo.publicSourceDir = path;
                        appLable = pkgInfo.applicationInfo.loadLabel(pm);
                        // a label that is only a package name is dropped
                        if(appLable !=null && appLable.toString().startsWith("com.")){
                            appLable = "";
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure gives null, while a label starting with com. gives an empty string,
                // so callers can tell the two apart.
                appLable = null;
            }
        }
        return appLable!=null ? appLable.toString() : null;
    }
    
    private void updateCategorySize(String category){
        synchronized(categories){
            CategoryInfo info = findCategory(category);
            if(info!= null && info.id != null && info.id.categoryName != null){
                info.id.totalSize = info.totalSize();
            }
        }
    }
    
    /**
     * Increments the count on each category whose name is in the key set and returns those names;
     * releaseCategories undoes this with the same keys.
     */
    private  List<String> acquireCategories(Set<String> pendingPaths){
        List<String> overlappedCategories = new ArrayList<String>();
        synchronized(categories){
            for (CategoryInfo category : categories) {
                if(pendingPaths.contains(category.id.categoryName)){
                    category.acquireCategory();
                    overlappedCategories.add(category.id.categoryName);
                }
            }
        }
        return overlappedCategories;
    }
    
    private List<String> releaseCategories(Set<String> cleanedPaths){
        List<String> overlappedCategories = new ArrayList<String>();
        synchronized(categories){
            for (CategoryInfo category : categories) {
                if(cleanedPaths.contains(category.id.categoryName)){                   
                    category.releaseCategory();  
                    overlappedCategories.add(category.id.categoryName);
                }
            }
        }
        return overlappedCategories;
    }
    
    /**
     * Called by processTasks while it already holds cleanLock; the nested lock is the same
     * monitor.
     */
    private void resetCleanUpdater(){
        synchronized(cleanLock){
            this.cleanUpdater = null;
        }
    }
    
    /**
     * The updater is created and posted under cleanLock, so only one updater runs at a time and a
     * new one starts after the old one has cleared itself.
     */
    public CleanSession startClean(Map<String, List<FileEntry>> files) {
        // The session is started before cleanLock is taken, so the storage call does not hold up
        // the updater.
        CleanSession cleanTask = SCManager.getInstance(context.getApplicationContext()).getStorage().startClean(files, null);
        boolean forceStart = false;
        synchronized (cleanLock) {
            if (this.cleanUpdater == null) {
                this.cleanUpdater = new CleanUpdater();
                forceStart = true;
            }
            
            this.cleanUpdater.addTask(cleanTask);
            if (forceStart) {
                post(AllFilesInfoService.this.cleanUpdater);
            }
        }
        return cleanTask;

    }
    
    public ScanState getStorageInfo(){
        CategoryLoader tempLoader = this.categoryLoader;
        if(tempLoader != null){
            return tempLoader.getStorageInfo();
        }else{
            return null;
        }
    }
    
    /**
     * Orders entries by size, largest first, then by path.
     */
    private static class ItemComparator implements Comparator<Object> {
        @Override
        public int compare(final Object obj1, final Object obj2) {
            int result = compareSize(obj1, obj2);

            if (result == 0) {
                result = compareLabels(obj1, obj2);
            }
            return result;
        }
        
        private int compareLabels(final Object obj1, final Object obj2) {
            FileEntry f1 = (FileEntry) obj1;
            FileEntry f2 = (FileEntry) obj2;
            // A null entry or a null path compares as an empty string.
            String path1 = f1 != null && f1.path != null ? f1.path : "";
            String path2 = f2 != null && f2.path != null ? f2.path : "";
            // A collator is fetched on every comparison and follows the default locale at that
            // moment.
            return Collator.getInstance(Locale.getDefault()).compare(path1, path2);
        }
        
        // file entries are sorted by size, largest first, and placed before any other items
        private int compareSize(final Object obj1, final Object obj2) {
            int result = 0;
            if (isFileItem(obj1) && isFileItem(obj2)) {
                FileEntry f1 = (FileEntry) obj1;
                FileEntry f2 = (FileEntry) obj2;
                // Example: sizes 100 and 300 give a diff of 200 and a result of 1, so the 300-byte
                // entry sorts first.
                long diff = f2.size - f1.size;
                if (diff > 0) {
                    result = 1;
                } else if (diff < 0) {
                    result = -1;
                } else {
                    result = 0;
                }
            } else if (isFileItem(obj1) && !isFileItem(obj2)) {
                result = -1;
            } else if (!isFileItem(obj1) && isFileItem(obj2)) {
                result = 1;
            } else {
                result = 0;
            }
            return result;
        }
        
        private boolean isFileItem(Object obj) {
            return obj instanceof FileEntry;
        }
    }
}
