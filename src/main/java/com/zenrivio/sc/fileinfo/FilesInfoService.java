/*
 * Gives each service a single background thread that runs posted tasks in order, along with a
 * start and stop lifecycle. post queues a task and creates the worker only when none exists; the
 * worker exits when the queue empties, and postDelayed enqueues through TaskRunner after the
 * delay. The first start registers the service and calls onStart, and later starts call onRestart.
 * stop unregisters the service and calls onStop once, after which the worker discards queued
 * tasks. Subclasses supply the three hooks, which run while stateLock is held.
 */
package com.zenrivio.sc.fileinfo;

import android.content.Context;
import android.util.Log;

import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.storageclean.SCManager;

import java.util.Observable;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FilesInfoService extends Observable {

    private final String name;
    private boolean started = false;
    /**
     * Volatile and never reset, so once stop runs, every later worker clears the queue on its
     * first poll.
     */
    private volatile boolean stopped = false;
    private Object stateLock = new Object();

    protected final Context context;

    private ConcurrentLinkedQueue<Runnable> taskQueue = new ConcurrentLinkedQueue<Runnable>();
    private Object threadLock = new Object();
    protected int priority = Thread.MIN_PRIORITY;
    private Thread worker = null;
    /**
     * Only updated while debug logging is on, to report the gap between task completions.
     */
    private long lastRunTime = System.currentTimeMillis();

    public void post(final Runnable r) {
        // The task is queued before the worker check, and the worker polls and clears itself under
        // the same lock, so each task is either taken by a running worker or starts a new one.
        taskQueue.add(r);
        synchronized (threadLock) {
            if (worker == null) {
                // the worker drains the queue and exits once it is empty or the service is stopped
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (true) {
                            Runnable r = null;
                            synchronized (threadLock) {
                                r = taskQueue.poll();
                                // The task just polled is discarded too when the service is
                                // stopped.
                                if (stopped) {
                                    taskQueue.clear();
                                    worker = null;
                                    break;
                                }

                                if (r == null) {
                                    worker = null;
                                    break;
                                }
                            }

                            boolean loggable = DebugLog.isLoggable("FilesInfoService", Log.DEBUG);
                            long beginTime = 0;
                            if (loggable) {
                                beginTime = System.currentTimeMillis();
                            }

                            // Runs outside threadLock so a task may call post or postDelayed
                            // itself.
                            try {
                                r.run();
                            } catch (RuntimeException e) {
                                synchronized (threadLock) {
                                    // Clearing worker lets the next post start a fresh thread;
                                    // tasks still queued wait until then.
                                    worker = null;
                                }
                                throw e;
                            }
                            if (loggable) {
                                long costTime = System.currentTimeMillis() - beginTime;
                                final long currentTime = System.currentTimeMillis();
                                final long lastTime = currentTime - lastRunTime;
                                lastRunTime = currentTime;
                                DebugLog.debug("FilesInfoService_Test_Time",
                                        "The time from last run is " + lastTime + ", and cost time of " + costTime);
                            }
                        }
                    }
                        }, "FilesInfoService");
                // priority is read here, so a value a subclass sets in its constructor applies to
                // each worker created.
                worker.setPriority(priority);
                worker.start();
            }
        }
    }

    public void postDelayed(final Runnable r, final long delay) {
    	TaskRunner.getInstance().postDelayed(new Runnable() {	
    		@Override
    		public void run() {
    			// The delayed task still goes through post, so it runs on the worker thread in
    			// queue order.
    			post(r);
    		}
    	}, delay);
    }

    public final void start() {
        synchronized (stateLock) {
            if (!started) {
            	started = true;
                SCManager.getInstance(context).getStorage().getFileInfo().addService(this);
                onStart();
            } else {
                onRestart();
            }
        }
    }

    public final void stop() {
        synchronized (stateLock) {
            if (!stopped) {
                stopped = true;
                SCManager.getInstance(context).getStorage().getFileInfo().removeService(this);
                onStop();
            }
        }
    }

    protected void onStop() {

    }

    protected void onStart() {

    }

    protected void onRestart() {

    }

    public FilesInfoService(Context context, String serviceName) {
        this.name = serviceName;
        this.context = context;
    }

    public String getName() {
        return name;
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (DebugLog.isLoggable("FilesInfoService", Log.DEBUG)) {
            DebugLog.debug("FilesInfoService", "finalized! this is " + this);
        }
    }
}
