/*
 * Callback receiving the setting control whose state changed.
 */
package com.zenrivio.batteryadvisor.setting;

public abstract interface ToggleListener {
	public abstract void onStateChanged(SettingControl controller);
}
