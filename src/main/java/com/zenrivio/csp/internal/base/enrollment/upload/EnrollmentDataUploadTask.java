/*
 * Runs as a scheduled task that forces a context enrollment sync, reports the outcome as a task
 * status, and tells the scheduler how long to wait before the next run. getStatus sets the next
 * run time and manual frequency to -1 before syncing. A later getFrequency call therefore uses the
 * policy interval unless a run time is set again in between. The context flag is the trigger
 * passed to the sync; setContextFlag, getContextFlag and the clear in getStatus share it under a
 * lock on the class object.
 */
package com.zenrivio.csp.internal.base.enrollment.upload;

import android.content.Context;

import com.zenrivio.csp.internal.base.KeyStore;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.policy.PolicyEntry;
import com.zenrivio.csp.internal.base.policy.PolicyProvider;
import com.zenrivio.csp.internal.base.scheduler.ETaskStatus;
import com.zenrivio.csp.internal.base.scheduler.ETaskType;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.constants.ContextEnrollmentTriggerFlag;

public class EnrollmentDataUploadTask extends ScheduledTask {

    private static final String TAG = EnrollmentDataUploadTask.class
            .getSimpleName();

    // Track the last known context
    private String contextFlag;
    /**
     * Set to -1 by each getStatus run; getFrequency copies the current next run time into it, so
     * the following call compares against that value.
     */
    private long manualFrequency;
    /**
     * Used to build the enrollment manager, the key store and the policy provider.
     */
    private Context context;

    public EnrollmentDataUploadTask(Context _context) {
        context = _context;
    }

    @Override
    public ETaskStatus getStatus() {
        DebugLog.debug(TAG, "CspEnrollmentDataUploadTask::Execute()");

        // Reset the next run time and the manual frequency before executing
        setNextRunTime(-1);
        setManualFrequency(-1);
        // The flag is read once under the lock, and readFlag keeps that exact reference for the
        // clear after the sync.
        final String readFlag = getContextFlag();
        String flag = readFlag;
        if (flag == null || flag.isEmpty()) {
            // A null or empty flag falls back to the heartbeat trigger. This includes the empty
            // string left by a successful sync.
            flag = ContextEnrollmentTriggerFlag.HEARTBEAT.getValue();
        }

        DebugLog.debug(TAG, "CspEnrollmentDataUploadTask - Execute() : context flag :"
                + flag);

        ETaskStatus retVal;
        ContextEnrollmentManager mgr = new ContextEnrollmentManager(context);
        try {
            mgr.forceSync(flag);
            // The flag is cleared only after a successful sync; on failure it stays set so the
            // next run retries with the same trigger. A flag set during the sync is kept.
            synchronized (EnrollmentDataUploadTask.class) {
                // Compares references with ==, so only the object read before the sync is cleared;
                // any object stored by setContextFlag since then survives.
                if (contextFlag == readFlag) {
                    contextFlag = "";
                }
            }
            retVal = ETaskStatus.TaskSucceeded;
        } catch (Exception e) {
            DebugLog.error(TAG, "Exception in execute() : " + e.getMessage());
            // The manager's last error is stored through setErrorInfo whichever failure status is
            // chosen below.
            setErrorInfo(mgr.getLastError());
            // Only a message containing Network Error maps to NetworkError; a null message or any
            // other text gives TaskFailed.
            if (e.getMessage() != null && e.getMessage().contains("Network Error")) {
                retVal = ETaskStatus.NetworkError;
            } else {
                retVal = ETaskStatus.TaskFailed;
            }
        }

        return retVal;
    }

    @Override
    public long getFrequency() {
        DebugLog.debug(TAG, "CspEnrollmentDataUploadTask::GetFrequency()");

        // A manually set frequency takes precedence over the policy interval
        long retVal = 72 * 60 * 60;
        long minFreq = getNextRunTime();
        // A negative next run time, as left by getStatus, means no manual schedule is pending, so
        // the policy interval is looked up.
        if (minFreq < 0) {
            // Retrieve the policy for app id
            KeyStore keyStore = KeyStore.getInstance(context,
                    "e4924ad0-c513-11e3-be43-ef8523d0c858");
            String appId = keyStore.getAppId();

            PolicyProvider policyProvider = new PolicyProvider(context);
            PolicyEntry policyEntry = policyProvider.fetchPolicy(appId);
            if (policyEntry == null) {
                DebugLog.debug(TAG, "Failed to get policy for appid: " + appId);
            } else {

                long uploadInterval = policyEntry.getPolicy().getSettings()
                        .getContextUploadInterval();
                if (uploadInterval <= 0)
                    DebugLog.debug(TAG, "contextUploadInterval : " + uploadInterval
                            + ", returning default frequency : " + retVal);
                else {
                    retVal = uploadInterval;
                    DebugLog.debug(TAG, "returning frequency : " + uploadInterval);
                }
            }

        } else {
            // With a positive manual frequency, the smaller of it and the next run time becomes
            // the new next run time; e.g. manual 300 and next run 600 store 300.
            if (getManualFrequency() > 0) {
                retVal = getManualFrequency() < getNextRunTime() ? getManualFrequency()
                        : getNextRunTime();
                setNextRunTime(retVal);
            }
            setManualFrequency(getNextRunTime());
            DebugLog.debug(TAG, "Returning manually set frequency as : " + minFreq);
            // The value returned in this branch is the next run time read on entry.
            retVal = minFreq;
        }
        return retVal;
    }

    /**
     * The lock is on the class, so it is shared by every instance of this task.
     */
    public void setContextFlag(String flag) {
        synchronized (EnrollmentDataUploadTask.class) {
            contextFlag = flag;
        }
    }

    public String getContextFlag() {
        synchronized (EnrollmentDataUploadTask.class) {
            return contextFlag;
        }
    }

    public void setManualFrequency(long manualFrequency) {
        this.manualFrequency = manualFrequency;
    }

    public long getManualFrequency() {
        return manualFrequency;
    }

    @Override
    public String getName() {
        return "EnrollmentDataUploadTask";
    }

    @Override
    public ETaskType getTaskType() {
        return ETaskType.ENROLLMENT_DATA_UPLOAD_TASK;
    }

}
