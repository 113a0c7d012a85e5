package com.zenrivio.activitystack;

import android.app.Activity;
import android.content.Intent;

/**
 * Tracks the app's activities per task: push and pop follow activity lifecycles, visible/invisible
 * marks drive session timing, and the remaining calls count, finish, start or bring activities
 * forward in the main task.
 */
public interface ActivityStack {
	public interface ActivityFilter {
		boolean accept(Activity activity);
	}

	public void pushActivity2(Activity activity);
	public void popActivity2(Activity activity);
	public int getActivityCount();
	public void finishActivities2(ActivityFilter filter);
	public void startActivity2(Intent activityIntent, boolean startInNewTask);
	public void moveMainTaskToFront2();
	public void markActivityVisible2(Activity activity);
	public void markActivityInvisible2(Activity activity);
	public long getSessionStartTime2();
}
