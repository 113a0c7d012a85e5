/*
 * Holds a name with an array of string values; getValue returns the value at a zero-based index
 * and throws if the index is outside the array.
 */
package com.zenrivio.wsstorage;

/**
 * A named row of string values.
 */
public class ParsedRow {
    String[] values = null;

    String name;

    public ParsedRow(String name, String[] values) {
        this.values = values;
        this.name = name;
    }

    public String getValue(int idx) {
        return values[idx];
    }
}
