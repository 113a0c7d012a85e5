package com.zenrivio.csp.internal.base.executor;

import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.logging.TaskTimer;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Executable task used to track and measure the amount of time it takes to
 * execute a task.
 *
 * @param <V> the result type of this task
 */
final class MeasurableTask<V> extends FutureTask<V> implements Comparable {
	private final Callable<V> callable;
	private final Runnable runnable;

	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException if the other object is not a MeasurableTask.
		return compareWith((MeasurableTask)another);
	}

	/**
	 * Constructs an instance of this class.
	 *
	 * @param callable the synchronous function to be run asynchronously
	 */
	public MeasurableTask(Callable<V> callable) {
		super(callable);
		this.callable = callable;
		this.runnable = null;
	}

	/**
	 * Constructs an instance of this class.
	 *
	 * @param runnable the function to be run asynchronously
	 */
	@SuppressWarnings("unchecked")
	public MeasurableTask(Runnable runnable, V result) {
		super(runnable, result);
		this.callable = null;
		this.runnable = runnable;
	}

	/**
	 * Override to wrap this function with timing instrumentation
	 */
    @Override
	public void run() {
        // Timing starts before and stops after super.run(), so queue wait time is excluded.
        long id = TaskTimer.startTiming(this);
	    try {
	        // FutureTask.run already stores task exceptions in the future; this catch only sees
	        // errors raised outside that.
	        super.run();
	    } catch (Throwable t) {
	        if (DebugLog.isLoggable("MeasurableTask", Log.WARN)) {
	            DebugLog.error("MeasurableTask", this.toString() + " run()", t);
	        }
	    }
	    TaskTimer.stopTiming(this, id);
	}

	@SuppressWarnings("unchecked")
	public int compareWith(MeasurableTask<V> another) {
		// Compares the wrapped callables or runnables, which lets a priority queue order tasks by
		// their own Comparable.
		Object me = (this.callable != null) ? this.callable : this.runnable;
		Object him = (another.callable != null) ? another.callable : another.runnable;
		int rv = 0;

		// Returns 0 when neither side is Comparable or the types are unrelated.
		if ((me instanceof Comparable) && me.getClass().isAssignableFrom(him.getClass())) {
			rv = ((Comparable)me).compareTo(him);
		}
		else if ((him instanceof Comparable) && him.getClass().isAssignableFrom(me.getClass())) {
			// Comparing in reverse, so the sign is flipped to keep the result from this task's
			// point of view.
			rv = ((Comparable)him).compareTo(me);

			if (rv > 0) {
				rv = -1;
			}
			else if (rv < 0) {
				rv = 1;
			}
		}

		return rv;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("MeasurableTask { ");
		sb.append("mCallable = ").append(this.callable);
		sb.append(", mRunnable = ").append(this.runnable);
		sb.append(" }");

		return sb.toString();
	}
}
