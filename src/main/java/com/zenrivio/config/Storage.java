/*
 * Contract for a named key-value storage with typed reads, change listeners and an editor whose
 * put calls return the editor for chaining and end with commit.
 */
package com.zenrivio.config;

public interface Storage extends StorageItem {

    public String getString(String key, String defValue);

    public int getInt(String key, int defValue);

    public long getLong(String key, long defValue);

    public boolean getBoolean(String key, boolean defValue);

    public boolean contains(String key);

    public StorageEditor edit();

    public void addListener(ChangeListener listener);

    public void removeListener(ChangeListener listener);

    public static interface ChangeListener {
        void onChanged(Storage storage, String key);
    }

    public interface StorageEditor {

        public StorageEditor putString(String key, String value);

        public StorageEditor putInt(String key, int value);

        public StorageEditor putLong(String key, long value);

        public StorageEditor putFloat(String key, float value);

        public StorageEditor putBoolean(String key, boolean value);

        public StorageEditor remove(String key);

        public StorageEditor clear();

        public boolean commit();

        /**
         * Lets a holder of only the editor read the storage's current values before writing.
         */
        public Storage getStorage();
    }

}
