/*
 * Holds the per-setting time adjustments in milliseconds, both in a synchronized map and in a
 * private preferences file. It reloads them on construction and writes each change through at
 * once. The total is the sum over all settings, and clearing empties both copies.
 */
package com.zenrivio.remaintimelib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SensorAdjustmentStore {
	
	//sensor adjustment. keys,sensor name; values: adjustment.
	private Map<String, Long> adjustments = 
		Collections.synchronizedMap(new HashMap<String, Long>());

	private Context context;
	
	public SensorAdjustmentStore(Context context) {

		this.context = context;
		
		loadAdjustments();
	}
	
	/**
	 * Only Long entries are kept; other value types in the file are ignored.
	 */
	private void loadAdjustments() {
		
		SharedPreferences sp = context.getSharedPreferences("sensoradjustment_pref", Context.MODE_PRIVATE);
		
		Map<String,?> all = sp.getAll();
		
		for (String key: all.keySet()) {
			Object value = all.get(key);
				if (value instanceof Long)  {
					adjustments.put(key, (Long)value);
				}
		}

	}

	/**
	 * Overwrites any earlier value for the same name; commit writes synchronously before
	 * returning.
	 */
	public void saveAdjustment(String name, Long adjustment) {
		
		if (adjustments != null) {
			adjustments.put(name, adjustment);
			 //write
			SharedPreferences sp = context.getSharedPreferences("sensoradjustment_pref", Context.MODE_PRIVATE );
	    	SharedPreferences.Editor edit = sp.edit();
	    	edit.putLong(name, adjustment);
			edit.commit();
		}
	}

	/**
	 * Clears the whole preferences file, not just known keys.
	 */
	public void clearAdjustments() {
		adjustments.clear();
		
		SharedPreferences sp = context.getSharedPreferences("sensoradjustment_pref", Context.MODE_PRIVATE );
    	SharedPreferences.Editor edit = sp.edit();
    	edit.clear();
		edit.commit();
		
	}

	public long getTotalAdjustment() {
		long total = 0;
		
		//sync in case of concurrent modification
		synchronized (adjustments) {
			for (Map.Entry<String, Long> entry : adjustments.entrySet()) {   
				total += entry.getValue();
			}

		}
		
		return total;
	}
}
