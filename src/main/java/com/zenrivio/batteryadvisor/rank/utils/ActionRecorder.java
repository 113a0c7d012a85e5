/*
 * Every getter goes through read, which takes the raw stored object whatever its type, and then
 * converts it. The setters come in several aliases, and each write is a one-key edit applied with
 * apply. Doubles are stored as strings because SharedPreferences has no double type, and getDouble
 * parses them back.
 */
package com.zenrivio.batteryadvisor.rank.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A static store of what the user and the app did (flags, levels, times, texts), kept in the
 * preferences "action_recorder". A missing key reads as 0, false or null. A value reads back under
 * any of the getters: numbers and booleans stored under one type are converted, so a key written
 * with putLong can be read with getInt, and a key written with record(long) with getValue.
 */
public final class ActionRecorder {
    private static final String PREFS = "action_recorder";

    private ActionRecorder() {
    }

    /**
     * The preferences are looked up by name on every call. The platform returns one shared
     * instance per name within the process.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Object read(Context context, String key) {
        // The code reads through getAll instead of the typed getters, which throw
        // ClassCastException when the stored type differs.
        return prefs(context).getAll().get(key);
    }

    /**
     * A Number gives its double value and a Boolean gives 1 or 0. A String is parsed, so "abc"
     * gives 0; null and any other type give 0 as well.
     */
    private static double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public static boolean getBoolean(Context context, String key) {
        Object value = read(context, key);
        if (value instanceof String) {
            // A string reads as true only when it equals "true", ignoring case. "1" therefore
            // reads as false.
            return Boolean.parseBoolean((String) value);
        }
        // A number is true when it is nonzero, so 0.5 reads as true. A missing key reads as false.
        return value instanceof Boolean ? (Boolean) value : number(value) != 0;
    }

    public static boolean get(Context context, String key) {
        return getBoolean(context, key);
    }

    public static int getInt(Context context, String key) {
        Object value = read(context, key);
        // intValue keeps the low 32 bits: a long of 4294967297 written with putLong reads back as
        // 1. A string "3.9" goes through number and is cut to 3.
        return value instanceof Number ? ((Number) value).intValue() : (int) number(value);
    }

    public static int getCachedColor(Context context, String key) {
        return getInt(context, key);
    }

    public static long getLong(Context context, String key) {
        Object value = read(context, key);
        // Strings are parsed as doubles, so "2.5" reads as 2. Digits beyond double precision
        // (above 2^53) are lost.
        return value instanceof Number ? ((Number) value).longValue() : (long) number(value);
    }

    public static double getDouble(Context context, String key) {
        return number(read(context, key));
    }

    public static String getString(Context context, String key) {
        Object value = read(context, key);
        // Numbers and booleans come back as text, so a long of 42 gives "42". A missing key gives
        // null.
        return value == null ? null : String.valueOf(value);
    }

    public static String getValue(Context context, String key) {
        return getString(context, key);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void putDouble(Context context, String key, double value) {
        // The value is stored as text, so getString returns, for example, "1.5", and getDouble
        // parses it back.
        putString(context, key, String.valueOf(value));
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static void put(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static void set(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static void set(Context context, String key, long value) {
        putLong(context, key, value);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static void setInt(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static void setLong(Context context, String key, long value) {
        putLong(context, key, value);
    }

    public static void setValue(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static void record(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static void record(Context context, String key, long value) {
        putLong(context, key, value);
    }

    public static void record(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static void recordValue(Context context, String key, long value) {
        putLong(context, key, value);
    }

    public static void saveValue(Context context, String key, long value) {
        putLong(context, key, value);
    }

    public static void remove(Context context, String key) {
        // After removal, every getter falls back to its missing-key result: 0, false or null.
        prefs(context).edit().remove(key).apply();
    }
}
