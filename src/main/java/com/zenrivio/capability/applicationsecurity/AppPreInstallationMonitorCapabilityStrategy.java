package com.zenrivio.capability.applicationsecurity;

import com.zenrivio.capability.CapabilityFilter;

/**
 * 这个接口应该是由那些策略业务继承（甚至可以有外观来实现），it do the filter work for
 * AppPreInstallationMonitor-related component.
 * 
 * @see AppPreInstallationMonitorCapability
 */
public interface AppPreInstallationMonitorCapabilityStrategy extends
        CapabilityFilter {
}
