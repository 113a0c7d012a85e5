package com.zenrivio.batteryadvisor.alerts;

/**
 * Plain holder of one score with its id and time.
 */
public class Reading {
    int id;
    int score;
    long timestamp;

    public Reading(int id, int score, long timestamp) {
        this.id = id;
        this.score = score;
        this.timestamp = timestamp;
    }

    int getId() {
        return this.id;
    }

    long getTimestamp() {
        return this.timestamp;
    }
}
