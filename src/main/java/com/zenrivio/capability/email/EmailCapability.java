/*
 * Marker interface for the email capability; it adds no members to Capability.
 */
package com.zenrivio.capability.email;

import com.zenrivio.capability.Capability;

public interface EmailCapability extends Capability {

}
