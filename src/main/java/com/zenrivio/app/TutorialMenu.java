/*
 * Tutorial menu entry that is offered only when the config manager allows the tutorial option.
 * Selecting it starts the tutorial intent with the menu target attached as context.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.ContextMenuFragment;
import com.zenrivio.wsstorage.ConfigManager;

public class TutorialMenu extends ContextMenuFragment {
    public TutorialMenu() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ConfigManager config = ConfigManager.getInstance(this.getActivity());
        // When the config says no, the superclass is skipped, so this fragment adds no items to
        // the menu.
        if(config.shouldShowTutorialOption()) {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onMenuItemSelected() {
        boolean handled = false;
        // Returns false when there is no target or when starting the activity throws. Such
        // failures are logged only when debug logging is enabled.
        if(this.menuTarget != null) {
            try {
                Activity activity = this.getActivity();
                // The menu target is passed as the tutorial context; the flag brings an existing
                // tutorial activity to the front.
                activity.startActivity(IntentHelper.createPackageIntent(activity, "mcafee.intent.action.tutorial").putExtra("TUTORIAL_CONTEXT", this.menuTarget).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                handled = true;
            } catch (Exception e) {
                if(DebugLog.isLoggable("TutorialMenu", Log.DEBUG)) {
                    DebugLog.debugThrowable("TutorialMenu", "onMenuItemSelected", e);
                }
            }
        }

        return handled;
    }
}
