/*
 * A ThreadPoolExecutor whose submit calls wrap each task in a MeasurableTask through the
 * newTaskFor hooks. This gives pooled work tracing, failure logging and Comparable ordering in a
 * priority queue.
 */
package com.zenrivio.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <p>Please see java.util.concurrent.ThreadPoolExecutor for details.
 * <p>This class wraps submitted tasks in MeasurableTask objects.
 */
class MeasurableThreadPool extends ThreadPoolExecutor {
    /**
     * Please see {@link java.util.concurrent.ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, TimeUnit, BlockingQueue, ThreadFactory)}
     */
    public MeasurableThreadPool(int corePoolSize,
                          int maximumPoolSize,
                          long keepAliveTime,
                          TimeUnit unit,
                          BlockingQueue<Runnable> workQueue,
                          ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    /**
     * Serves submit(Runnable) and submit(Runnable, value). The Future returns value once the
     * runnable completes, or null for the one-argument form.
     */
    @Override protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return new MeasurableTask<T>(runnable, value);
    }

    /**
     * Serves submit(Callable); the Future yields whatever the callable returns.
     */
    @Override protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new MeasurableTask<T>(callable);
    }

}
