package com.zenrivio.android.b;

/**
 * A plugin interface that allows applications and libraries to record or otherwise process
 * their logs in different ways.
 */

public interface Logger {
    /**
     * Returns true if the tag is enabled for the specified logging level.
     *
     * @param tag   Tag of the log message
     * @param level Level of the logging
     */
    boolean isLoggable(String tag, int level);

    /**
     * Log debug trace.
     *
     * @param tag  Tag of the log message
     * @param body Body of the message
     */
    void logDebug(String tag, String body);

    /**
     * Log info trace.
     *
     * @param tag  Tag of the log message
     * @param body Body of the message
     */
    void logInfo(String tag, String body);

    /**
     * Log error trace.
     *
     * @param tag  Tag of the log message
     * @param body Body of the message
     */
    void logError(String tag, String body, Throwable error);

    /**
     * Log warning trace.
     *
     * @param tag  Tag of the log message
     * @param body Body of the message
     */
    void logWarning(String tag, String body, Throwable error);
    /**
     * Log verbose trace.
     */
    void logVerbose(String tag, String body);
}
