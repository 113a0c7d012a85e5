/*
 * Contract for monitors that can be started, stopped and reset.
 */
package com.zenrivio.batteryadvisor.alerts;

public interface ChangeMonitor {

    public void start();

    public void stop();

    public void reset();

}
