/*
 * Contract for tracking the app's activities per task, finishing filtered ones, launching intents
 * into the main task and counting visibility for session timing.
 */
package com.zenrivio.activitystack;

import android.app.Activity;
import android.content.Intent;

public interface ActivityStack {
	/**
	 * Returns true for each activity finishActivities should finish.
	 */
	public interface ActivityFilter {
		boolean accept(Activity activity);
	}

	public void pushActivity(Activity activity);
	public void popActivity(Activity activity);
	public int getActivityCount();
	public void finishActivities(ActivityFilter filter);
	public void startActivity(Intent activityIntent, boolean startInNewTask);
	public void moveMainTaskToFront();
	public void markActivityVisible(Activity activity);
	public void markActivityInvisible(Activity activity);
	public long getSessionStartTime();
}
