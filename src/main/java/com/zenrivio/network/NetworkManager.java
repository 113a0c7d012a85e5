package com.zenrivio.network;

import android.net.NetworkInfo;

/**
 * Getting informations about Network active status
 */
public interface NetworkManager {
    /**
     * Check whether network is active.
     *
     * @return will return NetworkInfo when active. Otherwise null will be return.
     */
    public NetworkInfo getActiveNetworkInfo();

    /**
     * Register for network active notification changes.
     *
     * @param observer implementation of <code>NetworkChangeListener</code> will get notified when
     *                 network active state is changed.
     */
    public void registerObserver(NetworkChangeListener observer);

    /**
     * Unregister for network active notification changes.
     *
     * @param observer implementation of <code>NetworkChangeListener</code> will not get notified
     *                 when network active state is changed after unregister.
     */
    public void unregisterObserver(NetworkChangeListener observer);
}
