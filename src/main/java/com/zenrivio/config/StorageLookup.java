/*
 * Finds a storage item by its name for callers.
 */
package com.zenrivio.config;

public interface StorageLookup {

    public StorageItem getStorage(String name);

}
