package com.zenrivio.capability.devicecontrol;

import com.zenrivio.capability.Capability;

/**
 * Interface
 * <p/>
 * Device control capability
 */

public interface DeviceControlCapability extends Capability {

}
