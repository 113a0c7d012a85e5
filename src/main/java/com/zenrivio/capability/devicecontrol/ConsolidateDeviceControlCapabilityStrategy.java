/*
 * Device-control strategy whose accept returns true when at least one item is an enabled
 * DeviceControlCapability. It applies the same test as DefaultDeviceControlCapabilityStrategy and
 * can take its place as a child of DeviceControlCapabilityImpl.
 */
package com.zenrivio.capability.devicecontrol;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.capability.Capability;
import com.zenrivio.inflater.Inflatable;

import java.util.Collection;
import java.util.Iterator;

public class ConsolidateDeviceControlCapabilityStrategy implements DeviceControlCapabilityStrategy,Inflatable {
    public ConsolidateDeviceControlCapabilityStrategy(final Context context,final AttributeSet attrset) {
    }

    public ConsolidateDeviceControlCapabilityStrategy() {
    }
    //如果有一个可用则返回true;否则返回false.
    @Override
    public boolean accept(final Collection<Capability> items) {
        // Null or empty input returns false without iterating.
        if (items != null && items.size() != 0) {

            final Iterator<Capability> iterator = items.iterator();

            while (iterator.hasNext()) {

                final Capability capability = iterator.next();

                if (isControlAvailable(capability)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isControlAvailable(final Capability capability) {

        // Items that are not DeviceControlCapability are skipped before isEnabled is called on
        // them.
        return (capability instanceof DeviceControlCapability && capability.isEnabled());
    }
}
