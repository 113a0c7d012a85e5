/*
 * Options menu fragment that, when selected, starts the activity IntentHelper builds from
 * menuTarget for this package. It returns true only when menuTarget is set and building and
 * starting the intent throw nothing.
 */
package com.zenrivio.app;

import android.app.Activity;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.ContextMenuFragment;

public class SettingsMenu extends ContextMenuFragment {
    public SettingsMenu() {
    }

    @Override
    public boolean onMenuItemSelected() {
        boolean handled = false;
        if(this.menuTarget != null) {
            try {
                Activity activity = this.getActivity();
                // Any exception from building or starting the intent is caught, logged when debug
                // logging is on, and reported as not handled.
                activity.startActivity(IntentHelper.createPackageIntent(activity, this.menuTarget).setFlags(131072));
                handled = true;
            } catch (Exception e) {
                if(DebugLog.isLoggable("SettingsMenu", 3)) {
                    DebugLog.debugThrowable("SettingsMenu", "onMenuItemSelected", e);
                }
            }
        }

        return handled;
    }
}
