package com.zenrivio.batteryadvisor.activity;

import android.os.Bundle;

import com.zenrivio.batteryoptimizer.R;

/**
 * Lists the apps that drain the battery (VerticalRankFragment).
 */
public class HogAppsActivity extends BOBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hog_apps);
	}
}
