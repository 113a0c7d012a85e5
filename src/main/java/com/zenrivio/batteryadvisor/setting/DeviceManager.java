/*
 * Process-wide registry mapping short names to setting controls. It is created lazily on the first
 * getInstance call and filled once with the nine built-in toggles, built from the application
 * context. Lookups and additions lock on the map, so register and findToggle can run from any
 * thread.
 */
package com.zenrivio.batteryadvisor.setting;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class DeviceManager {
	private Map<String, SettingControl> toggles;
	private static volatile DeviceManager instance = null;
	
	private DeviceManager(Context context) {
		toggles = new HashMap<String, SettingControl>();
		registerAll(context.getApplicationContext());
	}
	
	public static DeviceManager getInstance(Context context) {
		// Double-checked locking: the volatile field makes the fully built instance visible to
		// other threads, and later calls ignore their context argument.
		if(instance == null) {
			synchronized (DeviceManager.class) {
				if(instance == null) {
					instance = new DeviceManager(context);
				}
			}
			
		}
		return instance;
	}

	public void register(SettingControl setting) {
    	// Nulls and empty names are dropped, and a repeated name replaces the earlier control.
    	if(setting == null || TextUtils.isEmpty(setting.getName())) {
    		return;
    	}
    	
    	synchronized (toggles) {
    		toggles.put(setting.getName(), setting);
		}
    }
    
    public SettingControl findToggle(String name) {
    	if(TextUtils.isEmpty(name)) {
    		return null;
    	}
    	
    	synchronized (toggles) {
    		return toggles.get(name);
		}
    }

    private void registerAll(Context context) {
    	// Load the toggles
    	register(new WifiToggle(context, "wifi"));
    	register(new BluetoothSetting(context, "bt"));
    	register(new DataToggle(context, "data"));
    	register(new BrightnessSetting(context, "brightness"));
    	register(new TimeoutToggle(context, "timeout"));
    	register(new AutoSyncSetting(context, "sync"));
    	register(new VibrateToggle(context, "vibrate"));
    	register(new SmartDataToggle(context, "smartdata"));
    	register(new GrayscaleToggle(context, "grayscale"));
    }
}
