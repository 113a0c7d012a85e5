/*
 * Opts an activity into the menu bar through a public static Boolean field FEATURE_MENUBAR on its
 * class, read by reflection. A true value creates a MenuBarPlugin for the group named by an
 * optional static Integer field FEATURE_MENUBAR_GROUP, defaulting to menubar_menugroup. A missing
 * field means no plugin. Any other reflection, unboxing or cast error is logged at debug level and
 * also yields null.
 */
package com.zenrivio.activityplugins;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.app.ActivityLifecycleListener;
import com.zenrivio.app.LifecycleListenerProvider;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.resources.R;

public class MenuBarPluginFactory implements LifecycleListenerProvider {

    public MenuBarPluginFactory(Context context, AttributeSet attrs) {
    }

    @Override
    public ActivityLifecycleListener createActivityListener(Activity activity) {
        ActivityLifecycleListener result = null;
        try {
            // getField finds public fields, including inherited ones, and get(null) reads a static
            // value. A null value, a non-Boolean value or a non-static field makes this line
            // throw, and the error lands in the generic catch.
            if ((Boolean) activity.getClass().getField("FEATURE_MENUBAR").get(null)) {
                int menubarGroup = R.id.menubar_menugroup;
                try {
                    // Any failure reading the group field keeps the default group rather than
                    // dropping the plugin.
                    menubarGroup = (Integer)activity.getClass().getField("FEATURE_MENUBAR_GROUP").get(null);
                }
                catch (Exception e) { /* use default */ }
                result = new MenuBarPlugin(menubarGroup);
            }
        }
        catch (NoSuchFieldException e) { /* it doesn't have this feature */ }
        catch (Exception e) {
            if (DebugLog.isLoggable("MenuBarPluginFactory", Log.DEBUG)) {
                DebugLog.debugThrowable("MenuBarPluginFactory", "createPlugin(" + activity.getClass().getName() + ")", e);
            }
        }

        return result;
    }

}
