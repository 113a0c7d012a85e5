/*
 * Finds image files in per-package folders on external storage on a background thread and reports
 * them to registered listeners on the main thread. A static table maps a lowercase package name to
 * root directories, with optional per-package excluded directories and files, and a shared list of
 * accepted upper-case suffixes. startScan starts a new ScanThread for one package, which walks
 * each root depth first, stores found images through ImageHashDao in batches and posts DATA_FOUND,
 * then ends with one of CANCELED, ERROR or FINISHED. Only events from the most recently started
 * thread reach listeners.
 */
package com.zenrivio.cleaner.image.appscan;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenrivio.app.BaseApplication;
import com.zenrivio.cleaner.image.ImageHashDao;
import com.zenrivio.cleaner.image.ImageInfo;
import com.zenrivio.debug.DebugLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class PathExclusionRules {

    private static PathExclusionRules instance = null;

    /**
     * Every listener callback is run through this handler, so listeners are called on the main
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Keys are lowercase package names; startScan and isSupportedPackage lowercase their argument
     * before the lookup.
     */
    private static HashMap<String, List<String>> rootDirs = new HashMap<String, List<String>>();

    /**
     * Upper case, because scanPath upper-cases a file's suffix before comparing.
     */
    private static ArrayList<String> imageTypes = new ArrayList<String>();

    /**
     * A package with no entry here or in excludeFiles gets null from the lookup, which ScanThread
     * treats as no exclusions.
     */
    private static HashMap<String, List<String>> excludeDirs = new HashMap<String, List<String>>();

    private static HashMap<String, List<String>> excludeFiles = new HashMap<String, List<String>>();

    private static Object lock = new Object();

    /**
     * Volatile because it is written on the caller's thread and read on the main thread by
     * notifyIfCurrent to drop events from replaced threads.
     */
    private volatile ScanThread scanThread;

    /**
     * Guarded by synchronizing on the list itself; notifyListeners copies it under that lock so
     * callbacks run without holding it and may add or remove listeners.
     */
    private ArrayList<PhotoScanListener> listeners = new ArrayList<PhotoScanListener>();

    static {

        // add WhatsApp app rule
        List<String> list = new ArrayList<String>();
        // One package key mapped to a single root directory relative to external storage; the
        // suffixes below apply to every package.
        list.add("/WhatsApp/Media/WhatsApp Images");
        rootDirs.put("com.whatsapp", list);
        imageTypes.add("JPG");
        imageTypes.add("JPEG");
        imageTypes.add("PNG");
        imageTypes.add("GIF");
        imageTypes.add("WEBP");
        imageTypes.add("BMP");
        imageTypes.add("WBMP");
    }

    private PathExclusionRules() {

    }

    /**
     * Creates the instance on the first call, checking again under the static lock before
     * constructing it.
     */
    public static PathExclusionRules getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new PathExclusionRules();
                }
            }
        }
        return instance;
    }

    public void addListener(PhotoScanListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                // Adding a listener that is already registered does nothing, so each is called
                // once per event.
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }

    public void removeListener(PhotoScanListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * The type values match the PhotoScanListener constants: 1 start, 2 data, 3 canceled, 4 error,
     * 5 finished; any other value posts a task that calls nothing. The copy fixes who receives
     * this event, so a later add or remove does not affect it.
     */
    public void notifyListeners(final int type, final Object data, final int errorCode) {
        final ArrayList<PhotoScanListener> listenersCopy = new ArrayList<PhotoScanListener>();
        synchronized (listeners) {
            listenersCopy.addAll(listeners);
        }
        if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "notifyListeners() is called,type is:" + type + ",data is:" + data
                    + ",errorCode is:" + errorCode);
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int size = listenersCopy.size();
                for (int i = 0; i < size; i++) {
                    PhotoScanListener listener = listenersCopy.get(i);
                    if (type == 1) {
                        listener.onStart();
                    } else if (type == 2) {
                        // ScanThread passes a list of ImageInfo here and null for the other event
                        // types.
                        listener.onDataFound(data);
                    } else if (type == 5) {
                        listener.onFinished();
                    } else if (type == 3) {
                        listener.onCanceled();
                    } else if (type == 4) {
                        listener.onError(errorCode);
                    }
                }
            }
        });
    }

    public boolean isSupportedPackage(String pkgName) {
        if (null == pkgName || pkgName.trim().length() == 0) {
            return false;
        }
        // Lowercased so the check matches the lowercase keys whatever the caller's case; blank or
        // null names return false before the lookup.
        pkgName = pkgName.toLowerCase();
        return rootDirs.containsKey(pkgName);
    }


    public void startScan(String pkgName) {

        if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG,"startScan() is called,current time is:"+formatTime(System.currentTimeMillis()));
            DebugLog.debug(TAG, "mScanThread is:"+scanThread);
            DebugLog.debug(TAG, "pkgName is:" + pkgName);
        }
        // A running scan is only flagged to cancel, not joined. Events from the old thread are
        // dropped on the main thread once the new scan has replaced it.
        if (null != scanThread && scanThread.isAlive()) {
            scanThread.cancel();
        }
        // start scan thread
        pkgName = pkgName.toLowerCase();
        // A package without a rule gives a null root list, and the new thread then reports ERROR
        // with ERROR_PARAM_NULL.
        List<String> rootDirList = rootDirs.get(pkgName);
        List<String> excludeDirList = excludeDirs.get(pkgName);
        List<String> excludeFileList = excludeFiles.get(pkgName);
        if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG,"rootDirList is:"+rootDirList+",imageTypeList is:"
                    +imageTypes+",excludeDirList is:"+excludeDirList+",excludeFileList is:"+excludeFileList);
        }
        // The thread copies these lists, so later changes to the static tables do not affect a
        // running scan.
        scanThread = new ScanThread(rootDirList, imageTypes, excludeDirList, excludeFileList);
        scanThread.start();
    }


    public void cancel() {
        if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "cancel() is called,current time is:"+formatTime(System.currentTimeMillis()));
            DebugLog.debug(TAG,"mScanThread is:"+scanThread);
        }
        // Only flags the thread; its CANCELED report still passes notifyIfCurrent because it
        // remains the current thread.
        if (null != scanThread) {
            scanThread.cancel();
        }
    }


    public static String formatTime(long time) {
        // A new formatter per call keeps this usable from any thread, as SimpleDateFormat is not
        // thread-safe; the default time zone applies.
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date date = new Date(time);
        return format.format(date);
    }


    /**
     * Inverts the root table to map each directory to its package; if two packages listed the same
     * directory, the one the HashMap iterates last would win.
     */
    public Map<String, String> getDirToPackageMap() {
        Map<String, String> map = new HashMap<String, String>();
        Set<Entry<String, List<String>>> entrySet = rootDirs.entrySet();
        String pkgName;
        List<String> dirs;
        for(Entry<String, List<String>> entry:entrySet){
            pkgName = entry.getKey();
            dirs = entry.getValue();
            for(String dir:dirs){
                map.put(dir, pkgName);
            }
        }
        return map;
    }


    /**
     * Each scan gets its own thread and copies of the rule lists; the canceled flag is checked
     * before each root and at every path scanPath visits, so cancellation takes effect between
     * files.
     */
    class ScanThread extends Thread {

        private ArrayList<String> rootDirs;

        private ArrayList<String> imageTypes;

        private ArrayList<String> excludeDirs;

        private ArrayList<String> excludeFiles;

        /**
         * Volatile so a cancel() from another thread is seen by the scanning loop.
         */
        private volatile boolean canceled = false;

        /**
         * Index in results of the last file already reported; -1 means none yet.
         */
        private int lastReportedIndex = -1;

        public ScanThread(List<String> rootDirs, List<String> imageTypes,
                List<String> excludeDirs, List<String> excludeFiles) {
            setName("AppPhotoScanThread");
            // A null or empty list leaves the field null, so run() needs one null check for both
            // cases.
            if (null != rootDirs && rootDirs.size() > 0) {
                this.rootDirs = new ArrayList<String>();
                this.rootDirs.addAll(rootDirs);
            }
            if (null != imageTypes && imageTypes.size() > 0) {
                this.imageTypes = new ArrayList<String>();
                this.imageTypes.addAll(imageTypes);
            }
            if (null != excludeDirs && excludeDirs.size() > 0) {
                this.excludeDirs = new ArrayList<String>();
                this.excludeDirs.addAll(excludeDirs);
            }
            if (null != excludeFiles && excludeFiles.size() > 0) {
                this.excludeFiles = new ArrayList<String>();
                this.excludeFiles.addAll(excludeFiles);
            }
        }

        @Override
        public void run() {
            long scanStartTime = System.currentTimeMillis();
            if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debug(TAG, "begin scan app photo");
                DebugLog.debug(TAG,"mRootDirList is:"+this.rootDirs
                        +",mImageTypeList is:"+this.imageTypes+",mExcludeDirList is:"
                        +this.excludeDirs+",mExcludeFileList is:"+this.excludeFiles);
            }
            // non-zero means the scan ends with an error report instead of a finished one
            int errorCode = 0;
            try {
                // A missing root list is an error, but missing suffixes just end the scan,
                // reported as FINISHED from the finally block with no data.
                if (null == this.rootDirs || this.rootDirs.size() == 0) {
                    errorCode = PhotoScanListener.ERROR_PARAM_NULL;
                    return;
                }
                if (null == this.imageTypes || this.imageTypes.size() == 0) {
                    return;
                }

                if (this.canceled) {
                    return;
                }
                ArrayList<File> results = new ArrayList<File>();

                String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                // endWithXiegang is set when externalPath ends with '/', and decides below whether
                // a slash is dropped or added when joining.
                boolean endWithXiegang = false;
                if (externalPath.charAt(externalPath.length() - 1) == '/') {
                    endWithXiegang = true;
                }

                String realPath;
                for (String path : this.rootDirs) {
                    if (this.canceled) {
                        return;
                    }
                    if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
                        DebugLog.debug(TAG, "begin scan dir " + path);
                    }

                    // Example: with externalPath "/sd" a root of "/pics" or "pics" both give
                    // "/sd/pics"; with "/sd/" the root's leading slash is dropped, giving the same
                    // result.
                    if (endWithXiegang) {
                        if (path.charAt(0) == '/') {
                            realPath = externalPath + path.substring(1);
                        } else {
                            realPath = externalPath + path;
                        }
                    } else {
                        if (path.charAt(0) == '/') {
                            realPath = externalPath + path;
                        } else {
                            realPath = externalPath + "/" + path;
                        }
                    }
                    scanPath(realPath, this.imageTypes, this.excludeDirs, this.excludeFiles, results);
                    if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
                        DebugLog.debug(TAG, "end scan dir " + path + ",realPath is:" + realPath);
                    }
                }
                if (this.canceled) {
                    return;
                }
                // The final call with allResults true reports whatever is left after the last
                // batch, and posts DATA_FOUND even when that remainder is empty.
                reportResults(results, true);
            } catch (Exception e) {
                if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
                    DebugLog.debug(TAG, "scan app photos failed,exception is:");
                }
                // Any exception, whatever its cause, is reported as ERROR_NO_ENOUGH_MEM.
                errorCode = PhotoScanListener.ERROR_NO_ENOUGH_MEM;
            } finally {
                // Cancellation takes precedence over an error code, and every exit from the try,
                // including the early returns, reaches exactly one of these three reports.
                if (this.canceled) {
                    notifyIfCurrent(PhotoScanListener.CANCELED, null, 0);
                } else if (errorCode != 0) {
                    notifyIfCurrent(PhotoScanListener.ERROR, null, errorCode);
                } else {
                    notifyIfCurrent(PhotoScanListener.FINISHED, null, 0);
                }
                if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
                    DebugLog.debug(TAG,"end scan app photo,scan cost time is:"+(System.currentTimeMillis()-scanStartTime));
                }
            }
        }

        /**
         * recursively scan dir
         */
        private void scanPath(String path, ArrayList<String> imageTypeList,
                ArrayList<String> excludeDirList, ArrayList<String> excludeFileList,
                ArrayList<File> results) {
            if (this.canceled) {
                return;
            }
            File file = new File(path);
            if (!file.exists()) {
                return;
            }
            // A file is skipped if its exact path is in the exclusion list, then if it is empty,
            // and it is kept only if its suffix matches.
            if (file.isFile()) {
                if (null != excludeFileList && excludeFileList.size() > 0
                        && excludeFileList.contains(path)) {
                    if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
                        DebugLog.debug(TAG, "exclude file " + path);
                    }
                    return;
                }

                // ignore zero size file
                if (file.length() == 0) {
                    return;
                }
                // The suffix is the text after the last dot, upper-cased, so "a.jpg" and "a.JPG"
                // both match "JPG"; a name with no dot is skipped, and a dot only in a directory
                // name yields a suffix containing a slash that matches nothing.
                int index = path.lastIndexOf('.');
                if (index >= 0) {
                    String suffix = path.substring(index + 1).toUpperCase();
                    if (imageTypeList.contains(suffix)) {
                        results.add(file);
                        // Called after each added file so a batch is sent as soon as 300 new files
                        // have accumulated.
                        reportResults(results, false);
                    }
                }
            } else {
                // Excluded directories are matched by exact absolute path and skipped with all
                // their contents.
                if (null != excludeDirList && excludeDirList.size() > 0
                        && excludeDirList.contains(path)) {
                    if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
                        DebugLog.debug(TAG, "exclude dir " + path);
                    }
                    return;
                }

                // listFiles returns null when the directory cannot be listed, which is handled
                // like an empty one; children are visited in the returned order, depth first.
                File[] files = file.listFiles();
                if (null != files && files.length > 0) {
                    int length = files.length;
                    for (int i = 0; i < length; i++) {
                        scanPath(files[i].getAbsolutePath(), imageTypeList,
                                excludeDirList, excludeFileList, results);
                    }
                }
            }
        }

        private void reportResults(ArrayList<File> results, boolean allResults) {
            int size = results.size();
            // Batches of 300: starting at lastReportedIndex -1, the first batch is sent when size
            // reaches 300 and covers indices 0 to 299, setting lastReportedIndex to 299; the next
            // is sent at size 600. With allResults true any remainder is sent, so a final count of
            // 650 sends indices 600 to 649.
            if (allResults || size - (lastReportedIndex + 1) >= 300) {
                // The sublist is turned into new ImageInfo objects right away, so later additions
                // to results do not change the reported list.
                List<File> subList = results.subList(lastReportedIndex + 1, results.size());
                int listSize = subList.size();
                ArrayList<ImageInfo> listForReport = new ArrayList<ImageInfo>();
                for (int i = 0; i < listSize; i++) {
                    File file = subList.get(i);
                    ImageInfo info = new ImageInfo();
                    info.setPath(file.getAbsolutePath());
                    info.setSize(file.length());
                    info.setLastModifiedTime(file.lastModified());

                    listForReport.add(info);
                }

                Context mAppContext = BaseApplication.getInstance();
                // Passed to ImageHashDao.insertMissing on this scan thread before listeners are
                // notified.
                new ImageHashDao(mAppContext).insertMissing(listForReport);

                notifyIfCurrent(PhotoScanListener.DATA_FOUND, listForReport, 0);
                // size was read before the sublist was taken, so this marks every file in this
                // batch as reported.
                lastReportedIndex = size - 1;
            }
        }

        /**
         * The current-thread check runs when the posted task executes on the main thread, and
         * notifyListeners then posts the callbacks once more, so they run on a later main-thread
         * turn after the check.
         */
        private void notifyIfCurrent(final int type, final Object data, final int errorCode) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (scanThread == ScanThread.this) {
                        notifyListeners(type, data, errorCode);
                    }
                }
            });
        }

        public void cancel() {
            this.canceled = true;
        }
    }

    private final static String TAG = "AppPhotoScanManager";

    /**
     * Event codes 1 to 5 are the values notifyListeners switches on; the two error codes below are
     * passed to onError.
     */
    public interface PhotoScanListener {
        public final static int STARTED = 1;

        public final static int DATA_FOUND = 2;

        public final static int CANCELED = 3;

        public final static int ERROR = 4;

        public final static int FINISHED = 5;

        /**
         * Sent when the package has no root directories.
         */
        public final static int ERROR_PARAM_NULL = 1;

        /**
         * Sent for any exception during a scan, not only for memory failures.
         */
        public final static int ERROR_NO_ENOUGH_MEM = 2;

        public void onStart();

        public void onDataFound(Object obj);

        public void onFinished();

        public void onCanceled();

        public void onError(int errorCode);
    }

}
