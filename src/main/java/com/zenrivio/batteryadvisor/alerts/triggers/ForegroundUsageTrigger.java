/*
 * Trigger of type 8 that fires when apps counted as running used more than 20 MiB in the usage
 * records for yesterday's and today's dates. hasHeavyUsage loads those records from
 * MobileDataManager and has updateRunningState mark each one running or not from the live process
 * list. It then sums the running ones and keeps the largest one's package. The trigger is
 * skippable only when overdue, so the usage condition is not checked again once it is eligible.
 */
package com.zenrivio.batteryadvisor.alerts.triggers;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.batteryoptimizer.whitelist.WhiteListManager;
import com.zenrivio.data.manager.MobileDataManager;
import com.zenrivio.data.manager.fragments.AppInfoHelper;
import com.zenrivio.data.manager.fragments.DMMainFragment;
import com.zenrivio.data.sdk.AppUsageInfo;
import com.zenrivio.process.RunningAppProcesses;
import com.zenrivio.utils.SystemUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ForegroundUsageTrigger extends BaseTrigger {

    /**
     * Package with the largest usage among running apps from the last check; it keeps its old
     * value when no running app is found.
     */
    String topPackage;

    public ForegroundUsageTrigger(Context context) {
        super(context);
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public boolean isEligible() {
        return hasHeavyUsage();
    }

    @Override
    public boolean isSkippable() {
        return isOverdue();
    }

    /**
     * A heavy usage is defined as usage of running apps greater than 20M since yesterday
     *
     * @return true if the usage is heavy
     */
    boolean hasHeavyUsage() {
        long lUsageSize = 0;
        AppInfoHelper.AppItem item;
        long currentTime = System.currentTimeMillis();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // The start date is the calendar day of 24 hours ago, so the query spans two dates rather
        // than a sliding 24-hour window.
        String startDate = format.format(new Date(currentTime - 1 * 24 * 3600 * 1000L));
        String endDate = format.format(new Date(currentTime));

        List<AppInfoHelper.AppItem> list = new LinkedList<AppInfoHelper.AppItem>();
        for (AppUsageInfo usageInfo : MobileDataManager.getInstance(context).getUsageInfoList(startDate, endDate)) {
            // Records with zero usage are dropped before the running check.
            if (usageInfo.totalUsage > 0)
                list.add(new AppInfoHelper.AppItem(context, usageInfo));
        }

        if (list != null && list.size() > 0) {
            updateRunningState(list);
        }

        long max = 0;
        for (Iterator<AppInfoHelper.AppItem> iterator = list.iterator(); iterator.hasNext(); ) {
            item = iterator.next();

            if (item.usageInfo.isRunning) {
                if (item.usageInfo.totalUsage > max) {
                    max = item.usageInfo.totalUsage;
                    topPackage = item.usageInfo.pkgName;
                }
                lUsageSize += item.usageInfo.totalUsage;
            }
        }

        // 20 * 1024 * 1024 = 20971520. Running apps of 15 MiB and 6 MiB sum to 22020096 and return
        // true, with topPackage set to the 15 MiB app.
        if (lUsageSize > 20 * 1024 * 1024)
            return true;

        return false;
    }

    private void updateRunningState(List<AppInfoHelper.AppItem> list) {
        List<ActivityManager.RunningAppProcessInfo> activityList = RunningAppProcesses.getInstance(context)
                .getRunningAppProcesses();
        AppInfoHelper.AppItem appItem;

        // Get whitelisted processes
        List<String> whitelist = WhiteListManager.getInstance(context).getWhiteList();

        // Holds the DMMainFragment class lock while writing isRunning on the shared usage records,
        // the same lock taken by any other code that synchronizes on that class.
        synchronized( DMMainFragment.class ) {

            if (list != null && list.size() > 0) {
                Iterator<AppInfoHelper.AppItem> iter = list.iterator();
                while (iter.hasNext()) {
                    appItem = iter.next();
                    boolean isRunning = false;
                    // Packages that are empty, protected or on the whitelist are marked not
                    // running and skip the process scan.
                    if( TextUtils.isEmpty( appItem.usageInfo.pkgName ) || WhiteListManager.getInstance(context).isProtectedPackage( appItem.usageInfo.pkgName )
                            || (  whitelist != null && whitelist.contains( appItem.usageInfo.pkgName ) ) ) {
                        isRunning = false;
                        appItem.usageInfo.isRunning = isRunning;
                        continue;
                    }

                    // Only the first package of each process is compared, and the first match
                    // decides: a system app is marked not running, anything else running. An item
                    // with no matching process stays not running.
                    for( ActivityManager.RunningAppProcessInfo rai : activityList ) {
                        if( !TextUtils.isEmpty( appItem.usageInfo.pkgName ) && !TextUtils.isEmpty(rai.pkgList[0])
                                &&  ( appItem.usageInfo.pkgName.equals( rai.pkgList[0]) ) ) {
                            //Skip system apps
                            if( SystemUtils.isSystemApp(context, appItem.usageInfo.pkgName ) ) {
                                isRunning = false;
                            }
                            else {
                                isRunning = true;
                            }
                            break;
                        }
                    }
                    appItem.usageInfo.isRunning = isRunning;
                }
            }

        }
    }

}
