/*
 * Holds one static wake lock shared by AlarmReceiver and RegularSyncSerice. acquire releases any
 * lock still held, then takes a new one that also turns the screen on; release drops the lock and
 * clears the field.
 */
package com.zenrivio.residualfiles.synchronizer;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLockHelper {

	public static void acquire(Context context) {

		if (wakeLock != null) {
			wakeLock.release();
		}

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, wakeLockTag);
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;
	}

	private static String wakeLockTag = "com.zenrivio.residualfile.sdk.random.wacklock.1217";
	private static PowerManager.WakeLock wakeLock = null;
}
