package com.zenrivio.batteryadvisor.clouddata;

/**
 * One cloud task's schedule: interval 0 is daily and 1 weekly, started at startHour plus a random
 * delay of up to randomRange hours, and whether the task runs at all.
 */
public class ScheduleConfig {

    public int interval;
    public int startHour;
    public int randomRange;
    public boolean enabled;

    public ScheduleConfig(int interval, int startHour, int randomRange, boolean enabled) {
        this.interval = interval;
        this.startHour = startHour;
        this.randomRange = randomRange;
        this.enabled = enabled;
    }
}
