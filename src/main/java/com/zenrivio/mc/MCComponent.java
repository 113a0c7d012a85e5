/*
 * Component that registers itself with a new LicenseManagerDelegate when initialized, then calls
 * updateView right away and again on every license change it is told about.
 */
package com.zenrivio.mc;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.component.Component;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManagerDelegate;

public class MCComponent implements Component, LicenseListener {
	private Context appContext;

	public MCComponent(Context context, AttributeSet attributeSet) {
		super();
		// Only the application context is kept, so the component does not hold on to the activity
		// or view context it was created with.
		appContext = context.getApplicationContext();
	}

	@Override
	public void initialize() {
		LicenseManagerDelegate lm = new LicenseManagerDelegate(appContext);
		// The listener is added before the first updateView call, so a license change reported
		// after that first call also reaches updateView.
		lm.addListener(this);
		updateView();
	}

	@Override
	public void onLicenseChanged() {
		updateView();
	}

	private void updateView() {
	}
}
