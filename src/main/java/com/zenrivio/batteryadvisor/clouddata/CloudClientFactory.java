/*
 * Builds one of three scheduled cloud clients (report, lookup and battery drain) by name, each
 * wiring a sender task, a signed request, a client implementation and a schedule manager into a
 * ScheduledCloudClient. The three builders follow the same order: the task and request go into a
 * CloudClientImpl, and a ScheduleConfig and reminder go into a CloudScheduleManager under the same
 * storage key. initDrainRate is separate and runs a single drain refresh with no client or
 * schedule.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;

import com.zenrivio.batteryadvisor.clouddata.drainrate.DrainRateTask;
import com.zenrivio.schedule.ScheduleReminder;

public class CloudClientFactory {
    /**
     * Picks the builder by exact string match on the client name; the names are case sensitive and
     * a null name falls through to the exception.
     */
    public static ScheduledCloudClient create(Context ctx, String name) {
        if ("ba.cloud.client.lookup".equals(name)) {
            return createLookupClient(ctx);
        } else if ("ba.cloud.client.report".equals(name)) {
            return createReportClient(ctx);
        } else if ("ba.cloud.client.batterydrain".equals(name)) {
            return createDrainClient(ctx);
        } else {
            // Any name other than the three known ones is rejected, so callers must pass one of
            // these constants.
            throw new IllegalArgumentException();
        }
    }

    private static ScheduledCloudClient createReportClient(Context ctx) {
        CloudReportTask task = new CloudReportTask(ctx);
        
        // The last two arguments differ between clients: report and lookup pass "api"/"api_ver",
        // while the drain requests pass "REP"/"2".
        CloudRequest request = new CloudRequest("https://appcloud.vendor.example/rep/v1/devices/", "REPORT_MAC_KEY_PLACEHOLDER",
                "api", "api_ver");
        
        // The storage key "ba.cloud.report" is repeated for the schedule manager below, so the
        // client and its schedule share one key.
        CloudClientImpl cloudClient = new CloudClientImpl(ctx, "ba.cloud.report", task,
                request);

        // Create schedule config
        ScheduleConfig scheduleConfig = new ScheduleConfig(
                0, 2,
                5, false);

        // Create reminder
        ScheduleReminder reminder = new ScheduleCloudReportReminder();

        // The fourth argument is the same name that create() dispatches on for this client.
        CloudScheduleManager scheduleManager = new CloudScheduleManager(ctx, "ba.cloud.report",
                scheduleConfig, "ba.cloud.client.report", reminder);

        return new ScheduledCloudClient(scheduleManager, cloudClient);
    }

    private static ScheduledCloudClient createLookupClient(Context ctx) {
        CloudSender sender = new CloudLookupTask(ctx);

        CloudRequest request = new CloudRequest("https://appinfo.vendor.example/rep/v1/models/", "LOOKUP_MAC_KEY_PLACEHOLDER",
                "api", "api_ver");

        CloudClientImpl cloudClient = new CloudClientImpl(ctx, "ba.cloud.lookup", sender,
                request);

        // Create schedule config
        ScheduleConfig scheduleConfig = new ScheduleConfig(
                0, 2,
                5, true);

        // Create reminder
        ScheduleReminder reminder = new ScheduleCloudLookupReminder();

        CloudScheduleManager scheduleManager = new CloudScheduleManager(ctx, "ba.cloud.lookup",
                scheduleConfig, "ba.cloud.client.lookup", reminder);

        return new ScheduledCloudClient(scheduleManager, cloudClient);
    }
    
    /**
     * Unlike the other two, the storage key here ("ba.drainrate.lookup") is not the same string as
     * the client name passed to create().
     */
    private static ScheduledCloudClient createDrainClient(Context ctx) {
        DrainRateTask drainTask = new DrainRateTask(ctx);
        
        CloudRequest request = new CloudRequest("https://appinfo.vendor.example/rep/v1/", "DRAIN_MAC_KEY_PLACEHOLDER",
                "REP", "2");
        
        CloudClientImpl loader = new CloudClientImpl(ctx, "ba.drainrate.lookup", drainTask,
                request);

        // Create schedule config
        ScheduleConfig scheduleConfig = new ScheduleConfig(
                0, 2,
                5, true);

        // Create reminder
        ScheduleReminder reminder = new ScheduleCloudLookupBatteryDrainReminder();

        CloudScheduleManager scheduleManager = new CloudScheduleManager(ctx, "ba.drainrate.lookup",
                scheduleConfig, "ba.cloud.client.batterydrain", reminder);

        return new ScheduledCloudClient(scheduleManager, loader);
    }
    
    /**
     * Builds a fresh DrainRateTask and request and calls refresh directly, bypassing
     * CloudClientImpl, the listener callback and any scheduling.
     */
    public static void initDrainRate(Context ctx) {
       DrainRateTask drainTask = new DrainRateTask(ctx);
       CloudRequest request = new CloudRequest("https://appinfo.vendor.example/rep/v1/", "DRAIN_MAC_KEY_PLACEHOLDER",
               "REP", "2");
       drainTask.refresh(request);
    }
}
