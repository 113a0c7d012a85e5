/*
 * Email capability that always reports itself enabled under a fixed name. During XML inflation it
 * keeps child inflatables that are themselves EmailCapability instances and logs any other kind of
 * child as unsupported.
 */
package com.zenrivio.capability.email;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.capability.Capability;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater;

import java.util.LinkedList;
import java.util.List;

public class EmailCapabilityImpl implements EmailCapability, Inflatable, XmlInflater.InflateListener<Inflatable> {
	private final List<Capability> capabilities = new LinkedList<Capability>();

	public EmailCapabilityImpl(Context context, AttributeSet attrset) {
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public String getName() {
		return "mfe:EmailCapability";
	}

	@Override
	public void addChild(Inflatable i) {
		// Only EmailCapability children go into the list. The warning string is built only when
		// WARN is loggable, which avoids the concatenation otherwise.
		if (i instanceof EmailCapability) {
			capabilities.add((Capability) i);
			DebugLog.debug("DeviceAdminCapabilityImpl", "addItem() " + i.getClass().getName());
		} else {
			if(DebugLog.isLoggable("DeviceAdminCapabilityImpl", Log.WARN)) {
				DebugLog.warn("DeviceAdminCapabilityImpl", "addItem() doens't support " + i.getClass().getName());
			}
		}
	}

	@Override
	public void onChildrenDone() {
	}

}
