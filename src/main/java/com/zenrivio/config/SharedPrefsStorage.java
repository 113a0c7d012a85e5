/*
 * Storage backed by an Android SharedPreferences file. The constructor registers the instance as a
 * change listener, so each change made through any editor of these preferences reaches
 * notifyListeners in BaseStorage; finalize removes that registration. Typed getters fall back to
 * parsing a string when the stored value has another type. edit wraps a SharedPreferences.Editor
 * so callers such as SettingBatchWriter can reach back to this storage.
 */
package com.zenrivio.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPrefsStorage extends BaseStorage implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final SharedPreferences prefs;

    public SharedPrefsStorage(Context context, String name) {
        this(context, name, context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public SharedPrefsStorage(Context context, String name, SharedPreferences sharedPref) {
        super(context, name);
        prefs = sharedPref;
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void finalize() throws Throwable {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.finalize();
    }

    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    public String getString(String key, String defValue) {
        try {
            return prefs.getString(key, defValue);
        } catch (ClassCastException e) {
            // A ClassCastException means the key holds a non-string value, so its raw value is
            // turned into a string instead: a stored int 5 comes back as "5".
            return String.valueOf(prefs.getAll().get(key));
        }
    }

    public int getInt(String key, int defValue) {
        try {
            return prefs.getInt(key, defValue);
        } catch (ClassCastException e) {
            try {
                // Covers a number kept as a string, e.g. "42" gives 42; if that string does not
                // parse, or the value is neither an int nor a string, the first ClassCastException
                // is rethrown.
                return Integer.parseInt(prefs.getString(key, String.valueOf(defValue)));
            } catch (Exception pe) {
                throw e;
            }

        }
    }

    public long getLong(String key, long defValue) {
        try {
            return prefs.getLong(key, defValue);
        } catch (ClassCastException e) {
            try {
                return Long.parseLong(prefs.getString(key, String.valueOf(defValue)));
            } catch (Exception pe) {
                throw e;
            }

        }
    }

    public boolean getBoolean(String key, boolean defValue) {
        try {
            return prefs.getBoolean(key, defValue);
        } catch (ClassCastException e) {
            try {
                // Boolean.parseBoolean never throws, so any stored string other than "true" in any
                // case yields false, e.g. "yes" gives false.
                return Boolean.parseBoolean(prefs.getString(key, String.valueOf(defValue)));
            } catch (Exception pe) {
                throw e;
            }

        }
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    /**
     * Each call returns a new editor; the lint warning is suppressed because committing is left to
     * the caller through StorageEditor.commit.
     */
    @SuppressLint("CommitPrefEdits")
    public StorageEditor edit() {
        return new SharedPrefsEditor(prefs.edit());
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The preferences argument goes unused because this listener is registered on prefs alone.
        notifyListeners(key);
    }

    private class SharedPrefsEditor implements StorageEditor {

        private final SharedPreferences.Editor editor;

        public SharedPrefsEditor(SharedPreferences.Editor edit) {
            editor = edit;
        }


        public StorageEditor putString(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public StorageEditor putInt(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        public StorageEditor putLong(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public StorageEditor putFloat(String key, float value) {
            editor.putFloat(key, value);
            return this;
        }

        public StorageEditor putBoolean(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        public StorageEditor remove(String key) {
            editor.remove(key);
            return this;
        }

        public StorageEditor clear() {
            editor.clear();
            return this;
        }

        public boolean commit() {
            // Writes synchronously and returns whether the write succeeded.
            return editor.commit();
        }

        public Storage getStorage() {
            // Returns the enclosing storage, which SettingBatchWriter uses for contains checks and
            // old-value reads.
            return SharedPrefsStorage.this;
        }

    }

}
