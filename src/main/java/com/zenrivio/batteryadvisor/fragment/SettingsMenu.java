/*
 * A menu item that opens BASettingsActivity with a set action and SINGLE_TOP, so an instance
 * already at the top of the task is reused. It is titled from a string resource only when no title
 * was given.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.zenrivio.app.IntentHelper;
import com.zenrivio.batteryadvisor.activity.BASettingsActivity;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.fragment.toolkit.MenuFragment;

public class SettingsMenu extends MenuFragment {
    /**
     * The item is titled Settings unless the layout that declares it gives a title.
     */
    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        if (menuTitle == null) {
            menuTitle = context.getText(R.string.menu_settings);
        }
    }

	@Override
	public boolean onMenuItemSelected() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            final Intent intent = IntentHelper.createIntent(activity, BASettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The action is set on top of the explicit component created by IntentHelper.
            intent.setAction("mcafee.intent.action.settings.ge");
            startActivity(intent);
        }

		// Reports the selection as handled even when no activity is attached and nothing opens.
		return true;
	}
}
