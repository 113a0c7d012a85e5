/*
 * Keeps named tasks, each pairing a trigger with a reminder, fires each one when it comes due, and
 * survives restarts and reboots by persisting tasks in ScheduleTaskStore. Every change (set,
 * onEvent, a task's result) funnels into scheduleCheck, which queues a FirerTask on a one-thread
 * executor. That run calls checkScheduleTasks: it recomputes times if the boot time or timezone
 * moved, marks due tasks as executing, arms one AlarmManager alarm for the earliest remaining
 * time, and then fires the due tasks outside the lock. Reminders report back through
 * handleTaskResult, which persists new times and may queue another check. Task times are kept
 * relative to boot so that they match the elapsed-realtime alarm, and onInitialize must run before
 * the public methods.
 */
package com.zenrivio.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.FrameworkManager;
import com.zenrivio.framework.StatefulDelegate;
import com.zenrivio.sustention.SustentionLock;
import com.zenrivio.sustention.SustentionManagerDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScheduleManagerImpl extends StatefulDelegate implements ScheduleManager {
    /**
     * The application's Context
     */
    private final Context context;

    /**
     * The storage object to persist active tasks.
     */
    private final ScheduleTaskStore store;
    /**
     * Wake-lock choice for queued checks; changed only by the four-argument set and read whenever
     * a check is queued.
     */
    private boolean needWakeLock = true ;
    /**
     * The collection to hold the active tasks.
     */
    private final Map<String, ScheduleTask> tasks = new HashMap<String, ScheduleTask>();

    /**
     * The background thread to fire the tasks.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Scratch list reused by each check: filled under the lock, then sorted, fired and cleared
     * outside it; only the single executor thread touches it.
     */
    private final List<ScheduleTask> dueTasks =new ArrayList<ScheduleTask>();
    /**
     * The PendingIntent to fire a receiver.
     */
    private final PendingIntent alarmIntent;

    /**
     * Elapsed-realtime time of the armed alarm, or Long.MAX_VALUE when none is armed; set and
     * reschedule compare a task's new time against it to decide whether a sooner check is needed.
     */
    private long nextAlarmTime = Long.MAX_VALUE;
    /**
     * Wall-clock time minus elapsed realtime; adding it to a task's boot-relative time gives
     * wall-clock time, and subtracting it goes the other way.
     */
    private long bootTime; // the moment that the device booted up
    private int timezoneOffset; // the current timezone offset

    public ScheduleManagerImpl(final Context context) { 
        this.context = context.getApplicationContext();
        this.store = new ScheduleTaskStore(this.context);
        this.executor = BackgroundExecutors.newFixedExecutor( 1, "ScheduleManagerImpl");
        final Intent eventIntent = new Intent(this.context, ScheduleEventReceiver.class);
        // One fixed broadcast intent is reused, so each AlarmManager.set replaces the alarm armed
        // before it rather than adding another.
        this.alarmIntent = PendingIntent.getBroadcast(this.context, 0, eventIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    @Override
    public String getKey() {
        return "mfe.schedule";
    }

    @Override
    public synchronized void onInitialize() {
        // Restores the boot time and offset saved by the last recompute; if the device has
        // rebooted since, the first check sees the drift and recomputes every task.
        bootTime = ScheduleSettings.getBootTime(context);
        timezoneOffset = ScheduleSettings.getTimezoneOffset(context);
        store.load(tasks);
        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "Loaded: " + tasks);
        }

        final long now = System.currentTimeMillis();
        for (ScheduleTask task : tasks.values()) {
            // Long.MIN_VALUE is the running marker a task had when it was saved mid-fire; the
            // executing flag is not persisted and is false after load, so updateNextTime computes
            // a real time here instead.
            if (Long.MIN_VALUE == task.nextFireTime) {
                task.updateNextTime(context, now, bootTime);
                store.updateTime(task);
                if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                    DebugLog.debug(TAG, "update (during initialization): " + task);
                }
            }
        }

        if (DebugLog.isLoggable("wake_lock", 0)) {
            DebugLog.debug("wake_lock", "asyncCheckScheduleTasksLocked initialize");
        }
        // The queued check blocks on the framework's initialization on the background thread, so
        // queueing it before super.onInitialize does not run it early.
        scheduleCheck(needWakeLock);
        super.onInitialize();
    }
    @Override
    public synchronized void set(
            final String name,
            final ScheduleTrigger trigger,
            final ScheduleReminder reminder) {
        // check whether this manager has been initialized
        checkInitialized();

        // get the elapsed time
        final long elapsed = SystemClock.elapsedRealtime();

        // save this task
        ScheduleTask task = tasks.get(name);
        // A new task takes the current wall-clock time as its previous fire time, so the trigger
        // counts from now; an existing task keeps its counts and times and only swaps trigger and
        // reminder.
        if (null == task) {
            task = new ScheduleTask(
                    name,
                    trigger,
                    reminder,
                    elapsed + bootTime,
                    0,
                    0,
                    0);
            tasks.put(name, task);
        }else {
            task.trigger = trigger;
            task.reminder = reminder;
        }

        // If the task is executing right now, this sets the running marker Long.MIN_VALUE, which
        // is below any alarm time, so a check is queued.
        task.updateNextTime(context , elapsed + bootTime, bootTime);
        store.save(task);

        // ensure there is a check is running or scheduled
        if (task.nextFireTime < nextAlarmTime) {
            if (DebugLog.isLoggable("wake_lock", 0)) {
                DebugLog.debug("wake_lock", "asyncCheckScheduleTasksLocked set");
            }
            scheduleCheck(needWakeLock);
        }

        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "set: " + task);
        }
    }

    @Override
    public synchronized void set(
            final String name,
            final ScheduleTrigger trigger,
            final ScheduleReminder reminder, boolean needWakeLock) {
        // The flag is stored in the field, so it also applies to every later check, including
        // those started by the three-argument set, onEvent and task results.
        this.needWakeLock = needWakeLock;
        if (DebugLog.isLoggable("wake_lock", 0)) {
            DebugLog.debug("wake_lock","ScheduleManagerImpl set needWakeLock=" + needWakeLock);
        }
        // check whether this manager has been initialized
        checkInitialized();

        // get the elapsed time
        final long elapsed = SystemClock.elapsedRealtime();

        // save this task
        ScheduleTask task = tasks.get(name);
        if (null == task) {
            task = new ScheduleTask(
                    name,
                    trigger,
                    reminder,
                    elapsed + bootTime,
                    0,
                    0,
                    0);
            tasks.put(name, task);
        }else {
            task.trigger = trigger;
            task.reminder = reminder;
        }

        task.updateNextTime(context , elapsed + bootTime, bootTime);
        store.save(task);

        // ensure there is a check is running or scheduled
        if (task.nextFireTime < nextAlarmTime) {
            if (DebugLog.isLoggable("wake_lock", 0)) {
                DebugLog.debug("wake_lock", "asyncCheckScheduleTasksLocked set");
            }
            // Passes the field, which the first line of this method has just set to the argument.
            scheduleCheck(this.needWakeLock);
        }

        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "set: " + task);
        }
    }
    @Override
    public synchronized void remove(final String name) {
        // check initialization
        checkInitialized();

        // Only the map and the stored row are dropped; an alarm armed for this task stays, and
        // when it fires the check finds no task and rearms from the rest.
        if (null != tasks.remove(name)) {
            store.delete(name);
            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debug(TAG, "delete: " + name);
            }
        }
    }

    @Override
    public synchronized ScheduleEntry get(final String name) {
        // check initialization
        checkInitialized();

        final ScheduleTask task = tasks.get(name);
        // Converts the boot-relative next time back to wall-clock time for the caller.
        return (null == task) ? null : task.toTaskInfo(bootTime);
    }

    public synchronized void onEvent(final Intent intent) {
        // check initialization
        checkInitialized();

        if (DebugLog.isLoggable("wake_lock", 0)) {
            DebugLog.debug("wake_lock", "asyncCheckScheduleTasksLocked onEvent");
        }
        // The intent's contents are not read; any event simply queues a full check.
        scheduleCheck(needWakeLock);
    }

    /**
     * Runs on whatever thread the reminder calls back from; it takes the lock itself, since
     * fireTask calls the reminder without it.
     */
    private final synchronized void handleTaskResult(final ScheduleTask task, final long fireTime, final Long delayedTime) {

        // check whether the task has been canceled
        if (task.executing && tasks.containsValue(task)) {
            // get the current time and save the previous time
            final long now = (bootTime + SystemClock.elapsedRealtime());
            if (DebugLog.isLoggable("MinutesTrigger", 0)) {
                DebugLog.debug("MinutesTrigger", "handleTaskResult now=" + now + ";mDeviceBootTime=" + bootTime
                        +";fireTime=" + fireTime);
            }
            if (null == delayedTime) {
                task.markFired(context, now, bootTime, fireTime);
            } else {
                task.markPostponed(context, now, bootTime, delayedTime);
            }
            store.updateTime(task);

            // A task's next time only enters the armed alarm through a check, so a result that
            // brings it earlier than the alarm queues one.
            if (task.nextFireTime < nextAlarmTime) {
                if (DebugLog.isLoggable("wake_lock", 0)) {
                    DebugLog.debug("wake_lock", "asyncCheckScheduleTasksLocked handleTaskResult");
                }
                scheduleCheck(needWakeLock);
            }

            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debug(TAG, "finish: " + task);
            }
        } else if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "invalid: " + task);
        }
    }


    /**
     * A check that is already running is not in the queue, so at most one runs and one waits; a
     * burst of calls collapses into that waiting check, which rescans every task anyway. The flag
     * of a dropped request is discarded.
     */
    private void scheduleCheck(boolean needWakeLock) {
        // only queue a new check when none is already waiting
        final BlockingQueue<Runnable> queue = executor.getQueue();
        if (queue.isEmpty()) {
            executor.submit(new FirerTask(context, needWakeLock));
        }
    }
    private final void checkScheduleTasks() {
        // Blocks the executor thread, not the caller, until the framework reports it is
        // initialized.
        FrameworkManager.getInstance(context).waitUntilInitialized();
        final long now = System.currentTimeMillis(); // current time
        final long elapsed = SystemClock.elapsedRealtime(); // elapsed time
        if (DebugLog.isLoggable("MinutesTrigger", 0)) {
            DebugLog.debug("MinutesTrigger", "checkScheduleTasks now=" + now + ";elapsed=" + elapsed);
        }
        // Example: now 1,010,000 and elapsed 10,000 give boot time 1,000,000; the two clocks are
        // read a moment apart, hence the 1000 ms tolerance below.
        final long currentBootTime = now - elapsed; // calculate device boot time
        final int currentTimezoneOffset = TimeZone.getDefault().getOffset(now); // the current timezone offset
        synchronized (this) {
            // re-calculate all next trigger time if device's boot time or timezone changed
            if (Math.abs(currentBootTime - bootTime) > 1000 || currentTimezoneOffset != timezoneOffset) {
                resetBootTime(now, currentBootTime, currentTimezoneOffset);
            }
            // Collects due tasks and arms the alarm while holding the lock, so a concurrent set
            // sees a consistent nextAlarmTime.
            setAlarm(collectDueTasks(elapsed, dueTasks));
        }
        // Sorting, firing and clearing happen outside the lock so reminders can call back into
        // synchronized methods without blocking the scan.
        Collections.sort(dueTasks, new TaskTimeComparator());
        // notify listeners by now.
        for (ScheduleTask task : dueTasks) {
            // Every due task gets the same wall-clock time, which becomes its previous fire time
            // when it reports back.
            fireTask(task, now);
        }
        dueTasks.clear();
    }
    /**
     * The parameters shadow the fields; the fields are assigned first so later code in the class
     * sees the new values.
     */
    private final void resetBootTime(final long now, final long bootTime, final int timezoneOffset) {
        this.bootTime = bootTime;
        this.timezoneOffset = timezoneOffset;

        // The saved boot info is cleared before the loop and written only after it; a run cut
        // short midway leaves zeros stored rather than new values next to partly updated tasks.
        ScheduleSettings.saveBootInfo(context, 0, 0);
        for (ScheduleTask task : tasks.values()) {
            // Only tasks whose time actually changed are written back; executing tasks get the
            // running marker.
            if (task.updateNextTime(context, now, bootTime)) {
                store.updateTime(task);
                if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                    DebugLog.debug(TAG, "update: " + task);
                }
            }
        }
        ScheduleSettings.saveBootInfo(context, this.bootTime, this.timezoneOffset);
    }
    /**
     * Executing tasks are skipped both for firing and for the alarm, since their next time is set
     * when they report back. Returns the earliest time still in the future, or Long.MAX_VALUE if
     * none remains, which cancels the alarm.
     */
    private final long collectDueTasks(final long now, final Collection<ScheduleTask> dueTasks) {
        long temp = Long.MAX_VALUE;
        for (ScheduleTask task : tasks.values()) {
            if (!task.executing) {
                if (now >= task.nextFireTime) {
                    //should fire the task
                    task.executing = true;
                    dueTasks.add(task);
                }else if (temp > task.nextFireTime) {
                    temp = task.nextFireTime;
                }
            }
        }
        return temp;
    }
    private final void setAlarm(final long alarmTimeStamp) {
        nextAlarmTime = alarmTimeStamp;

        //set or cancel alarm
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Long.MAX_VALUE != nextAlarmTime) {
            // ELAPSED_REALTIME_WAKEUP takes the same boot-relative clock as nextFireTime and wakes
            // the device; an earlier alarm on the same intent is replaced.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextAlarmTime, alarmIntent);
            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debug(TAG, "set alarm to [" + (alarmTimeStamp  - SystemClock.elapsedRealtime()) + "] milliseonds later.");
            }
        } else {
            am.cancel(alarmIntent);
            DebugLog.debug(TAG, "Stopped alarm.");
        }
    }


    /**
     * The listener captures the check's time, which handleTaskResult stores as the previous fire
     * time, or for a postponement ignores.
     */
    private final void fireTask(final ScheduleTask task, final long now) {
        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "fire: " + task);
        }
        
        task.fire(context, new ScheduleListener() {
            @Override
            public void onFired() {
                handleTaskResult(task, now, null);
            }
            
            @Override
            public void onFiredAt(final long delayedTime) {
                handleTaskResult(task, now, delayedTime);
            }
        });
    }
    /**
     * Orders by comparing rather than subtracting, since subtracting the Long.MIN_VALUE and
     * Long.MAX_VALUE markers would overflow.
     */
    private static final class TaskTimeComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareTaskTimes((ScheduleTask)o1, (ScheduleTask)o2);
        }

        public int compareTaskTimes(final ScheduleTask task1, final ScheduleTask task2) {
            if (task1.nextFireTime < task2.nextFireTime) {
                return -1;
            }
            return (task1.nextFireTime == task2.nextFireTime) ? 0 : 1;
        }
    }
    /**
     * Both locks are taken in the constructor, on the submitting thread, so the device stays awake
     * between submit and run; run releases them when the check ends.
     */
    private final class FirerTask implements Runnable {
        private final Context context;
        private final AtomicBoolean needWakeLock = new AtomicBoolean(true);
        private final SustentionLock lock;
        private final PowerManager.WakeLock wakeLock;
        public FirerTask(final Context context, boolean needl) {
            super();
            this.needWakeLock.set(needl);
            this.context = context.getApplicationContext();
            this.lock = new SustentionManagerDelegate(context).acquireLock();
            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            // Not reference-counted, so the second acquire in run just renews the 10-second
            // timeout, and a single release frees it.
            this.wakeLock.setReferenceCounted(false);
            if (DebugLog.isLoggable("wake_lock", 0)) {
                DebugLog.debug("wake_lock", "CheckSchedule needWakeLock=" + this.needWakeLock.get());
            }
            if (this.needWakeLock.get()) {
                if (DebugLog.isLoggable("wake_lock", 0)) {
                    DebugLog.debug("wake_lock", "CheckSchedule acquire needWakeLock=" + this.needWakeLock.get());
                }
                this.wakeLock.acquire(10000);
            }
        }
        
        @Override
        public void run() {
            if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                DebugLog.debug("Thread_detect", "ScheduleManagerImpl " 
                        + " name=" + Thread.currentThread().getName()
                        + ";id=" +  Thread.currentThread().getId());
            }
            if (needWakeLock.get()) {
                if (DebugLog.isLoggable("wake_lock", 0)) {
                    DebugLog.debug("wake_lock", "CheckSchedule acquire run needWakeLock=" + needWakeLock.get());
                }
                // Renews the timeout in case the task waited in the queue for most of the first 10
                // seconds.
                this.wakeLock.acquire(10000);
            }
            
            try {
                checkScheduleTasks();
            } catch (Exception e) {
                DebugLog.warn(TAG, "FirerTask.run()", e);
            }
            this.lock.releaseLock(context);
            if (needWakeLock.get()) {
                if (DebugLog.isLoggable("wake_lock", 0)) {
                    DebugLog.debug("wake_lock", "CheckSchedule wake lock release needWakeLock=" + needWakeLock.get());
                }
                this.wakeLock.release();
            }
        }
        
    }
    
    /**
     * Log tag shared by this class and the wake lock it names.
     */
    private static final String TAG = "ScheduleManagerImpl";

}
