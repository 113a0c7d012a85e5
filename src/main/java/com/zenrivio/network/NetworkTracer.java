/*
 * Reports whether network tracing is on: the "NetworkUsageTracer" tag must be loggable at INFO.
 */
package com.zenrivio.network;

import android.util.Log;

import com.zenrivio.android.b.LogFacade;

public final class NetworkTracer {

    public static boolean isTracingEnabled(){
        return LogFacade.isLoggable("NetworkUsageTracer", Log.INFO);
    }

}
