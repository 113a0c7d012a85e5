/*
 * Menu entry that opens the about screen when selected; the single-top flag reuses an about screen
 * already on top instead of stacking another copy.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.zenrivio.app.IntentHelper;
import com.zenrivio.batteryadvisor.activity.AboutActivity;
import com.zenrivio.fragment.toolkit.MenuFragment;

public class AboutMenu extends MenuFragment {
	public AboutMenu(){
		
	}
	
	@Override
	public boolean onMenuItemSelected(){
		FragmentActivity activity = getActivity();

        if (activity != null) {
            Intent intent = IntentHelper.createIntent(activity, AboutActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
		// Returns true even when the fragment is detached and nothing is launched.
		return true;
	}
}
