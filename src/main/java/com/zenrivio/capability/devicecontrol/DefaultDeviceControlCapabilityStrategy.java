/*
 * Initial strategy of DeviceControlCapabilityImpl: accept scans the items and returns true at the
 * first enabled DeviceControlCapability, and false if none is found.
 */
package com.zenrivio.capability.devicecontrol;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.capability.Capability;
import com.zenrivio.inflater.Inflatable;

import java.util.Collection;
import java.util.Iterator;

public class DefaultDeviceControlCapabilityStrategy implements DeviceControlCapabilityStrategy,Inflatable {
    public DefaultDeviceControlCapabilityStrategy(final Context context,final AttributeSet attrset) {
    }

    public DefaultDeviceControlCapabilityStrategy() {
    }

    @Override
    public boolean accept(final Collection<Capability> items) {
        // Null or empty input returns false.
        if(items != null && items.size() !=0) {

            final Iterator<Capability> iterator = items.iterator();

            while(iterator.hasNext()) {

                final Capability capability = iterator.next();

                // Stops at the first match, so isEnabled is not called on later items; for
                // [disabled, enabled, disabled] it returns true after two checks.
                if(isControlAvailable(capability)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isControlAvailable(final Capability capability) {

        return (capability instanceof DeviceControlCapability && capability.isEnabled());
    }
}
