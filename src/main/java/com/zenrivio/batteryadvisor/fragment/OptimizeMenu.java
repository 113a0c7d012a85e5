/*
 * Supplies the Optimize menu item and opens the recommended-optimizations screen when it is
 * chosen. On Marshmallow or later, onActivityCreated builds a permission entry that asks for fine
 * location. Choosing the item then starts that request instead of opening the screen, and the
 * entry's onRequestComplete opens the screen. onActivityResult passes results on to the entry. On
 * earlier versions there is no entry, and the screen opens as soon as the item is chosen.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.zenrivio.app.IntentHelper;
import com.zenrivio.batteryadvisor.activity.RecommendOptimizationsActivity;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.permission.ActionEntry;
import com.zenrivio.permission.ActivityPermissionHost;
import com.zenrivio.permission.IActionEntry;
import com.zenrivio.permission.PermissionHost;
import com.zenrivio.utils.PermissionUtils;

/**
 * Optimize
 */
public class OptimizeMenu extends MenuFragment {
    /**
     * Null before onActivityCreated and on versions before Marshmallow; onMenuItemSelected checks
     * it to decide between starting the request and opening the screen at once.
     */
    private IActionEntry actionEntry;

    /**
     * The battery screen adds this menu in code, with no attributes; it then names its own item.
     */
    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        // The item id and title are set here only when no title was supplied by other means.
        if (menuTitle == null) {
            menuItemId = R.id.menu_optimize;
            menuTitle = context.getText(R.string.optimize_menu_title);
        }
    }

    @Override
    public boolean onMenuItemSelected() {
        // With an entry, the screen is opened from onRequestComplete rather than here; without one
        // it opens now, provided an activity is attached.
        if (actionEntry != null) {
            actionEntry.startRequest();
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Intent intent = IntentHelper.createIntent(activity, RecommendOptimizationsActivity.class);
                startActivity(intent);
            }
        }
        // The selection is reported as handled in every branch, even when no activity is attached.
        return true;
    }

    /**
     * A menu fragment has no view, so the permission entry is made once its activity exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (PermissionUtils.isMarshmallowOrLater()) {
            Activity activity = getActivity();
            if (activity != null) {
                // The entry gets the application context, while the host wraps this fragment.
                ActivityPermissionHost host = new ActivityPermissionHost(this);
                actionEntry = new ExtendManualEntry(activity.getApplicationContext(), host);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (actionEntry != null) {
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (actionEntry != null) {
            // Forwarded after the super call, with no filtering on the request code, so the entry
            // sees each result this fragment gets.
            actionEntry.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class ExtendManualEntry extends ActionEntry {
        /**
         * Wraps the single fine-location system permission; before it starts it sends event code
         * 0, and afterwards 1 if isGranted is true or 2 if not, each time with 2 as the second
         * value. As a field initializer it is built after ActionEntry's constructor has run.
         */
        private IActionEntry.PermissionAction locationPermission = new ActionEntry.ApplyToSystemPermissionAction(appContext, host, this) {
            @Override
            public String[] getPermissions() {
                return new String[]{"android.permission.ACCESS_FINE_LOCATION"};
            }

            @Override
            public void onBeforeStart() {
                AnalyticsEvents.sendPermissionEvent(mContext, 0, 2);
            }

            @Override
            public void onAfterResult() {
                if (isGranted()) {
                    AnalyticsEvents.sendPermissionEvent(mContext, 1, 2);
                } else {
                    AnalyticsEvents.sendPermissionEvent(mContext, 2, 2);
                }
            }
        };

        public ExtendManualEntry(Context context, PermissionHost host) {
            super(context, host);
        }

        @Override
        protected IActionEntry.PermissionAction[] createActions() {
            return new IActionEntry.PermissionAction[] {
                    locationPermission
            };
        }

        @Override
        protected Bundle createTutorialExtras() {
            // The tutorial extras carry a title and a description under those keys, and building
            // them also sends a screen-view event.
            Bundle extras = new Bundle();

            extras.putString("title", appContext.getString(R.string.manual_extend_permission_tutorial_title));
            extras.putString("description", appContext.getString(R.string.manual_extend_permission_tutorial_desc));

            AnalyticsEvents.sendScreenViewEvent(appContext, 1, null, null);

            return extras;
        }

        @Override
        public String getTrigger() {
            return "Extend manual";
        }

        @Override
        protected void onRequestComplete() {
            if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
                DebugLog.debug("ActionEntry", "takeAction() is called");
            }
            // Reached through the outer fragment, so nothing opens if that fragment has no
            // activity by then.
            FragmentActivity activity = OptimizeMenu.this.getActivity();
            if (activity != null) {
                final Intent intent = IntentHelper.createIntent(activity, RecommendOptimizationsActivity.class);
                OptimizeMenu.this.startActivity(intent);

                // The inherited requesting flag is cleared only when an activity was available to
                // start the screen.
                if (requesting) {
                    requesting = false;
                }
            }
        }
    }
}
