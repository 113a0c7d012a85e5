/*
 * Parses "min-max" into inclusive int bounds and rejects malformed or inverted input with
 * VersionCheckException. contains then checks a version code against both bounds.
 */
package com.zenrivio.storageclean;

/**
 * A whitelist version range, written "min-max" (either end may be left empty for an open end),
 * e.g. "120-" or "100-130".
 */
public class RangeVersion {
    private final int min;
    private final int max;

    public RangeVersion(String range) {
        // Splits at the first dash. A null or dash-free string fails here.
        int dash = range == null ? -1 : range.indexOf('-');
        if (dash < 0) {
            throw new VersionCheckException("Not a version range: " + range);
        }
        try {
            String low = range.substring(0, dash).trim();
            String high = range.substring(dash + 1).trim();
            // An empty end becomes the int extreme. For example, "120-" gives min 120 and max
            // Integer.MAX_VALUE, so contains(150) is true.
            min = low.length() == 0 ? Integer.MIN_VALUE : Integer.parseInt(low);
            max = high.length() == 0 ? Integer.MAX_VALUE : Integer.parseInt(high);
        } catch (NumberFormatException e) {
            // Number errors are rethrown as VersionCheckException, so callers deal with one
            // exception type.
            throw new VersionCheckException("Not a version range: " + range);
        }
        // For example, "130-100" is rejected.
        if (min > max) {
            throw new VersionCheckException("Empty version range: " + range);
        }
    }

    public boolean contains(int versionCode) {
        return versionCode >= min && versionCode <= max;
    }

    @Override
    public String toString() {
        // Prints the filled bounds, so "120-" comes back as "120-2147483647".
        return min + "-" + max;
    }

    public static class VersionCheckException extends RuntimeException {
        public VersionCheckException(String message) {
            super(message);
        }
    }
}
