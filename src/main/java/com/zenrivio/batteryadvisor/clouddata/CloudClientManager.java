/*
 * Holds a process-wide registry of three named scheduled cloud clients: lookup, report and
 * battery-drain. CloudClientFactory creates all three once, on the first getInstance call.
 * getClient returns one of them by name, and setEnabled switches all of them together. Turning
 * them on also starts an initial refresh of the lookup and battery-drain clients when their stored
 * "enabled" switch is on and their "first" flag is false. Access to the map is guarded by the
 * instance lock, and both first-run checks run inside it.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;

import java.util.HashMap;
import java.util.Map;

public class CloudClientManager {

    /**
     * Filled once in the constructor and never changed after; the initial capacity is only a
     * sizing hint.
     */
    private Map<String, ScheduledCloudClient> clients = new HashMap<String, ScheduledCloudClient>(2);
    private Context appContext;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile CloudClientManager instance = null;

    private CloudClientManager(Context context) {
        appContext = context.getApplicationContext();
        clients.put("ba.cloud.client.lookup",
                CloudClientFactory.create(appContext, "ba.cloud.client.lookup"));
        clients.put("ba.cloud.client.report",
                CloudClientFactory.create(appContext, "ba.cloud.client.report"));
        clients.put("ba.cloud.client.batterydrain",
                CloudClientFactory.create(appContext, "ba.cloud.client.batterydrain"));
    }

    public static CloudClientManager getInstance(Context context) {
        if (CloudClientManager.instance == null) {
            synchronized (CloudClientManager.class) {
                // Rechecked under the class lock so two threads racing past the first check build
                // only one instance; later calls ignore the context argument.
                if (CloudClientManager.instance == null) {
                    CloudClientManager.instance = new CloudClientManager(context);
                }
            }
        }
        return CloudClientManager.instance;
    }

    public CloudLifecycle getClient(String name) {
        // A null or empty name returns null without touching the map; unknown names also return
        // null from the map lookup.
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        synchronized (this) {
            return clients.get(name);
        }
    }

    public void setEnabled(boolean en) {
        synchronized (this) {
            for (Map.Entry<String, ScheduledCloudClient> entry : clients.entrySet()) {
                entry.getValue().setEnabled(en);
            }
            if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                Thread current = Thread.currentThread();
                DebugLog.debug("Thread_detect", "BaCloudClientMgr setEnabled name=" + current.getName()
                        + ";id=" + current.getId());
            }
            // First-run refreshes happen only when enabling; disabling just forwards false to
            // every client.
            if (en) {
                runFirstLookup();
                runFirstLookupBattery();
            }
        }
    }

    private void runFirstLookup() {
        DebugLog.debug("cloud_tracer", "runFirstLookup task excute!");
        if (DebugLog.isLoggable("BatteryDrain", 0)) {
            DebugLog.debug("BatteryDrain", "runFirstLookup execute run!");
        }
        // Reads the "ba.cloud.lookup" storage on each call, so the switch and flag values written
        // elsewhere are picked up at enable time.
        StorageManagerDelegate smd = new StorageManagerDelegate(appContext);
        Storage storage = (Storage) smd.getStorage("ba.cloud.lookup");
        boolean bSwitch = storage.getBoolean("enabled", false);
        DebugLog.debug("cloud_tracer", "enabled=" + bSwitch
                + ";storage.getBoolean(BaLookupConfigSettings.BA_CLOUD_LOOKUP_FIRST, false)="
                + storage.getBoolean("ba_cloud_lookup_first", false));

        boolean first = storage.getBoolean("ba_cloud_lookup_first", false);
        // Example: enabled=true and first=false leads to a refresh and sets first to true; the
        // next enable sees first=true and skips, so this refresh happens once per stored flag.
        if (bSwitch && !first) {
            // commit writes synchronously before the refresh starts, so the flag is already
            // persisted if the refresh fails or another enable follows.
            storage.edit().putBoolean("ba_cloud_lookup_first", true).commit();
            if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                Thread current = Thread.currentThread();
                DebugLog.debug("Thread_detect", "BaCloudClientMgr runFirstLookup name=" + current.getName()
                        + ";id=" + current.getId());
            }
            DebugLog.debug("cloud_tracer", "runFirstLookup task excute!");
            // Always present, since the constructor registered this name.
            ScheduledCloudClient client = clients.get("ba.cloud.client.lookup");
            client.refresh();
        }
    }

    private void runFirstLookupBattery() {
        if (DebugLog.isLoggable("BatteryDrain", 0)) {
            DebugLog.debug("BatteryDrain", "runFirstLookupBattery execute run!");
        }

        StorageManagerDelegate smd = new StorageManagerDelegate(appContext);
        Storage storage = (Storage) smd.getStorage("ba.drainrate.lookup");
        boolean bSwitch = storage.getBoolean("enabled", false);

        // Refreshes when the drain-rate switch is on and its first flag is false; this method
        // reads that flag but leaves it unchanged.
        boolean first = storage.getBoolean("ba_drain_rate_lookup_first", false);
        if (bSwitch && !first) {
            if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                Thread current = Thread.currentThread();
                DebugLog.debug("Thread_detect", "BaCloudClientMgr runFirstLookupBattery name=" + current.getName()
                        + ";id=" + current.getId());
            }
            DebugLog.debug("cloud_tracer", "runFirstLookupBattery task excute!");
            ScheduledCloudClient client = clients.get("ba.cloud.client.batterydrain");
            client.refresh();
        }
    }
}
