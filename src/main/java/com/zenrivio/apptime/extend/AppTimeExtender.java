/*
 * Keeps a stored set of packages that have been given extra time. When one of them comes to the
 * foreground or is reported as launched, it publishes that time on the event hub as a negative
 * value. register loads the stored package names and subscribes to the hub and the top-app
 * monitor. onEvent then adds entries for positive values and removes them for negative ones, and
 * unregister drops both subscriptions. onEvent uses the list and dao that register creates, so
 * register must run first.
 */
package com.zenrivio.apptime.extend;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zenrivio.batteryoptimizer.event.AppEventHub;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.monitor.TopAppMonitor;

import java.util.ArrayList;
import java.util.List;

public class AppTimeExtender implements AppEventHub.Listener, TopAppMonitor.TopAppListener {

    private boolean registered = false;
    private static AppTimeExtender instance = null;
    /**
     * In-memory copy of the package names in ExtendAppsTable, checked before any database lookup
     * so that other packages start no thread.
     */
    private List<String> extendedPackages;
    private boolean enabled = true;
    private Context appContext;
    private ExtendAppDao dao;


    private static String logTag = "AppRemainTime";

    private AppTimeExtender(Context context) {
        appContext = context;
    }

    /**
     * The context from the first call is kept for the life of the singleton, and later contexts
     * are ignored.
     */
    public static synchronized AppTimeExtender getInstance(Context context) {
        if (null == instance) {
            instance = new AppTimeExtender(context);
        }

        return instance;
    }

    public void register() {
        synchronized (this) {
            // Repeated register calls do nothing until unregister, so listeners are not added
            // twice.
            if (!registered) {
                AppEventHub.getInstance().addListener(this);
                dao = new ExtendAppDao(appContext);
                // Filled from the database on each register, so packages extended before a
                // restart are applied too.
                extendedPackages = new ArrayList<>();
                Cursor cursor = ExtendAppDbHelper.getInstance(appContext).getReadableDatabase()
                        .rawQuery("select packagename from ExtendAppsTable", null);
                while (cursor.moveToNext()) {
                    extendedPackages.add(cursor.getString(0));
                }
                cursor.close();
                TopAppMonitor.getInstance(appContext).addListener(this, 0);
                registered = true;
            }
        }
    }

    private void applyExtendTime(final String packageName) {
        if (extendedPackages != null && extendedPackages.contains(packageName)) {
            // The dao lookup runs on a new thread, one per matching launch, so the database is not
            // read on the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ExtendAppItem item = dao.queryByPackageName(packageName);
                        if (item != null) {
                            if (DebugLog.isLoggable(logTag, Log.DEBUG)) {
                                DebugLog.debug("appLanuched", " lanchAppMinusNotify packagename=" + packageName);
                            }
                            // Negating the stored time turns, for example, an extension of 15 into
                            // a published value of -15, which onEvent treats as a removal.
                            AppEventHub.getInstance().publish(item.getPackageName(),
                                    item.getExtendTime()*-1);
                        }
                    } catch (Exception e) {
                        DebugLog.debugThrowable("appLanuched", "lanchAppMinusNotify", e);
                    }
                }
            }).start();

        }
    }

    public void unregister() {
        synchronized (this) {
            if (registered) {
                AppEventHub.getInstance().removeListener(this);
                TopAppMonitor.getInstance(appContext).removeListener(this);
                registered = false;
            }
        }
    }

    @Override
    public boolean onTopAppChanged(TopAppMonitor.TopAppInfo appInfo) {
        if (appInfo != null) {
            try {
                applyExtendTime(appInfo.packageName);
            } catch (Exception e) {
                DebugLog.debugThrowable(logTag, "onTopAppChanged", e);
            }
        }
        return false;
    }

    @Override
    public void onEvent(String uid, int value) {
        // A positive value stores the time, either overwriting the package's existing row or
        // inserting a new one, and marks the package in the list.
        if (value > 0) {
            if (DebugLog.isLoggable(logTag, Log.DEBUG)) {
                DebugLog.debug("extend_time", " insert packagename=" + uid + ";extendTime=" + value);
            }
            extendedPackages.add(uid);
            if (dao.containsPackage(uid)) {
                dao.update(new ExtendAppItem(uid, value));
            } else {
                dao.insert(new ExtendAppItem(uid, value));
            }
        }
        // A negative value deletes the row and the list entry, and a value of zero changes
        // nothing.
        if (value < 0) {
            if (DebugLog.isLoggable(logTag, Log.DEBUG)) {
                DebugLog.debug("extend_time", " delete packagename=" + uid + ";extendTime=" + value);
            }

            dao.delete(uid);
            extendedPackages.remove(uid);
        }

    }


    /**
     * A null package name is ignored, and any other name goes through the same check as a
     * foreground change.
     */
    public void onAppLaunched(String packageName) {
        if (packageName != null) {
            if (DebugLog.isLoggable(logTag, Log.DEBUG)) {
                DebugLog.debug("appLanuched", " appLanuched packagename=" + packageName);
            }
            applyExtendTime(packageName);
        }
    }
}
