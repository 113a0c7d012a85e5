package com.zenrivio.schedule;

import android.content.Context;

import java.io.Serializable;

/**
 * <code>ScheduleReminder</code> is the interface to be registered to the
 * <code>ScheduleManager</code>.
 * <code>ScheduleManager</code> calls the <code>fire</code> method when it is
 * time to fire.
 * 
 * @see ScheduleTrigger
 */
public interface ScheduleReminder extends Serializable {
    /**
     * Called when schedule fired.
     * 
     * @param context
     *            Context of the <code>ScheduleManager</code>.
     * @param fireCount
     *            Number of times for the schedule entry to be fired.
     */
    void fire(Context context, int fireCount, ScheduleListener listener);
}
