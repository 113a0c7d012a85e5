/*
 * Filter that reports file-change monitoring as supported when at least one member of the given
 * collection is a FileChangeMonitorCapability that reports itself enabled. It has a plain
 * constructor and one with Context and AttributeSet for the XML inflater.
 */
package com.zenrivio.capability.filesystemsecurity;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.capability.Capability;
import com.zenrivio.inflater.Inflatable;

import java.util.Collection;

public class DefaultFileChangeMonitorCapabilityStrategy implements FileChangeMonitorStrategy, Inflatable {

	public DefaultFileChangeMonitorCapabilityStrategy() {
	}

	public DefaultFileChangeMonitorCapabilityStrategy(Context context, AttributeSet attr) {
	}

	@Override
	public boolean accept(Collection<Capability> capabilities) {
		boolean supported = false;
		if (capabilities != null && capabilities.size() != 0) {
			for (Capability capability : capabilities) {
				if (capability instanceof FileChangeMonitorCapability) {
					// The OR keeps a true once one is found. The loop never stops early, so
					// isEnabled is still called on every later match. Null or empty input yields
					// false.
					supported = (capability.isEnabled() || supported);
				}
			}		
		}

		return supported;
	}

}
