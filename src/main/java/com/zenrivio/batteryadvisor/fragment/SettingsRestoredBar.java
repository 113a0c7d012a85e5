/*
 * A fragment whose only setup is choosing the layout resource for the settings-restored info bar.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.content.Context;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.fragment.toolkit.BaseFragment;

public class SettingsRestoredBar extends BaseFragment {

	@Override
	protected void onInitialize(Context context) {
		super.onInitialize(context);
		layoutResId = R.layout.settings_restored_info_bar;
	}
	
}
