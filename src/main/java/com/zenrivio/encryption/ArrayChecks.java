package com.zenrivio.encryption;

/**
 * Checks that the state and key schedule arrays handed to AesCore have the dimensions it indexes.
 */
final class ArrayChecks {
    private ArrayChecks() {
    }

    static void check(byte[][] array, int rows, int columns) throws Exception {
        if (array == null || array.length != rows) {
            throw new Exception("Bad array size");
        }
        for (byte[] row : array) {
            if (row == null || row.length != columns) {
                throw new Exception("Bad array size");
            }
        }
    }

    static void check(byte[][][] array, int rounds, int rows, int columns) throws Exception {
        if (array == null || array.length != rounds) {
            throw new Exception("Bad array size");
        }
        for (byte[][] round : array) {
            check(round, rows, columns);
        }
    }
}
