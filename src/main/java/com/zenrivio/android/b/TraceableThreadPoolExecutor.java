/*
 * Traces pool tasks by making both newTaskFor overrides wrap work in TraceableFutureTask. The
 * wrapped task begins and ends an event around its run when the task is a TraceEvent. It can be
 * ordered by the wrapped task when that task is Comparable.
 */
package com.zenrivio.android.b;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Special {@link ThreadPoolExecutor} whose tasks are traced while they
 * execute.
 */
public class  TraceableThreadPoolExecutor extends ThreadPoolExecutor {
	public TraceableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
		// Used by submit(Runnable) and submit(Runnable, result).
		RunnableFuture<T> future = new TraceableFutureTask<T>(runnable, value);
		return future;
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
		// Used by submit(Callable) and by invokeAll or invokeAny.
		RunnableFuture<T> future = new TraceableFutureTask<T>(callable);
		return future;
	}
}
