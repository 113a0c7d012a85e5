/*
 * Keeps one process-wide int, replaced on each setState call.
 */
package com.zenrivio.batteryadvisor.utils;

public class StateHolder {
    private static int state;

    public static void setState(int changeState) {
        state = changeState;
    }
}
