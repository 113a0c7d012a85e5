/*
 * Collects DeviceAdminCapability children into items while always reporting itself enabled.
 * addChild accepts only DeviceAdminCapability objects and logs the rest. There is no strategy
 * here, and isEnabled does not consult the collected children.
 */
package com.zenrivio.capability.da;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.capability.Capability;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater.InflateListener;

import java.util.LinkedList;
import java.util.List;

/**
 * This implementation is composited by the inflatable element, for example:
 * 
 * <pre class="prettyprint">
 * {@code
 * <mfe:DeviceAdminCapability>
 *   <mfe:DeviceAdminCapability class="..." />
 * </mfe:DeviceAdminCapability>
 * }
 * </pre>
 */
public class DeviceAdminCapabilityImpl implements DeviceAdminCapability,
        Inflatable, InflateListener<Inflatable> {

    /**
     * Holds the accepted children in the order they were added.
     */
    private final List<Capability> items = new LinkedList<Capability>();

    public DeviceAdminCapabilityImpl(final Context context,
            final AttributeSet attrset) {
        super();
    }

    @Override
    public boolean isEnabled() {
        // Returns true regardless of which children were added, or how many, including none.
        return true;
    }

    @Override
    public String getName() {
        return "mfe:DeviceAdminCapability";
    }

    @Override
    public void addChild(final Inflatable item) {
        if (item instanceof DeviceAdminCapability) {
            this.items.add((Capability) item);
            // Unlike the warning below, this debug message is built and sent without an isLoggable
            // check.
            DebugLog.debug("DeviceAdminCapabilityImpl", "addItem() " + item.getClass().getName());
        } else {
            // Non-matching children, including a null item, are only logged and then dropped.
            if (DebugLog.isLoggable("DeviceAdminCapabilityImpl", Log.WARN))
                DebugLog.warn("DeviceAdminCapabilityImpl",
                        "addItem() doens't support " + item.getClass().getName());
        }
    }

    @Override
    public void onChildrenDone() {
    }
}
