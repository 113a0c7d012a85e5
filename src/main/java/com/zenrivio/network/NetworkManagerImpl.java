/*
 * Gives access to the active network's details through the system ConnectivityManager and fans
 * network-change events out to registered NetworkChangeListener objects. Listeners come in through
 * registerObserver or, during XML inflation, through addChild, and are kept in a UniqueItemList.
 * onInitialize creates and installs a GlobalProxy before the base initialization runs. The
 * package-private onNetworkChanged then calls every listener registered at that moment.
 */
package com.zenrivio.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;

import com.zenrivio.concurrent.ItemCollection;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.framework.StatefulDelegate;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater;

public class NetworkManagerImpl extends StatefulDelegate implements
		XmlInflater.InflateListener<Inflatable>, NetworkManager {

	private final ItemCollection<NetworkChangeListener> 
			listeners = new UniqueItemList<NetworkChangeListener>();
	private final Context context;

	private GlobalProxy watcher;
	
	public NetworkManagerImpl(Context context){
		// Keeping the application context rather than the caller's context stops this manager from
		// holding a short-lived Activity alive.
		this.context = context.getApplicationContext();
	}
	
	public NetworkManagerImpl(Context context, AttributeSet attributeSet){
		this(context);
	}
	
	@Override
	public NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager connectionManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectionManager.getActiveNetworkInfo();
	}
	
	@Override
	public void registerObserver(NetworkChangeListener observer) {
		listeners.add(observer);
	}
	
	@Override
	public void unregisterObserver(NetworkChangeListener observer) {
		listeners.remove(observer);
	}
	
	@Override
	public String getKey() {
        return "mfe.network";
	}
	
	@Override
	public void onInitialize() {
		// The watcher is created only here, so it stays null until the framework initializes this
		// delegate.
		watcher = new GlobalProxy(context);
		watcher.install();
		super.onInitialize();
	}
	
	void onNetworkChanged(Intent intent){

		// The Intent is not passed on, so listeners only learn that something changed and must
		// query the state again themselves.
		for(NetworkChangeListener listener : listeners.snapshot()){
			listener.onNetworkChanged();
		}
	}
	
	@Override
	public void addChild(Inflatable child) {
		// Inflated children that do not implement NetworkChangeListener are silently ignored.
		if(child instanceof NetworkChangeListener) {
			registerObserver((NetworkChangeListener)child);
		}
	}
	
	@Override
	public void onChildrenDone() {
	}
	
}
