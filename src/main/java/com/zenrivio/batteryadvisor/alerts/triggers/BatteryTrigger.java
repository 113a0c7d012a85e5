package com.zenrivio.batteryadvisor.alerts.triggers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.zenrivio.batteryadvisor.rank.AppPowerUsage;
import com.zenrivio.batteryadvisor.rank.BatteryHogRanker;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.remaintimelib.RemainTimeManager;

import java.util.List;

/**
 * Trigger for battery drain; processes is filled by isEligible and read by the usage totals.
 */
public class BatteryTrigger extends BaseTrigger {

    List<AppPowerUsage> processes;
    String topProcessName;

    public BatteryTrigger(Context context) {
        super(context);
    }

    @Override
    public int getType() {
        return 1;
    }

    /**
     * A battery trigger is eligible for notification only if the device is not
     * charging, ranked apps are available and the battery level is below 60
     *
     * @return true if the trigger can be fired
     */
    @Override
    public boolean isEligible() {
        // don't show battery notification if charging
        RemainTimeManager manager = RemainTimeManager.getInstance(context);
        int batteryLevel = manager.getBatteryLevel();

        BatteryHogRanker ranker = new BatteryHogRanker();
        processes = ranker.getDrainInfos(context);

        // Eligible only when not charging, ranked apps exist and the level is under 60.
        return !isCharging() && NotificationTriggerStore.hasRankedApps(context) && batteryLevel < 60;
    }

    @Override
    public boolean isSkippable() {
        RemainTimeManager manager = RemainTimeManager.getInstance(context);
        int batteryLevel = manager.getBatteryLevel();

        // A level of exactly 60 is not skippable here though isEligible already rejects it.
        if (isOverdue()
                || batteryLevel > 60
                || (totalCpuUsage() < 50 && totalMemoryUsage() < 30)
                )
            return true;

        return false;
    }

    /**
     * Get total CPU usage of all battery using components
     *
     * @return total CPU usage
     */
    int totalCpuUsage() {

        int cpuUsage = 0;
        double maxCpuUsage = 0;

        // Without a prior isEligible call, processes is null and both totals are 0.
        if (processes == null)
            return 0;

        double usage = 0;
        for (AppPowerUsage process : processes) {
            if (process.getCpuPercent() > maxCpuUsage) {
                maxCpuUsage = process.getCpuPercent();
                topProcessName = process.getPackageName();
            }

            usage += process.getCpuPercent();
        }

        // Summed fractions are scaled to percent; 0.25 plus 0.3 gives 55.
        cpuUsage = (int) (usage * 100);
        if (DebugLog.isLoggable("BatteryTrigger", Log.DEBUG)) {
            DebugLog.debug("BatteryTrigger", "Total CPU usage is: " + cpuUsage + "%");
        }

        return cpuUsage;
    }

    /**
     * Get memory usage of all battery using components
     *
     * @return total memory usage
     */
    int totalMemoryUsage() {
        int totalMemory = 0;
        int maxMemory = 0;

        if (processes == null)
            return 0;

        int memory = 0;
        for (AppPowerUsage process : processes) {
            // Sums getUid values as the memory figure and also updates topProcessName.
            if (process.getUid() > maxMemory) {
                maxMemory = process.getUid();
                topProcessName = process.getPackageName();
            }

            memory += process.getUid();
        }

        totalMemory = memory;

        return totalMemory;
    }

    boolean isCharging() {
        // A null receiver returns the sticky battery broadcast without registering anything.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (intent != null && intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0) == BatteryManager.BATTERY_STATUS_CHARGING)
            return true;

        return false;
    }

}
