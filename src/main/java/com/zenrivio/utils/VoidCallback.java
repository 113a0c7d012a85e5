/*
 * Callback interface whose one method, onChanged, takes no arguments and returns nothing.
 */
package com.zenrivio.utils;

public interface VoidCallback {
    void onChanged();
}
