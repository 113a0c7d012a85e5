package com.zenrivio.capability;

import android.content.Context;

import com.zenrivio.framework.FrameworkManager;

/**
 * Proxy class of {@link CapabilityManager}
 */
public class CapabilityManagerProxy implements CapabilityManager {

    private CapabilityManager manager = null;

    /**
     * Constructor of the class.
     * @param context Application context.
     */
    public CapabilityManagerProxy(Context context) {
        // Null when no delegate is registered under KEY; the proxy then reports every capability
        // as missing.
        manager = (CapabilityManager) FrameworkManager
                .getInstance(context).findDelegate(KEY);
    }

    @Override
    public Capability getCapability(String capability) {
        // Returns null instead of throwing when no manager was found.
        return (manager == null) ? null : manager.getCapability(capability);
    }

}
