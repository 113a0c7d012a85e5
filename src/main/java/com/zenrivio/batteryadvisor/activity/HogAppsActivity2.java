package com.zenrivio.batteryadvisor.activity;

import android.os.Bundle;

import com.zenrivio.batteryoptimizer.R;

/**
 * Lists the apps that drain the battery (VerticalRankFragment2), for builds installed as a system app.
 */
public class HogAppsActivity2 extends BOBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hog_apps2);
	}
}
