package com.zenrivio.batteryadvisor.alerts;

/**
 * The data row of the ongoing notification: the status color (3 is the alert color), the used
 * percentage of the limit and the bytes used this cycle.
 */
public class Reading {
    int color;
    int percent;
    long used;

    public Reading(int color, int percent, long used) {
        this.color = color;
        this.percent = percent;
        this.used = used;
    }

    int getColor() {
        return this.color;
    }

    long getUsed() {
        return this.used;
    }
}
