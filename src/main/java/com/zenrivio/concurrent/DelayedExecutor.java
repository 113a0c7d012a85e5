package com.zenrivio.concurrent;

/**
 * Runs a task on the main thread after a delay in milliseconds.
 */
public final class DelayedExecutor {
    private DelayedExecutor() {
    }

    public static void execute(Runnable r, long delayMillis) {
        TaskRunner.postDelayed(r, delayMillis);
    }
}
