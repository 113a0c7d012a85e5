/*
 * Callback passed to ScheduleReminder.fire to report a firing, with or without a time.
 */
package com.zenrivio.schedule;

public interface ScheduleListener {
    void onFired();

    void onFiredAt(long time);
}
