package com.zenrivio.schedule;

import android.content.Context;

import java.util.TimeZone;

/**
 * <code>TimedTrigger</code> is an abstract class derived from
 * <code>IntervalTrigger</code>. It means to trigger at specific time. Such
 * triggers normally have an absolute timing.
 */
public abstract class TimedTrigger extends IntervalTrigger {
    private static final long serialVersionUID = 1814226476467486149L;

    /**
     * <code>mTriggerTiming</code> is the time, in milliseconds, to trigger.
     * For <code>DailyTrigger</code>, it records passed hour, minute, second in
     * milliseconds. For <code>WeeklyTrigger</code>, it contains passed days,
     * hours, minutes and seconds.
     */
    protected final long mTriggerTiming;

    /**
     * Constructs an instance of <code>TimedTrigger</code>, with specified
     * parameters.
     * 
     * @param interval
     *            Trigger interval, in milliseconds.
     * @param triggerTiming
     *            Trigger timing, in milliseconds.
     */
    public TimedTrigger(long interval, long triggerTiming) {
        super(interval);
        mTriggerTiming = triggerTiming;
    }

    /**
     * Return the hour of today, when first triggered since midnight.
     * 
     * @return The hour of day. For 20:30 returns 20.
     */
    public int getHour() {
        // Only the part within one day counts, so a weekly timing that includes whole days still
        // gives the hour of day.
        return (int) (mTriggerTiming % (24 * 60 * 60 * 1000) / (60 * 60 * 1000));
    }

    /**
     * Return the minute of hour, when first triggered.
     * 
     * @return The minute of hour. For 21:42 returns 42.
     */
    public int getMinute() {
        return (int) (mTriggerTiming % (60 * 60 * 1000) / (60 * 1000));
    }

    /**
     * Return the second of minute, when first triggered.
     */
    public int getSecond() {
        return (int) (mTriggerTiming % (60 * 1000) / (1000));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long nextTriggerTime(Context context, long startTime, long previousFireTime) {
        // The previous fire time is first snapped to the local trigger timing, then the interval
        // rewind and advance runs on it.
        return super.nextTriggerTime(context, startTime,
                alignTrigger(startTime, previousFireTime));
    }

    /**
     * Returns the actual point of trigger with the alignment by the trigger
     * interval and the trigger timing.
     * 
     * @param startTime
     *            Start time of the trigger, in milliseconds.
     * @param currentTime
     *            Current time, in milliseconds.
     * @return Aligned trigger point, in milliseconds.
     */
    protected long alignTrigger(long startTime, long currentTime) {
        // mTriggerTiming is in local time, so the zone offset at startTime is subtracted to get
        // UTC millis.
        long timeZone = TimeZone.getDefault().getOffset(startTime);
        long addTime = mTriggerTiming;
        addTime -= timeZone;

        long interval = getIntervalMillis();
        long next = 0;

        // Rounds down to the last aligned point at or before currentTime, using floor division for
        // both signs.
        if (currentTime >= addTime) {
            next = addTime + interval * ((currentTime - addTime) / interval);
        } else {
            // Java division truncates toward zero, so subtracting interval - 1 makes this a floor
            // for negative differences.
            next = addTime + interval * ((currentTime - addTime - interval + 1) / interval);
        }
        return next;
    }

    /**
     * Corresponding interval, in milliseconds, for derived class.
     * 
     * @return Interval in milliseconds.
     */
    protected abstract long getIntervalMillis();
}
