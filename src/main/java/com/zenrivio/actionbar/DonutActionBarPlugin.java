/*
 * Provides the action bar for platforms below SDK 11, built from a custom window title. One hook
 * requests the custom title feature. Another installs the bar layout as that title, hooks up its
 * MenuBar and invalidates the options menu, so that items of the action bar menu group are moved
 * into the bar. Clicks on bar items are routed back through the activity's menu selection, with a
 * reflective call on the item as the fallback.
 */
package com.zenrivio.actionbar;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.resources.R;
import com.zenrivio.utils.MenuUtils;
import com.zenrivio.utils.Reflect;
import com.zenrivio.widget.MenuBar;

public class DonutActionBarPlugin extends ActionBarBasePlugin implements MenuBar.OnMenuClickListener {

    private MenuBar menuBar;

    @Override
    public void onActivitySaveState(Activity activity, Bundle outState) {
        // The feature is requested before the superclass hook because Android requires
        // requestWindowFeature to precede setting the window content. setFeatureInt in
        // onActivityRestoreState depends on this request.
        activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onActivitySaveState(activity, outState);
    }

    @Override
    public void onActivityRestoreState(Activity activity, Bundle savedInstanceState) {
        // The bar layout is installed first so that the menubar, home and title views exist when
        // they are looked up here and in the superclass.
        activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar);

        menuBar = (MenuBar) activity.findViewById(R.id.actionbar_menubar);
        if (menuBar != null) {
            menuBar.setOnMenuClickListener(this);
        }

        // Forces the options menu to be rebuilt so that onActivityCreateOptionsMenu can fill the
        // newly bound bar.
        MenuUtils.invalidateOptionsMenu(activity);

        super.onActivityRestoreState(activity, savedInstanceState);
    }

    @Override
    public void onActivityCreate(Activity activity) {
        if (menuBar != null) {
            menuBar.setOnMenuClickListener(null);
        }
    }

    @Override
    public boolean onActivityCreateOptionsMenu(Activity activity, Menu menu) {
        if (menuBar != null) {
            menuBar.beginUpdate();

            for (int i = 0; i < menu.size(); i += 1) {
                MenuItem item = menu.getItem(i);
                // Items of the action bar group are hidden in the regular menu and shown in the
                // bar instead; all other items are untouched. The beginUpdate/endUpdate pair
                // brackets the additions.
                if (R.id.actionbar_menugroup == item.getGroupId()) {
                    item.setVisible(false);
                    menuBar.addMenuItem(item);
                }
            }

            menuBar.endUpdate();
        }

        return super.onActivityCreateOptionsMenu(activity, menu);
    }

    @Override
    public void onMenuItemClick(MenuItem item) {
        boolean success = false;
        Activity activity = activityRef.get();
        if (activity != null) {
            if (activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)) {
                success = true;
            }
        }
        // Runs when the activity is gone or did not handle the item. Any exception from the
        // reflective call is logged, not rethrown.
        if (!success) {
            try {
                Reflect.invoke(item, "invoke", null);
            }
            catch (Exception e) {
                DebugLog.warnThrowable("ActionBarActivityPluginDonut", "onMenuItemClick()", e);
            }
        }
    }
}
