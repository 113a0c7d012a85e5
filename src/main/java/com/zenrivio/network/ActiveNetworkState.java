package com.zenrivio.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenrivio.debug.LeakTracer;

/**
 * This class gives non-UI components a quick way to retrieve
 * network information. 
 */
public final class ActiveNetworkState implements NetworkChangeListener {
	
    /**
     * The NetworkManager object we're using to get network
     * information.
     */
	private final NetworkManager manager;
	
    /**
     * The NetworkInfo object for the active network. 
     */
	private NetworkInfo info;
	
	/**
	 * Boolean value indicating if we need to update the active
	 * network data.
	 */
	private boolean stale = true;
	
	/**
	 * The object we use for a lock.
	 */
	private final Object lock = new Object();
	
	/**
	 * Registers itself with the manager at construction; unregister must be called, or the manager
	 * keeps this object reachable.
	 */
	public ActiveNetworkState(Context context) {
		manager = new NetworkManagerDelegate(context);
		manager.registerObserver(this);
		LeakTracer.track(this, "ActiveNetwork");
	}
	
	public void unregister() {
		manager.unregisterObserver(this);
	}
	
	/**
	 * Returns true if there's a connected active network.  
	 * 
	 * @return Returns true if there's a connected active network.
	 */
	public boolean isConnected() {
		synchronized(lock) {
			refresh();
			// A null info means there is no active network, so every query reports false.
			return null != info ? info.isConnected() : false;
		}
	}
	
	/**
	 * Returns true if the active network is Wi-Fi Land network. 
	 * @return Returns true if the active network is Wi-Fi Land network. 
	 */
	public boolean isWifi() {
		synchronized(lock) {
			refresh();
			boolean isWifi = null != info && 
				ConnectivityManager.TYPE_WIFI == info.getType();
			return isWifi;
		}
	}
	
	/**
	 * Returns true if the active network is roaming network. 
	 * @return Returns true if the active network is roaming network.
	 */
	public boolean isRoaming() {
		synchronized(lock) {
			refresh();
			return null != info ? info.isRoaming() : false;
		}
	}
	
	@Override
	public void onNetworkChanged() {
		synchronized(lock) {
			// Only marks the data stale; the next query fetches fresh information.
			stale = true;
		}
	}
	
	/**
	 * Must be called with lock held; fetches at most once per change notification.
	 */
	private void refresh() {
		if (stale) {
			info = manager.getActiveNetworkInfo();
			stale = false;
		}
	}
}
