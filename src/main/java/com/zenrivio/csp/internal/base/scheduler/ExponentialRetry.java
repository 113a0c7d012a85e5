/*
 * Decides, after a scheduled task fails, whether to retry it on a policy-driven back-off schedule,
 * and if so sets its next run time. goForExponentialRetry reads the app id and service name from
 * the task's error info. loadRetryPolicy fetches the merged policy, and discoverServices records
 * each discovered service's retry type in serviceMap; only services typed "expo" are retried. A
 * per-task counter in retryCounts indexes the comma-separated interval list, so successive
 * failures step through it and stay on the last entry. resetRetries, which the scheduler calls
 * after a success, zeroes that counter and empties serviceMap.
 */
package com.zenrivio.csp.internal.base.scheduler;

import android.content.Context;

import com.zenrivio.csp.internal.base.dbupgrade.DataUtils;
import com.zenrivio.csp.internal.base.discovery.ServiceConfig;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscoveryClient;
import com.zenrivio.csp.internal.base.errorexception.CspErrorException;
import com.zenrivio.csp.internal.base.errorexception.CspErrorId;
import com.zenrivio.csp.internal.base.logging.EventLogger;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyEntry;
import com.zenrivio.csp.internal.constants.PolicyLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ExponentialRetry {
	/**
	 * The retry counts.
	 */
	HashMap<ScheduledTask, Integer> retryCounts;

	/**
	 * contains list of service names and service types. only those service having
	 * service type as expo will be retried
	 */
	HashMap<String, String> serviceMap;

	/**
	 * Contains exponential retry value obtained from policy.
	 */
	ArrayList<String> retryIntervals;
	/**
	 * Copied from the policy's reporting flag; when true, logRetryFrequency sends retry details
	 * through the flag logger instead of only the debug log.
	 */
	private boolean retryEnabled;

	private Context context;
	private static final String tag = ExponentialRetry.class.getSimpleName();

	private static ReentrantLock lock = new ReentrantLock(true);
	private final String appId = "";

	public ExponentialRetry(Context context) {
		this.context = context;
		serviceMap = new HashMap<>();
		retryCounts = new HashMap<>();
		retryIntervals = new ArrayList<>();
	}

	/**
	 * Load retry policies.
	 */
	private boolean loadRetryPolicy(CspErrorException errorInfo) {
		boolean status = false;

		// The app id selects which policy and service-discovery data apply; without it no retry is
		// attempted.
		String appId = errorInfo.getValue("APPID");
		if (appId == null || appId.isEmpty()) {
			DebugLog.error(tag, "Couldn't fetch appId from ErrorInfo obj");
			return status;
		}

		PolicyClient policyMgr = getPolicyManager();
		PolicyEntry policyEntry = policyMgr.getMergedPolicy(appId, PolicyLookup.cacheServerThenDefault);

		if (policyEntry == null || policyEntry.getPolicy() == null) {
			DebugLog.error(tag, "Failed to get policy for appid :" + appId);
			return status;
		}

		// A false return here makes the scheduler fall back to delaying the task by the policy
		// refresh interval.
		if (!policyEntry.getPolicy().getSettings().getExponentialRetryEnabled()) {
			DebugLog.debug(tag, "Exponential Retry feature is not enabled in policy for appid :" + appId);
			return status;
		}

		retryEnabled = policyEntry.getPolicy().getSettings().getExponentialRetryReportingEnabled();

		// Runs on every retry decision; entries are added or overwritten but only removed by
		// resetRetries, so a failed discovery leaves earlier mappings in place.
		discoverServices(appId);

		String intervals = policyEntry.getPolicy().getSettings().getExponentialRetryStats();
		if (intervals == null || intervals.isEmpty()) {
			DebugLog.debug(tag,
					"policy doesn't contain all the info required for exponential retry intervals, so setting the interval to default");
			intervals = "";
		}

		// Each entry is the delay for one retry attempt, in order; the task's retry count picks
		// the entry.
		retryIntervals = DataUtils.splitToList(intervals, ",");

		return true;
	}

	private void discoverServices(String appId) {
		ServiceDiscoveryClient sdMgr = new ServiceDiscoveryClient(context);
		ArrayList<ServiceConfig> configs = sdMgr.getServerUrls(appId, "get");

		if (configs == null || configs.isEmpty()) {
			DebugLog.error(tag, "service discovery failed for appid :" + appId);
			return;
		}

		for (ServiceConfig config : configs) {
			serviceMap.put(config.getServiceName(), config.getAdditionalParams().getRetryType());
		}

	}

	/**
	 * Go for exponential retry. If the retry policies are good then sets the next
	 * execution time as per the policy, else returns false.
	 *
	 * @param task
	 *            The CspTask
	 */
	public boolean goForExponentialRetry(CspErrorException errorInfo, ScheduledTask task) {
		DebugLog.debug(tag, "GoForExponentialRetry called");

		if (errorInfo == null) {
			DebugLog.error(tag, "CspErrorInfo was null. without this we will not be able to get AppId and Service");
			return false;
		}

		if (!loadRetryPolicy(errorInfo)) {
			DebugLog.error(tag, "InitExponentialRetry failed. Quitting exponential retry.");
			return false;
		}

		String service = errorInfo.getValue("SERVICENAME");

		if (service == null || service.isEmpty()) {
			DebugLog.error(tag, "Failed to fetch service name from error Info obj");
			return false;
		}

		String serviceType = serviceMap.get(service);
		if (serviceType == null || !serviceType.equalsIgnoreCase("expo")) {
			DebugLog.debug(tag, "Exponential retry not enabled for service :" + service);
			return false;
		}

		// A task with no recorded count, or with a negative one, starts at the first interval.
		Integer retryCount = retryCounts.get(task);
		if (retryCount == null || retryCount < 0) {
			retryCount = 0;
		}

		// if the retry count goes beyond the limit, it just keeps retrying at the last
		// frequency
		if (retryCount >= retryIntervals.size()) {
			// With intervals 60,120,240 the first three failures use 60, 120 and 240; on the
			// fourth the stored count is 3, which is clamped to index 2, so 240 repeats.
			retryCount = retryIntervals.size() - 1;
		}

		long retryFrequency;

		try {
			retryFrequency = Integer.parseInt(retryIntervals.get(retryCount));
		} catch (NumberFormatException e) {
			// A non-numeric policy entry replaces the whole policy list with the fallback list,
			// and the same index is then parsed from it.
			retryIntervals = DataUtils.splitToList("", ",");
			retryFrequency = Integer.parseInt(retryIntervals.get(retryCount));
		}

		DebugLog.debug(tag, "Setting exponential retry frequency as " + retryFrequency);
		logRetryFrequency(errorInfo, retryFrequency);

		task.setNextRunTime(retryFrequency);
		// The stored count is one past the index just used, so the next failure reads the
		// following interval.
		retryCounts.put(task, ++retryCount);

		return true;
	}

	/**
	 * Reset retries for a task to 0 and clear the service map
	 *
	 * @param task
	 *            The Task
	 */
	public void resetRetries(ScheduledTask task) {
		// Clearing serviceMap drops mappings for services that are no longer discovered; the next
		// failure rebuilds it through discovery.
		retryCounts.put(task, 0);
		serviceMap.clear();
	}

	private void logRetryFrequency(CspErrorException errorInfo, long retryFrequency) {
		// Log the exponential retry details in information flag if exponential retry
		// policy is explicitly disabled.
		if (retryEnabled == false) {
			DebugLog.debug(tag, "Setting exponential retry frequency as " + retryFrequency);
		} else {
			// The message carries the app id, service name, HTTP status code and error
			// description; a missing code or description is printed blank.
			String appId = errorInfo.getValue("APPID");
			String svc_name = errorInfo.getValue("SERVICENAME");
			String errCode = errorInfo.getValue("HTTPSTATUSCODE");
			errCode = errCode == null ? "" : errCode;
			String errDesc = errorInfo.getDescription();
			errDesc = errDesc == null ? "" : errDesc;
			String logMessage = String.format(
					"setting exponential retry frequency as %d. appid:%s, svc_name:%s, ErrorCode:%s, ErrorDesc:%s",
					retryFrequency, appId, svc_name, errCode, errDesc);

			EventLogger logger = EventLogger.getInstance(context);
			logger.logWithFlag(tag, logMessage, CspErrorId.ER_FLAG.getValue());
		}
	}

	/**
	 * A new PolicyClient is built on each policy load.
	 */
	public PolicyClient getPolicyManager() {
		return new PolicyClient(context, true);
	}
}
