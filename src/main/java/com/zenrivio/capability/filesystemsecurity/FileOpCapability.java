/*
 * Marker interface for file operations; it adds no members to Capability.
 */
package com.zenrivio.capability.filesystemsecurity;

import com.zenrivio.capability.Capability;

public interface FileOpCapability extends Capability {

}
