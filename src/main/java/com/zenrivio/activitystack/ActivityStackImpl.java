/*
 * Keeps a list of live activities for each task and marks as main the first new task whose root,
 * or base activity, shares the app's task affinity. It also counts activities marked visible to
 * derive a session start time. The lists change only through pushActivity and popActivity, and the
 * visibility counter only stays correct when markActivityVisible and markActivityInvisible come in
 * balanced pairs. startActivity and moveMainTaskToFront rely on the main task id, and launch a
 * fresh task through the application context when none is known. None of the state is
 * synchronized.
 */
package com.zenrivio.activitystack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.StatelessDelegate;

import java.lang.reflect.Method;
import java.util.LinkedList;

public class ActivityStackImpl extends StatelessDelegate implements ActivityStack {
	/**
	 * Milliseconds the app may stay fully hidden and still continue the current session.
	 */
	private static long idleThreshold = 1000; // 1 second
	/**
	 * Task id to that task's activities, newest first because pushActivity adds at the front.
	 */
	private final SparseArray<LinkedList<Activity>> tasks = new SparseArray<LinkedList<Activity>>();
	private final Context appContext;
	private final String taskAffinity;
	/**
	 * -1 means no main task is known.
	 */
	private int mainTaskId = -1;

	private int visibleCount = 0;
	private long sessionStartTime = 0;
	/**
	 * Hide times from elapsedRealtime; previousHiddenTime lets a short idle period be undone.
	 */
	private long lastHiddenTime = 0;
	private long previousHiddenTime = 0;
	
	public ActivityStackImpl(Context context) {
		appContext = context.getApplicationContext();
		taskAffinity = context.getApplicationInfo().taskAffinity;
	}
	
	@Override
	public String getKey() {
		return "mfe.activity_stack";
	}

	@Override
	public void pushActivity(Activity activity) {
		int taskId = activity.getTaskId();

		LinkedList<Activity> activities = tasks.get(taskId);
		if (activities == null) {
			activities = new LinkedList<Activity>();
			tasks.put(taskId, activities);

			// The main task is chosen only when a task is first seen and none is set yet; if the
			// check fails or throws, a later new task may still qualify.
			if (mainTaskId < 0) {
				try {
					if (isSameAffinityTask(taskId, activity)) {
						mainTaskId = taskId;
					}
				} catch (Exception e) {
					if (DebugLog.isLoggable("ActivityStackImpl", Log.WARN))
						DebugLog.warnThrowable("ActivityStackImpl", "pushActivity(" + activity.toString() + ")", e);
				}
			}
		}
		activities.addFirst(activity);
	}

	@Override
	public void popActivity(Activity activity) {
		int taskId = activity.getTaskId();

		LinkedList<Activity> activities = tasks.get(taskId);
		if (activities != null) {
			activities.remove(activity);
			// An emptied task is dropped, and if it was the main one, the next qualifying new task
			// can become main.
			if (activities.size() == 0) {
				tasks.delete(taskId);

				if (taskId == mainTaskId)
					mainTaskId = -1;
			}
		}
	}

	@Override
	public int getActivityCount() {
		return getActivityCountForTask(mainTaskId);
	}
	
	public int getActivityCountForTask(int taskId) {
		LinkedList<Activity> activities = tasks.get(taskId);
		return activities != null ? activities.size() : 0;
	}

	@Override
	public void finishActivities(ActivityFilter filter) {
		// Filters see the activities of every tracked task, not only the main one.
		for (int taskIndex = 0; taskIndex < tasks.size(); taskIndex++) {
			LinkedList<Activity> activities = tasks.valueAt(taskIndex);
			for (Activity activity : activities) {
				if (filter.accept(activity))
					activity.finish();
			}
		}
	}

	@Override
	public void startActivity(Intent activityIntent, boolean startInNewTask) {
		if (DebugLog.isLoggable("ActivityStackImpl", Log.DEBUG))
			DebugLog.debug("ActivityStackImpl", "startActivity(), mMainTaskId = " + mainTaskId + ", intent = " + activityIntent.toString());

		try {
			// Without a main task the intent is started from the application context, which needs
			// FLAG_ACTIVITY_NEW_TASK; startInNewTask only decides whether ActivityLauncherActivity
			// wraps it first.
			if (mainTaskId < 0) {
				Intent intent = startInNewTask ? ActivityLauncherActivity.createLaunchIntent(appContext, activityIntent) : activityIntent;
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appContext.startActivity(intent);
			} else {
				moveTaskToFront(mainTaskId);
				
				LinkedList<Activity> activities = tasks.get(mainTaskId);
				// getLast is the oldest tracked activity of the main task, since newer ones are
				// added at the front.
				activities.getLast().startActivity(activityIntent);
			}
		} catch (Exception e) {
			DebugLog.warnThrowable("ActivityStackImpl", "startActivity()", e);
		}
	}

	@Override
	public void moveMainTaskToFront() {
		if (mainTaskId >= 0)
			moveTaskToFront(mainTaskId); 
	}
	
	@Override
	public void markActivityVisible(Activity activity) {
		// Only the change from 0 to 1 is handled. E.g. hidden at 10000 ms and shown at 10500 is
		// not past 11000, so the session continues and lastHiddenTime falls back to the earlier
		// hide; shown at 11500 instead starts a session at 11500.
		if (visibleCount++ == 0)
		{
			long now = SystemClock.elapsedRealtime();
			if(now > (lastHiddenTime + idleThreshold)) {
				// Inactive before. Create a new session.
				sessionStartTime = now;
			}
			else {
				// Exclude the short idle period (<= idle threshold) from sessions.
				lastHiddenTime = previousHiddenTime;
			}
		}
	}

	@Override
	public void markActivityInvisible(Activity activity) {
		// Records a hide time only when the last visible activity is hidden, keeping the one
		// before it for the short-idle case above.
		if (--visibleCount == 0)
		{
			previousHiddenTime = lastHiddenTime;
			lastHiddenTime = SystemClock.elapsedRealtime();
		}
	}

	@Override
	public long getSessionStartTime() {
		// Returns 0 while nothing is visible, even though sessionStartTime keeps its last value.
		return (visibleCount > 0) ? sessionStartTime : 0;
	}
	
	private final boolean isSameAffinityTask(int taskId, Activity activity) throws PackageManager.NameNotFoundException {
        // A root activity qualifies when it is not singleInstance and its affinity matches the
        // app's; otherwise the task's base activity is checked, found among at most 10 running
        // tasks, so a task outside those is never matched.
        if (activity.isTaskRoot()) {
			ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
			if (ActivityInfo.LAUNCH_SINGLE_INSTANCE != activityInfo.launchMode
					&& activityInfo.taskAffinity.equals(taskAffinity))
	        	return true;
        } else {
        	ActivityManager activityMan = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        	for (ActivityManager.RunningTaskInfo taskInfo : activityMan.getRunningTasks(10)) {
        		if (taskId == taskInfo.id) {
					ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(taskInfo.baseActivity, 0);
					if (activityInfo.taskAffinity.equals(taskAffinity))
						return true;
        			break;
        		}
        	}
        }
        return false;
	}

    @SuppressLint("NewApi")
	private final void moveTaskToFront(int taskId) {
    	// Failures on either path are logged at debug level only, and the task order stays as it
    	// was.
    	try {
    		if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
    			ActivityManager activityMan = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
    			activityMan.moveTaskToFront(taskId, 0);
    		} else {
    			// Pre-Honeycomb: call the hidden IActivityManager.moveTaskToFront via reflection
    			Class<?> activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
    			Class<?> activityManagerClass = Class.forName("android.app.IActivityManager");
    			
    			Method getDefaultMethod = activityManagerNativeClass.getMethod("getDefault");
    			Object activityManager = activityManagerClass.cast(getDefaultMethod.invoke(null));
    			
    			Method moveTaskToFrontMethod = activityManager.getClass().getMethod("moveTaskToFront", int.class);
    			moveTaskToFrontMethod.invoke(activityManager, taskId);
    		}
    	} catch (Exception e) {
			if (DebugLog.isLoggable("ActivityStackImpl", Log.DEBUG))
				DebugLog.debugThrowable("ActivityStackImpl", "moveTaskToFront(" + taskId + ")", e);
    	}
    }
}
