package com.elmetor.accessibility.vesioncontrol.controller;

/**
 * Controls a running service and manages its registered callbacks.
 */
public interface ServiceController {

    /**
     * Adding a callback registers it for the notifications listed in ServiceCallback.
     */
    void addCallback(ServiceCallback callback);

    void removeCallback(ServiceCallback callback);

    boolean isRunning();

    void stop();

}
