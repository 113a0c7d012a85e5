package com.zenrivio.batteryadvisor.utils;

/**
 * Intent extras of the battery screens: EXTRA_SOURCE names where a screen was opened from.
 */
public final class IntentKeys {
    public static final String EXTRA_SOURCE = "source";
    public static final String SOURCE_MENU = "menu";
    public static final String SOURCE_LAUNCH = "launch";

    private IntentKeys() {
    }
}
