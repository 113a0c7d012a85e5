/*
 * Runs submitted scan tasks one at a time on a single minimum-priority background thread that is
 * created on demand. submitTask passes each task to the current DispatchThread's queue, or starts
 * a new thread when none exists or the previous one has finished. The thread waits for work,
 * drains its queue, and tells registered listeners START before and FINISH after each task. It
 * exits after sixty seconds without a submission or when a task throws an Exception, then discards
 * queued tasks and detaches itself from the dispatcher.
 */
package com.zenrivio.cleaner.storage;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.zenrivio.debug.DebugLog;

final class TaskDispatcher {
	/**
	 * Monitor for writes to runningTask made by the dispatch thread.
	 */
	private Object lock = new Object();
	private ScanExecutable runningTask = null;
	private DispatchThread dispatchThread = null;
	/**
	 * Guarded by synchronizing on the list itself.
	 */
	private ArrayList<StorageCleaner.CleanListener> listeners = new ArrayList<StorageCleaner.CleanListener>();

    /**
     * Returns true only when a non-null listener not already present by equals was added, so null
     * and repeated registrations return false.
     */
    public boolean addListener(StorageCleaner.CleanListener listener) {
        boolean added = false;

        if (listener != null) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                    added = true;
                }
            }
        }

        return added;
    }

    /**
     * The list is copied under its lock and callbacks run on that copy, so listeners added during
     * a callback do not disturb the iteration and no callback holds the lock.
     */
    private void notifyListeners(ScanExecutable task, StorageCleaner.TaskState state) {
        ArrayList<StorageCleaner.CleanListener> ls;
        synchronized (listeners) {
            ls = new ArrayList<StorageCleaner.CleanListener>(listeners);
        }

        for (StorageCleaner.CleanListener l : ls) {
            l.onTaskState(task, state);
        }
    }

	/**
	 * Returns false for null or for a task already running or queued.
	 */
	public synchronized boolean submitTask(ScanExecutable t) {
		boolean ret = false;
		if (t == null)
		    return ret;
		
		if (dispatchThread != null) {
			// While this monitor is held the thread cannot set finished, so a task enqueued here
			// is seen when its wait returns rather than lost.
			synchronized (dispatchThread) {
				if (!dispatchThread.isFinished())
					return dispatchThread.enqueue(t);
			}
		}
		// A finished Thread cannot be restarted, so a fresh one replaces it.
		if (dispatchThread == null || dispatchThread.isFinished()) {
			dispatchThread = new DispatchThread();
			dispatchThread.setPriority(Thread.MIN_PRIORITY);
			dispatchThread.start();
		}

		ret = dispatchThread.enqueue(t);
		
		return ret;
	}

	private class DispatchThread extends Thread {
		private final String threadName = "TaskDispatchThread";
		private final int   waitDurationMs = 60 * 1000;
		/**
		 * Set by enqueue and cleared before each drain, so a task added while draining makes the
		 * next loop skip waiting.
		 */
		private boolean taskPending = false;
		private boolean exitRequested = false;
		private boolean finished = false;
		private Queue<ScanExecutable> taskQueue;

		private DispatchThread() {
			super();
			taskQueue = new ConcurrentLinkedQueue<ScanExecutable>();
		}
		
		public boolean enqueue(ScanExecutable task) {
			boolean ret = true;
			DebugLog.debug(threadName, "submitTask");

			// Duplicates are judged by the running task reference and by queue equality.
			if (runningTask == task || taskQueue.contains(task)) {
				DebugLog.debug(threadName, "discard duplicate submit task");
				ret = false;
			} else {
				// Setting the flag and notifying under the thread's monitor keeps a wait in run
				// from missing the wakeup.
				synchronized (this) {
					taskQueue.add(task);
					taskPending = true;
					notify();
				}
			}
			
			return ret;
		}
		
		public boolean isFinished() {
			synchronized (this) {
				return finished;
			}
		}
	
		public void run() {
			try {
				DebugLog.debug(threadName, "start");

				finished = false;

				do {
					synchronized (this) {
						if (exitRequested) {
							DebugLog.debug(threadName, "exit requested");
							exitRequested = false;
							break;
						}

	                    if (!taskPending) {
	                        DebugLog.debug(threadName, "wait...");
	                        // Returns on notify or after the timeout; if no task or exit request
	                        // arrived, the thread marks itself finished and stops.
	                        this.wait(waitDurationMs);
                            if (exitRequested || taskPending)
                                continue;

                            DebugLog.debug(threadName, "WAIT_DURATION without task submited, exit now");
                            finished = true;
                            break; // exit out directly
	                    }

	                    DebugLog.debug(threadName, "requested");
	                    taskPending = false;
	                }
					
					ScanExecutable t = null;
					// Tasks run outside the thread's monitor, so enqueue is not blocked while a
					// task executes.
					while ((t = taskQueue.poll()) != null) {
    					synchronized (lock) {
    	                    runningTask = t;
    					}

    					notifyListeners(t, StorageCleaner.TaskState.START);
    					DebugLog.debug(threadName, "execute task +++");
    					t.run();
    					DebugLog.debug(threadName, "execute task ---");
    					synchronized (lock) {
    	                    runningTask = null;
    					}
    					notifyListeners(t, StorageCleaner.TaskState.FINISH);
					}
				} while (true);
			} catch (Exception e) {
				DebugLog.error(threadName, "exception: " + e);
			} finally {
				synchronized (lock) {
					runningTask = null;
				}
				
				try {
					taskQueue.clear();
				} catch (Exception e) {
					DebugLog.debugThrowable(threadName, "clear queue exception: ", e);
				}

				synchronized (this) {
	                finished = true;
	                notifyAll();
				}

				DebugLog.debug(threadName, "exited.");
				synchronized (TaskDispatcher.this) {
					if (dispatchThread == this)
						dispatchThread = null;
				}
			}
		}
	}
}
