/*
 * Supplies a schedule trigger that never fires again, since its next trigger time is
 * Long.MAX_VALUE, which ScheduleEntry.toString prints as [STOPPED].
 */
package com.zenrivio.schedule;

import android.content.Context;

/**
 * <code>PausedTrigger</code> is a <code>ScheduleTrigger</code> that never
 * triggers again.
 */
public final class PausedTrigger implements ScheduleTrigger {
    private static final long serialVersionUID = 9058553217659294547L;

    @Override
    public long nextTriggerTime(Context context, long startTime, long previousFireTime) {
        // Both times are ignored, so the result is the same whatever the history.
        return Long.MAX_VALUE;
    }

    @Override
    public boolean equals(Object o) {
        // Any two PausedTrigger objects are equal, so hashCode returns the class hash to stay
        // consistent with this.
        return (this == o || (o != null && (o instanceof PausedTrigger)));
    }

    @Override
    public int hashCode() {
        return PausedTrigger.class.hashCode();
    }

    @Override
    public String toString() {
        return "PausedTrigger {}";
    }
}
