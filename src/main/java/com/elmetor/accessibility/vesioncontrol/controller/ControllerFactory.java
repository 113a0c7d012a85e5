package com.elmetor.accessibility.vesioncontrol.controller;

import android.content.Context;

/**
 * Creates the service controller for a given context.
 */
public interface ControllerFactory {

    /**
     * Each call may return a new controller bound to the supplied context.
     */
    ServiceController createController(Context context);

}
