/*
 * Reports device control as enabled by passing its child capabilities to a strategy. addChild puts
 * DeviceControlCapability children into items and installs DeviceControlCapabilityStrategy
 * children as the strategy, where the last one wins; anything else is logged. isEnabled calls the
 * strategy's accept on the items each time it is asked.
 */
package com.zenrivio.capability.devicecontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.capability.Capability;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater.InflateListener;

import java.util.LinkedList;
import java.util.List;

public class DeviceControlCapabilityImpl implements DeviceControlCapability,Inflatable,InflateListener<Inflatable>{
    private final List<Capability> items = new LinkedList<Capability>();
    /**
     * Starts as the default strategy, so isEnabled works when no strategy child is given.
     */
    private DeviceControlCapabilityStrategy strategy = new DefaultDeviceControlCapabilityStrategy();

    public DeviceControlCapabilityImpl(final Context context,final AttributeSet attrset){
        super();
    }
    @Override
    public boolean isEnabled() {
        // A null strategy yields false instead of an exception.
        return this.strategy != null ? this.strategy.accept(this.items): false;
    }

    @Override
    public String getName() {
        return "mfe:DeviceControlCapability";
    }

    @Override
    public void addChild(final Inflatable item) {
        // A child that implements both interfaces goes into items and never becomes the strategy.
        if(item instanceof DeviceControlCapability) {
            this.items.add((Capability) item);
            if(DebugLog.isLoggable("DeviceControlCapabilityImpl", Log.DEBUG)) {
                DebugLog.debug("DeviceControlCapabilityImpl", "addItem() " + item.getClass().getName());
            }
        }
        else if(item instanceof DeviceControlCapabilityStrategy) {
            this.strategy = (DeviceControlCapabilityStrategy) item;
            if(DebugLog.isLoggable("DeviceControlCapabilityImpl", Log.DEBUG)) {
                DebugLog.debug("DeviceControlCapabilityImpl", "addItem() " + item.getClass().getName());
            }
        }
        else {
            // Null items fail both instanceof tests and reach this branch.
            if(DebugLog.isLoggable("DeviceControlCapabilityImpl", Log.WARN))
                DebugLog.warn("DeviceControlCapabilityImpl", "addItem() doens't support " + item.getClass().getName());
        }
    }

    @Override
    public void onChildrenDone() {
    }

}
