package com.zenrivio.capability;

/**
 * Indicate a component's capability
 *
 */
public interface Capability {
    /**
     * Get the name of the capability.
     *
     * @return a string to indicate the name of the capability.
     */
    String getName();

    /**
     * Return if capability enabled or not.
     *
     * @return Return true if capability indicates enabled.
     */
    boolean isEnabled();
}
