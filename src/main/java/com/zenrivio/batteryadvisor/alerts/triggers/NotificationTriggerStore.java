/*
 * Keeps notification timing state in one private SharedPreferences file: last notify, last launch,
 * first launch, and one last-trigger time per trigger type. It also offers two live checks that
 * triggers use: whether the battery ranker reports any apps, and how many bytes two junk scanners
 * find. Every getter returns 0 when nothing is stored, and 0 is the value the checks treat as
 * "never". Every setter writes with commit(), so the value is on disk before the call returns.
 */
package com.zenrivio.batteryadvisor.alerts.triggers;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.batteryadvisor.rank.AppPowerUsage;
import com.zenrivio.batteryadvisor.rank.BatteryHogRanker;
import com.zenrivio.cleaner.storage.ExternalAppCacheScanner;
import com.zenrivio.cleaner.storage.ThumbnailJunkScanner;

import java.util.List;

public class NotificationTriggerStore {
	/**
	 * Trigger type codes used as switch keys in setLastTriggerTime and getLastTriggerTime;
	 * TRIGGER_TEMPERATURE (7) has no stored key there.
	 */
	public final static int TRIGGER_BATTERY = 1;
	public final static int TRIGGER_MEMORY = 2;
	public final static int TRIGGER_JUNK = 3;
	public final static int TRIGGER_JUNK_AD = 4;
	public final static int TRIGGER_UNUSED_APPS = 5;
	public final static int TRIGGER_JUNK_PHOTO = 6;
	public final static int TRIGGER_TEMPERATURE = 7;
	public final static int TRIGGER_WASTED_DATA = 8;

	public static final String PREF_NOTIFICATION_TRIGGER = "pref_notification_trigger";
	public static final String PREF_NOTIFICATION_LAST_NOTIFY_TIME = "last_notify_time";
	public static final String PREF_NOTIFICATION_LAST_LAUNCH_TIME = "last_launch_time";

	public static void setLastNotifyTime(Context context, long lastNotifyTime) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_NOTIFICATION_TRIGGER, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(PREF_NOTIFICATION_LAST_NOTIFY_TIME, lastNotifyTime);
		// commit() writes synchronously on the calling thread, unlike apply().
		editor.commit();
	}

	public static long getLastNotifyTime(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_NOTIFICATION_TRIGGER, Context.MODE_PRIVATE);
		return preferences.getLong(PREF_NOTIFICATION_LAST_NOTIFY_TIME, 0);
	}

	/**
	 * The parameter is named lastNotifyTime but the value is stored under the last launch key.
	 */
	public static void setLastLaunchTime(Context context, long lastNotifyTime) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_NOTIFICATION_TRIGGER, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(PREF_NOTIFICATION_LAST_LAUNCH_TIME, lastNotifyTime);
		editor.commit();
	}

	public static long getLastLaunchTime(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_NOTIFICATION_TRIGGER, Context.MODE_PRIVATE);
		return preferences.getLong(PREF_NOTIFICATION_LAST_LAUNCH_TIME, 0);
	}

	/**
	 * Only battery, memory, junk, ad junk, photo junk, unused apps and wasted data have keys; other types write
	 * nothing, so their getLastTriggerTime stays 0 and shouldTrigger always passes for them.
	 */
	public static void setLastTriggerTime(Context context, int type, long time) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_NOTIFICATION_TRIGGER, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		switch (type) {
			case TRIGGER_BATTERY:
				editor.putLong("battery_last_trigger_time", time);
				break;
			case TRIGGER_MEMORY:
				editor.putLong("memory_last_trigger_time", time);
				break;
			case TRIGGER_JUNK:
				editor.putLong("junk_last_trigger_time", time);
				break;
			case TRIGGER_JUNK_AD:
				editor.putLong("junk_ad_last_trigger_time", time);
				break;
			case TRIGGER_JUNK_PHOTO:
				editor.putLong("junk_photo_last_trigger_time", time);
				break;
			case TRIGGER_UNUSED_APPS:
				editor.putLong("unused_apps_last_trigger_time", time);
				break;
			case TRIGGER_WASTED_DATA:
				editor.putLong("data_last_trigger_time", time);
				break;
		}

		// This runs even for a type with no key, in which case it commits an empty edit.
		editor.commit();
	}

	public static long getLastTriggerTime(Context context, int type) {
		// Stays 0 for any type not matched below, such as TRIGGER_TEMPERATURE.
		long value = 0;
		SharedPreferences preferences = context.getSharedPreferences(PREF_NOTIFICATION_TRIGGER, Context.MODE_PRIVATE);
		switch (type) {
			case TRIGGER_BATTERY:
				value = preferences.getLong("battery_last_trigger_time", 0);
				break;
			case TRIGGER_MEMORY:
				value = preferences.getLong("memory_last_trigger_time", 0);
				break;
			case TRIGGER_JUNK:
				value = preferences.getLong("junk_last_trigger_time", 0);
				break;
			case TRIGGER_JUNK_AD:
				value = preferences.getLong("junk_ad_last_trigger_time", 0);
				break;
			case TRIGGER_JUNK_PHOTO:
				value = preferences.getLong("junk_photo_last_trigger_time", 0);
				break;
			case TRIGGER_UNUSED_APPS:
				value = preferences.getLong("unused_apps_last_trigger_time", 0);
				break;
			case TRIGGER_WASTED_DATA:
				value = preferences.getLong("data_last_trigger_time", 0);
				break;
		}

		return value;
	}

	public static void setFirstLaunchTime(Context context, long time) {
		// The getter returns 0 when nothing is stored, so the first call with a nonzero time wins
		// and later calls are ignored. A call with time 0 leaves the value unset.
		long firstLaunchTime = getFirstLaunchTime(context);
		if (firstLaunchTime == 0) { // only store the value once at the beginning
			SharedPreferences preferences = context.getSharedPreferences(PREF_NOTIFICATION_TRIGGER, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong("first_launch_time", time);
			editor.commit();
		}
	}

	public static long getFirstLaunchTime(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_NOTIFICATION_TRIGGER, Context.MODE_PRIVATE);
		return preferences.getLong("first_launch_time", 0);
	}

	/**
	 * Builds a fresh ranker on every call and treats a null list the same as an empty one.
	 */
	public static boolean hasRankedApps(Context context) {
		BatteryHogRanker ranker = new BatteryHogRanker();
		List<AppPowerUsage> drainInfos = ranker.getDrainInfos(context);
		return (drainInfos != null) && drainInfos.size() > 0;
	}

	/**
	 * Runs both scanners one after the other on the calling thread. Each is driven through init,
	 * checkSpecifiedDirList(null) and onScanEnd before its getTotalSize is added to the sum.
	 */
	public static long getCleanableSize(Context context) {
		ExternalAppCacheScanner externalAppCacheScanner = new ExternalAppCacheScanner();
		long size = 0;

		ThumbnailJunkScanner thumbnailJunkScanner = new ThumbnailJunkScanner();

		externalAppCacheScanner.init(context);
		externalAppCacheScanner.checkSpecifiedDirList(null);
		externalAppCacheScanner.onScanEnd();

		size += externalAppCacheScanner.getTotalSize();

		thumbnailJunkScanner.init(context);
		thumbnailJunkScanner.checkSpecifiedDirList(null);
		thumbnailJunkScanner.onScanEnd();
		size += thumbnailJunkScanner.getTotalSize();

		return size;
	}
}
