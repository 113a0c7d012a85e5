/*
 * Backs Attributes with a node of the java.util.prefs user tree, so it sees the values the loaders
 * imported into that tree. Each read goes straight to the node.
 */
package com.zenrivio.attributes;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.utils.EmptyArrays;

import java.util.prefs.Preferences;

/**
 * 基于Preferences实现<i>Attributes</i>接口，简单的将所有调用转发给
 * <code>java.util.prefs.Preferences</code>来实现。
 */
 
final class PreferencesAttributes implements Attributes {
    
    public PreferencesAttributes(String name) {
        // node() creates the node if it is absent, so an unknown name gives an empty set rather
        // than an error.
        preferences = Preferences.userRoot().node(name);
    }
    
    /*
     * @see Attributes#getKeys()
     */
    @Override
    public String[] getKeys() {
        try {
            // keys() can throw, for example for a removed node. The error is logged and an empty
            // array is returned.
            return preferences.keys();
        } catch (Exception ignored) {
            DebugLog.warnThrowable("AttributesImpl", preferences.absolutePath(), ignored);
        }
        return EmptyArrays.EMPTY_STRINGS;
    }

    /*
     * @see Attributes#getString(java.lang.String, java.lang.String)
     */
    @Override
    public String getString(String key, String defValue) {
        return preferences.get(key, defValue);
    }

    /*
     * @see Attributes#getBoolean(java.lang.String, boolean)
     */
    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    private final Preferences preferences;
}
