/*
 * Keeps one shared list of StorageChangeListeners and calls onChanged on each of them when
 * notifyChanged runs. StoragePermissionEntry calls it when storage permission is refused, when a
 * request is skipped because of the never-ask flag, and when a request completes with a host
 * present.
 */
package com.zenrivio.batteryadvisor.status;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StorageChangeNotifier {
	private List<StorageChangeListener> listeners = Collections.synchronizedList(new ArrayList<StorageChangeListener>());
	private static StorageChangeNotifier instance;
	private Context context;
	private StorageChangeNotifier(Context context) {
		this.context = context;
	}
	/**
	 * Creates the instance on the first call. The context passed on later calls is ignored.
	 */
	public static synchronized StorageChangeNotifier getInstance(Context context) {

		if (instance == null) {
			instance = new StorageChangeNotifier(context);
		}

		return instance;
	}

	/**
	 * Null is ignored, and a listener added twice is still called only once per notify.
	 */
	public void addListener(StorageChangeListener listener) {
		if (listeners != null && listener != null) {
			synchronized (listeners) {
				if (!listeners.contains(listener)) {
					listeners.add(listener);
				}
			}
		}
	}

	public void removeListener(StorageChangeListener listener) {
		if (listeners != null && listener != null) {
			synchronized (listeners) {
				listeners.remove(listener);
			}
		}
	}

	private void notifyListeners() {
		// Iterates a copy taken while holding the list's lock, so listeners may be added or
		// removed during a notify.
		List<StorageChangeListener> snapshot;
		synchronized (listeners) {
			snapshot = new ArrayList<StorageChangeListener>(listeners);
		}
		for (StorageChangeListener listener : snapshot) {
			listener.onChanged();
		}
	}

	/**
	 * Listeners run one after another on the calling thread before this returns.
	 */
	public void notifyChanged() {
		notifyListeners();
	}

	public interface StorageChangeListener {
		public void onChanged();
	}

}
