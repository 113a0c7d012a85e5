package com.zenrivio.csp.internal.base.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.csp.internal.base.dbupgrade.DataUtils;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.csp.internal.base.discovery.ServiceConfig;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscoveryClient;
import com.zenrivio.csp.internal.base.errorexception.CspErrorException;
import com.zenrivio.csp.internal.base.errorexception.CspErrorId;
import com.zenrivio.csp.internal.base.logging.EventLogger;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyEntry;
import com.zenrivio.csp.internal.base.policy.PolicyTimeout;
import com.zenrivio.csp.internal.constants.PolicyLookup;
import com.zenrivio.csp.internal.constants.ServerNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Schedules and runs the CSP tasks.
 */
public class CspScheduler {
	/**
	 * The instance.
	 */
	private static volatile CspScheduler _instance = null;

	/**
	 * The tag.
	 */
	private static final String tag = CspScheduler.class.getSimpleName();

	/**
	 * The reentrantlock.
	 */
	private static final ReentrantLock lock = new ReentrantLock(true);

	private Context context;

	/**
	 * The randomization seconds.
	 */
	private int randomizationSeconds;

	/**
	 * The randomization range.
	 */
	private String randomizationRange;

	/**
	 * The ExponentialRetry instance.
	 */
	private static ExponentialRetry retryHandler;

	/**
	 * The Executor Service (single thread).
	 */
	private static ExecutorService executor;

	/**
	 * The task queue.
	 */
	private static ArrayList<ScheduledTask> taskQueue = null;

	/**
	 * The randomized times.
	 */
	private static HashMap<ETaskType, Long> randomizedTimes;

	/**
	 * The server name and its corresponding Task Type Map.
	 */
	private static HashMap<String, ETaskType> serverTaskTypes;

	/**
	 * The CSP Task Type and its corresponding randomization status from the
	 * Service Discovery.
	 */
	private static HashMap<ETaskType, Boolean> taskEnabled;

	/**
	 * The last executions.
	 */
	private static HashMap<String, Long> lastExecutions = null;

	/**
	 * The current task.
	 */
	private static ScheduledTask currentTask = null;

    private static boolean networkAvailable = true;

	private String defaultRangeStart = "0";
	private String defaultRangeEnd = "4";

	/**
	 * Whether randomization details are reported through the flag logger, as set
	 * by policy.
	 */
	private boolean errorLogging = false;

	/**
	 * Gets the randomization seconds.
	 *
	 * @return the randomization seconds
	 */
	public int getRandomizationSeconds() {
		return randomizationSeconds;
	}

	public String getRandomizationRange() {
		return randomizationRange;
	}

	/**
	 * Private constructor
	 *
	 * @param context
	 *            The context.
	 */
	private CspScheduler(Context context) {
		this.context = context;
	}

	/**
	 * Get the context.
	 *
	 * @return the context.
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Get the singleton's instance.
	 *
	 * @param context
	 *            The context.
	 * @return The singleton's instance.
	 */
	public static CspScheduler getInstance(Context context) {
		if (_instance == null) {
			synchronized (CspScheduler.class) {
				if (_instance == null) {
					_instance = new CspScheduler(context);
					taskQueue = new ArrayList<>();
					lastExecutions = new HashMap<>();
					executor = Executors.newFixedThreadPool(1);
					retryHandler = new ExponentialRetry(context);
					serverTaskTypes = new HashMap<String, ETaskType>();
					taskEnabled = new HashMap<ETaskType, Boolean>();
					randomizedTimes = new HashMap<ETaskType, Long>();
				}

			}
		}

		return _instance;
	}

	/**
	 * Start scheduler.
	 *
	 * @param context
	 *            The context.
	 * @param intent
	 *            The intent.
	 */
	public void startScheduler(Context context, Intent intent) {
		persistLastExecutions(context);
		executeNextTaskAsync(context, intent);
	}

	/**
	 * Stop scheduler.
	 *
	 * @param context
	 *            The context.
	 * @param intent
	 *            The intent.
	 */
	public void stopScheduler(Context context, Intent intent) {
		cancelAlarm(context, intent);
		clearTasks();
		if (executor != null && !executor.isShutdown()) {
			executor.shutdown();
		}

		_instance = null;
	}

	/**
	 * Resume scheduler.
	 *
	 * @param context
	 *            The context.
	 * @param intent
	 *            The intent.
	 */
	public void resumeScheduler(Context context, Intent intent) {
		executeNextTaskAsync(context, intent);
	}

	/**
	 * Persist last executions.
	 *
	 * @param context
	 *            The context.
	 */
	public void persistLastExecutions(Context context) {
		if (taskQueue == null) {
			return;
		}

		TaskStore taskStore = new TaskStore(context);
		lastExecutions = taskStore.loadLastExecutions();

		long now = CspClock.getCurrentUnixSeconds();

		for (ScheduledTask task : taskQueue) {

			String name = task.getName();
			if (lastExecutions.isEmpty() || !lastExecutions.containsKey(name)
					|| lastExecutions.get(name) == 0) {
				lastExecutions.put(name, now);
				taskStore.storeLastExecution(name, now);
			}

		}
	}

	/**
	 * Execute next task async.
	 *
	 * @param context
	 *            The context.
	 * @param intent
	 *            The intent.
	 */
	public void executeNextTaskAsync(final Context context,
			final Intent intent) {

		if (!AdUtils.isNetworkAvailable(context)) {
			DebugLog.error(tag, "ExecuteNextTaskAsync() fails, network not available");
			networkAvailable = false;
			return;
		}

        networkAvailable = true;

		Runnable worker = (new Runnable() {
			public void run() {
				EventLogger.getInstance(context).setThreadId(Thread.currentThread()
						.getId());
				executeNextTask(context, intent);
				EventLogger.getInstance(context).setThreadId(-1);
			}

		});

		if (executor != null && !executor.isShutdown() && worker != null) {
			executor.execute(worker);
		}
	}

	/**
	 * Execute next task. It involves computing the next scheduled task.
	 *
	 * @param context
	 *            The context.
	 * @param intent
	 *            The intent.
	 */
	public void executeNextTask(Context context, Intent intent) {

		lock.lock();
		try {
			long seconds = getNextTaskDelay();

			DebugLog.debug(tag, "Next task to run after " + seconds + " seconds.");

			while (currentTask != null && seconds == 0) {
				executeTask(context, currentTask);

                if(!networkAvailable) {
                    return;
                }

				currentTask = null;
				seconds = getNextTaskDelay();
			}

			if (currentTask != null && seconds > 0) {
				scheduleAlarm(context, intent, seconds);
			}

		} finally {
			lock.unlock();
		}
	}

	/**
	 * Get the next task delay.
	 *
	 * @return the next task delay.
	 */
	public long getNextTaskDelay() {

		if (taskQueue == null)
			return 0;

		ScheduledTask earliestTask = null;
		long earliestTime = 0;
		boolean isPolicyEnable = false;

		isPolicyEnable = readRandomizationPolicy();

		for (ScheduledTask task : taskQueue) {

			long seconds = task.getFrequency();

			if (seconds < 0) {
				DebugLog.debug(tag, "Ignoring task=" + task.getName() + ", freq="
						+ seconds);
				continue;
			}

			if (seconds == 0) {
				seconds = 0;
				earliestTask = task;
				earliestTime = seconds;
				break;
			}

			// If previous execution time was already randomized, use it.
			if (isPolicyEnable
					&& randomizedTimes.containsKey(task.getTaskType())) {
				long randomTime = randomizedTimes.get(task.getTaskType());

				if (randomTime > CspClock.getCurrentUnixSeconds()) {
					seconds = randomTime - CspClock.getCurrentUnixSeconds();
				} else {
					seconds = 0;
				}

				DebugLog.debug(tag, "Randomized next execution time of "
						+ task.getName() + "" + seconds);
			}
			// Otherwise derive the delay from the last execution time.
			else {
				String name = task.getName();

				if (lastExecutions.get(name) == null) {
					// No recorded execution; skip this task.
					continue;
				} else {
					long lastExecution = lastExecutions.get(name);

					// If we need to do execution randomization
					// and current time >= last execution time + frequency +
					// randomization time
					// then randomize the execution time.
					if (lastExecution != 0L) { // Skip for unknown.

						if (task.isRandomized() && isPolicyEnable
								&& lastExecution <= CspClock.getCurrentUnixSeconds()
										- getRandomizationSeconds() - seconds) {

							// Enter the randomization logic.
							// Check if the task is enabled for
							// randomization
							boolean isTaskEnabled = false;

							if (taskEnabled.containsKey(task.getTaskType())) {
								isTaskEnabled = taskEnabled.get(task
										.getTaskType());
							}

							if (isTaskEnabled) {
								ArrayList<String> value = DataUtils.splitToList(
										getRandomizationRange(), ",");

								if (value == null || value.size() != 2) {
									// Continue with the Default range (Not an
									// error condition.)
									value = new ArrayList<String>();
									value.add(defaultRangeStart);
									value.add(defaultRangeEnd);
									DebugLog.debug(
											tag,
											"Randomization range obtained in policy is invalid, using default value "
													+ value);
								}

								if (value != null && value.size() == 2) {

									// Range in Hours need to be converted to
									// seconds.
									int range = (Integer.valueOf(value.get(1)) - Integer
											.valueOf(value.get(0))) * 3600;

									long newExeTime = (long) (CspClock.getCurrentUnixSeconds()
											+ (Math.random() * range) + Integer
											.valueOf(value.get(0)) * 3600);

									randomizedTimes.put(task.getTaskType(),
											newExeTime);

									String message = String
											.format("task name: %s, expected executon time was: %d, execution time post randomization is: %d, local system time: %s",
													task.getName(), lastExecution
															+ seconds,
													newExeTime,
													CspClock.getCurrentUnixSeconds());

									if (errorLogging) {
										EventLogger.getInstance(context).logWithFlag(tag, message,
												CspErrorId.RN_FLAG
														.getValue());
									} else {
										DebugLog.error(tag, message);
									}
									continue;
								}
							} else {
								seconds = 0;
							}
						} else {
							long elapsedTime = CspClock.getCurrentUnixSeconds()
									- lastExecution;

							seconds = (elapsedTime > seconds) ? 0 : seconds
									- elapsedTime;
							DebugLog.debug(tag, "For Task "
									+ task.getName()
									+ " the last execution time is "
									+ lastExecution + "elapsed time is "
									+ elapsedTime
									+ " and the next execution time is "
									+ seconds);
						}
					}

				}
			}

			if (0 == earliestTime || seconds < earliestTime) {
				earliestTask = task;
				earliestTime = seconds;
				DebugLog.debug(tag, "For task " + task.getName()
						+ " the earliest time is " + earliestTime);
			}

			// Stop as soon as earliestTime is 0.
			if (earliestTime == 0) {
				break;
			}
		}
		currentTask = earliestTask;
		// remove the task from map if it exists in map.
		if (currentTask != null
				&& randomizedTimes.containsKey(currentTask.getTaskType())) {
			randomizedTimes.remove(currentTask.getTaskType());
		}
		return earliestTime;
	}

	/**
	 * Execute task.
	 *
	 * @param context
	 *            The context.
	 * @param task
	 *            The task.
	 */
	public void executeTask(Context context, ScheduledTask task) {
		if (task == null)
			return;

		DebugLog.debug(tag, "Launching task " + task.getName());

		ETaskStatus status = task.getStatus();
		task.setRetryCount(task.getRetryCount() + 1);

		if (status == ETaskStatus.TaskRemove) {
			removeTask(task.getTaskType());
		} else if (!AdUtils.isNetworkAvailable(context)) {
			networkAvailable = false;
			DebugLog.error(tag, "network not available, will not execute task" + task.getName());
		} else {

			// The next run time is computed from the last execution time,
			// so it is updated here.
			if (status == ETaskStatus.TaskSucceeded
					|| status == ETaskStatus.TaskFailed
					|| status == ETaskStatus.TaskDBError
					|| status == ETaskStatus.NetworkError) {
				long lastExecution = CspClock.getCurrentUnixSeconds();
				String name = task.getName();

				TaskStore taskStore = new TaskStore(context);
				taskStore.storeLastExecution(name, lastExecution);

				lastExecutions.put(name, lastExecution);
			}

			if (status == ETaskStatus.TaskSucceeded) {
				retryHandler.resetRetries(task);
			}

			if (status == ETaskStatus.TaskFailed
					|| status == ETaskStatus.NetworkError
					|| status == ETaskStatus.TaskDBError) {

				CspErrorException errorInfo = task.getErrorInfo();

				// Task fail case is considered only when exponential retry fails.
				if (retryHandler.goForExponentialRetry(errorInfo, task) == false) {
					long refreshInterval = PolicyTimeout.getRefreshInterval(
                            context, "");
					DebugLog.debug(tag, String.format(
							"Delaying the execution of the task by %d minutes",
							refreshInterval));

					task.setNextRunTime(refreshInterval);
				}
			}
		}

	}

	/**
	 * Adds the task.
	 *
	 * @param task
	 *            the task
	 */
	public void addTask(ScheduledTask task) {
		if(task != null) {
            lock.lock();
            try {
                boolean existing = false;
                if (taskQueue != null) {
                    for (int i=0; i < taskQueue.size(); i++) {
                        if (task.getTaskType().matchesName(taskQueue.get(i).getTaskType().toString())) {
                            taskQueue.get(i).incrementBackoff();
                            existing = true;
                            break;
                        }
                    }
                }
                if (!existing) {
                    taskQueue.add(task);
                }
            } finally {
                lock.unlock();
            }

        }
	}

	/**
	 * Maps server names to their task types.
	 */
	public void registerServerTaskTypes() {
		serverTaskTypes.put(ServerNames.SERVER_BASIC_ENROLLMENT.toString(),
				ETaskType.ENROLLMENT_TASK);
		serverTaskTypes.put(ServerNames.SERVER_CONTEXT_ENROLLMENT.toString(),
				ETaskType.ENROLLMENT_DATA_UPLOAD_TASK);
		serverTaskTypes.put(ServerNames.SERVER_POLICY.toString(),
				ETaskType.POLICY_REFERSH_TASK);
		serverTaskTypes.put(ServerNames.SERVER_POLICY_ORCHESTRATION.toString(),
				ETaskType.POLICY_REFERSH_TASK);
		serverTaskTypes.put(ServerNames.SERVER_DATA_ANALYTICS.toString(),
				ETaskType.DA_UPLOAD_TASK);
		serverTaskTypes.put(ServerNames.SERVER_DATA_ANALYTICS_FLUME.toString(),
				ETaskType.DA_UPLOAD_TASK);
	}

	/**
	 * Removes the task.
	 *
	 * @param taskType
	 *            the task type
	 */
	public void removeTask(ETaskType taskType) {
		lock.lock();
		try {
			for (int i=0; i < taskQueue.size(); i++) {
            		if (taskType.matchesName(taskQueue.get(i).getTaskType().toString())) {
                		if (taskQueue.get(i).decrementBackoff() == 0) {
                    		taskQueue.remove(i);
                		}
					return;
            		}
        	}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Clear tasks.
	 */
	public void clearTasks() {
		lock.lock();
		try {

			if (taskQueue != null) {
				taskQueue.clear();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Schedule alarm.
	 *
	 * @param context
	 *            The context.
	 * @param intent
	 *            The intent.
	 * @param seconds
	 *            the seconds.
	 */
	@SuppressWarnings("deprecation")
	public void scheduleAlarm(Context context, Intent intent, long seconds) {
		long millis = seconds * 1000;
		intent.setAction("com.zenrivio.csp.intent.action.SCHEDULER");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (pendingIntent != null) {
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			alarmManager.set(AlarmManager.RTC_WAKEUP, millis
					+ System.currentTimeMillis(), pendingIntent);

			DebugLog.debug(tag, "Scheduler will come back in " + seconds
					+ " secondsfor next task " + currentTask.getName());
		}
	}

	/**
	 * Cancel alarm.
	 *
	 * @param context
	 *            The context.
	 * @param intent
	 *            The intent.
	 */
	public void cancelAlarm(Context context, Intent intent) {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (pendingIntent != null) {
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}

		DebugLog.debug(tag, "Scheduler cancelled");
	}

	/**
	 * Read randomization data from policy and service discovery.
	 */
	private boolean readRandomizationPolicy() {

		PolicyEntry entry = null;

		boolean isTaskTypeSet = false;

		PolicyClient policyMgr = getPolicyManager(getContext());
        entry = policyMgr.getMergedPolicy("", PolicyLookup.cacheServerThenDefault);


		if (entry != null) {
			if (entry.getPolicy().getSettings().getRandomizationEnabled()) {
				randomizationSeconds = entry.getPolicy().getSettings()
						.getRandomizationPendingInterval() * 3600;

				// Pick up the randomization range after every policy fetch
				randomizationRange = entry.getPolicy().getSettings()
						.getRandomizationTimeRange();

				errorLogging = entry.getPolicy().getSettings()
						.getRandomizationReportingEnabled();
				isTaskTypeSet = discoverRandomizedTasks("");
			} else {
				DebugLog.debug(tag,
						"readRandomizationDataFromPolicyAndSD : Randomization is disabled");
			}
		} else {
			DebugLog.warn(tag,
					"Randomization will be disabled as we could not fetch policy for CSP appid");
		}

		return isTaskTypeSet;
	}

	/**
	 * This will fetch the endpoints for CSP and retrieve the different tasks
	 * shared as Service names and get their randomization flag.
	 *
	 * @param appId
	 *            the app id
	 * @return true, if successful
	 */
	private boolean discoverRandomizedTasks(String appId) {

		DebugLog.debug(tag, "Attempting service discovery for CSP appId");
		ServiceDiscoveryClient sdMgr = new ServiceDiscoveryClient(context);
		ArrayList<ServiceConfig> configs = sdMgr.getServerUrls(appId, "get");

		boolean isTaskTypeSet = false;
		for (ServiceConfig config : configs) {
			/* Failing to parse the response or empty response */
			if (config == null) {
				DebugLog.debug(tag, "Service Discovery Failed, possibly empty response");
				continue;
			}

			if (serverTaskTypes.containsKey(config.getServiceName())) {
				ETaskType taskType = serverTaskTypes.get(config
						.getServiceName());
				if (config.getAdditionalParams().getRandomize() != null) {
					if (config.getAdditionalParams().getRandomize()
							.equalsIgnoreCase("true")
							|| config.getAdditionalParams().getRandomize()
									.equalsIgnoreCase("1")) {

						taskEnabled.put(taskType, true);
						isTaskTypeSet = true;
					} else {

						// Do not overwrite an enabled flag set by another service.
						boolean isTaskRandDisabled = taskEnabled
								.containsKey(taskType) ? !taskEnabled
								.get(taskType) : true;
						if (isTaskRandDisabled) {
							taskEnabled.put(taskType, false);
						}

					}
				} else {
					taskEnabled.put(taskType, false);
				}

			}
		}
		return isTaskTypeSet;
	}

	public PolicyClient getPolicyManager(Context context) {
		return new PolicyClient(context, true);
	}
}
