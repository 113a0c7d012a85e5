/*
 * Named item that a storage registry can hold and notify on version changes.
 */
package com.zenrivio.config;

public interface StorageItem {

    public String getName();

    public void onUpgrade(int oldVer, int newVer);

}
