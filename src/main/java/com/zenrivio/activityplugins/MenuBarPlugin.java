/*
 * Attaches a MenuBar to activities that implement ViewFinder and moves the items of one
 * configurable menu group into it. Setup finds the bar by id, or has the activity inflate one from
 * the menubar_cfg resource array, then binds the click listener and invalidates the options menu.
 * The menu hook then fills the bar and hides it when it is empty. Bar clicks go back through the
 * activity's menu selection, falling back to a reflective call on the item.
 */
package com.zenrivio.activityplugins;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.zenrivio.content.ViewFinder;
import com.zenrivio.app.EmptyActivityCallbacks;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.resources.R;
import com.zenrivio.utils.MenuUtils;
import com.zenrivio.utils.Reflect;
import com.zenrivio.widget.MenuBar;

import java.lang.ref.WeakReference;

public class MenuBarPlugin extends EmptyActivityCallbacks implements
        MenuBar.OnMenuClickListener {

    /**
     * Held weakly so the plugin does not keep the activity alive. Set in
     * onActivityCreateWithState, which must run before any bar click arrives.
     */
    private WeakReference<Activity> activityRef;

    private MenuBar menuBar;

    /**
     * Group id whose items go into the bar, fixed per instance by the factory.
     */
    private final int menuGroup;

    public MenuBarPlugin(int menuGroup) {
        this.menuGroup = menuGroup;
    }

    @Override
    public void onActivityCreateWithState(Activity activity, Bundle savedInstanceState) {
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivityCreate(Activity activity) {
        if (menuBar != null) {
            menuBar.setOnMenuClickListener(null);
        }
    }

    @Override
    public void onActivityRestoreState(Activity activity, Bundle savedInstanceState) {
        // Activities that do not implement ViewFinder get no bar. menuBar then stays null, so the
        // menu hook does nothing for them.
        if (activity instanceof ViewFinder) {
            View root = activity.findViewById(R.id.menubar);

            if (root == null) {
                // Reads the placement value at index 0 (default 2) and the layout at index 1
                // (default menubar_bottomalign). The array is recycled before inflating.
                TypedArray typedArray = activity.getResources().obtainTypedArray(R.array.menubar_cfg);
                int barlocation = typedArray.getInt(0, 2);
                int lineResourceId = typedArray.getResourceId(1, R.layout.menubar_bottomalign);
                typedArray.recycle();

                ((ViewFinder)activity).inflateMenuBar(barlocation, lineResourceId);

                // The bar is looked up again because it only exists after inflateMenuBar has run.
                root = activity.findViewById(R.id.menubar);
            }

            // A view with the menubar id that is not a MenuBar is ignored.
            if (root != null && root instanceof MenuBar) {
                menuBar = (MenuBar) root;
                menuBar.setOnMenuClickListener(this);

                MenuUtils.invalidateOptionsMenu(activity);
            }
        }
    }

    /*
     * Moves the items of the menu group into the menu bar and hides the
     * bar when it holds no items.
     */
    @Override
    public boolean onActivityCreateOptionsMenu(Activity activity,
            Menu menu) {
        // Without a bound bar, no items move and the menu is left as it is.
        if (menuBar != null) {
            menuBar.beginUpdate();

            for (int i = 0; i < menu.size(); i += 1) {
                MenuItem item = menu.getItem(i);
                if (item.getGroupId() == menuGroup) {
                    item.setVisible(false);
                    menuBar.addMenuItem(item);
                }
            }

            int count = menuBar.endUpdate();
            // The bar is hidden when it holds no items: an endUpdate result of 0 gives GONE, and
            // any other count gives VISIBLE.
            menuBar.setVisibility((0 != count) ? View.VISIBLE : View.GONE);
        }

        // Always returns false, whether or not items were moved.
        return false;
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
        // This fallback runs when the activity is gone or returned false. Failures are logged and
        // swallowed.
        if (!success) {
            try {
                Reflect.invoke(item, "invoke", null);
            }
            catch (Exception e) {
                DebugLog.warnThrowable("MenuBarPlugin", "onMenuItemClick()", e);
            }
        }
    }
}
