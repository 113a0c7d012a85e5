package com.ixsarix.core;

import android.app.Activity;
import android.content.Context;

import com.zenrivio.debug.DebugLog;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds the IxsaRix state: a process-wide enabled flag and the activities that hold it active.
 * While it is enabled for a registered user, MainActivity.finish() deactivates it instead of
 * closing; screens that take a hold (UserFeedbackActivity) drop it when they close.
 */
public final class IxsaRixManager {
	private static final String TAG = "IxsaRixManager";

	private static volatile boolean enabled = false;
	private static final Map<Activity, Boolean> holds = new WeakHashMap<Activity, Boolean>();

	private IxsaRixManager() {
	}

	public static boolean isIxsaRixEnabled(Context context) {
		return enabled;
	}

	public static void setIxsaRixEnabled(boolean state) {
		enabled = state;
	}

	/**
	 * Drops every activity's hold once IxsaRix was switched off.
	 */
	public static void handleDeactivation(Context context) {
		synchronized (holds) {
			holds.clear();
		}
		DebugLog.debug(TAG, "deactivated from " + context.getClass().getSimpleName());
	}

	public static void setActive(Activity activity, boolean active) {
		synchronized (holds) {
			holds.put(activity, active);
		}
	}

	public static void release(Activity activity) {
		synchronized (holds) {
			holds.remove(activity);
		}
	}
}
