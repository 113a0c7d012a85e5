/*
 * Runs work on a standard thread pool but wraps each task created through submit, invokeAll or
 * invokeAny in a MeasurableTask, so its run is timed; plain execute calls bypass newTaskFor and
 * are not wrapped.
 */
package com.zenrivio.csp.internal.base.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor that uses MeasurableTasks
 */
final class MeasurableThreadPool extends ThreadPoolExecutor {

	public MeasurableThreadPool(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
	}

	/**
	 * Used by submit(Runnable) forms; the returned future yields result once the runnable
	 * completes.
	 */
	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T result) {
		return new MeasurableTask<T>(runnable, result);
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
		return new MeasurableTask<T>(callable);
	}
}
