/*
 * Writes many settings into storages found by name, opening one editor per storage and committing
 * them all together in flush. writeJson picks each key's storage from its own '@' part or a
 * default, while writeAttributes sends every key to one storage and can leave existing keys alone.
 * Both parse an optional one-letter type suffix and write through writeValue. Nothing is persisted
 * until flush is called.
 */
package com.zenrivio.config;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.attributes.Attributes;
import com.zenrivio.config.Storage.StorageEditor;
import com.zenrivio.debug.DebugLog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public final class SettingBatchWriter {

    private final StorageLookup storages;
    /**
     * Editors cached by storage name, so all keys for one storage share one pending edit.
     */
    private final HashMap<String, StorageEditor> editors = new HashMap<String, StorageEditor>();

    public SettingBatchWriter(Context context) {
        storages = new StorageManagerDelegate(context);
    }

    // Keys have the form "name[@storage[@type]]"; the old values are written to subsOut.
    public void writeJson(JSONObject json, String defStorage, JSONObject subsOut) {
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            // Example: "volume@audio@i" splits into key "volume", storage "audio" and type 'I'; a
            // key without '@' uses defStorage, and if that is empty the key is skipped.
            String[] parts = key.split("@");
            StorageEditor se = null;
            if (parts.length > 1) {
                se = getEditor(parts[1]);
            } else if (!TextUtils.isEmpty(defStorage)) {
                se = getEditor(defStorage);
            }

            if (se != null) {
                try {
                    Object v = json.opt(key);
                    char type = parseType(parts.length > 2 ? parts[2] : null);
                    String oldVal = writeValue(se, parts[0], type,
                            JSONObject.NULL.equals(v) ? null : String.valueOf(v));
                    if (subsOut != null) {
                        // subsOut has the same keys, so passing it back to writeJson writes the
                        // prior values and removes keys that had none. A value that fails to parse
                        // throws before this put, so its key is left out of subsOut.
                        subsOut.put(key, oldVal == null ? JSONObject.NULL : oldVal);
                    }
                } catch (Exception e) {
                    DebugLog.warnThrowable("SettingBatchWriter", key, e);
                }
            }
        }
    }

    public void writeAttributes(String defStorage, Attributes attrs, boolean override) {
        StorageEditor se = getEditor(defStorage);
        if (se == null) return;
        for (String key : attrs.getKeys()) {
            String[] parts = key.split("@");
            // A key made only of '@' characters splits into an empty array and is skipped.
            if (parts.length <= 0) continue;

            // With override false only keys absent from the committed storage are written, so
            // defaults fill gaps without replacing stored values.
            if (override || !se.getStorage().contains(parts[0])) {
                try {
                    char type = parseType(parts.length > 1 ? parts[1] : null);
                    writeValue(se, parts[0], type, attrs.getString(key, null));
                } catch (Exception e) {
                    DebugLog.warnThrowable("SettingBatchWriter", key, e);
                }
            }
        }
    }

    public void flush() {
        // Commits every editor opened so far; the editors stay cached after this.
        for (StorageEditor se : editors.values()) {
            se.commit();
        }
    }

    private String writeValue(StorageEditor editor, String key, char type, String value) {
        // The old value comes from committed storage, not pending edits, so a key written twice in
        // one batch reports its original value both times.
        String oldVal = editor.getStorage().getString(key, null);
        if (null == value) {
            editor.remove(key);
        } else {
            switch (type) {
                case 'I':
                    editor.putInt(key, Integer.parseInt(value));
                    break;
                case 'L':
                    editor.putLong(key, Long.parseLong(value));
                    break;
                case 'F':
                    editor.putFloat(key, Float.parseFloat(value));
                    break;
                case 'B':
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                    break;
                default:
                    editor.putString(key, value);
                    break;
            }
        }
        return oldVal;
    }

    private StorageEditor getEditor(String name) {
        StorageEditor se = editors.get(name);
        if (se == null) {
            StorageItem item = storages.getStorage(name);
            // A null or non-Storage result is not cached, so getEditor returns null and looks the
            // name up again on the next call.
            if (item != null && (item instanceof Storage)) {
                se = ((Storage)item).edit();
                editors.put(name, se);
            }
        }
        return se;
    }

    private static char parseType(String name) {
        // Anything but a single character, such as null or "int", falls back to 'S', which
        // writeValue stores as a string; "f" becomes 'F'.
        return (name == null || 1 != name.length()) ? 'S'
                : Character.toUpperCase(name.charAt(0));
    }

}
