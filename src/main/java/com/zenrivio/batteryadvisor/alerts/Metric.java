package com.zenrivio.batteryadvisor.alerts;

/**
 * The storage row of the ongoing notification: the used percentage, the available bytes and the
 * status color (3 is the alert color).
 */
public class Metric {
    int percent;
    long size;
    int color;

    public Metric(int percent, long size, int color) {
        this.percent = percent;
        this.size = size;
        this.color = color;
    }

    long getSize() {
        return this.size;
    }

    int getColor() {
        return this.color;
    }
}
