package com.zenrivio.capability;

public interface CapabilityManager {
    /**
     * Lookup key shared by the implementation and the proxy for finding the delegate.
     */
    String KEY = "mfe:CapabilityManager";
    /**
     * Find a Capability with specified string.
     *
     * @param capability The string to register the capability.
     * @return Return the Capability object, null if not found.
     */
    Capability getCapability(String capability);
}
