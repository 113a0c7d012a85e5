package com.zenrivio.data.manager.activity;

import com.zenrivio.app.BaseActivity;

/**
 * The callbacks are deliberately empty here; the data screens call them and subclasses fill them.
 */
public class DataManagerActivity extends BaseActivity {

	public void onComplete() {

	}

	public void onStateChanged(boolean enabled, String message) {

	}

	/**
	 * An app was stopped from the detail page (fromDetail true) or from the main list.
	 */
	public void onAppStopped(boolean fromDetail, String packageName) {

	}

	public void onDataLimitChanged() {

	}
}
