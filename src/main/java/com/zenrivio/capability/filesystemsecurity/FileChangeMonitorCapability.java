/*
 * Marker interface for file-change monitoring; it adds no members to Capability.
 */
package com.zenrivio.capability.filesystemsecurity;

import com.zenrivio.capability.Capability;

public interface FileChangeMonitorCapability extends Capability {

}
