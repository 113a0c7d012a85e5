package com.zenrivio.csp.internal.constants;

/**
 * This class stores the default values for various settings.
 *
 */

public class DefaultSettings {

	public static int mode = 0;
	public static int retryDays = 7;
	public static boolean debugEnabled = false;
	/**
	 * 84600 seconds is 23.5 hours, not a full day of 86400.
	 */
	public static int refreshIntervalSeconds = 84600;
	public static boolean enabled = true;
	/** Instrumentation logging, and its config version, until the local cfg file says otherwise. */
	public static boolean VAS_SETTING_LOG_ENABLED = false;
	public static int VAS_SETTING_LOG_VERSION = 1;
}
