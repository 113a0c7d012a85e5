package com.zenrivio.capability.da;

import com.zenrivio.capability.Capability;

/**
 * Device admin capability.
 */
public interface DeviceAdminCapability extends Capability {
}
