package com.zenrivio.capability;

import java.util.Collection;

/**
 * Interface to validate the group {@link Capability} elements.
 */
public interface CapabilityFilter {
    /**
     * Return if this group specified capabilities should be accepted or not.
     * @param capabilities The capability list to be validate.
     * @return Return true if this group of capabilities should be accepted.
     */
    boolean accept(Collection<Capability> capabilities);
}
