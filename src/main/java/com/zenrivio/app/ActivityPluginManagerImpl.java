/*
 * Collects inflated child items that provide lifecycle listeners and, for a host activity,
 * combines the listeners each provider creates into one LifecycleDispatcher. addChild receives the
 * items and drops any non-provider with a warning. getKey returns a fixed string key.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.StatelessDelegate;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater;

import java.util.LinkedList;

public class ActivityPluginManagerImpl extends StatelessDelegate implements ActivityPluginFactory, XmlInflater.InflateListener<Inflatable> {
    /**
     * Keeps insertion order, so listeners reach the dispatcher in the order children were added.
     */
    private final LinkedList<LifecycleListenerProvider> plugins = new LinkedList<LifecycleListenerProvider>();

    /**
     * Both constructors ignore their arguments; all state comes from addChild.
     */
    public ActivityPluginManagerImpl(Context context) {
    }

    public ActivityPluginManagerImpl(Context context, AttributeSet attrs) {
    }

    @Override
    public void onChildrenDone() {
    }

    @Override
    public ActivityLifecycleListener createActivityListener(Activity hostActivity) {
        // Returns null rather than an empty dispatcher when no plugins were added, so callers must
        // handle null.
        LifecycleDispatcher lifecycleDispatcher = null;
        if (!plugins.isEmpty()) {
            lifecycleDispatcher = new LifecycleDispatcher();
            for (LifecycleListenerProvider plugin : plugins) {
                lifecycleDispatcher.addListener(plugin.createActivityListener(hostActivity));
            }
        }
        return lifecycleDispatcher;
    }

    @Override
    public String getKey() {
        return "mfe.activity_plugin";
    }

    @Override
    public void addChild(Inflatable item) {
        if (item instanceof LifecycleListenerProvider){
            plugins.add((LifecycleListenerProvider) item);
        } else {
            // 5 is the warning log level
            if (DebugLog.isLoggable(Tag, Log.WARN)) {
                // The item is only logged and then discarded.
                DebugLog.warn(Tag, "addItem() doens't support " + item.getClass());
            }
        }
    }

    /**
     * Used as the log tag in addChild.
     */
    private static final String Tag = "ActivityPluginManagerImpl";

}
