package com.zenrivio.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenrivio.debug.Analyzer;
import com.zenrivio.debug.DebugLog;

/**
 * <p>Please see android.os.Handler for details.
 * <p>This class traces message dispatching and logs exceptions thrown while dispatching.
 */
public class MeasurableHandler extends Handler {
    /**
     * Please see {@link android.os.Handler#Handler()}
     */
    public MeasurableHandler() {
        super();
    }

    /**
     * Please see {@link android.os.Handler#Handler(Looper)}
     */
    public MeasurableHandler(Looper looper) {
        super(looper);
    }

    /**
     * Please see {@link android.os.Handler#Handler(Looper, Callback)}
     */
    public MeasurableHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Exceptions from the message are logged and swallowed so the trace is always ended and
        // the looper keeps running.
        final long startTime = Analyzer.beginTrace(msg);
        try {
            super.dispatchMessage(msg);
        }
        catch (Throwable error) {
            DebugLog.warnThrowable("MeasurableHandler", "dispatchMessage()", error);
        }
        Analyzer.endTrace(msg, startTime);
    }
}
