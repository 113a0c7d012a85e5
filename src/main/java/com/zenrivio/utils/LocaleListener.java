/*
 * Callback interface that LocaleChangeNotifier invokes for each locale change.
 */
package com.zenrivio.utils;

public interface LocaleListener {
    void onLocaleChanged();
}
