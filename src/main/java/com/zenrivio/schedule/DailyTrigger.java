package com.zenrivio.schedule;

/**
 * <code>DailyTrigger</code> is a class derived from
 * <code>TimedTrigger</code>. It means to trigger at specified hour, minute,
 * second every day.
 */
public final class DailyTrigger extends TimedTrigger {
    private static final long serialVersionUID = 7092547547406929400L;
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;

    /**
     * Constructs an instance of <code>DailyTrigger</code>, with specified
     * parameters.
     * 
     * @param intervalDays
     *            Trigger interval, in days.
     * @param triggerTiming
     *            Trigger timing, in milliseconds, since the midnight. That is,
     *            the milliseconds of the passing hour, minute, second.
     */
    public DailyTrigger(int intervalDays, long triggerTiming) {
        // The timing is reduced modulo one day, so 25:00 (90,000,000 ms) becomes 01:00 (3,600,000
        // ms).
        super(intervalDays * MILLIS_PER_DAY, triggerTiming % MILLIS_PER_DAY);

    }

    @Override
    protected long getIntervalMillis() {
        // Alignment always uses a single day, whatever the interval in days passed to the
        // constructor.
        return MILLIS_PER_DAY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof DailyTrigger)) {
            return false;
        }

        DailyTrigger other = (DailyTrigger) o;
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
        return (new StringBuilder(128)).append("DailyTrigger { ")
                .append("IntervalDays = ").append(mInterval / MILLIS_PER_DAY)
                .append(", TriggerTiming = ").append(getHour()).append(':')
                .append(getMinute()).append(':').append(getSecond())
                .append(" }").toString();
    }
}
