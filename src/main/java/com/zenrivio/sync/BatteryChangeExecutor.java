/*
 * Reads battery data stored by BatteryDbUtils for the upload report. It offers one check of
 * whether enough snapshots are stored and one read of running apps and snapshots into a JSON
 * object. The threshold starts at 0 and takes its real value only through setThreshold.
 */
package com.zenrivio.sync;

import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.diagnostic.BatteryDbUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryChangeExecutor {
	private Context context;
	/**
	 * Defaults to 0, which any non-negative snapshot count reaches.
	 */
	private int threshold;

	public BatteryChangeExecutor(Context context) {
		this.context = context;
	}

	public boolean isThresholdReached() {
		BatteryDbUtils db;
		boolean bValue = false;
		try {
			db = new BatteryDbUtils(context);
			// With a threshold of 5, four stored snapshots give false and five give true; a
			// failure opening the database also gives false.
			if (db.countSnapshots() >= threshold) {
				bValue = true;
			}
		} catch (Exception e) {
			if (DebugLog.isLoggable("BatteryChangeExecutor", Log.DEBUG)) {
				DebugLog.debugThrowable("BatteryChangeExecutor", "", e);
			}
		}
		return bValue;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	/**
	 * 读取数据库里的运行应用列表和电池快照
	 * 
	 * @return { "app" : [ ... ], "bss" : [ ... ] }
	 */
	public JSONObject collectBatteryData() {
		if (context == null) {
			return null;
		}

		JSONObject rootNode = null;
		BatteryDbUtils batteryDbUtils = null;

		try {
			batteryDbUtils = new BatteryDbUtils(context);
		} catch (Exception e) {
		}

		// If the database can't be opened the result is null. If a put fails, the object is
		// returned with whatever keys were already added.
		if (batteryDbUtils != null) {
			rootNode = new JSONObject();
			try {
				rootNode.put("app", batteryDbUtils.getRunningApps());
				rootNode.put("bss", batteryDbUtils.getSnapshots());				
			} catch (JSONException e) {
				if(DebugLog.isLoggable("BatteryChangeExecutor", Log.DEBUG)){
					DebugLog.debugThrowable("BatteryChangeExecutor", "", e);	
				}
			}
		}
		return rootNode;
	}

}
