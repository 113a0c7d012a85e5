/*
 * CapabilityFilter type that decides whether file-change monitoring is enabled.
 */
package com.zenrivio.capability.filesystemsecurity;

import com.zenrivio.capability.CapabilityFilter;

public interface FileChangeMonitorStrategy extends CapabilityFilter {

}
