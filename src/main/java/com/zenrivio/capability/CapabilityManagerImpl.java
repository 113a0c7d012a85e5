/*
 * Keeps a name-to-Capability map that is filled as an XML inflater hands over children, and
 * answers lookups from it. getKey reports CapabilityManager.KEY, the key CapabilityManagerProxy
 * passes to findDelegate. The lifecycle and inflation-done callbacks do nothing.
 */
package com.zenrivio.capability;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.FrameworkDelegate;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of {@link CapabilityManager}.
 */
public class CapabilityManagerImpl implements
        CapabilityManager, FrameworkDelegate, XmlInflater.InflateListener<Inflatable> {

    /**
     * Filled only through addChild. A later capability with the same name replaces the earlier
     * one.
     */
    private Map<String, Capability> capabilities = new HashMap<String, Capability>();

    /**
     * Empty constructor.
     *
     * @param context
     */
    public CapabilityManagerImpl(Context context) {
        // default empty constructor
    }

    /**
     * Constructor used by inflater.
     *
     * @param context
     * @param attrs
     */
    public CapabilityManagerImpl(Context context, AttributeSet attrs) {
        // default empty constructor
    }

    @Override
    public Capability getCapability(String name) {
        // Null for unknown names, including any lookup made before inflation has added children.
        return capabilities.get(name);
    }

    @Override
    public String getKey() {
        return CapabilityManager.KEY;
    }

    @Override
    public void onInitialize() {
        // default empty implementation
    }

    @Override
    public void onLowMemory() {
        // default empty implementation
    }

    @Override
    public void addChild(Inflatable item) {
        // Non-Capability children are not stored. They are only logged, and only when warn logging
        // is enabled for this tag.
        if ((item instanceof Capability))
            this.capabilities.put(((Capability) item).getName(), (Capability) item);
        else if (DebugLog.isLoggable("CapabilityManagerImpl", Log.WARN)) {
            DebugLog.warn("CapabilityManagerImpl", "addItem() doens't support " + item.getClass().getName());
        }
    }

    @Override
    public void onChildrenDone() {
        // Ignore
    }
}
