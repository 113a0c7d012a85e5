/*
 * Forwards each ActivityStack call to the implementation registered with FrameworkManager under
 * the key "mfe.activity_stack", the key ActivityStackImpl reports. When no implementation is
 * found, every method only logs a warning, and getActivityCount and getSessionStartTime return 0.
 * The lookup happens once, in the constructor, so a delegate can be created where it is needed, as
 * ActivityLauncherService does on each start.
 */
package com.zenrivio.activitystack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.FrameworkManager;

public final class ActivityStackDelegate implements ActivityStack {
	private final ActivityStack impl;
	
	public ActivityStackDelegate(Context context) {
		// The cast requires that whatever is registered under this key implements ActivityStack;
		// any other type throws ClassCastException here.
		impl = (ActivityStack) FrameworkManager.getInstance(context)
				.findDelegate("mfe.activity_stack");
		if (impl == null)
			DebugLog.warn("ActivityStackDelegate", "Implementation not found.");
	}
	
	@Override
	public void pushActivity(Activity activity) {
		if (impl != null)
			impl.pushActivity(activity);
		else
			DebugLog.warn("ActivityStackDelegate", "pushActivity() do nothing.");
	}

	@Override
	public void popActivity(Activity activity) {
		if (impl != null)
			impl.popActivity(activity);
		else
			DebugLog.warn("ActivityStackDelegate", "popActivity() do nothing.");
	}

	@Override
	public int getActivityCount() {
		// Callers see zero without an implementation, just as they would for an empty main task.
		int count = 0;
		if (impl != null)
			count = impl.getActivityCount();
		else
			DebugLog.warn("ActivityStackDelegate", "numberOfActivitiesInMainTask() returng " + count + ".");
		return count;
	}

	@Override
	public void finishActivities(ActivityFilter filter) {
		if (impl != null)
			impl.finishActivities(filter);
		else
			DebugLog.warn("ActivityStackDelegate", "finishActivities() do nothing.");
	}

	@Override
	public void startActivity(Intent activityIntent, boolean startInNewTask) {
		if (impl != null)
			impl.startActivity(activityIntent, startInNewTask);
		else
			DebugLog.warn("ActivityStackDelegate", "startActivity() do nothing.");
	}

	@Override
	public void moveMainTaskToFront() {
		if (impl != null)
			impl.moveMainTaskToFront();
		else
			DebugLog.warn("ActivityStackDelegate", "moveMainTaskToFront() do nothing.");
	}

	@Override
	public void markActivityVisible(Activity activity) {
		if (impl != null)
			impl.markActivityVisible(activity);
		else
			DebugLog.warn("ActivityStackDelegate", "markActivityVisible() do nothing.");
	}

	@Override
	public void markActivityInvisible(Activity activity) {
		if (impl != null)
			impl.markActivityInvisible(activity);
		else
			DebugLog.warn("ActivityStackDelegate", "markActivityInvisible() do nothing.");
	}

	@Override
	public long getSessionStartTime() {
		// Zero here matches what the implementation returns while no activity is visible.
		long startTime = 0;
		if (impl != null)
			startTime = impl.getSessionStartTime();
		else
			DebugLog.warn("ActivityStackDelegate", "getSessionStartTime() returing " + startTime + ".");
		return startTime;
	}

}
