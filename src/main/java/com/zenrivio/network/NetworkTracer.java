package com.zenrivio.network;

import android.util.Log;

import com.zenrivio.android.b.Log2;

public final class NetworkTracer {

    public static boolean isTracingEnabled(){
        return Log2.isLoggable("NetworkUsageTracer", Log.INFO);
    }

}
