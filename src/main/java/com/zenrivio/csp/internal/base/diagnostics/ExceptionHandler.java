package com.zenrivio.csp.internal.base.diagnostics;

import android.content.Context;
import android.util.Log;

import com.zenrivio.csp.internal.base.logging.EventLogger;

/**
 * Logs an uncaught exception to the CSP's event log before the handler that was installed before
 * it (the app's) handles it. Installed once, when a CspApi is built.
 */
public final class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static ExceptionHandler installed;

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    private ExceptionHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    public static synchronized void initialize(Context context) {
        if (installed == null) {
            installed = new ExceptionHandler(context.getApplicationContext(),
                    Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            EventLogger.getInstance(context).log("CspException", Log.getStackTraceString(ex));
        } catch (Throwable ignored) {
            // the previous handler still runs
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
