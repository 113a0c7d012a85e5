/*
 * Monitor whose start, stop and reset all do nothing.
 */
package com.zenrivio.batteryadvisor.alerts;

public class NoOpMonitor implements ChangeMonitor {

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void reset() {
    }
}
