/*
 * Marker interface: an inflate listener with no members of its own.
 */
package com.zenrivio.component;

import com.zenrivio.inflater.XmlInflater;

public interface ComponentRegistry extends XmlInflater.InflateListener {
}
