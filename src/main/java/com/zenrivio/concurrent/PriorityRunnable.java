package com.zenrivio.concurrent;

/**
 * A task with a priority. In a priority queue (BackgroundExecutors.newPriorityExecutor) the task
 * with the higher priority runs first; tasks of equal priority compare equal.
 */
public class PriorityRunnable implements Runnable, Comparable<PriorityRunnable> {
    private final Runnable runnable;
    private final int priority;

    public PriorityRunnable(Runnable runnable, int priority) {
        this.runnable = runnable;
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public void run() {
        runnable.run();
    }

    @Override
    public int compareTo(PriorityRunnable other) {
        return Integer.compare(other.priority, priority);
    }
}
