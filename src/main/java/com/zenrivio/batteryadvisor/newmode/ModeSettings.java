/*
 * Holds a named set of typed settings and converts it to and from a flat JSON object. parse
 * decodes each key's type and persistence marker from its suffixes and stores one Setting per
 * stripped key. toJson writes the suffixes back from the value's Java type and the persistent
 * flag, so a key such as "brightness@I#I" survives a round trip.
 */
package com.zenrivio.batteryadvisor.newmode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.zenrivio.debug.DebugLog;

import org.json.JSONObject;

public class ModeSettings {
    private String mName;
    /**
     * Keyed by Setting.key, so a later setting with the same key replaces the earlier one.
     */
    private Map<String, Setting> mSettings;

    public ModeSettings(String name) {
        this.mName = name;
        this.mSettings = new HashMap();
    }

    // Keys carry a type suffix ("@B", "@I" or "@S"); a trailing "#I" marks a non-persistent setting.
    public static ModeSettings parse(String name, String json) {
        ModeSettings settings = new ModeSettings(name);
        // Any JSON error stops the loop and is only logged; the settings parsed before it are kept
        // and returned.
        try {
            JSONObject jo = new JSONObject(json);
            if (jo != null) {
                Iterator itr = jo.keys();
                while (itr.hasNext()) {
                    String k = (String) itr.next();
                    Setting setting = new Setting();
                    if (k.endsWith("#I")) {
                        setting.persistent = false;
                    } else {
                        setting.persistent = true;
                    }
                    // 64 is '@'. The single letter after it selects the type and the text before
                    // it is the key; with no '@', or an '@' at the start, the type defaults to I.
                    int fi = k.indexOf(64);
                    String type = "I";
                    String key = k;
                    if (fi > 0) {
                        type = k.substring(fi + 1, fi + 2);
                        key = k.substring(0, fi);
                    }
                    fi = key.indexOf(35);
                    if (fi > 0) {
                        key = key.substring(0, fi);
                    }
                    setting.key = key;
                    // An unknown type letter reads no value from the JSON.
                    if (type.equals("B")) {
                        setting.value = Boolean.valueOf(jo.getBoolean(k));
                    } else if (type.equals("I")) {
                        setting.value = Integer.valueOf(jo.getInt(k));
                    } else if (type.equals("S")) {
                        setting.value = jo.getString(k);
                    }
                    // Keys that differ only in suffix, such as "x@I" and "x@S", collapse to one
                    // entry, and the one the iterator yields last wins.
                    settings.mSettings.put(key, setting);
                }
            }
        } catch (Exception e) {
            DebugLog.debugThrowable("BA_Mode", "", e);
        }
        return settings;
    }

    public String toJson() {
        Set<Map.Entry<String, Setting>> seti = this.mSettings.entrySet();
        // An empty set returns "", as does a failure while building the object.
        if (!seti.isEmpty()) {
            try {
                JSONObject jo = new JSONObject();
                for (Map.Entry<String, Setting> aseti : seti) {
                    Setting setting = aseti.getValue();
                    StringBuilder key = new StringBuilder(setting.key);
                    Object value = setting.value;
                    if (value instanceof Integer) {
                        key.append("@I");
                    } else if (value instanceof Boolean) {
                        key.append("@B");
                    } else {
                        key.append("@S");
                    }
                    if (!setting.persistent) {
                        key.append("#I");
                    }
                    jo.put(key.toString(), value);
                }
                return "" + jo.toString();
            } catch (Exception e) {
                DebugLog.debugThrowable("BA_Mode", "", e);
            }
        }
        return "";
    }

    public String getName() {
        return this.mName;
    }

    public void addSetting(Setting setting) {
        this.mSettings.put(setting.key, setting);
    }

    public List<Setting> getSettings() {
        List<Setting> settings = new ArrayList();
        for (Map.Entry<String, Setting> set : this.mSettings.entrySet()) {
            // Returns new Setting objects built from the stored ones, in HashMap order, which is
            // unspecified.
            settings.add(new Setting(set.getValue()));
        }
        return settings;
    }
}
