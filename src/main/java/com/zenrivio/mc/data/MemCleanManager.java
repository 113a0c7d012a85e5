/*
 * Keeps one process-wide instance that records when memory was last cleaned and tells listeners
 * about it. saveLastCleanTime writes the timestamp into the config storage under "last_mem_clean",
 * then passes that same key to notifyListeners. notifyListeners copies the listener list under its
 * lock and calls each listener outside it.
 */
package com.zenrivio.mc.data;

import android.content.Context;

import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;

import java.util.ArrayList;

public final class MemCleanManager {
	private static volatile MemCleanManager instance = null;
	private Context appContext;
	private ArrayList<Listener> listeners;

	private MemCleanManager(Context context) {
		listeners = new ArrayList<Listener>();
		appContext = context.getApplicationContext();
	}

	/**
	 * Double-checked locking on the volatile field. The first caller's context builds the
	 * instance, and contexts passed in later calls are ignored.
	 */
	public static MemCleanManager getInstance(Context context) {
		if (null == instance) {
			synchronized (MemCleanManager.class) {
				if (null == instance) {
					instance = new MemCleanManager(context);
				}
			}
		}
		return instance;
	}

	public void saveLastCleanTime(long timeStamp) {
		StorageManagerDelegate sMgr = new StorageManagerDelegate(appContext);
		Storage confStore = (Storage) sMgr.getStorage(ConfigStorage.NAME);
		confStore.edit().putLong("last_mem_clean", timeStamp).commit();
		notifyListeners("last_mem_clean");
	}

	public void notifyListeners(String key) {
		ArrayList<Listener> notifyList;
		// The copy lets the shared list change while callbacks run. An empty list returns before
		// any copy is made.
		synchronized (listeners) {
			if (listeners.size() <= 0) {
				return;
			}
			notifyList = new ArrayList<Listener>(listeners);
		}
		for (Listener listener : notifyList) {
			listener.onCleaned(key);
		}
	}

	public interface Listener {
		public void onCleaned(String key);
	}
}
