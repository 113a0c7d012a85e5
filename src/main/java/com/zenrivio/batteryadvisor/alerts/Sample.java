package com.zenrivio.batteryadvisor.alerts;

/**
 * The battery row of the ongoing notification: the charging state (2 is charging), the status
 * color (3 is the alert color), the level and the remaining time in ms.
 */
public class Sample {
    int status;
    int color;
    int level;
    long remainingTime;

    public Sample(int status, int color, int level, long remainingTime) {
        this.status = status;
        this.color = color;
        this.level = level;
        this.remainingTime = remainingTime;
    }

    int getStatus() {
        return this.status;
    }

    int getColor() {
        return this.color;
    }

    long getRemainingTime() {
        return this.remainingTime;
    }
}
