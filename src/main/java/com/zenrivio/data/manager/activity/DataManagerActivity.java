package com.zenrivio.data.manager.activity;

import com.zenrivio.app.BaseActivity;

/**
 * Both callbacks are deliberately empty here.
 */
public class DataManagerActivity extends BaseActivity {

	public void onComplete() {

	}

	public void onStateChanged(boolean enabled, String message) {

	}
}
