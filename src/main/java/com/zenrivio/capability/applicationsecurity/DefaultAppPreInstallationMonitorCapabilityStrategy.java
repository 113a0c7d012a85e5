/*
 * Decides the pre-installation monitor flag: accept returns true as soon as it finds an item that
 * is an AppPreInstallationMonitorCapability and reports itself enabled, and false otherwise.
 * AppPreInstallationMonitorCapabilityImpl uses the no-argument constructor for its initial
 * strategy.
 */
package com.zenrivio.capability.applicationsecurity;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.capability.Capability;
import com.zenrivio.inflater.Inflatable;

import java.util.Collection;
import java.util.Iterator;

/**
 * A default strategy: the {@link AppPreInstallationMonitorCapability} is
 * enabled if at least one of the found
 * {@link AppPreInstallationMonitorCapability} items is enabled, otherwise
 * disabled.
 */
public class DefaultAppPreInstallationMonitorCapabilityStrategy implements
        AppPreInstallationMonitorCapabilityStrategy, Inflatable {
    public DefaultAppPreInstallationMonitorCapabilityStrategy(final Context context, final AttributeSet attrset) {
        super();
    }

    public DefaultAppPreInstallationMonitorCapabilityStrategy() {
        super();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zenrivio.capability.CapabilityFilter#accept(java.util.Collection)
     */
    @Override
    public boolean accept(final Collection<Capability> items) {
        // A null or empty collection yields false.
        if (items != null && items.size() != 0) {
            final Iterator<Capability> iter = items.iterator();
            Capability item;
            while (iter.hasNext()) {
                item = iter.next();
                // Items of other types are skipped, and the scan stops at the first match, so
                // later items' isEnabled is not called; for example, [disabled, enabled, enabled]
                // returns true after checking two.
                if (item instanceof AppPreInstallationMonitorCapability && item.isEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }
}
