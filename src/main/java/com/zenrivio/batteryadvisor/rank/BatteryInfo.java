/*
 * Reads the battery level into level, fetches the running processes and reads each one's CPU
 * ticks. It then turns each process's ticks into a percentage of the total. Each kept usage takes
 * the process's first package, and its percentage serves as both cpuPercent and score. The list
 * keeps process order and is not sorted. A process whose stat file cannot be read counts as zero
 * ticks, which lowers the total without failing the call.
 */
package com.zenrivio.batteryadvisor.rank;

import android.app.ActivityManager;
import android.content.Context;

import com.zenrivio.process.RunningAppProcesses;
import com.zenrivio.utils.BatteryMonitor;
import com.zenrivio.utils.BatteryStatusManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Local drain statistics: each running app's share of the CPU time of the running apps, read from
 * /proc/PID/stat; apps under the minimum share are left out. The level is the battery level when
 * the statistics were made.
 */
public class BatteryInfo {
    private final Context context;
    private double minPercent;
    public int level;

    public BatteryInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setMinPercent(double minPercent) {
        this.minPercent = minPercent;
    }

    public List<AppPowerUsage> getAppDrainList() {
        BatteryMonitor.BatteryInfo2 battery = BatteryStatusManager.getInstance(context).getBatteryInfo();
        // level is updated before the process list is fetched, so it is fresh even when the method
        // returns an empty list.
        level = battery.level;
        List<AppPowerUsage> usages = new ArrayList<AppPowerUsage>();
        List<ActivityManager.RunningAppProcessInfo> processes = RunningAppProcesses.getInstance(context).getRunningAppProcesses();
        // A null process list gives an empty list, never null.
        if (processes == null) {
            return usages;
        }
        long total = 0;
        List<Long> times = new ArrayList<Long>();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            long time = readCpuTime(process.pid);
            times.add(time);
            total += time;
        }
        for (int i = 0; i < processes.size(); i++) {
            ActivityManager.RunningAppProcessInfo process = processes.get(i);
            // Example: ticks 300, 100 and 0 give a total of 400 and shares of 75, 25 and 0. With
            // minPercent at 10, the third process is dropped.
            double percent = total > 0 ? 100.0 * times.get(i) / total : 0;
            // A total of 0 means no readable ticks. Such processes are skipped even when
            // minPercent is 0, where the 0 percent share would otherwise pass. Processes with no
            // package are skipped too.
            if (total > 0 && percent >= minPercent && process.pkgList != null && process.pkgList.length > 0) {
                AppPowerUsage usage = new AppPowerUsage();
                usage.setPackageName(process.pkgList[0]);
                usage.setPid(process.pid);
                usage.setCpuPercent(percent);
                usage.setScore(percent);
                usages.add(usage);
            }
        }
        return usages;
    }

    /**
     * User plus system time in clock ticks, fields 14 and 15 of /proc/PID/stat; 0 when unreadable.
     */
    private static long readCpuTime(int pid) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/stat"));
            try {
                String line = reader.readLine();
                // The code cuts after the last ')' because the command name in parentheses may
                // contain spaces. Adding 2 skips ") ", so fields[0] is field 3 and fields[11] and
                // fields[12] are fields 14 and 15.
                String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
                return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // A vanished process, an unreadable file, a null line or a parse error all yield 0.
            return 0;
        }
    }
}
