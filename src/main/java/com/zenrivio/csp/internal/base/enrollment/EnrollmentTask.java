/*
 * Scheduled enrollment task. getStatus runs the client-id enrollment, records when it ran and
 * clears any manually set next run. An empty or missing client id is reported as a failure, and as
 * a network error when the enroller's last error has type NETWORK. getFrequency returns the
 * seconds until the next run. It uses a manual value if one is set, returns -1 when there is no
 * enrollment record, and uses the policy sync interval while the id is empty or the status is
 * offline. Otherwise it uses the time left on the TTL, with a back-off once the TTL has passed.
 */
package com.zenrivio.csp.internal.base.enrollment;

import android.content.Context;

import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.csp.internal.base.enrollment.sync.ClientIdEnroller;
import com.zenrivio.csp.internal.base.errorexception.CspErrorException;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyEntry;
import com.zenrivio.csp.internal.base.scheduler.ETaskStatus;
import com.zenrivio.csp.internal.base.scheduler.ETaskType;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.constants.PolicyLookup;

public class EnrollmentTask extends ScheduledTask {
	private Context context;
	/**
	 * Run time in Unix seconds; 0 until getStatus first runs, so the first expiry check in
	 * getFrequency never sees a recent run.
	 */
	private long lastRunTime = 0;
	private static final String logTag = EnrollmentTask.class.getSimpleName();
	
	public EnrollmentTask(Context ctx) {
		context = ctx;
	}

	@Override
	public ETaskStatus getStatus() {
		DebugLog.debug(logTag, "CspEnrollmentTask::Execute()");
		
		// Saved before enrolling so getFrequency can tell how long ago this run started.
		lastRunTime = CspClock.getCurrentUnixSeconds();
		// -1 is below the >= 0 test in getFrequency, so later intervals are computed from the
		// enrollment record.
		setNextRunTime(-1);
		
		ETaskStatus enrollState = ETaskStatus.TaskSucceeded;
		ClientIdEnroller idEnroll = new ClientIdEnroller(context);
		String clientId = idEnroll.getClientId();
		if (clientId == null || clientId.isEmpty()) {
			enrollState = ETaskStatus.TaskFailed;
			CspErrorException cspException = idEnroll.getLastError();
			if (cspException != null) {
				setErrorInfo(cspException);
				// NETWORK errors become NetworkError and other types stay TaskFailed; with no
				// error object the state stays TaskFailed.
				enrollState = (cspException.getErrorType() == CspErrorType.NETWORK) ? ETaskStatus.NetworkError : ETaskStatus.TaskFailed;
			}
		}

		return enrollState;
	}

	@Override
	public long getFrequency() {
		DebugLog.debug(logTag, "CspEnrollmentTask::GetFrequency()");
		
		long nextRunTime = getNextRunTime();
		if(nextRunTime >= 0) {
    			DebugLog.debug(logTag, "Returning manually set frequency as : " + nextRunTime);
    			return nextRunTime;
    		}
		
		EnrollmentRecord enrollRec = null;
		ClientIdEnroller idEnroll = new ClientIdEnroller(this.context);
		enrollRec = idEnroll.getCspEnrollInfo();
		if(enrollRec == null) {
			// -1 is returned when ClientIdEnroller has no enrollment record.
			return -1;
		}
		
		// The policy path applies only to a non-null client id that is empty or whose status
		// equals OFFLINE ignoring case; a null id goes straight to the TTL computation.
		if(enrollRec.getClientInfo().getClientId() != null &&
			(enrollRec.getClientInfo().getClientId().isEmpty() ||
			(enrollRec.getStatus() != null && enrollRec.getStatus().equalsIgnoreCase(CspEnrollStatus.OFFLINE.getValue())))) {
			PolicyClient policyClient = new PolicyClient(context, true);
			PolicyEntry policyEntry = policyClient.getMergedPolicy("YOUR_CSP_APP_ID", PolicyLookup.cacheServerThenDefault);
			if (policyEntry != null && policyEntry.getPolicy() != null) {
				 int policy = policyEntry.getPolicy().getSettings().getEnrollmentSyncInterval();
		        // A non-positive sync interval falls back to 10800 seconds (three hours); with no
		        // policy the TTL computation below is used instead.
		        return (policy > 0) ? policy : 10800L; // seconds
			}
		}

		// With a TTL of 5000 and a clock of 4400, the next run is in 600 seconds.
		long diff = enrollRec.getClientInfo().getTtl() - CspClock.getCurrentUnixSeconds();
		if(diff < 0) {
			long sinceLastRun = CspClock.getCurrentUnixSeconds() - lastRunTime;
			// An expired TTL right after a run waits an hour: a run 120 seconds ago gives 3600. A
			// run more than 300 seconds ago, or none yet (lastRunTime 0), gives 0.
			if (sinceLastRun <= 300){
				diff = 3600;
				DebugLog.debug(logTag, String.format("last executation time was less than 1 minute(%d seconds), will return %d seconds", sinceLastRun, 3600L));
			}else{
				diff = 0;
			}
		}
		
	    return diff;
	}

	@Override
	public String getName() {
		return "McEnrollmentTask";
	}

	@Override
	public ETaskType getTaskType() {
		return ETaskType.ENROLLMENT_TASK;
	}
}
