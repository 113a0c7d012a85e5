/*
 * Abstract base adding nothing to ConfigSource; subclasses implement every method.
 */
package com.zenrivio.android.configurations.core.managers;

public abstract class ConfigurationProvider implements ConfigSource {

}
