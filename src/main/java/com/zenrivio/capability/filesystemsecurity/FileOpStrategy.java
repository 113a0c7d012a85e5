/*
 * CapabilityFilter type that decides whether file operations are supported.
 */
package com.zenrivio.capability.filesystemsecurity;

import com.zenrivio.capability.CapabilityFilter;

public interface FileOpStrategy extends CapabilityFilter {

}
