package com.zenrivio.notifyassist.setup;

import android.content.Context;

import java.util.LinkedHashMap;

/**
 * The order in which the classifier's rules are tried: the user's rule for the app ("app"), then
 * the notification's text ("content").
 */
public class LabelCache {
    private static final LinkedHashMap<Integer, String> labelNames = new LinkedHashMap<>();

    public LabelCache(Context context) {
    }

    public void initLabelNames() {
        synchronized (labelNames) {
            labelNames.clear();
            labelNames.put(1, "app");
            labelNames.put(2, "content");
        }
    }

    public static LinkedHashMap<Integer, String> getLabelNames() {
        synchronized (labelNames) {
            return new LinkedHashMap<>(labelNames);
        }
    }
}
