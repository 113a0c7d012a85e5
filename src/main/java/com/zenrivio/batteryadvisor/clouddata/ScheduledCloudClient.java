/*
 * Wraps a CloudClient with its CloudScheduleManager so the schedule can be switched on or off and
 * each scheduled run executes the client. start records the schedule listener and lock, registers
 * itself as the client's completion listener and executes it; onComplete then notifies the
 * schedule and releases the lock.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;

import com.zenrivio.schedule.ScheduleListener;
import com.zenrivio.sustention.SustentionLock;

public class ScheduledCloudClient implements CloudClient.CompletionListener, CloudLifecycle {

    protected boolean                   enabled = false;

    protected CloudScheduleManager      scheduleManager;

    protected CloudClient               loader;

    protected Context                   context;

    private ScheduleListener            schedule;

    private SustentionLock              lock;

    public ScheduledCloudClient(CloudScheduleManager scheduleManager,
            CloudClient loader) {
        this.scheduleManager = scheduleManager;
        this.loader = loader;
    }

    /**
     * Only a real change reaches the schedule manager, so repeated calls with the same value do
     * not restart or stop it again.
     */
    public void setEnabled(boolean enabled) {
        synchronized (this) {
            if (this.enabled != enabled) {
                scheduleManager.setRunning(enabled);
                this.enabled = enabled;
            }
        }
    }

    @Override
    public void start(ScheduleListener schedule, SustentionLock lock) {
        // These must be set before execute so that onComplete can find them once the client
        // finishes.
        this.schedule = schedule;
        this.lock = lock;
        synchronized (this){
            loader.setListener(this);
            loader.execute();
        }
    }

    @Override
    public void onComplete() {
        if (schedule != null) {
            schedule.onFired();
        }
        if (lock != null) {
            lock.releaseLock(context);
        }
    }

    /**
     * Executes the client without taking the lock, but whatever listener start registered last
     * stays in place and still receives onComplete.
     */
    public void refresh() {
        loader.execute();
    }
}
