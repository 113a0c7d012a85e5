package com.zenrivio.schedule;

import android.content.Context;

import java.io.Serializable;

/**
 * <code>ScheduleTrigger</code> is the interface to be registered to the
 * <code>ScheduleManager</code>, e.g. use
 * <code>ScheduleManager.set</code> method.
 * The <code>nextTriggerTime</code> method calculates the start time of the
 * next trigger.
 */
public interface ScheduleTrigger extends Serializable {
    /**
     * Return the start time of the next trigger.
     * 
     * @param context
     *            Context of the <code>ScheduleManager</code>.
     * @param currentTime
     *            Current time.
     * @param previousFireTime
     *            The time of the last triggered.
     * @return Return start time of the next trigger.
     */
    long nextTriggerTime(Context context, long currentTime, long previousFireTime);
}
