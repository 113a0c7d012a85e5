/*
 * Provides one shared zero-length String array that callers can reuse.
 */
package com.zenrivio.utils;

public final class EmptyArrays {
    public static final String[] EMPTY_STRINGS = new String[0];
}
