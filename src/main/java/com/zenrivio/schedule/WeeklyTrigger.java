package com.zenrivio.schedule;

import java.util.Calendar;

/**
 * <code>WeeklyTrigger</code> is a class derived from
 * <code>TimedTrigger</code>. It means to trigger at specified day, hour,
 * minute, second every week.
 */
public final class WeeklyTrigger extends TimedTrigger {
    private static final long serialVersionUID = 429830775328246142L;
    private static final long MILLIS_PER_WEEK = 7 * 24 * 60 * 60 * 1000L;
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;

    /**
     * Constructs an instance of <code>WeeklyTrigger</code>, with specified
     * parameters.
     * 
     * @param intervalWeeks
     *            Trigger interval, in weeks.
     * @param dayOfWeek
     *            Start day of week, 1 ~ 7 for Sunday to Saturday.
     * @param triggerTiming
     *            Trigger timing, in milliseconds, since the midnight.
     *            I.e. hour, minute, second of the day.
     */
    public WeeklyTrigger(int intervalWeeks, int dayOfWeek, long triggerTiming) {
        // The day is stored relative to Thursday, because the epoch day 0 (1970-01-01) was a
        // Thursday. Thursday becomes 0 and Sunday becomes 4.
        super(intervalWeeks * MILLIS_PER_WEEK, (dayOfWeek - Calendar.THURSDAY + 7) % 7
                * MILLIS_PER_DAY + triggerTiming % MILLIS_PER_DAY);
    }

    /**
     * Return day of the week.
     * 
     * @return Day of week, the valid value is from 1 (Sunday) to 7 (Saturday).
     */
    public int getDayOfWeek() {
        // Reverses the constructor: stored day 0 gives (0 + 4) % 7 + 1 = 5, which is Thursday.
        return ((int) ((mTriggerTiming / MILLIS_PER_DAY + 4) % 7) + 1);
    }

    @Override
    protected long getIntervalMillis() {
        // Alignment uses one week, whatever the interval in weeks passed to the constructor.
        return MILLIS_PER_WEEK;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof WeeklyTrigger)) {
            return false;
        }

        WeeklyTrigger other = (WeeklyTrigger) o;
        // Equal interval and timing mean equal triggers, which keeps this consistent with
        // hashCode.
        return other.mInterval == mInterval && other.mTriggerTiming == mTriggerTiming;
    }

    @Override
    public int hashCode() {
        return (int) ((31 * mInterval) + mTriggerTiming);
    }

    @Override
    public String toString() {
        return (new StringBuilder(128)).append("WeeklyTrigger { ")
                .append("IntervalWeeks = ").append(mInterval / MILLIS_PER_WEEK)
                .append(", TriggerTiming = ").append(getDayOfWeek()).append(' ')
                .append(getHour()).append(':').append(getMinute()).append(':')
                .append(getSecond()).append(" }").toString();
    }
}
