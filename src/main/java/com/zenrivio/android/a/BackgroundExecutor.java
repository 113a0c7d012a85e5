/*
 * Holds one lazily created, process-wide thread pool for background work, and can build more pools
 * of the same shape through createExecutor. Each pool has a fixed size and a thread factory that
 * names its threads after the pool and logs any throwable that ends a worker.
 */
package com.zenrivio.android.a;

import android.os.Handler;

import com.zenrivio.android.b.LogFacade;
import com.zenrivio.android.b.TraceableThreadPoolExecutor;

import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executor to schedule and run the work in the background.
 */
public final class BackgroundExecutor {
	
	private static ArrayList<Handler> handlers = new ArrayList<Handler>(); // The first element expected to be
												// null
	private static int counter = 0;
	private static ThreadPoolExecutor backgroundExecutor = null;
	private static int corePoolSize = 10;
	private static long keepAliveSeconds = 16L;
	private static ThreadPoolExecutor sharedExecutor = null;
	private static final String NAME_BACKGROUND_THREAD = "BackgroundWorker";

	static {
		handlers.add(null);
	}


	/**
	 * Numbers threads per factory instance starting at 1, so a pool named BackgroundWorker gets
	 * threads named BackgroundWorker - WorkerThread-1, -2 and so on.
	 */
	private static class NamedThreadFactory implements ThreadFactory {

	    private final AtomicInteger threadNumber = new AtomicInteger(1);
	    private final String prefix;

	    public NamedThreadFactory(String prefix) {
	        this.prefix = prefix;
	    }

	    @Override
	    public Thread newThread(Runnable runnable) {
	        Thread t = new WorkerThread(runnable, nextThreadName());
	        // Daemon threads do not keep the process alive when only pool workers remain.
	        t.setDaemon(true);
	        return t;
	    }

	    private String nextThreadName() {
	        return prefix + " - WorkerThread-" + threadNumber.getAndIncrement();
	    }

	    private static class WorkerThread extends Thread {

	        public WorkerThread(Runnable runnable, String name) {
	            super(runnable, name);
	        }

	        @Override
	        public void run() {
	            // A throwable escaping the task ends this thread; it is logged at error level only
	            // when the WARN level is enabled for the BackgroundWorker tag.
	            try {
	                super.run();
	            } catch (Throwable t) {
	                if (LogFacade.isLoggable(NAME_BACKGROUND_THREAD,LogFacade.WARN)) {
	                    LogFacade.logError(NAME_BACKGROUND_THREAD, getName() + " died.", t);
	                }
	            }
	        }

		}
	}
	
	/**
	 * Get shared background executor.
	 * @return The shared background executor.
	 */
	public static synchronized ThreadPoolExecutor getBackgroundExecutor() {
		// The class lock held by synchronized means concurrent first calls create only one pool;
		// later calls return that same instance.
		if (null == backgroundExecutor) {
			backgroundExecutor = createExecutor(corePoolSize, NAME_BACKGROUND_THREAD);
		}
		return backgroundExecutor;
	}


	public static ThreadPoolExecutor createExecutor(int poolSize,String name) {
		// Core and maximum size are both poolSize and the queue is unbounded, so extra tasks wait
		// in the queue rather than adding threads.
		ThreadPoolExecutor executor = new TraceableThreadPoolExecutor(poolSize,poolSize,keepAliveSeconds,TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(),new NamedThreadFactory(name));
		// Lets even core threads exit after 16 idle seconds, so an unused pool holds no threads.
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	/**
	 * Submit new task.
	 * @param task The task will be submitted.
	 * @return The future associated with the task to be executed.
	 */
	public static Future<?> submit(Runnable task) {
		return getBackgroundExecutor().submit(task);
	}
	
}
