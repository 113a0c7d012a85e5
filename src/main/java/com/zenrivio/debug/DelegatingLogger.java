package com.zenrivio.debug;

/**
 * <code>DelegatingLogger</code> forwards the logs to a delegate logger, if one is
 * set, and writes them through <code>FileLogger</code> as well.
 */
public class DelegatingLogger extends FileLogger {
    private Logger delegate;

    /**
     * Checks whether the logger installed in <code>DebugLog</code> is a <code>DelegatingLogger</code>.
     */
    public static synchronized boolean startWriterThread() {
        Logger lg = DebugLog.getLogger();
        return (lg != null && lg instanceof DelegatingLogger);
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.debug.FileLogger#verbose(java.lang.String, java.lang.String)
     */
    @Override
    public void verbose(String tag, String message) {
        if (delegate != null) {
            delegate.verbose(tag, message);
        }
        super.verbose(tag, message);
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.debug.FileLogger#debug(java.lang.String, java.lang.String)
     */
    @Override
    public void debug(String tag, String message) {
        if (delegate != null) {
            delegate.debug(tag, message);
        }
        super.debug(tag, message);
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.debug.FileLogger#debugThrowable(java.lang.String, java.lang.String,
     * java.lang.Throwable)
     */
    @Override
    public void debugThrowable(String tag, String message, Throwable throwable) {
        if (delegate != null) {
            delegate.debugThrowable(tag, message, throwable);
        }
        super.debugThrowable(tag, message, throwable);
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.debug.FileLogger#info(java.lang.String, java.lang.String)
     */
    @Override
    public void info(String tag, String message) {
        if (delegate != null) {
            delegate.info(tag, message);
        }
        super.info(tag, message);
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.debug.FileLogger#infoThrowable(java.lang.String, java.lang.String,
     * java.lang.Throwable)
     */
    @Override
    public void infoThrowable(String tag, String message, Throwable throwable) {
        if (delegate != null) {
            delegate.infoThrowable(tag, message, throwable);
        }
        super.infoThrowable(tag, message, throwable);
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.debug.FileLogger#warn(java.lang.String, java.lang.String)
     */
    @Override
    public void warn(String tag, String message) {
        if (delegate != null) {
            delegate.warn(tag, message);
        }
        super.warn(tag, message);
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.debug.FileLogger#warnThrowable(java.lang.String, java.lang.String,
     * java.lang.Throwable)
     */
    @Override
    public void warnThrowable(String tag, String message, Throwable throwable) {
        if (delegate != null) {
            delegate.warnThrowable(tag, message, throwable);
        }
        super.warnThrowable(tag, message, throwable);
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.debug.FileLogger#error(java.lang.String, java.lang.String)
     */
    @Override
    public void error(String tag, String message) {
        if (delegate != null) {
            delegate.error(tag, message);
        }
        super.error(tag, message);
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.debug.FileLogger#errorThrowable(java.lang.String, java.lang.String,
     * java.lang.Throwable)
     */
    @Override
    public void errorThrowable(String tag, String message, Throwable throwable) {
        if (delegate != null) {
            delegate.errorThrowable(tag, message, throwable);
        }
        super.errorThrowable(tag, message, throwable);
    }

    /**
     * Constructs a <code>DelegatingLogger</code>
     */
    protected DelegatingLogger() {
        super(null, null, 0);
    }
}
