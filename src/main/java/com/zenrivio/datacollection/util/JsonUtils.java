package com.zenrivio.datacollection.util;

import android.util.Log;

import com.zenrivio.datacollection.appinfo.AppInfo;
import com.zenrivio.datacollection.device.DeviceInfo;
import com.zenrivio.datacollection.filedata.FileInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{
	/**
	 * Only path, size, hash, type and mime go out. Name, creation and the property fields are left
	 * out.
	 */
	public static String toFileListJson(List<FileInfo> files)
	{
		JSONObject json = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try
		{
			for (FileInfo file : files)
			{
				JSONObject jsonFile = new JSONObject();
				jsonFile.put("path", file.getPath());
				jsonFile.put("size", file.getSize());
				jsonFile.put("hash", file.getHash());
				jsonFile.put("type", file.getType());
				jsonFile.put("mime", file.getMime());
				jsonArray.put(jsonFile);
			}
			json.put("paths", jsonArray);
		}
		catch (JSONException e)
		{
			Log.e("JSONUtils", e.getMessage());
		}
		// Removes the "\/" escaping that org.json applies to slashes, so paths read as plain text.
		return json.toString().replace("\\/", "/");
	}

	/**
	 * Wraps model and SDK version under a single "deviceInfo" key.
	 */
	public static String toDeviceInfoJson(DeviceInfo deviceInfo)
	{
		JSONObject json = new JSONObject();
		JSONObject jsonObj = new JSONObject();
		try
		{
			jsonObj.put("model", deviceInfo.getModel());
			jsonObj.put("version", deviceInfo.getVersion());
			json.put("deviceInfo", jsonObj);
		}
		catch (JSONException e)
		{
			Log.e("JSONUtils", e.getMessage());
		}
		return json.toString();
	}

	public static String toAppListJson(List<AppInfo> appsInfo)
	{
		JSONObject json = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try
		{
			for (AppInfo appInfo : appsInfo)
			{
				JSONObject jsonApp = new JSONObject();
				jsonApp.put("package", appInfo.getPackageName());
				// The getters are crossed on purpose: AppInfoCollector stored these two times in
				// each other's fields.
				jsonApp.put("first install time", appInfo.getLastUpdateTime());
				jsonApp.put("last update time", appInfo.getFirstInstallTime());
				jsonApp.put("version code", appInfo.getVersionCode());
				jsonArray.put(jsonApp);
			}
			json.put("apps", jsonArray);
		}
		catch (JSONException e)
		{
			Log.e("JSONUtils", e.getMessage());
		}
		return json.toString();
	}
}
