package com.zenrivio.schedule;

import java.text.DateFormat;
import java.util.Date;

/**
 * <code>ScheduleManager</code> is the interface for module to set/cancel/get
 * schedules. The uri identifies schedules.
 * 
 * @see ScheduleTrigger
 * @see ScheduleReminder
 */
public interface ScheduleManager {
    /**
     * An immutable snapshot of one schedule entry as returned by get.
     */
    class ScheduleEntry {
        public final String uri;
        public final ScheduleTrigger trigger;
        public final ScheduleReminder reminder;
        public final long previousFireTime;
        public final long nextTriggerTime;
        public final int fireCount;

        public ScheduleEntry(String uri, ScheduleTrigger trigger, ScheduleReminder reminder,
                long prev, long next, int count) {
            this.uri = uri;
            this.trigger = trigger;
            this.reminder = reminder;
            previousFireTime = prev;
            nextTriggerTime = next;
            fireCount = count;
        }

        @Override
        public String toString() {
            DateFormat format = DateFormat.getInstance();
            StringBuilder str = new StringBuilder(128);
            str.append("Schedule { ").append("uri = ").append(uri).append(", ")
                    .append("trigger = ").append(trigger).append(", ").append("reminder = ")
                    .append(reminder).append(", ").append("previousFireTime = ")
                    .append(format.format(new Date(previousFireTime))).append(", ")
                    .append("nextTriggerTime = ");
            // Long.MAX_VALUE marks a stopped entry, such as one with a PausedTrigger.
            if (Long.MAX_VALUE == nextTriggerTime) {
                str.append("[STOPPED]");
            } else if (Long.MIN_VALUE == nextTriggerTime) {
                str.append("[RUNNING]");
            } else {
                // Any other value is an absolute time in epoch milliseconds, printed in the
                // default locale format.
                str.append(format.format(new Date(nextTriggerTime)));
            }
            str.append(", ").append("fireCount = ").append(fireCount).append(" }");

            return str.toString();
        }
    }

    /**
     * Set a scheduled reminder.
     * 
     * @param uri
     *            URI identifies the schedule entry.
     * @param trigger
     *            Target <code>ScheduleTrigger</code> object.
     * @param reminder
     *            Target <code>ScheduleReminder</code> object.
     * @param needWakeLock
     *            Whether hold wakelock.
     */
    void set(String uri, ScheduleTrigger trigger, ScheduleReminder reminder, boolean needWakeLock);

    /**
     * Set a scheduled reminder.
     * 
     * @param uri
     *            URI identifies the schedule entry.
     * @param trigger
     *            Target <code>ScheduleTrigger</code> object.
     * @param reminder
     *            Target <code>ScheduleReminder</code> object.
     */
    void set(String uri, ScheduleTrigger trigger, ScheduleReminder reminder);

    /**
     * Cancel a scheduled reminder.
     * 
     * @param uri
     *            URI identifies the schedule entry.
     */
    void remove(String uri);

    /**
     * Get information about the scheduled reminder.
     * 
     * @param uri
     *            URI identifies the schedule entry.
     * @return The information snapshot of the schedule entry, or
     *         <code>null</code>.
     */
    ScheduleEntry get(String uri);
}
