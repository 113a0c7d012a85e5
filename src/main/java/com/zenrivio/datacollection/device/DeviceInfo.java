package com.zenrivio.datacollection.device;

import android.os.Build;

public class DeviceInfo
{
	/**
	 * Captured when the object is constructed. SDK is the API level as a string.
	 */
	private String model = Build.MODEL;
	private String version = Build.VERSION.SDK;

	public String getVersion()
	{
		return version;
	}

	public String getModel()
	{
		return model;
	}
}
