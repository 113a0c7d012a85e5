/*
 * Filter that reports file operations as supported when any FileOpCapability in the collection
 * reports itself enabled. It can be built directly or by the XML inflater.
 */
package com.zenrivio.capability.filesystemsecurity;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.capability.Capability;
import com.zenrivio.inflater.Inflatable;

import java.util.Collection;

public class DefaultFileOpCapabilityStrategy implements FileOpStrategy, Inflatable {

	public DefaultFileOpCapabilityStrategy() {
	}

	public DefaultFileOpCapabilityStrategy(Context context, AttributeSet attr) {
	}

	@Override
	public boolean accept(Collection<Capability> capabilities) {
		boolean supported = false;		
		if (capabilities != null && capabilities.size() != 0) {
			for (Capability capability : capabilities) {
				if (capability instanceof FileOpCapability) {
					// Once true, the result stays true. Members that are not FileOpCapability are
					// skipped. Null or empty input gives false.
					supported = (capability.isEnabled() || supported);
				}
			}			
		}

		return supported;
	}

}
