package com.elmetor.analytics.framework.utility;

/**
 * Analytics framework constants
 */
public class Constants {
    public static final String ANALYTICS_COMMON_SHARED_PREFERENCE = "CommonSharedPrefs";
    /**
     * Preference Key and Preference Name for storing device id
     */
    public static final String DEVICE_ID_SHARED_PREFS = "DeviceIDSharedPrefs";
    /**
     * Keys for sink configuration
     */
    public static final String TYPE_FULL_NAME = "typeFullName";

    /**
     * Sink name key. A sink without it skips key mapping and options.
     */
    public static final String NAME = "name";

    /**
     * Keys for timer configuration
     */
    public static final String SCHEDULER_NAME = "schedulerName";

    public static final String SCHEDULE = "schedule";

    /**
     * Interval in minutes.
     */
    public static final String INTERVAL = "intervalMinutes";

}
