/*
 * Typed getters and setters for the settings kept in the storage named "ba.cfg". The class is
 * itself the storage item registered under that name through its constructor. Its static methods
 * reach the same storage through BaStorageAgent instead of an instance, so each call looks the
 * storage up again. Each getter passes the default returned when the key has never been written.
 */
package com.zenrivio.batteryadvisor.storage;

import android.content.Context;

import com.zenrivio.config.SharedPrefsStorage;
import com.zenrivio.feature.NotificationVariables;

/**
 * BaStorageAgent.getItems creates this item; the name passed to super must match the "ba.cfg" used
 * by every static method here.
 */
public final class BaConfig extends SharedPrefsStorage {
	public BaConfig(Context context) {
		super(context, "ba.cfg");
	}

	public static boolean isAutoExtend(Context context) {
		return BaStorageAgent.getBoolean(context, "ba.cfg", "auto_extend",
				false);
	}

	public static void setAutoExtend(Context context, boolean value) {
		BaStorageAgent.putBoolean(context, "ba.cfg", "auto_extend", value);
	}

	/**
	 * Defaults to 40 until setAutoExtendThreshold stores another value.
	 */
	public static int getAutoExtendThreshold(Context context) {
		return BaStorageAgent.getInt(context, "ba.cfg",
				"auto_extend_threshold", 40);
	}

	public static void setAutoExtendThreshold(Context context, int value) {
		BaStorageAgent.putInt(context, "ba.cfg", "auto_extend_threshold", value);
	}

	/**
	 * When unset it returns Integer.MAX_VALUE, the largest int, so the default is above any other
	 * stored value.
	 */
	public static int getSyncDataThreshold(Context context) {
		return BaStorageAgent.getInt(context, "ba.cfg",
				"sync_data_threshold", Integer.MAX_VALUE);
	}

	public static void setSyncDataThreshold(Context context, int value) {
		BaStorageAgent.putInt(context, "ba.cfg", "sync_data_threshold", value);
	}

	public static int getChargingNotificationThreshold(Context context) {
		return BaStorageAgent.getInt(context, "ba.cfg",
				"charging_notification_threshold", 20);
	}

	public static void setChargingNotificationThreshold(Context context, int value) {
		BaStorageAgent.putInt(context, "ba.cfg", "charging_notification_threshold", value);
	}

	/**
	 * The key is spelled with a double underscore; getter and setter must keep the same spelling,
	 * or they read and write different entries.
	 */
	public static int getCallHelperThreshold(Context context) {
		return BaStorageAgent.getInt(context, "ba.cfg", "call_helper__threshold", 20);
	}

	public static void setCallHelperThreshold(Context context, int value) {
		BaStorageAgent.putInt(context, "ba.cfg", "call_helper__threshold", value);
	}

	/**
	 * False unless the key has been written; this class has no setter for it.
	 */
	public static boolean isOneTapOptimize(Context context) {
		return BaStorageAgent.getBoolean(context, "ba.cfg",
				"one_tap_optimize", false);
	}
	
	/**
	 * The default is not fixed: when the key is unset, the result comes from
	 * NotificationVariables.isStickyNotificationShown for this context.
	 */
	public static boolean isStickyNotification(Context context) {
		return BaStorageAgent.getBoolean(context, "ba.cfg",
				"sticky_notification", NotificationVariables.isStickyNotificationShown(context));
	}

    public static boolean isShowBatteryStatus(Context context) {
       return  BaStorageAgent.getBoolean(context, "ba.cfg",
               "show_battery_status", false);
    }

	public static int getManualExtendTimes(Context context) {
		return BaStorageAgent.getInt(context, "ba.cfg", "manual_extend_times", 0);
	}

	/**
	 * Reads and then writes in two separate storage calls; starting from an unset key, the first
	 * call stores 0 + 1 = 1.
	 */
	public static void incrementManualExtendTimes(Context context) {
		BaStorageAgent.putInt(context, "ba.cfg",
				"manual_extend_times", getManualExtendTimes(context) + 1);
	}
	// counts how often the user denied the storage permission
	public static int getStoragePermissionDenyTimes(Context context) {
		return BaStorageAgent.getInt(context, "ba.cfg", "storage_permission_deny_times", 0);
	}

	public static void incrementStoragePermissionDenyTimes(Context context) {
		BaStorageAgent.putInt(context, "ba.cfg",
				"storage_permission_deny_times", getStoragePermissionDenyTimes(context) + 1);
	}

	/**
	 * Writes any long under a key chosen by the caller in "ba.cfg"; this class has no matching
	 * getter.
	 */
	public static void setLong(Context context, String key, long value) {
		BaStorageAgent.putLong(context, "ba.cfg", key, value);

	}

	/**
	 * Defaults to 5 when unset; this class only reads the key.
	 */
	public static int getShareTriggerThreshold(Context context) {
		return BaStorageAgent.getInt(context, "ba.cfg",
				"share_trigger_threshold", 5);
	}

	public static String getOperatorName(Context context) {
		return BaStorageAgent.getString(context,
				"ba.cfg", "operator_name", "");
	}

	/**
	 * Defaults to 10 when unset; like the share trigger threshold, this class only reads it.
	 */
	public static int getShareTriggerBatteryLifeGainsThreshold(Context context) {
		return BaStorageAgent.getInt(context, "ba.cfg",
				"share_trigger_battery_life_gains_threshold", 10);
	}

	/**
	 * False until setNeverAskStoragePermission stores true.
	 */
	public static boolean isNeverAskStoragePermission(Context context) {
		return  BaStorageAgent.getBoolean(context, "ba.cfg",
				"never_ask_storage_permission", false);
	}

	public static void setNeverAskStoragePermission(Context context, boolean bLock) {
		BaStorageAgent.putBoolean(context, "ba.cfg", "never_ask_storage_permission", bLock);
	}
}
