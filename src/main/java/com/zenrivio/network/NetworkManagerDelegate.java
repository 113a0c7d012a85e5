/*
 * Forwards each NetworkManager call to the implementation registered under "mfe.network", which is
 * looked up once through FrameworkManager at construction. When none is found, a warning is logged
 * then and on every call. getActiveNetworkInfo returns null, and registering or unregistering
 * observers does nothing.
 */
package com.zenrivio.network;

import android.content.Context;
import android.net.NetworkInfo;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.FrameworkManager;

/**
 * Forwards calls to the registered network manager implementation.
 */
public final class NetworkManagerDelegate implements NetworkManager {
    private final NetworkManager delegate;

    public NetworkManagerDelegate(Context context) {
        FrameworkManager manager = FrameworkManager.getInstance(context);
        // Resolved once, so an implementation registered after this delegate is built is not
        // picked up.
        this.delegate = (NetworkManager)manager.findDelegate("mfe.network");

        if(this.delegate == null) {
            DebugLog.warn("NetworkManagerDelegate", "Implementation not found.");
        }
    }

    @Override
    public NetworkInfo getActiveNetworkInfo(){
        NetworkInfo info = null;

        if(this.delegate != null) {
        	info = this.delegate.getActiveNetworkInfo();
        } else {
            DebugLog.warn("NetworkManagerDelegate", "getActiveNetworkInfo() returing null.");
        }

        return info;
    }
    
    @Override
    public void registerObserver(NetworkChangeListener observer) {
        if(this.delegate != null) {
            this.delegate.registerObserver(observer);
        } else {
            DebugLog.warn("NetworkManagerDelegate", "registerNetworkChangedObserver() do nothing.");
        }
    }

    @Override
    public void unregisterObserver(NetworkChangeListener observer) {
        if(this.delegate != null) {
            this.delegate.unregisterObserver(observer);
        } else {
            DebugLog.warn("NetworkManagerDelegate", "unregisterNetworkChangedObserver() do nothing.");
        }
    }
}
