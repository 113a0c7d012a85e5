package com.zenrivio.csp.internal.base.policy;

import android.content.Context;

import com.zenrivio.csp.common.api.exception.CspGeneralException;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.scheduler.ETaskStatus;
import com.zenrivio.csp.internal.base.scheduler.ETaskType;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.constants.PolicyLookup;

import java.util.ArrayList;

/**
 * Represents the csp Policy Refresh Task.
 */
public class PolicyRefreshTask extends ScheduledTask {
    private static final String TAG = PolicyRefreshTask.class.getSimpleName();
    private Context context;

    /**
     * Constructs Policy Refresh Task.
     * @param context android Context.
     */
    public PolicyRefreshTask(final Context context) {
        this.context = context;
    }

    /**
     * Returns status
     */
    @Override
    public ETaskStatus getStatus() {
        DebugLog.debug(TAG, "Executing policy refresh task");
        ETaskStatus status = ETaskStatus.TaskSucceeded;
        PolicyClient pc = new PolicyClient(context, true, false);
        //Get the list of Appids for which policy exists in cache
        ArrayList<String> appIds = pc.getCachedAppIds();
        if (appIds == null || appIds.size() == 0) {
            DebugLog.debug(TAG, "No apps found in stored policy table");
            return status;
        }
        //Fetch Policy data for each one of them
        for (String appId : appIds) {
            DebugLog.debug(TAG, "refresh policy for " + appId);
            PolicyEntry pe = null;
            try {
                pe = pc.getPolicy(appId, PolicyLookup.cacheThenServer);
            } catch (CspGeneralException ce) {
                DebugLog.error(TAG,"Exception in execute" + ce.getMessage());
                status = ETaskStatus.NetworkError;
            }

            //On network failure, stop fetching and exit
            if (pe == null || pe.getPolicyData().isEmpty()) {
                if (status == ETaskStatus.NetworkError) {
                   DebugLog.debug(TAG, "Network error.so breaking now");
                   break;
                }
            }
        }
        return status;
    }
    /**
     * Returns Task repetition frequency, in seconds.
     * @return Task repetition frequency, in seconds.
     */
    @Override
    public long getFrequency() {
        DebugLog.debug(TAG, "CspPolicyRefreshTask::GetFrequency()");
        PolicyClient pc = new PolicyClient(context, true, false);
        PolicyEntry entry = pc.getMergedPolicy("00000000-0000-0000-0000-000000000001", PolicyLookup.cacheServerThenDefault);
        PolicyDocument pl = null;
        if (entry != null) {
            pl = entry.getPolicy();
        }
        long freq = 1800;
        if ((pl != null) && (pl.getSettings().getPolicyRefreshInterval() > 0)) {
            //Call Policy Refresh Task based on the policy_refresh_interval field in the csp policy
            freq = pl.getSettings().getPolicyRefreshInterval();
        }
        return freq;
    }

    /**
     * Returns the task name.
     * @return task name.
     */
    @Override
    public String getName() {
        return "PolicyRefreshTask";
    }

    /**
     * Returns task Type
     * @return task type.
     */
    @Override
    public ETaskType getTaskType() {
        return ETaskType.POLICY_REFERSH_TASK;
    }
}
