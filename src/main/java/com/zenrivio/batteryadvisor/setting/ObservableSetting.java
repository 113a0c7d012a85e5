/*
 * Base for settings that keep a UniqueItemList of ToggleListener objects, ignore null listeners,
 * and call onStateChanged on each listener when a subclass reports a change.
 */
package com.zenrivio.batteryadvisor.setting;

import com.zenrivio.concurrent.ItemCollection;
import com.zenrivio.concurrent.UniqueItemList;

public abstract class ObservableSetting implements SettingControl {

	protected ItemCollection<ToggleListener> listeners = new UniqueItemList<ToggleListener>();
	private String name; 

	public ObservableSetting(String name) {
		this.name = name;
	}

	/**
	 * Applies the requested state only when canSetState allows it, returning setState's result, or
	 * null otherwise.
	 */
	public synchronized Object applyState(Object curState) throws Exception {
		Object result = null;
		if (canSetState(curState)) {
			result = setState(curState);
		}
		return result;
	}

	public void addListener(ToggleListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeListener(ToggleListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	protected void notifyListeners() {
		if (listeners.size() > 0) {
			for (ToggleListener listener : listeners.snapshot()) {
				listener.onStateChanged(this);
			}
		}
	}
	
	public String getName() {
		return name;
	}
}
