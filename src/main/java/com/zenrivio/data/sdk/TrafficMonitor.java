/*
 * Measures per-app network usage and saves the increases to a DataUsageDao database, one row set
 * per calendar day. An in-memory cache holds a pair of usage records for each installed package
 * that has the INTERNET permission, plus a device-wide total under uid -1. start registers for
 * top-app changes and broadcasts and starts one worker thread. Connectivity broadcasts turn
 * tracking on or off on BackgroundExecutors, and tracking starts only while a mobile connection is
 * reported. App switches, package changes and forced flushes become TrackState events, which the
 * worker processes one at a time while holding the mSnapshotCache monitor.
 */
package com.zenrivio.data.sdk;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.concurrent.ItemCollection;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.data.db.DataUsageDao;
import com.zenrivio.data.receiver.DataManagerCommonReceiver;
import com.zenrivio.data.usage.DataUsage;
import com.zenrivio.data.usage.TrackState;
import com.zenrivio.data.usage.UsagePair;
import com.zenrivio.data.usage.UsageTimerTask;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.monitor.TopAppMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

/**
 * Only one instance exists, created through getInstance. It receives both top-app switches and
 * broadcasts from DataManagerCommonReceiver.
 */
public class TrafficMonitor implements DataManagerCommonReceiver.ReceiverCallback, TopAppMonitor.TopAppListener {

    private static final String CLASS_NAME = "MonitorEventProcessor";
    /**
     * Guarded by the TrafficMonitor.class monitor in getInstance.
     */
    private static TrafficMonitor sInstance = null;

    private Context appContext = null;
    /**
     * True only between a successful startTracking and the next stopTracking. postEvent drops
     * events while this is false.
     */
    private boolean mTracking = false;
    /**
     * Set by start and cleared by stop. It is independent of mTracking, which follows
     * connectivity.
     */
    private boolean mRunning = false;
    private boolean mInitialized = false;
    private UsageTimerTask mPeriodicTask = null;
    /**
     * The previous and current front apps: oldCount and newCount hold uids, and oldValue and
     * newValue hold package names. onTopAppChanged replaces the whole object rather than mutating
     * it, so a TrackState built from it keeps the values it saw.
     */
    private UsagePair mEventState = new UsagePair();
    private TrackThread mTrackThread = null;
    // Keyed by uid; the total usage entry is stored under -1
    private SparseArray<List<SnapshotPair>> mSnapshotCache = new SparseArray<List<SnapshotPair>>();
    /**
     * Serialises startTracking against stopTracking, so the mTracking flag, the cache reset and
     * the periodic timer change together.
     */
    private Object mLock = new Object();
    /**
     * Uid of the hosting app. trackDataUsage subtracts mPendingTotals from this uid's counts.
     */
    private int mOwnUid = 0;
    private int mCurrentUid = 0;
    private DataUsageDao mDatabase;
    private Timer mTimer = new Timer();
    // Subtracted from this app's own usage on the next tracking pass
    private DataUsage mPendingTotals = new DataUsage();

    /**
     * A null context returns null instead of throwing. The first non-null context creates the
     * instance, and later contexts are ignored.
     */
    public static TrafficMonitor getInstance(Context context) {
        synchronized (TrafficMonitor.class) {
            if (context == null) {
                return null;
            }
            if (sInstance == null) {
                sInstance = new TrafficMonitor(context);
            }
            return sInstance;
        }
    }

    /**
     * The application context is kept so the singleton does not hold an Activity. A failure to
     * open the database is rethrown unchecked, so getInstance fails instead of returning an object
     * without storage.
     */
    private TrafficMonitor(Context context) {
        appContext = context.getApplicationContext();
        try {
            mDatabase = new DataUsageDao(context);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        initCache();
    }

    /** 启动流量监控
     *
     */
    public synchronized void start() {
        // A second call while running does nothing. The tracking start is queued on
        // BackgroundExecutors, so it runs after this method returns.
        if (!mRunning) {
            mRunning = true;
            registerMonitors();
            startTrackThread();
            scheduleStartTrack();
        }
    }

    /** 停止流量监控
     *
     */
    public synchronized void stop() {
        // Calling stop again while stopped has no effect. Tracking is stopped, with a final flush,
        // before the worker thread is interrupted.
        if (mRunning) {
            mRunning = false;
            unregisterMonitors();
            stopTracking();
            stopTrackThread();
            scheduleStopTrack();
        }
    }

    /**
     * Copies the current front-app pair into an event. With force true, processEvent saves even if
     * hasSignificantChange is false.
     */
    public boolean postSnapshotEvent(boolean force) {
        TrackState event = new TrackState(mEventState, force);
        return postEvent(event);
    }

    /**
     * Returns false and discards the event when tracking is off or no worker thread exists.
     */
    public boolean postEvent(TrackState event) {
        boolean posted = false;
        if (mTracking && mTrackThread != null) {
            posted = dispatchEvent(event);
        }
        return posted;
    }

    /**
     * Unlike postEvent, this ignores mTracking. Package add and remove events therefore still
     * update the cache when tracking is off.
     */
    private boolean dispatchEvent(TrackState event) {
        boolean posted = false;
        if (mTrackThread != null) {
            mTrackThread.enqueue(event);
            posted = true;
        }
        return posted;
    }

    public boolean isTracking() {
        return mTracking;
    }

    /**
     * Listeners are notified from BackgroundExecutors, not from the worker thread. Null listeners
     * are rejected by addListener and removeListener.
     */
    private final ItemCollection<UsageListener> mListeners = new UniqueItemList<UsageListener>();

    /** 添加UsageListener
     *
     */
    public void addListener(UsageListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /** 移除UsageListener
     *
     */
    public void removeListener(UsageListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    @Override
    public boolean onTopAppChanged(TopAppMonitor.TopAppInfo info) {
        // Packages whose uid lookup gives 0 or less are ignored, so the front-app pair changes
        // only for resolvable apps.
        if (info != null && !TextUtils.isEmpty(info.packageName)) {
            int uid = DataManagerUtils.getPackageUid(appContext, info.packageName);
            if (uid > 0) {
                mCurrentUid = uid;
                // Captured before the switch, which makes a new pair, so the traffic it covers goes
                // to the app that was in front.
                TrackState event = new TrackState(mEventState, false);
                if (DebugLog.isLoggable(CLASS_NAME, Log.DEBUG)) {
                    DebugLog.debug(CLASS_NAME, " before oldPackage:" + mEventState.oldValue + "newPackage:" + mEventState.newValue);
                }
                // Builds a fresh UsagePair and swaps the reference, so a concurrent reader sees
                // either the old pair or the new one. Example: the pair was (A→B) and C comes to
                // the front, so it becomes (B→C).
                synchronized (this) {
                    UsagePair next = new UsagePair();
                    next.oldCount = mEventState.newCount;
                    next.oldValue = mEventState.newValue;
                    next.newCount = uid;
                    next.newValue = info.packageName;
                    mEventState = next;
                }
                if (DebugLog.isLoggable(CLASS_NAME, Log.DEBUG)) {
                    DebugLog.debug(CLASS_NAME, " after oldPackage:" + mEventState.oldValue + "newPackage:" + mEventState.newValue);
                }
                // The event is queued only if the old or new uid is in the cache. Switches between
                // apps without INTERNET permission therefore cause no sampling pass.
                if (mSnapshotCache.get(mEventState.oldCount) != null || mSnapshotCache.get(mEventState.newCount) != null) {
                    postEvent(event);
                }
            }
        }

        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For package broadcasts, the data URI holds "package:<name>", and
        // convertIntent2PackageName keeps the part after the scheme.
        String action = intent.getAction();
        if (DebugLog.isLoggable(CLASS_NAME, Log.DEBUG)) {
            DebugLog.debug(CLASS_NAME, "onReceive: action: " + action);
        }
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            onPackageAdded(convertIntent2PackageName(intent));
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            String pkgName = convertIntent2PackageName(intent);
            onPackageRemoved(pkgName);
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (DataManagerUtils.isMobileConnected(appContext)) {
                scheduleStartTrack();
            }
        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            postSnapshotEvent(true);
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (DataManagerUtils.isMobileConnected(appContext)) {
                scheduleStartTrack();
            } else {
                scheduleStopTrack();
            }
        }
    }

    /**
     * Runs on the worker thread with the mSnapshotCache monitor held. Cache additions, sampling,
     * the save decision and cache removals for one event happen as one step.
     */
    public void processEvent(TrackState event) {
        if (DebugLog.isLoggable(CLASS_NAME, Log.DEBUG)) {
            DebugLog.debug(CLASS_NAME, "process : " + event);
        }
        String pkgName = null;
        // An added package is cached before sampling. Its raw counters become its baseline, so
        // traffic from before the install is not counted.
        if ((pkgName = event.getSessionId()) != null) {
            addToCache(pkgName);
        }
        if (event.isEnabled()) {
            long x = System.currentTimeMillis();
            if (DebugLog.isLoggable(CLASS_NAME, Log.DEBUG)) {
                DebugLog.debug(CLASS_NAME, "begin trackDataUsage");
            }
            trackDataUsage(event);
            if (DebugLog.isLoggable(CLASS_NAME, Log.DEBUG)) {
                DebugLog.debug(CLASS_NAME, "end trackDataUsage, time spend " + (System.currentTimeMillis() - x) + " ms");
            }
            // Reads the total pair after sampling. The locals keep the pre-save objects, so the
            // delta passed to listeners is exactly what was just saved, even though persistAll
            // moves the pair's references.
            SnapshotPair pair = mSnapshotCache.get(-1).get(0);
            DataUsage total = pair.current;
            DataUsage totalLast = pair.previous;
            // The day key comes from the event's creation time, not from when the event is
            // processed, so a queued event is booked to the day it happened.
            String day = DateFormatUtils.format("yyyy-MM-dd", new Date(event.getCreatedAt())).toString();
            // A removal event (session name set) always saves, so a package's last usage is
            // written before its entry leaves the cache.
            if (event.isForceSave() || event.getSessionName() != null || hasSignificantChange(total, totalLast)) {
                SQLiteDatabase db = mDatabase.getWritableDatabase();
                db.beginTransaction();
                try {
                    persistAll(db, day);
                    db.setTransactionSuccessful();
                    // The listener value is the total rx+tx growth since the previous save.
                    // Example: a previous total of 900 and a current total of 1,400 notify 500 for
                    // the day key.
                    notifyListeners(day, (total.getMobiRx() + total.getMobiTx()) - (totalLast.getMobiRx() + totalLast.getMobiTx()));
                } catch (Exception e) {
                    DebugLog.errorThrowable(CLASS_NAME, "process event error: " + e, e);
                } finally {
                    db.endTransaction();
                }
            }
        }
        // Removal happens after saving, so the removed package's final delta is included in this
        // event's write.
        if ((pkgName = event.getSessionName()) != null) {
            removeFromCache(pkgName);
        }
    }

    /**
     * Searches every uid list for the first pair whose package name matches. The labelled break
     * stops both loops at that pair. An unknown name only logs.
     */
    private void removeFromCache(String pkgName) {
        int foundIndex = -1;
        SnapshotPair pair = null;
        search:
        for (int i = 0; i < mSnapshotCache.size(); ++i) {
            List<SnapshotPair> list = mSnapshotCache.valueAt(i);
            for (SnapshotPair pair1 : list) {
                if (pair1.current.getPackageName().equals(pkgName)) {
                    pair = pair1;
                    foundIndex = i;
                    break search;
                }
            }
        }
        if (foundIndex != -1 && pair != null) {
            int uid = mSnapshotCache.keyAt(foundIndex);
            List<SnapshotPair> list = mSnapshotCache.valueAt(foundIndex);
            if (list != null) {
                if (DebugLog.isLoggable(CLASS_NAME, Log.DEBUG)) {
                    DebugLog.debug(CLASS_NAME, "removeFromCache() is going to remove " + pair.toString());
                }
                list.remove(pair);
                // Empty uid lists are dropped. Code that reads mSnapshotCache.valueAt can then
                // assume a non-empty list, and get(uid) returning null means the uid is untracked.
                if (list.isEmpty()) {
                    mSnapshotCache.remove(uid);
                }
            }
        } else {
            if (DebugLog.isLoggable(CLASS_NAME, Log.DEBUG)) {
                DebugLog.debug(CLASS_NAME, String.format("removeFromCache() not found pkgName %s", pkgName));
            }
        }

    }

    /**
     * Appends to the uid's list. Packages that share a uid end up in one list, which
     * trackDataUsage treats as the multitask case.
     */
    private void addToCache(String pkgName) {
        int uid = DataManagerUtils.getPackageUid(appContext, pkgName);
        List<SnapshotPair> list = mSnapshotCache.get(uid);
        if (list == null) {
            list = new ArrayList<SnapshotPair>(1);
            mSnapshotCache.put(uid, list);
        }
        DataUsage current = new DataUsage(uid, pkgName);
        // Both records start with the same raw counters and zero accumulated usage. The first
        // sampling pass then counts only traffic after this moment.
        DataUsage snapshot = createSnapshot(uid, pkgName);
        current.setTotalRx(snapshot.getTotalRx());
        current.setTotalTx(snapshot.getTotalTx());
        DataUsage last = current.copyInstance();
        SnapshotPair pair = new SnapshotPair(current, last);
        if (DebugLog.isLoggable(CLASS_NAME, Log.DEBUG)) {
            DebugLog.debug(CLASS_NAME, "is going to add " + pair.toString());
        }
        list.add(pair);
    }

    /**
     * Caches every installed package that holds INTERNET, plus the total under uid -1. If anything
     * throws, the error is logged and mInitialized stays false. The cache is rebuilt from empty
     * when startTracking tries again.
     */
    private boolean initCache() {
        boolean init = true;
        if (!mInitialized) {
            // Also seeds the front-app pair from the current top app, so the first switch has a
            // valid old side.
            mOwnUid = appContext.getApplicationInfo().uid;
            String packageName = TopAppMonitor.getInstance(appContext).getTopInfo().packageName;
            if (!TextUtils.isEmpty(packageName)) {
                mCurrentUid = DataManagerUtils.getPackageUid(appContext, packageName);
                mEventState.newCount = mCurrentUid;
                mEventState.newValue = packageName;
            }
            // Stays false until the whole scan succeeds. A failure leaves mInitialized false, so
            // the next startTracking tries again.
            init = false;
            mSnapshotCache.clear();
            try {
                long now = System.currentTimeMillis();
                long realtime = SystemClock.elapsedRealtime();
                PackageManager manager = appContext.getPackageManager();
                List<PackageInfo> packages = manager.getInstalledPackages(
                        PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);
                for (PackageInfo p : packages) {
                    // Only packages holding INTERNET are cached. Each gets its own pair even when
                    // its uid is already present.
                    if (DataManagerUtils.hasPermission(appContext, Manifest.permission.INTERNET, p.packageName)) {
                        int uid = p.applicationInfo.uid;
                        String pkgName = p.packageName;
                        DataUsage current = new DataUsage(uid, pkgName);
                        // baseTx holds elapsed realtime and baseRx holds wall-clock time.
                        // hasSignificantChange measures its five-minute interval from baseTx.
                        current.setBaseTx(realtime);
                        current.setBaseRx(now);
                        SnapshotPair pair = new SnapshotPair(current, current.copyInstance());
                        List<SnapshotPair> list = mSnapshotCache.get(uid);
                        if (list == null) {
                            list = new ArrayList<SnapshotPair>(1);
                            mSnapshotCache.put(uid, list);
                        }
                        list.add(pair);
                    }
                }
                // The total entry is put last under its own uid. processEvent and trackDataUsage
                // read mSnapshotCache.get(-1).get(0) without a null check, so they depend on this
                // entry existing.
                DataUsage total = DataUsage.createTotal();
                total.setBaseTx(realtime);
                total.setBaseRx(now);
                List<SnapshotPair> full = new ArrayList<SnapshotPair>(1);
                full.add(new SnapshotPair(total, total.copyInstance()));
                mSnapshotCache.put(total.getUid(), full);
                init = true;
            } catch (Exception e) {
                DebugLog.errorThrowable(CLASS_NAME, "init cache error: " + e, e);
            }
            if (DebugLog.isLoggable(CLASS_NAME, Log.DEBUG)) {
                DebugLog.debug(CLASS_NAME, Thread.currentThread().getName() + " " + CLASS_NAME + " initialized");
            }
            mInitialized = init;
        }
        return init;
    }

    /**
     * Adds the tcp_rcv and udp_rcv counters under /proc/uid_stat/<uid>. If the sum is 0 or reading
     * fails, it uses TrafficStats.getUidRxBytes. Negative values are clamped to 0. Example: 5,000
     * from tcp plus 0 from udp returns 5,000, and missing files fall back to TrafficStats.
     */
    private long getRxBytes(int uid) {
        long rx = 0;
        try {
            String path = "/proc/uid_stat/" + uid;
            File fTcpRx = new File(path, "tcp_rcv");
            File fUdpRx = new File(path, "udp_rcv");
            rx = readCounterFile(fTcpRx) + readCounterFile(fUdpRx);
            // Missing files read as 0, so the fallback also covers devices without this proc
            // directory.
            if (rx == 0) {
                rx = TrafficStats.getUidRxBytes(uid);
            }
        } catch (Exception e) {
            if (rx == 0) {
                rx = TrafficStats.getUidRxBytes(uid);
            }
        }
        return rx >= 0 ? rx : 0;
    }

    /**
     * Same method as getRxBytes, using tcp_snd, udp_snd and TrafficStats.getUidTxBytes.
     */
    private long getTxBytes(int uid) {
        long tx = 0;
        try {
            String path = "/proc/uid_stat/" + uid;
            File fTcpTx = new File(path, "tcp_snd");
            File fUdpTx = new File(path, "udp_snd");
            tx = readCounterFile(fTcpTx) + readCounterFile(fUdpTx);
            if (tx == 0) {
                tx = TrafficStats.getUidTxBytes(uid);
            }
        } catch (Exception e) {
            if (tx == 0) {
                tx = TrafficStats.getUidTxBytes(uid);
            }
        }
        return tx >= 0 ? tx : 0;
    }

    /**
     * Reads only the first line as a decimal long. A missing file or an IOException gives 0. Both
     * readers are closed in every case.
     */
    private long readCounterFile(File file) {
        long count = 0;
        FileReader fileReader = null;
        BufferedReader br = null;
        if (file.exists()) {
            try {
                fileReader = new FileReader(file);
                br = new BufferedReader(fileReader);
                String line = br.readLine();
                if (line != null) {
                    // A non-numeric line throws NumberFormatException, which this method does not
                    // catch. The caller's catch then switches to TrafficStats.
                    count = Long.parseLong(line);
                }
            } catch (IOException ioe) {
            } finally {
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException e) {
                    }
                }
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
                }
            }
        }  else {
            if (DebugLog.isLoggable(CLASS_NAME, Log.DEBUG)) {
                DebugLog.debug(CLASS_NAME, " file not found " + file);
            }
        }
        return count;
    }

    // True once five minutes have passed or 200 KB were used since the last saved snapshot
    private boolean hasSignificantChange(DataUsage total, DataUsage totalLast) {
        // Example: baseTx values 1,000,000 and 1,250,000 differ by 250,000 ms, which is under
        // 300,000. The result is then true only if the total rx+tx grew by at least 204,800 bytes.
        return (total.getBaseTx() - totalLast.getBaseTx() - 300000L >= 0)
                || ((total.getMobiRx() + total.getMobiTx()) - (totalLast.getMobiRx() + totalLast.getMobiTx())) >= 200 * 1024;
    }

    /**
     * Samples fresh counters for each tracked entry and adds the growth since the last sample to
     * its running totals. For app uids, the growth is also booked as foreground or background on
     * both the entry and the total. Must run before persistAll, which saves only what this method
     * added.
     */
    private void trackDataUsage(TrackState event) {
        SnapshotPair pair = mSnapshotCache.get(-1).get(0);
        DataUsage total = pair.current;
        int windowCount = mSnapshotCache.size();
        DataUsage pendingTotals;
        // Takes the pending amounts and installs an empty record in one step under the old
        // object's monitor. Each pending amount is applied at most once.
        synchronized(mPendingTotals) {
            pendingTotals = mPendingTotals.copyInstance();
            mPendingTotals = new DataUsage();
        }
        // Walks every uid entry, including the total under -1, which takes the device-wide
        // counters from createSnapshot.
        for (int i = windowCount - 1; i >= 0; --i) {
            int N = 0;
            int foreground = -1;
            boolean multitask = false;
            List<SnapshotPair> list = mSnapshotCache.valueAt(i);
            N = list.size();
            // Several packages sharing one uid: only the most recent task gets the usage
            multitask = N > 1;
            foreground = multitask ? findForegroundIndex(list) : 0;
            for (int j = 0; j < N; ++j) {
                if (!multitask || j == foreground) {
                    SnapshotPair entryPair = list.get(j);
                    DataUsage current = entryPair.current;
                    int uid = current.getUid();
                    DataUsage snapshot = createSnapshot(current.getUid(), current.getPackageName());
                    current.setBaseTx(event.getElapsedRealtime());
                    current.setBaseRx(event.getCreatedAt());
                    // The increase is the new raw counter minus the last one seen. Example: a
                    // stored totalRx of 10,000 and a sampled 12,500 add 2,500 to mobiRx, and
                    // 12,500 becomes the next baseline.
                    long mobiRx = snapshot.getTotalRx() - current.getTotalRx();
                    long mobiTx = snapshot.getTotalTx() - current.getTotalTx();
                    long mobi = mobiRx + mobiTx;
                    current.setTotalRx(snapshot.getTotalRx());
                    current.setTotalTx(snapshot.getTotalTx());
                    current.setMobiRx(current.getMobiRx() + mobiRx);
                    current.setMobiTx(current.getMobiTx() + mobiTx);
                    // The pending amount is subtracted only when this pass's growth is at least as
                    // large as it. Each direction is subtracted only if positive.
                    if (uid == mOwnUid) {
                        if (mobi >= pendingTotals.getMobiRx() + pendingTotals.getMobiTx()) {
                            if (pendingTotals.getMobiRx() > 0) {
                                current.setMobiRx((current.getMobiRx() - pendingTotals.getMobiRx()));
                            }
                            if (pendingTotals.getMobiTx() > 0) {
                                current.setMobiTx((current.getMobiTx() - pendingTotals.getMobiTx()));
                            }
                        }
                    }
                    if (DebugLog.isLoggable(CLASS_NAME, Log.DEBUG)) {
                        if ((current.getMobiRx() + current.getMobiTx()) > 1024) {
                            DebugLog.debug(CLASS_NAME, current.getPackageName() + "  Rx = " + current.getMobiRx());
                            DebugLog.debug(CLASS_NAME, current.getPackageName() + "  Tx = " + current.getMobiTx());
                            DebugLog.debug(CLASS_NAME, current.getPackageName() + "  RX + TX = " + (current.getMobiRx() + current.getMobiTx()));
                        }
                    }
                    // The total entry gets no fg/bg update here. Its fg and bg grow only from the
                    // per-app additions in this loop.
                    if (uid != -1) {
                        // newCount is the front app when the event was built. For a switch event,
                        // that is the app that was in front during the measured interval.
                        if (uid == event.getNewCount()) {
                            current.setMobiFg(current.getMobiFg() + mobi);
                            total.setMobiFg(total.getMobiFg() + mobi);
                        } else {
                            current.setMobiBg(current.getMobiBg() + mobi);
                            total.setMobiBg(total.getMobiBg() + mobi);
                        }
                        if (uid == mOwnUid) {
                            if (mobi >= pendingTotals.getMobiFg() + pendingTotals.getMobiBg()) {
                                if (pendingTotals.getMobiFg() > 0) {
                                    current.setMobiFg((current.getMobiFg() - pendingTotals.getMobiFg()));
                                    total.setMobiFg((total.getMobiFg() - pendingTotals.getMobiFg()));
                                }
                                if (pendingTotals.getMobiBg() > 0) {
                                    current.setMobiBg((current.getMobiBg() - pendingTotals.getMobiBg()));
                                    total.setMobiBg((total.getMobiBg() - pendingTotals.getMobiBg()));
                                }
                            }
                        }
                        if (DebugLog.isLoggable(CLASS_NAME, Log.DEBUG)) {
                            if ((current.getMobiFg() + current.getMobiBg()) > 1024) {
                                DebugLog.debug(CLASS_NAME, current.getPackageName() + "  Fg = " + current.getMobiFg());
                                DebugLog.debug(CLASS_NAME, current.getPackageName() + "  Bg = " + current.getMobiBg());
                                DebugLog.debug(CLASS_NAME, current.getPackageName() + "  Bg + Fg = " + (current.getMobiFg() + current.getMobiBg()));
                            }
                        }
                    }
                }
            }
        }
    }

    // Index of the package that appears earliest in the recent task list
    private int findForegroundIndex(List<SnapshotPair> list) {
        // Among packages that share a uid, returns the index of the one ranked highest in the
        // recent-task list. The default is index 0 when none match.
        int n = list.size();
        int foreground = 0;
        // Starts above any possible rank, since at most 16 tasks are requested. Example: packages
        // [a, b] with tasks [x, b, a] first pick a at rank 2, then b at rank 1, and return 1.
        int lowestRank = 99;
        int size;
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // The list includes tasks excluded from recents, so apps hidden from the recents screen
        // still get a rank.
        List<ActivityManager.RecentTaskInfo> taskList = manager.getRecentTasks(16,
                ActivityManager.RECENT_WITH_EXCLUDED);
        size = taskList.size();
        for (int i = 0; i < n; ++i) {
            SnapshotPair pair = list.get(i);
            DataUsage current = pair.current;
            for (int j = 0; j < size; ++j) {
                String pkgName = taskList.get(j).baseIntent.getComponent().getPackageName();
                if (current.getPackageName().equals(pkgName)) {
                    if (lowestRank > j) {
                        lowestRank = j;
                        foreground = i;
                        break;
                    }
                }
            }
        }
        return foreground;
    }

    /**
     * Uid -1 means the device total. Only the raw counters are set, and the accumulated fields
     * keep DataUsage's defaults.
     */
    private DataUsage createSnapshot(int uid, String pkgName) {
        boolean isTotal = uid == -1;
        long rx = isTotal ? TrafficStats.getTotalRxBytes() : getRxBytes(uid);
        long tx = isTotal ? TrafficStats.getTotalTxBytes() : getTxBytes(uid);
        DataUsage ts = new DataUsage(uid, pkgName);
        ts.setTotalRx(rx);
        ts.setTotalTx(tx);
        return ts;
    }

    /**
     * Dispatched even while not tracking, so the new package is cached. Sampling runs only if the
     * event is enabled.
     */
    private void onPackageAdded(String pkgName) {
        TrackState event = new TrackState(mEventState, false);
        event.setSessionId(pkgName);
        event.setEnabled(isTracking());
        dispatchEvent(event);
    }

    /**
     * Forced, so processEvent saves before removeFromCache drops the package.
     */
    private void onPackageRemoved(String pkgName) {
        TrackState event = new TrackState(mEventState, true);
        event.setSessionName(pkgName);
        event.setEnabled(isTracking());
        dispatchEvent(event);
    }

    /**
     * Writes nothing unless combined rx+tx grew since the last save. Example: previous rx/tx of
     * 1,000/200 and current 1,500/200 save dataRx 500 and dataTx 0, along with the fg and bg
     * differences.
     */
    private boolean persistPair(SQLiteDatabase db, SnapshotPair pair, String day) {
        boolean persisted = false;
        DataUsage last = pair.previous;
        DataUsage current = pair.current;
        if ((current.getMobiRx() + current.getMobiTx())
            - (last.getMobiRx() + last.getMobiTx()) > 0) {
            long dataTx = current.getMobiTx() - last.getMobiTx();
            long dataRx = current.getMobiRx() - last.getMobiRx();
            long withFg = current.getMobiFg() - last.getMobiFg();
            long bgData = current.getMobiBg() - last.getMobiBg();
            persisted = mDatabase.saveUsage(db, day, current.getPackageName(),
                    dataTx, dataRx, withFg, bgData);
            // Advances the saved side to the current values and continues accumulating in a fresh
            // copy. The next save then covers only new usage.
            pair.previous = pair.current;
            pair.current = pair.current.copyInstance();
        }
        return persisted;
    }

    /**
     * Runs inside processEvent's transaction. An exception from any save skips
     * setTransactionSuccessful, so the whole day's batch rolls back.
     */
    private void persistAll(SQLiteDatabase db, String day) {
        for (int i = 0; i < mSnapshotCache.size(); ++i) {
            List<SnapshotPair> list = mSnapshotCache.valueAt(i);
            for (SnapshotPair pair : list) {
                if (persistPair(db, pair, day)) {
                    pair.previous = pair.current;
                    pair.current = pair.current.copyInstance();
                }
            }
        }
        if (DebugLog.isLoggable(CLASS_NAME, Log.DEBUG)) {
            DebugLog.debug(CLASS_NAME, "total Rx " + TrafficStats.getTotalRxBytes() + " total Tx " + TrafficStats.getTotalTxBytes());

        }
    }

    /**
     * Returns null when the intent carries no data URI.
     */
    private String convertIntent2PackageName(Intent intent) {
        Uri data = intent.getData();
        return data != null ? data.getSchemeSpecificPart() : null;
    }

    /**
     * Runs on BackgroundExecutors, so a slow listener does not delay the worker thread or hold the
     * cache monitor.
     */
    private void notifyListeners(final String key, final long value) {
        BackgroundExecutors.submit(new Runnable() {
            @Override
            public void run() {
                if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                    DebugLog.debug("Thread_detect", CLASS_NAME + " onchange name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
                }
                for (UsageListener listener : mListeners.snapshot()) {
                    listener.onUsage(key, value);
                }
            }
        });
    }

    /**
     * The hosting process then gets both top-app switches and common broadcasts.
     * unregisterMonitors removes both.
     */
    private void registerMonitors() {
        TopAppMonitor.getInstance(appContext).addListener(this, 0);
        DataManagerCommonReceiver.addListener(this);
    }

    private void unregisterMonitors() {
        TopAppMonitor.getInstance(appContext).removeListener(this);
        DataManagerCommonReceiver.removeListener(this);
    }

    /**
     * Rebases every pair to current counters and zeroes accumulated usage, so traffic from while
     * tracking was off is never counted. Both sides get identical values, so no save happens until
     * new traffic arrives.
     */
    private void updateCacheForStart() {
        if (DebugLog.isLoggable(CLASS_NAME, Log.DEBUG)) {
            DebugLog.debug(CLASS_NAME, Thread.currentThread().getName() + " updateCacheForStart begin...");
        }
        for (int i = 0; i < mSnapshotCache.size(); ++i) {
            int uid = mSnapshotCache.keyAt(i);
            List<SnapshotPair> list = mSnapshotCache.get(uid);
            for (SnapshotPair pair : list) {
                long xT = System.currentTimeMillis();
                long xE = SystemClock.elapsedRealtime();
                pair.current.setBaseRx(xT);
                pair.current.setBaseTx(xE);
                pair.previous.setBaseRx(xT);
                pair.previous.setBaseTx(xE);
                boolean isTotal = uid == -1;
                long rx = isTotal ? TrafficStats.getTotalRxBytes() : getRxBytes(uid);
                long tx = isTotal ? TrafficStats.getTotalTxBytes() : getTxBytes(uid);
                pair.current.setTotalRx(rx);
                pair.current.setTotalTx(tx);
                pair.previous.setTotalRx(rx);
                pair.previous.setTotalTx(tx);
                pair.current.setMobiRx(0);
                pair.current.setMobiTx(0);
                pair.current.setMobiFg(0);
                pair.current.setMobiBg(0);
                pair.previous.setMobiRx(0);
                pair.previous.setMobiTx(0);
                pair.previous.setMobiFg(0);
                pair.previous.setMobiBg(0);
                if (i == 0 && DebugLog.isLoggable(CLASS_NAME, Log.DEBUG)) {
                    DebugLog.debug(CLASS_NAME, pair.toString());
                }
            }
        }
        if (DebugLog.isLoggable(CLASS_NAME, Log.DEBUG)) {
            DebugLog.debug(CLASS_NAME, Thread.currentThread().getName() + " updateCacheForStart end...");
        }
    }

    private void flushTracking() {
        postSnapshotEvent(true);
    }

    /**
     * Cancels any earlier task and purges it from mTimer first. A cancelled TimerTask cannot be
     * scheduled again, so a new one is created. The new task runs immediately, then every 300,000
     * ms.
     */
    private void startPeriodicTask() {
        if (mPeriodicTask != null) {
            mPeriodicTask.cancel();
            mTimer.purge();
        }
        mPeriodicTask = new UsageTimerTask(appContext);
        mTimer.scheduleAtFixedRate(mPeriodicTask, 0, 300000L);
    }

    private void stopPeriodicTask() {
        if (mPeriodicTask != null) {
            mPeriodicTask.cancel();
            mTimer.purge();
        }
    }

    /**
     * Started through scheduleStartTrack, so the package scan in initCache runs off the caller's
     * thread.
     */
    private Runnable mStartTrackTask = new Runnable() {
        @Override
        public void run() {
            if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                DebugLog.debug("Thread_detect", CLASS_NAME + " startTrackRunnable onchange name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
            }
            startTracking();
        }
    };
    private Runnable mStopTrackTask = new Runnable() {
        @Override
        public void run() {
            if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                DebugLog.debug("Thread_detect", CLASS_NAME + " stopTrackRunnable onchange name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
            }
            stopTracking();
        }
    };

    /**
     * Does nothing when already tracking or when mobile is not connected. If initCache fails, it
     * returns with tracking still off and no timer scheduled.
     */
    private void startTracking() {
        synchronized (mLock) {
            if (!mTracking && DataManagerUtils.isMobileConnected(appContext)) {
                // The same monitor the worker holds while processing, so the cache is not rebuilt
                // during an event.
                synchronized (mSnapshotCache) {
                    if (!initCache()) {
                        return;
                    }
                    updateCacheForStart();
                }
                startPeriodicTask();
                mTracking = true;
            }
        }
    }

    /**
     * The flush is posted before mTracking is cleared, because postEvent drops events while not
     * tracking. Reversing the order would lose the final save.
     */
    private void stopTracking() {
        synchronized (mLock) {
            if (mTracking) {
                flushTracking();
                stopPeriodicTask();
                mTracking = false;
            }
        }
    }

    /**
     * Single consumer of a FIFO queue. Events are handled in posting order.
     */
    private class TrackThread extends Thread {
        private List<TrackState> mQueue = new LinkedList<TrackState>();
        private Object mQueueLock = new Object();

        public TrackThread() {
            super("TrackThread");
        }

        /**
         * Null events are ignored. notifyAll wakes the thread if it is waiting on an empty queue.
         */
        public void enqueue(TrackState event) {
            if (event != null) {
                synchronized (mQueueLock) {
                    mQueue.add(event);
                    mQueueLock.notifyAll();
                }
            }
        }

        /**
         * Waits when the queue is empty and rechecks after waking. An interrupt ends the thread once
         * the queue is empty; an exception from processing is logged and the next event is taken.
         */
        @Override
        public void run() {
            TrackState event;
            try {
                while (true) {
                    event = null;

                    synchronized (mQueueLock) {
                        if (mQueue.size() > 0) {
                            event = mQueue.remove(0);
                        } else {
                            try {
                                mQueueLock.wait();
                            } catch (InterruptedException e) {
                                // stop queues its flush just before the interrupt.
                                if (mQueue.isEmpty()) {
                                    throw e;
                                }
                                // Sets the interrupt flag again, so the next wait() on an empty
                                // queue throws at once and the thread ends after draining.
                                interrupt();
                            }
                        }
                    }

                    if (event != null) {
                        try {
                            // Same monitor as startTracking, so no event is processed while the
                            // cache is being rebuilt.
                            synchronized (mSnapshotCache) {
                                processEvent(event);
                            }
                        } catch (RuntimeException e) {
                            DebugLog.errorThrowable(CLASS_NAME, "process event error: " + e, e);
                        }
                    }
                }
            } catch (Exception e) {
                if (DebugLog.isLoggable(CLASS_NAME, Log.WARN)) {
                    DebugLog.warn(CLASS_NAME, "Track thread exception: " + e);
                }
            }
        }
    }

    /**
     * At most one worker exists at a time. After stopTrackThread clears the field, start creates a
     * new one.
     */
    private void startTrackThread() {
        if (mTrackThread == null) {
            mTrackThread = new TrackThread();
            mTrackThread.start();
        }
    }

    /**
     * Events already queued are still processed before the thread ends.
     */
    private void stopTrackThread() {
        if (mTrackThread != null) {
            mTrackThread.interrupt();
            mTrackThread = null;
        }
    }

    /**
     * startTracking runs on BackgroundExecutors, not on the calling thread.
     */
    private void scheduleStartTrack() {
        BackgroundExecutors.submit(mStartTrackTask);
    }

    private void scheduleStopTrack() {
        BackgroundExecutors.submit(mStopTrackTask);
    }

    /**
     * previous holds the values at the last save, and current holds the running totals.
     * persistPair saves the difference and then moves previous forward.
     */
    private static class SnapshotPair {
        DataUsage previous;
        DataUsage current;

        public SnapshotPair(DataUsage previous, DataUsage current) {
            this.previous = previous;
            this.current = current;
        }

        @Override
        public String toString() {
            return "[" + previous.toString() + "," + current.toString() + "]\n";
        }
    }
}
