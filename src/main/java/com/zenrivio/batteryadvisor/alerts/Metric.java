package com.zenrivio.batteryadvisor.alerts;

public class Metric {
    int id;
    long timestamp;
    int value;

    public Metric(int id, long timestamp, int value) {
        this.id = id;
        this.timestamp = timestamp;
        this.value = value;
    }

    long getTimestamp() {
        return this.timestamp;
    }

    int getValue() {
        return this.value;
    }
}
