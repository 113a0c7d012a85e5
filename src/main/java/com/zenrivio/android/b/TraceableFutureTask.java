package com.zenrivio.android.b;

import com.zenrivio.android.b.EventTracer.TraceEvent;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A {@link FutureTask} that traces the wrapped task as an event while it runs
 * and orders itself by the wrapped {@link Callable} or {@link Runnable} when
 * that object is {@link Comparable}.
 */
final class TraceableFutureTask<V> extends FutureTask<V> implements Comparable {
	private final Callable<V> callable;
	private final Runnable runnable;
	private final TraceEvent traceEvent;
	
	@Override
	public int compareTo(Object obj) {
		// Compare
		return compareWith((TraceableFutureTask<V>)obj);
	}
	
	/**
	 * Creates a {@code TraceableFutureTask} that will call the given
	 * {@code Runnable} with the given result on completion.
	 *  @param runnable the runnable task
	 */
	public TraceableFutureTask(Runnable runnable, V result) {
		super(runnable, result);
		callable = null;
		this.runnable = runnable;
		// Only a task that itself implements TraceEvent is traced; any other runs untraced.
		this.traceEvent = (runnable instanceof TraceEvent)
                    ? (TraceEvent) runnable
            : null;
	}
	
	/**
	 * Creates a {@code TraceableFutureTask} that will, upon running, execute the
	 * given {@code Callable}.
	 *
	 * @param callable the callable task
	 * @throws NullPointerException if callable is null
	 */
	public TraceableFutureTask(Callable<V> callable) {
		super(callable);
		this.callable = callable;
		this.runnable = null;
		this.traceEvent = (callable instanceof TraceEvent)
                    ? (TraceEvent) callable
            : null;
	}

	@Override
	public void run() {
		// Trace before run.
		if (null != traceEvent) {
			EventTracer.beginEvent(traceEvent);
		}

		// A Throwable from super.run is logged and not rethrown, so the end event below is still
		// recorded.
		try {
			// Actual run command.
			super.run();
		} catch (Throwable e) {
			if (LogFacade.isLoggable("TraceableFutureTask", LogFacade.WARN)) {
				LogFacade.logError("TraceableFutureTask", toString() + " run()", e);
			}
		}

		// Trace after run.
		if (null != traceEvent) {
			EventTracer.endEvent(traceEvent.getKey());
		}
	}
	
    /*
     * Compare with the other object including callable and runnable objects.
     */
    public int compareWith(TraceableFutureTask<V> other) {
    	int result = 0;
    	// The wrapped task is compared, not this wrapper.
    	Object obj1 = (null != callable) ? callable : runnable;
    	Object obj2 = (null != other.callable) ? other.callable : other.runnable;
    	// The check allows a cast to either class; when neither is Comparable and related, 0 is
    	// returned, so such tasks count as equal.
    	if ((obj1 instanceof Comparable) &&
    		obj1.getClass().isAssignableFrom(obj2.getClass())) {
    		result = ((Comparable)obj1).compareTo(obj2);
    	} else if ((obj2 instanceof Comparable) &&
    			obj2.getClass().isAssignableFrom(obj1.getClass())) {
    		// Compared the other way, the sign is flipped and clamped to -1 or 1 to keep the order
    		// consistent.
    		result = ((Comparable)obj2).compareTo(obj1);
    		if (result > 0) {
    			result = -1;
    		} else if (result < 0) {
    			result = 1;
    		}
    	}
    	return result;
    }
    
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder(64);
    	sb.append("TraceableFutureTask { mCallable = ").append(callable).append(", mRunnable = ")
    	  .append(runnable).append(" }");
    	return sb.toString();
    }
}
