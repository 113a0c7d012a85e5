/*
 * Callback to receive notice that the active network changed.
 */
package com.zenrivio.network;

public interface NetworkChangeListener {
    public void onNetworkChanged();
}
