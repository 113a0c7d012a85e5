/*
 * Wraps one private SharedPreferences file with typed getters and setters, each run under a lock
 * on this instance. Every put writes through a shared editor and calls apply, so later reads see
 * the value at once while the disk write finishes in the background.
 */
package com.zenrivio.android.configurations.core.managers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PreferenceStore {

    /**
     * Static, so every instance shares the file and editor; constructing another instance replaces
     * both.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    public PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("MONETIZATION_PREFERENCES", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Getters return defaultValue when the key is absent; a key stored with another type makes
     * SharedPreferences throw ClassCastException.
     */
    public String getString(String key, String defaultValue) {
        synchronized (this) {
            return prefs.getString(key, defaultValue);
        }
    }

    public long getLong(String key, long defaultValue) {
        synchronized (this) {
            return prefs.getLong(key, defaultValue);
        }
    }

    public int getInt(String key, int defaultValue) {
        synchronized (this) {
            return prefs.getInt(key, defaultValue);
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        synchronized (this) {
            return prefs.getBoolean(key, defaultValue);
        }
    }

    /**
     * The returned set belongs to SharedPreferences and must not be modified.
     */
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        synchronized (this) {
            return prefs.getStringSet(key, defaultValue);
        }
    }

    public void putString(String key, String value) {
        synchronized (this) {
            editor.putString(key, value);
            editor.apply();
        }
    }

    public void putStringSet(String key, Set<String> value) {
        synchronized (this) {
            editor.putStringSet(key, value);
            editor.apply();
        }
    }

    public void putInt(String key, int value) {
        synchronized (this) {
            editor.putInt(key, value);
            editor.apply();
        }
    }

    public void putBoolean(String key, boolean value) {
        synchronized (this) {
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    public void putLong(String key, long value) {
        synchronized (this) {
            editor.putLong(key, value);
            editor.apply();
        }
    }
}
