/*
 * Collects AttributesLoader children during XML inflation, runs them when the delegate is
 * initialized, then serves named attribute sets from the java.util.prefs user tree. addChild
 * queues loaders, onInitialize imports them in queue order, and openAttributes wraps a preferences
 * node after checkInitialized.
 */
package com.zenrivio.attributes;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.StatefulDelegate;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater;

import java.util.LinkedList;

/**
 * 属性管理器的实现
 */

public class AttributesManagerImpl extends StatefulDelegate
    implements AttributesManager, XmlInflater.InflateListener<Inflatable> {
    
    public AttributesManagerImpl(Context context, AttributeSet attrs) {
        // Only the application context is kept, because the loaders receive it later in
        // onInitialize. attrs is unused.
        this.context = context.getApplicationContext();
    }

    public AttributesManagerImpl(Context context) {
        this(context, null);
    }
    
    /*
     * @see AttributesManager#openAttributes(java.lang.String)
     */
    @Override
    public Attributes openAttributes(String nodeName) {
        checkInitialized();
        // A new wrapper is built per call, but the same name reaches the same preferences node, so
        // the values are shared.
        return new PreferencesAttributes(nodeName);
    }
    
    @Override
    public String getKey() {
        return "mfe.attributes";
    }

    /*
     * @see StatefulDelegate#onInitialize()
     */
    @Override
    public void onInitialize() {
        for (AttributesLoader loader : pendingLoaders) {
            loader.load(context);
        }
        // Clearing after the loop means a later onInitialize won't import the same loaders again.
        // All loaders run before super.onInitialize().
        pendingLoaders.clear();
        super.onInitialize();
    }

    /*
     * @see XmlInflater.InflateListener#onChildrenDone()
     */
    @Override
    public void onChildrenDone() {
    }

    /*
     * @see XmlInflater.InflateListener#addChild(Object)
     */
    @Override
    public void addChild(Inflatable inflatable) {
        if (inflatable instanceof AttributesLoader) {
            pendingLoaders.add((AttributesLoader)inflatable);
        } else if (DebugLog.isLoggable("AttributesManagerImpl", Log.WARN)) {
            DebugLog.warn("AttributesManagerImpl", 
                "addItem() doens't support " + inflatable.getClass());
        }
    }
    
    private final Context context;
    private final LinkedList<AttributesLoader> pendingLoaders
        = new LinkedList<AttributesLoader>();
}
