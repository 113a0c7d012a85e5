/*
 * Combines child capabilities into one enabled flag for pre-installation monitoring. addChild
 * sorts each child: AppPreInstallationMonitorCapability objects go into items, an
 * AppPreInstallationMonitorCapabilityStrategy replaces the current strategy, and anything else is
 * only logged. isEnabled then hands the collected items to the strategy, which starts as
 * DefaultAppPreInstallationMonitorCapabilityStrategy.
 */
package com.zenrivio.capability.applicationsecurity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.capability.Capability;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater.InflateListener;

import java.util.LinkedList;
import java.util.List;

public class AppPreInstallationMonitorCapabilityImpl implements
        AppPreInstallationMonitorCapability, Inflatable, InflateListener<Inflatable> {

    /**
     * Kept in the order children were added and read only by the strategy on each isEnabled call.
     */
    private final List<Capability> items = new LinkedList<Capability>();

    /**
     * Default strategy for AppPreInstallationMonitorCapabilityStrategy.
     */
    private AppPreInstallationMonitorCapabilityStrategy strategy = new DefaultAppPreInstallationMonitorCapabilityStrategy();

    public AppPreInstallationMonitorCapabilityImpl(final Context context, final AttributeSet attrset) {
        super();
    }

    @Override
    public boolean isEnabled() {
        // Evaluated on every call, so a strategy child added after the items still applies.
        return this.strategy.accept(this.items);
    }

    @Override
    public String getName() {
        return "mfe:AppPreInstallationMonitorCapability";
    }

    @Override
    public void addChild(final Inflatable item) {
        // An object that is both a capability and a strategy takes this branch and is never
        // installed as the strategy.
        if (item instanceof AppPreInstallationMonitorCapability) {
            this.items.add((Capability) item);
            if (DebugLog.isLoggable("AppPreInstallationMonitorCapabilityImpl", Log.DEBUG))
                DebugLog.debug("AppPreInstallationMonitorCapabilityImpl",
                        "addItem() " + item.getClass().getName());
        } else if (item instanceof AppPreInstallationMonitorCapabilityStrategy) {
            // Each strategy child replaces the previous one, so the last one added wins.
            this.strategy = (AppPreInstallationMonitorCapabilityStrategy) item;
            if (DebugLog.isLoggable("AppPreInstallationMonitorCapabilityImpl", Log.DEBUG))
                DebugLog.debug("AppPreInstallationMonitorCapabilityImpl",
                        "addItem() " + item.getClass().getName());
        } else {
            // A null item fails both instanceof tests and lands here.
            if (DebugLog.isLoggable("AppPreInstallationMonitorCapabilityImpl", Log.WARN))
                DebugLog.warn("AppPreInstallationMonitorCapabilityImpl",
                        "addItem() doens't support " + item.getClass().getName());
        }
    }

    @Override
    public void onChildrenDone() {
    }
}
