/*
 * Inflated element that supplies several storage items at once.
 */
package com.zenrivio.config;

import com.zenrivio.inflater.Inflatable;

import java.util.Collection;

public interface StorageItemProvider extends Inflatable {

    public Collection<StorageItem> getItems();

}
