package com.zenrivio.concurrent;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.zenrivio.debug.DebugLog;

/**
 * BackgroundExecutors provides background thread utilities that applications can use
 * for background processing. 
 */
public final class BackgroundExecutors {

    private static final String TAG = "BackgroudWorker";

    private static ThreadPoolExecutor sharedExecutor;
    private static int handlerCursor;
    private static Handler[] handlers = new Handler[3];

    static {
        sharedExecutor = null;
        handlerCursor = 0;
    }

    /**
     * Return a handler of shared background thread.  
     * 
     * @return A handler of shared background thread.
     */
    public synchronized static Handler getBackgroundHandler() {
        // Hands out the three handlers round robin, so callers 0, 1, 2, 3 get slots 0, 1, 2, 0;
        // each slot's thread is created lazily on first use.
        int n = (handlerCursor ++) % handlers.length;
        Handler h = handlers[n];

        if (h == null) {
            LooperThread t = new LooperThread(TAG + " Handler-" + String.valueOf(n));
            t.setDaemon(true);
            t.start();
            // Blocks until the new thread has prepared its looper, so the handler is never built
            // on a null looper from a started thread.
            h = new MeasurableHandler(t.awaitLooper());
            handlers[n] = h;
        }

        return h;
    }

    /**
     * Return a shared background thread pool
     * 
     * @return A shared Background thread pool. 
     */
    public synchronized static ThreadPoolExecutor getBackgroundExecutor() {
        if (sharedExecutor == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // Core and max are both 20 with an unbounded queue, so the pool never grows past
                // 20; core timeout lets idle threads die after 60 seconds.
                sharedExecutor = new MeasurableThreadPool(20, 20, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                        new NamedThreadFactory(TAG));
                ((MeasurableThreadPool) sharedExecutor).allowCoreThreadTimeOut(true);
            } else {
                // Without core thread timeout, a zero core size with a hand-off queue gives a
                // cached pool that spawns a thread per busy task and reaps idle ones.
                sharedExecutor = new MeasurableThreadPool(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                        new NamedThreadFactory(TAG));
            }
        }

        return sharedExecutor;
    }

    /**
     * Return a new background thread pool with fixed number of threads
     * 
     * @param threads A number of threads
     * @param name The thread name
     * @return a new background fixed threads pool
     */
    public static ThreadPoolExecutor newFixedExecutor(int threads, String name) {
        ThreadPoolExecutor executor;

        // The unbounded queue means the pool never exceeds the given thread count; extra tasks
        // wait in the queue.
        executor = new MeasurableThreadPool(threads, threads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(name));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            ((MeasurableThreadPool) executor).allowCoreThreadTimeOut(true);
        }

        return executor;
    }

    /**
     * Return a new background prioritized fixed threads pool with a given threads number.  
     * 
     * @param threads A number of threads
     * @param name The name of thread
     * @return a new background prioritized fixed threads pool
     */
    public static ThreadPoolExecutor newPriorityExecutor(int threads, String name) {
        ThreadPoolExecutor executor;

        // Tasks are ordered by MeasurableTask's compareTo, which defers to the wrapped runnable or
        // callable when that is Comparable.
        executor = new MeasurableThreadPool(threads, threads, 60, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), new NamedThreadFactory(name));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            ((MeasurableThreadPool) executor).allowCoreThreadTimeOut(true);
        }

        return executor;
    }

    /**
     * Run a task in the shared thread pool. If this method is invoked in main thread, it
     * will run the task in a background thread. If it is invoked in a working thread, it
     * will run the task in place.
     * 
     * @param r A runnable to run a task
     */
    public static void runInBackground(final Runnable r) {
        // Off the main thread the task runs synchronously in the caller, and no Future or
        // exception wrapping is involved.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            r.run();
        } else {
            getBackgroundExecutor().submit(r);
        }
    }

    /**
     * Post a task to the shared thread pool. This method will return a Future object that
     * you can use to retrieve task result or cancel the task. This method will return
     * immediately.
     * 
     * @param r A runnable to run a task
     * @return A future object of the task
     */
    public static Future<?> submit(final Runnable r) {
        return getBackgroundExecutor().submit(r);
    }

    /**
     * Post a task to a shared thread pool with a given priority. This method will return a Future object  
     * that you can use to retrieve task result or cancel the task. This method will return
     * immediately. 
     * 
     * @param r A runnable to run a task 
     * @param priority A given priority 
     * @return A future object of the task
     */
    public static Future<?> submitWithPriority(final Runnable r, final int priority) {
        // The shared pool uses a FIFO queue, so the priority takes effect only through the
        // PriorityRunnable wrapper, not through queue ordering here.
        return getBackgroundExecutor().submit(new PriorityRunnable(r, priority));
    }

    /**
     * Called when a looper thread ends, so the next getBackgroundHandler call on that slot starts
     * a fresh thread.
     */
    private static synchronized void releaseHandler(Thread thread) {
        final int size = handlers.length;
        for (int i = 0; i < size; i ++) {
            if (handlers[i].getLooper().getThread() == thread) {
                handlers[i] = null;
                break;
            }
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final String namePrefix;
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public NamedThreadFactory(final String name) {
            namePrefix = name; 
        }

        public Thread newThread(Runnable r) {
            Thread thread = new LoggingThread(r, namePrefix + " - Thread-" + threadNumber.getAndIncrement());
            // Pool threads inherit daemon status and priority from the creating thread; reset both
            // so workers are uniform.
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            if (Thread.NORM_PRIORITY != thread.getPriority()) {
                thread.setPriority(Thread.NORM_PRIORITY);
            }
            return thread;
        }
    }

    private static class LoggingThread extends Thread {
        public LoggingThread(Runnable target, String name) {
            super(target, name);
        }
        @Override public void run() {
            try {
                super.run();
            } catch (Throwable t) {
                // Catches anything escaping the task so the thread's death is logged rather than
                // left to the default handler.
                if (DebugLog.isLoggable(TAG, Log.WARN)) {
                    DebugLog.warnThrowable(TAG, getName() + " died.", t);
                }
            }
        }
    }

    private static class LooperThread extends Thread {
        private Looper looper;

        public LooperThread(String name) {
            super(name);
        }

        public Looper awaitLooper() {
            // A thread that is not yet started or already ended returns null rather than waiting
            // forever.
            if (isAlive() == false) {
                return null;
            }

            synchronized (this) { 
                // Loops because wait can wake spuriously; the isAlive check stops the wait if the
                // thread dies before setting the looper.
                while (isAlive() && looper == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            return looper; 
        }

        @Override public void run() {
            Looper.prepare();
            synchronized (this) {
                looper = Looper.myLooper();
                notifyAll();
            }

            // An exception from a dispatched message is logged and the loop restarts, so one
            // failing message does not kill the thread; loop returns normally only after quit.
            for (;;) {
                try {
                    Looper.loop();
                    break;
                } catch (Throwable t) {
                    if (DebugLog.isLoggable(TAG, Log.WARN)) {
                        DebugLog.warnThrowable(TAG, getName() + " threw exception.", t);
                    }
                }
            }

            releaseHandler(this);
        }
    }
}
