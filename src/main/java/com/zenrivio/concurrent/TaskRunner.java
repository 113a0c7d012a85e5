package com.zenrivio.concurrent;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main (UI) thread through one shared handler. {@link #post(Runnable)} and its
 * forms queue the task behind what is already queued, so it never runs inside the caller's stack;
 * {@link #runOnUiThread(Runnable)} runs it at once when the caller is already on the main thread.
 */
public final class TaskRunner {
    private static final TaskRunner INSTANCE = new TaskRunner();
    private static Handler handler;

    private TaskRunner() {
    }

    public static TaskRunner getInstance() {
        return INSTANCE;
    }

    /**
     * The handler of the main thread that every task of this class goes through.
     */
    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new MeasurableHandler(Looper.getMainLooper());
        }
        return handler;
    }

    public static boolean post(Runnable r) {
        return getHandler().post(r);
    }

    public static boolean postDelayed(Runnable r, long delayMillis) {
        return getHandler().postDelayed(r, delayMillis);
    }

    /**
     * Queues the task on the main thread, like {@link #post(Runnable)}.
     */
    public static void execute(Runnable r) {
        post(r);
    }

    public static boolean postOnUiThread(Runnable r) {
        return post(r);
    }

    /**
     * Runs the task at once on the main thread, else queues it there.
     */
    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            post(r);
        }
    }

    public static void runOnMainThread(Runnable r) {
        runOnUiThread(r);
    }

    /**
     * Drops the task if it is still waiting.
     */
    public static void remove(Runnable r) {
        getHandler().removeCallbacks(r);
    }

    public static void cancel(Runnable r) {
        remove(r);
    }
}
