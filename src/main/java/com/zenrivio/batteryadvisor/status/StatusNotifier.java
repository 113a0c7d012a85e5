/*
 * Keeps one shared list of StatusListeners and passes an int type to each of them when
 * updateStatus is called. DeviceStatusManager calls it with 5 after each full refresh. Null
 * listeners and duplicates are ignored.
 */
package com.zenrivio.batteryadvisor.status;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatusNotifier {
	private List<StatusListener> listeners = Collections.synchronizedList(new ArrayList<StatusListener>());
	private static StatusNotifier instance;
	private Context context;
	private StatusNotifier(Context context) {
		this.context = context;
	}
	/**
	 * Creates the instance on the first call. The context passed on later calls is ignored.
	 */
	public static synchronized StatusNotifier getInstance(Context context) {

		if (instance == null) {
			instance = new StatusNotifier(context);
		}

		return instance;
	}

	public void addListener(StatusListener listener) {
		if (listeners != null && listener != null) {
			synchronized (listeners) {
				if (!listeners.contains(listener)) {
					listeners.add(listener);
				}
			}
		}
	}

	public void removeListener(StatusListener listener) {
		if (listeners != null && listener != null) {
			synchronized (listeners) {
				listeners.remove(listener);
			}
		}
	}

	/**
	 * Listeners run on the calling thread, which for DeviceStatusManager is its background refresh
	 * thread.
	 */
	public void updateStatus(int type) {
		notifyListeners(type);
	}
	private void notifyListeners(int type) {
		// Loops over a copy taken under the list lock, so listeners may change during a notify.
		List<StatusListener> snapshot;
		synchronized (listeners) {
			snapshot = new ArrayList<StatusListener>(listeners);
		}
		for (StatusListener listener : snapshot) {
			listener.onStatusChanged(type);
		}
	}
	public interface StatusListener {
		public void onStatusChanged(int type);
	}

}
