package com.zenrivio.android.b;

/**
 * The class which provides the abstraction layer for the android library
 * to enable the client side to provide the platform specific implementations
 */
public final class LogFacade {

    /**
     * Level value handed to Logger.isLoggable.
     */
    public static final int WARN = 5;

    /**
     * No Logger by default, so every call here does nothing until one is set.
     */
    private static volatile Logger logger = null;

    /**
     * Returns true if the tag is enabled for the specified logging level.
     * @param tag   Tag of the log message.
     * @param level Level of the logging.
     */
    public static boolean isLoggable(String tag, int level) {
        // Read once so the null check and the call use the same Logger.
        Logger aeLogger = getLogger();
        return null != aeLogger && aeLogger.isLoggable(tag,level);
    }

    /**
     * Log info trace.
     * @param tag  Tag of the log message.
     * @param str  Body of the message.
     */
    public static void logInfo(String tag, String str) {
        Logger aeLogger = getLogger();
        if (null != aeLogger) {
            aeLogger.logInfo(tag, str);
        }
    }

    /**
     * Log debug trace.
     * @param tag  Tag of the log message.
     * @param str  Body of the message.
     */
    public static void logDebug(String tag, String str) {
        Logger aeLogger = getLogger();
        if (null != aeLogger) {
            aeLogger.logDebug(tag, str);
        }
    }

    /** Log error trace.
     * @param tag  Tag of the log message.
     * @param str  Body of the message.
     * @param throwable Error thrown by the API.
     */
    public static void logError(String tag, String str, Throwable throwable) {
        Logger aeLogger = getLogger();
        if (null != aeLogger) {
            aeLogger.logError(tag, str, throwable);

        }
    }

    /** Log verbose trace.
     * @param tag  Tag of the log message.
     * @param str  Body of the message.
     */
    public static void logVerbose(String tag, String str) {
        Logger aeLogger = getLogger();
        if (null != aeLogger) {
            aeLogger.logVerbose(tag, str);
        }
    }

    /** Log warning trace.
     * @param tag  Tag of the log message.
     * @param str  Body of the message.
     * @param throwable Error thrown by the API.
     */
    public static void logWarning(String tag, String str, Throwable throwable) {
        Logger aeLogger = getLogger();
        if (null != aeLogger) {
            aeLogger.logWarning(tag, str, throwable);
        }
    }

    /** Get the instance of the logger. */
    public synchronized static Logger getLogger() {
        return logger;
    }
}
