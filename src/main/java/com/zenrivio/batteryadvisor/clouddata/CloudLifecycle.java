/*
 * Contract for starting a cloud task with a schedule listener and lock.
 */
package com.zenrivio.batteryadvisor.clouddata;

import com.zenrivio.schedule.ScheduleListener;
import com.zenrivio.sustention.SustentionLock;

public interface CloudLifecycle {
    public void start(ScheduleListener scheduler, SustentionLock lock);
}
