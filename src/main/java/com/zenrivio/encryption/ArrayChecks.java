package com.zenrivio.encryption;

/**
 * Checks that the state and key schedule arrays handed to AesCore have the dimensions it indexes.
 */
public final class ArrayChecks {
    private ArrayChecks() {
    }

    /** The rounds count that ChallengeBuilder puts in front of the ciphertext. */
    public static String prefix(int rounds) {
        return String.valueOf(rounds);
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
