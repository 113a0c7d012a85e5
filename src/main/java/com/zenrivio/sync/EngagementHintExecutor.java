/*
 * Reads engagement hint events from BatteryDbUtils for the upload report, and reports itself as
 * enabled.
 */
package com.zenrivio.sync;

import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.diagnostic.BatteryDbUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EngagementHintExecutor {
	private Context context;

	public EngagementHintExecutor(Context context) {
		this.context = context;
	}
	
	public boolean isEnabled(){
		// Unconditional, so the engagement check in DataCollectionManager.buildReportJson never
		// excludes a report.
		return true;
	}
	
	/**
	 * 读取数据库里的使用情况分析数据
	 * 
	 * @return { "evt" : [ ... ] }
	 */
	public JSONObject collectEngagementData(){
		BatteryDbUtils batteryDbUtils = null;
		
		try
		{
			batteryDbUtils = new BatteryDbUtils(context);
		}
		catch (Exception e)
		{
			// A null result, here or after a failed put, leaves the caller's evt field out of the
			// report.
			return null;
		}
		
		JSONObject rootNode = new JSONObject();;
		
		if(batteryDbUtils != null){
			try
			{
				rootNode.put("evt", batteryDbUtils.getEngagementHints());
			}
			catch (JSONException e)
			{
				rootNode = null;
				if(DebugLog.isLoggable("EngagementHintExecutor", Log.DEBUG)){
					DebugLog.debugThrowable("EngagementHintExecutor", "", e);
				}
			}
		}
		return rootNode;
	}
}
