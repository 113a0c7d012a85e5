package com.zenrivio.capability.applicationsecurity;

import com.zenrivio.capability.Capability;

/**
 * This interface should be implemented by all the components that support应用安装前(in the
 * application's pre-app-installation state). <br>
 * Please follow {@link Capability} create new capability interface and provide
 * its related implement default {@link CapabilityFilter} interface.
 * 
 * @see Capability
 */
public interface AppPreInstallationMonitorCapability extends Capability {
}
