/*
 * Looks up the launcher icon of the given package through the context's PackageManager, and falls
 * back to the system's default activity icon when that lookup throws or runs out of memory.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class AppIconLoader {
    
    public static Drawable getAppIcon(Context context, String packageName)
    {
        Drawable app_icon = null;
    	// A failure outside the inner lookup, such as a null context, is swallowed and the method
    	// returns null.
    	try
		{
			PackageManager pm = context.getPackageManager();
			
			if(pm != null)
			{
				try
	            {
					pm = context.getPackageManager();
					app_icon = pm.getApplicationIcon(packageName);
	            }
	            catch (Exception | OutOfMemoryError e) 
	            {
	            	app_icon = pm.getDefaultActivityIcon();
	            }
			}
			
		}catch (Exception e)
		{
		}
    	
    	return app_icon;
    }
    
}
