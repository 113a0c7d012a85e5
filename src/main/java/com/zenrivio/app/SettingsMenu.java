/*
 * Handles selection of a settings menu entry by starting the activity that IntentHelper resolves
 * for menuTarget, reusing a running instance. The item counts as handled only when the start
 * succeeds; a null target or any exception returns false, and the exception is logged at debug
 * level.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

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
                // FLAG_ACTIVITY_REORDER_TO_FRONT reuses an existing instance of the
                // target activity.
                activity.startActivity(IntentHelper.createPackageIntent(activity, this.menuTarget).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                handled = true;
            } catch (Exception e) {
                if(DebugLog.isLoggable("SettingsMenu", Log.DEBUG)) {
                    DebugLog.debugThrowable("SettingsMenu", "onMenuItemSelected", e);
                }
            }
        }

        return handled;
    }
}
