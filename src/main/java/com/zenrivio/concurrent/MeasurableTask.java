/*
 * Wraps a Runnable or Callable in a FutureTask that traces each run and logs failures. Pools
 * create these tasks through newTaskFor, so a priority queue orders them by compareTo, which uses
 * the wrapped task's own Comparable order.
 */
package com.zenrivio.concurrent;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import com.zenrivio.debug.Analyzer;
import com.zenrivio.debug.DebugLog;

/**
 * <p>Please see java.util.concurrent.Future for details.
 * <p>This class traces task execution and logs exceptions thrown while running.
 */
final class MeasurableTask<V> extends FutureTask<V> implements Comparable {
    /**
     * Exactly one of these two holds the wrapped task and the other stays null. compareWith and
     * toString read whichever one is set.
     */
    private final Callable<V> callable;
    private final Runnable runnable;

    @SuppressWarnings({"unchecked"})
    @Override public int compareTo(Object other) {
        return compareWith((MeasurableTask<V>) other);
    }

    /**
     * Please see {@link java.util.concurrent.FutureTask#FutureTask(Callable)}
     */
    public MeasurableTask(Callable<V> callable) {
        super(callable);
        this.callable = callable;
        this.runnable = null;
    }

    /**
     * Please see {@link java.util.concurrent.FutureTask#FutureTask(Runnable, Object)}
     */
    public MeasurableTask(Runnable runnable, V result) {
        super(runnable, result);
        this.callable = null;
        this.runnable = runnable;
    }

    @Override public void run() {
        // The trace starts before the wrapped work and ends after the catch, so a failed run still
        // closes its trace.
        final long startTime = Analyzer.beginTrace(this);
        try {
            super.run();
        }
        catch (Throwable error) {
            // FutureTask keeps exceptions thrown by the task itself for get(). This branch logs
            // anything else that escapes, so the worker thread keeps running.
            if (DebugLog.isLoggable("MeasurableTask", Log.WARN)) {
                DebugLog.warnThrowable("MeasurableTask", this.toString()+" run()", error);
            }
        }
        Analyzer.endTrace(this, startTime);
    }

    @SuppressWarnings({"unchecked"})
    public int compareWith(MeasurableTask<V> other) {
        final Object base = (this.callable != null) ? this.callable : runnable;
        final Object target = (other.callable != null) ? other.callable : other.runnable;

        int compare = 0;
        // If base can order target, its result is used unchanged. If only target can order base,
        // the sign is flipped and clamped, so 3 becomes -1. If neither can, the result is 0 and
        // the tasks tie.
        if ((base instanceof Comparable) && base.getClass().isAssignableFrom(target.getClass())) {
            compare = ((Comparable)base).compareTo(target);
        }
        else if ((target instanceof Comparable) && target.getClass().isAssignableFrom(base.getClass())) {
            // reverse the result
            compare = ((Comparable)target).compareTo(base);
            if (compare > 0) {
                compare = -1;
            }
            else if (compare < 0) {
                compare = 1;
            }
        }

        return compare;
    }

    /**
     * Return a string form of this Task
     */
    @Override public String toString() {
        final StringBuilder sb = new StringBuilder(64);
        sb.append("MeasurableTask { mCallable = ").append(callable).append(", mRunnable = ").append(runnable).append(" }");
        return sb.toString();
    }

}
