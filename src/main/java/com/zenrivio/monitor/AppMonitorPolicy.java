/*
 * Chooses how the app detects foreground activity, either as one preferred MonitorPolicy or as an
 * ordered list of usable ones. Both getPolicy and getPolicies first call refreshState. It
 * re-queries TopAppUtils and writes the answers into the shared flags object, so each result
 * reflects device state at call time. The class is a process-wide singleton that keeps only the
 * application context.
 */
package com.zenrivio.monitor;

import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

public final class AppMonitorPolicy {
    /**
     * Created lazily by getInstance; volatile so an assigned instance is visible to other threads.
     */
    private static volatile AppMonitorPolicy instance;

    private Context appContext;

    public enum MonitorPolicy {
        POLICY_GET_RUNNING_TASKS,
        POLICY_ACCESSIBILITY_SERVICE,
        POLICY_GET_RUNNING_PROCESSES

    }

    private PolicyFlags flags = new PolicyFlags();
    /**
     * Reused by getPolicies, which clears and refills it on each call, so a list returned earlier
     * changes with it. It can hold three entries; the capacity of 2 only sizes the first
     * allocation.
     */
    public List<MonitorPolicy> policies = new ArrayList<MonitorPolicy>(2);
    public MonitorPolicy defaultPolicy = MonitorPolicy.POLICY_GET_RUNNING_TASKS;

    private AppMonitorPolicy(Context context) {
        Context applicationContext = context.getApplicationContext();
        appContext = applicationContext;
    }

    /**
     * Returns null when no instance exists yet and ctx is null. Once created, later calls return
     * the same instance and ignore ctx.
     */
    public static AppMonitorPolicy getInstance(Context ctx) {
        if (instance == null) {
            if (ctx == null) {
                return null;
            }
            instance = new AppMonitorPolicy(ctx);
        }
        return instance;
    }

    public MonitorPolicy getPolicy() {
        return resolvePolicy();
    }

    /**
     * Worked cases: tasksRestricted false with accessibilityEnabled true gives
     * POLICY_ACCESSIBILITY_SERVICE; both false gives POLICY_GET_RUNNING_PROCESSES; tasksRestricted
     * true gives POLICY_GET_RUNNING_TASKS whatever accessibilityEnabled is.
     */
    private MonitorPolicy resolvePolicy() {
        refreshState();
        MonitorPolicy currentPolicy;
        if (!flags.tasksRestricted) {
            if (flags.accessibilityEnabled) {
                currentPolicy = MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE;
            } else {
                currentPolicy = MonitorPolicy.POLICY_GET_RUNNING_PROCESSES;
            }
        } else {
            currentPolicy = MonitorPolicy.POLICY_GET_RUNNING_TASKS;
        }
        if (DebugLog.isLoggable("AppMonitorPolicy", Log.DEBUG)) {
            DebugLog.debug("AppMonitorPolicy", "Current policy: " + currentPolicy);
        }
        return currentPolicy;
    }

    /**
     * With tasksRestricted set, the list is running tasks then processes, with accessibility
     * appended only for a system app. Otherwise accessibility comes first when enabled, followed
     * by processes. For the same state, the first entry equals what getPolicy returns.
     */
    public List<MonitorPolicy> getPolicies() {
        policies.clear();
        refreshState();
        if (flags.tasksRestricted) {
            if (TopAppUtils.getInstance(appContext).isSystemApp()) {
                policies.add(MonitorPolicy.POLICY_GET_RUNNING_TASKS);
                policies.add(MonitorPolicy.POLICY_GET_RUNNING_PROCESSES);
                policies.add(MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE);
            } else {
                policies.add(MonitorPolicy.POLICY_GET_RUNNING_TASKS);
                policies.add(MonitorPolicy.POLICY_GET_RUNNING_PROCESSES);
            }
        } else {
            if (flags.accessibilityEnabled) {
                policies.add(MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE);
                policies.add(MonitorPolicy.POLICY_GET_RUNNING_PROCESSES);
            } else {
                policies.add(MonitorPolicy.POLICY_GET_RUNNING_PROCESSES);
            }
        }
        return policies;
    }

    /**
     * Must run before flags are read. tasksRestricted takes the result of hasPermissions() and
     * accessibilityEnabled the result of isAccessibilityEnabled().
     */
    private void refreshState() {

        boolean tasksRestricted = TopAppUtils.getInstance(appContext).hasPermissions();
        boolean accessibilityEnabled = TopAppUtils.getInstance(appContext).isAccessibilityEnabled();
        flags.setTasksRestricted(tasksRestricted);
        flags.setAccessibilityEnabled(accessibilityEnabled);

    }

    /**
     * Mutable holder for the two inputs to policy selection; both stay false until refreshState
     * first runs.
     */
    public static class PolicyFlags {

        public boolean tasksRestricted = false;
        public boolean accessibilityEnabled = false;

        public void setTasksRestricted(boolean tasksRestricted) {
            this.tasksRestricted = tasksRestricted;
        }

        public void setAccessibilityEnabled(boolean accessibilityEnabled) {
            this.accessibilityEnabled = accessibilityEnabled;
        }
    }

}
