/*
 * CapabilityFilter subtype that DeviceControlCapabilityImpl uses to decide its enabled state.
 */
package com.zenrivio.capability.devicecontrol;

import com.zenrivio.capability.CapabilityFilter;

public interface DeviceControlCapabilityStrategy extends CapabilityFilter {
}
