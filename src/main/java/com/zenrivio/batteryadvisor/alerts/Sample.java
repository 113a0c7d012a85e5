package com.zenrivio.batteryadvisor.alerts;

/**
 * Plain holder of one recorded value with its count and time; fields are package-visible.
 */
public class Sample {
    int id;
    int value;
    int count;
    long timestamp;

    public Sample(int id, int value, int count, long timestamp) {
        this.id = id;
        this.value = value;
        this.count = count;
        this.timestamp = timestamp;
    }

    int getId() {
        return this.id;
    }

    int getValue() {
        return this.value;
    }

    long getTimestamp() {
        return this.timestamp;
    }
}
