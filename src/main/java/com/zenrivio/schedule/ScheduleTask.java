/*
 * Holds one scheduled task's state and the rules for moving its times as it is set, fired or
 * postponed. previousFireTime is a wall-clock time, while nextFireTime is relative to boot (wall
 * time minus boot time), with Long.MAX_VALUE meaning stopped and Long.MIN_VALUE meaning running.
 * Its owner holds the lock, calls updateNextTime on changes, and marks and clears executing around
 * each fire.
 */
package com.zenrivio.schedule;

import android.content.Context;
import android.os.SystemClock;

import java.text.DateFormat;
import java.util.Date;

final class ScheduleTask {
    public final String uri;
    public ScheduleTrigger trigger;
    public ScheduleReminder reminder;
    public long previousFireTime;
    public long nextFireTime;
    public int fireCount;
    public int postponedCount;
   
    /**
     * Not persisted; only the running marker in nextFireTime reaches storage.
     */
    public boolean executing;
    
    public ScheduleTask(
            final String uri,
            final ScheduleTrigger trigger,
            final ScheduleReminder reminder,
            final long previousFireTime,
            final long nextFireTime,
            final int fireCount,
            final int postponedCount) {
        this.uri = uri;
        this.trigger = trigger;
        this.reminder = reminder;
        this.previousFireTime = previousFireTime;
        this.nextFireTime = nextFireTime;
        this.fireCount = fireCount;
        this.postponedCount = postponedCount;
    }

    public ScheduleManager.ScheduleEntry toTaskInfo(final long bootTime) {
        // Markers pass through unchanged, since adding the boot time would turn them into ordinary
        // times.
        final long triggerTime = (Long.MAX_VALUE == nextFireTime || Long.MIN_VALUE == nextFireTime)
                ? nextFireTime : nextFireTime + bootTime;
        return new ScheduleManager.ScheduleEntry(
                uri, trigger, reminder, previousFireTime, triggerTime, fireCount);
    }

    public void fire(final Context context, final ScheduleListener listener) {
        // The reminder gets the number of completed fires and must call the listener when done or
        // postponed.
        reminder.fire(context, fireCount, listener);
    }
    /**
     * Returns whether the time changed, so callers can skip a storage write.
     */
    public boolean updateNextTime(final Context context, final long now, final long bootTime) {
        final long lastTriggerTime = nextFireTime; // save the last trigger time for further calculation
        if (executing) {
            nextFireTime = Long.MIN_VALUE;
        } else {
            // calculate the next trigger time
            nextFireTime = trigger.nextTriggerTime(context, now, previousFireTime);
            if (Long.MAX_VALUE != nextFireTime) {
                // Example: boot time 1,000,000 and a trigger time of 1,005,000 give 5,000; a
                // trigger time before boot gives 0, which is due at once.
                nextFireTime = (nextFireTime < bootTime) ? 0 : (nextFireTime - bootTime);
            }
            postponedCount = 0;
        }
        return (lastTriggerTime != nextFireTime);
    }
    /**
     * fireTime is the wall-clock time of the check that fired the task; the next time is computed
     * from it.
     */
    public void markFired(final Context context, final long now, final long bootTime, final long fireTime) {
        executing = false;

        // update the previous trigger time
        previousFireTime = fireTime;

        // counter
        ++fireCount;
        postponedCount = 0;

        // calculate the next trigger time
        updateNextTime(context, now, bootTime);
    }

    public void markPostponed(final Context context, final long now, final long bootTime, final long delayTime) {
        executing = false;

        if (Long.MIN_VALUE != nextFireTime) {
            // Example: now 1,020,000, delay 60,000, boot time 1,000,000 give 80,000 on the
            // boot-relative clock.
            nextFireTime = now + delayTime - bootTime;
            ++postponedCount;
        } else {
            // The running marker means set changed the task while it was firing, so the new
            // trigger decides and the delay is dropped.
            updateNextTime(context, now, bootTime);
        }
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(256);
        builder.append("ScheduleTask { uri = ").append(uri)
                .append(", trigger = ").append(trigger)
                .append(", reminder = ").append(reminder)
                .append(", previousFireTime = ")
                .append(DateFormat.getInstance().format(new Date(previousFireTime)))
                .append(", nextTriggerTime = ");
        if (Long.MAX_VALUE == nextFireTime) {
            builder.append("[STOPPED]");
        } else if (Long.MIN_VALUE == nextFireTime) {
            builder.append("[RUNNING]");
        } else {
            // nextFireTime is on the elapsed-realtime clock, so subtracting the current elapsed
            // time gives milliseconds left.
            long remainTime = nextFireTime - SystemClock.elapsedRealtime();
            builder.append('[').append((remainTime <= 0) ? 0 : remainTime).append(']');
        }
        builder.append(", fireCount = ").append(fireCount)
                .append(", postponedCount = ").append(postponedCount)
                .append(", executing = ").append(executing)
                .append(" }");
        return builder.toString();
    }
}
