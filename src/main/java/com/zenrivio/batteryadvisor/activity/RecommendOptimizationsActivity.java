/*
 * Shows the optimization recommendations layout and sets the action bar title on every resume
 * rather than once at creation.
 */
package com.zenrivio.batteryadvisor.activity;

import android.os.Bundle;

import com.zenrivio.batteryoptimizer.R;

public class RecommendOptimizationsActivity extends BOBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_optimize);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTitle(getString(R.string.bo_actionbar_title));
	}
}
