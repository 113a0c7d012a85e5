package com.zenrivio.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.zenrivio.attributes.AttributesManagerDelegate;
import com.zenrivio.support.reflect.PluginVerifier;

/**
 * 调试标识工具类 
 */
public final class DebugFlags {
	public static boolean isFlagEnabled(Context context, String flag, boolean defaultValue){
		if(DebugLog.FLAG_KEY_DEBUGLOG_ENABLED.equals(flag)){
			return isDebuggable(context);
		}else{
			return new AttributesManagerDelegate(context).openAttributes(DebugLog.FLAG_DIR_DEBUG).getBoolean(flag, defaultValue);
		}
	}
	
	/**
	 * 判断应用或其插件是否已开启调试模式
	 */
	private static boolean isDebuggable(Context context){
		if((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
			return true;
		}else{
			try{
				String pluginPackage = context.getPackageName() + ".plugin";
				PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(pluginPackage, 0);
				if((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
					if(PluginVerifier.matchesSigner(context, pluginPackage)){
						return true;
					}
				}
			}catch(Exception e){
			}
		}
		return false;
	}
}
