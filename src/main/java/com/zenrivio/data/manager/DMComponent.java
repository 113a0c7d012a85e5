/*
 * Switches the mobile data manager on or off to follow whether the license enables the "dm"
 * feature: initialize subscribes to license changes and applies the current state at once, and
 * each later change either initializes and starts the manager or stops it.
 */
package com.zenrivio.data.manager;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.component.Component;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManagerDelegate;

public class DMComponent implements Component,LicenseListener {
	private final String TAG = "DMComponent";
	private Context appContext;
	
	public DMComponent(Context ctx, AttributeSet attrs){
		appContext = ctx.getApplicationContext();
	}
	
	@Override
	public void initialize() {
		LicenseManagerDelegate dmLicenseManager = new LicenseManagerDelegate(appContext);
		dmLicenseManager.addListener(this);
		onLicenseChanged();
	}

	@Override
	public void onLicenseChanged() {
		
		LicenseManagerDelegate dmLicenseManager = new LicenseManagerDelegate(appContext);
		if(dmLicenseManager.isFeatureEnabled2("dm")){
			DebugLog.debug(TAG, "onLicenseChanged dm is enable ");
			// init must run before start, since start does nothing until the manager reports
			// itself initialized.
			MobileDataManager.getInstance(appContext).init();
			MobileDataManager.getInstance(appContext).start();
		}else{
			DebugLog.debug(TAG, "onLicenseChanged dm is disable ");
			MobileDataManager.getInstance(appContext).stop();
		}
	}	
}
