/*
 * Contract for a loaded plugin: id, resource provider and class loader.
 */
package com.zenrivio.plugin;

import android.content.res.Resources;

public interface Plugin {

	public String   getId();

	public ResourceProvider createResources(final Resources base);

	public ClassLoader getClassLoader();
}
