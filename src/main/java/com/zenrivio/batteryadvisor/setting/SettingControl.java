/*
 * Contract for a device setting that can report support and its current state, test whether a
 * target state may be applied, set it, and notify ToggleListener objects of changes.
 */
package com.zenrivio.batteryadvisor.setting;

import android.provider.Settings;

import java.io.IOException;

public interface SettingControl {
	
	public Object applyState(Object curState) throws Exception;
	
	public boolean canSetState(Object toState) throws Exception;
	
	public void addListener(ToggleListener listener);
	
	public void removeListener(ToggleListener listener);
	
	public boolean isSupported();
	
	public Object getCurrentState() throws Settings.SettingNotFoundException, IOException, IllegalAccessException, NoSuchFieldException;
	
	public Object setState(Object toState) throws Exception;
	
	public String getName();
}
