package com.zenrivio.datacollection.appinfo;

/**
 * Holder for per-package details. The four flag fields have setters but no getters, so only
 * package name, times and version code can be read back.
 */
public class AppInfo
{

	private boolean systemApp ;
	private boolean debuggable;
	private boolean largeScreens;
	private boolean external;
	/**
	 * Package-private fields can be set directly by classes in this package, bypassing the
	 * setters.
	 */
	String packageName;
	long firstInstallTime;
	long lastUpdateTime;
	int versionCode;
	
	public String getPackageName()
	{
    	return packageName;
	}
	
	public void setPackageName(String packageName)
	{
    	this.packageName = packageName;
	}
	
	public long getFirstInstallTime()
	{
    	return firstInstallTime;
	}
	
	public void setFirstInstallTime(long firstInstallTime)
	{
    	this.firstInstallTime = firstInstallTime;
	}
	
	public long getLastUpdateTime()
	{
    	return lastUpdateTime;
	}
	
	public void setLastUpdateTime(long lastUpdateTime)
	{
    	this.lastUpdateTime = lastUpdateTime;
	}
	
	public int getVersionCode()
	{
    	return versionCode;
	}
	
	public void setVersionCode(int versionCode)
	{
    	this.versionCode = versionCode;
	}
	
	public void setSystemApp(boolean systemApp)
	{
		this.systemApp = systemApp;
	}
	
	public void setDebuggable(boolean debuggable)
	{
    	this.debuggable = debuggable;
	}
	
	public void setExternal(boolean external)
	{
    	this.external = external;
	}
	public void setLargeScreens(boolean largeScreens)
	{
    	this.largeScreens = largeScreens;
	}
	
}
