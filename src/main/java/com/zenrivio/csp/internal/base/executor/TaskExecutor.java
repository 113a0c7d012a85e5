package com.zenrivio.csp.internal.base.executor;

import android.os.Looper;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility for executing Callables and Runnables.
 */
public final class TaskExecutor {
    private static final String LOG_TAG = TaskExecutor.class.getSimpleName();
    private static ThreadPoolExecutor sharedExecutor = null;
    private static int corePoolSize = 10;
    private static long keepAliveSeconds = 16;

    /**
     * @return the shared executor.
     */
    public static synchronized ThreadPoolExecutor getSharedExecutor() {
        // Created lazily on first use; the method is synchronized so only one shared pool is ever
        // built.
        if (sharedExecutor == null) {
            sharedExecutor = TaskExecutor.createExecutor(corePoolSize, LOG_TAG);
        }
        return sharedExecutor;

    }

    /**
     * This will return an executor with the given thread name prefix and core pool size.
     *
     * @param corePoolSize size of the core thread pool
     * @param name the thread name prefix
     * @return the new executor
     */
    public static ThreadPoolExecutor createExecutor(int corePoolSize, String name) {
        // Core and maximum size are equal and the queue is unbounded, so the pool never grows past
        // corePoolSize threads; extra tasks wait in the queue instead of being rejected.
        ThreadPoolExecutor tpe = new MeasurableThreadPool(corePoolSize,
                corePoolSize, keepAliveSeconds, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(name));

        // Lets even core threads exit after keepAliveSeconds idle, so an unused pool holds no
        // threads.
        tpe.allowCoreThreadTimeOut(true);

        return tpe;
    }

    /**
     * Execute the runnable task.
     *
     * @param runnable The task to run
     */
    public static void execute(Runnable runnable) {
        // If we're not in the UI thread
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            // Off the main thread the task runs inline on the caller's thread and blocks it until
            // done; only calls from the main thread are handed to the pool.
            runnable.run();
        }
        // Else we're in the UI thread
        else {
            // The returned Future is dropped, so the caller cannot see the result or any
            // exception.
            getSharedExecutor().submit(runnable);
        }

    }

    /**
     * Prevent instantiation
     */
    private TaskExecutor() {
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final String threadName;

        public NamedThreadFactory(String threadName) {
            this.threadName = threadName;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new WorkerThread(r, threadName);
            // Daemon threads do not keep the JVM alive at exit.
            t.setDaemon(true);
            return t;
        }
    }

    private static class WorkerThread extends Thread {
        /**
         * Shared by every pool, so worker numbers are unique across all factories, not per pool.
         */
        private static final AtomicInteger threadCounter = new AtomicInteger(1);

        public WorkerThread(Runnable r, String basePoolName) {
            super(r, basePoolName + " - " + "WorkerThread-" + threadCounter.getAndIncrement());
        }

        @Override
        public void run() {
            // Catches anything escaping the task so the failure is logged with the thread name.
            try {
                super.run();
            } catch (Throwable t) {
                if (DebugLog.isLoggable(LOG_TAG, Log.WARN)) {
                    DebugLog.error(LOG_TAG, getName() + " died.", t);
                }
            }
        }
    }
}
