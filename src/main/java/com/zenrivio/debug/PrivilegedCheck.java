package com.zenrivio.debug;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

final class PrivilegedCheck {	
	private static volatile Boolean cached;
		
	public static boolean isPrivileged(Context context){
		if(cached == null){
			synchronized(PrivilegedCheck.class){
				if(cached == null){
					cached = hasProtectionLevel(context, context.getPackageName() + ".permission.privileged", PermissionInfo.PROTECTION_SIGNATURE);
				}
			}
		}
		
		return cached;
	}
	
	private static boolean hasProtectionLevel(Context context, String permission, int protectionLevel){
		try{						
			PermissionInfo permissionInfo = context.getPackageManager().getPermissionInfo(context.getPackageName() + ".permission.privileged", 0);
			if(protectionLevel == (permissionInfo.protectionLevel & protectionLevel)){
				return true;
			}
		}catch(PackageManager.NameNotFoundException e){
		}
		return false;
	}
}
