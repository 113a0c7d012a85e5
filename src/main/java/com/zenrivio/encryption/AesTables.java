package com.zenrivio.encryption;

/**
 * The tables of the Rijndael reference code that AesCore works with: the S-box and its inverse,
 * the log and antilog tables of GF(2^8) for generator 3, the round constants, and the row shift
 * offsets per block size (4, 6 or 8 columns) and direction. They are computed once from the
 * field's definition (polynomial 0x11b).
 */
final class AesTables {
    static final byte[] sBox = new byte[256];
    static final byte[] invSBox = new byte[256];
    static final int[] logTable = new int[256];
    static final int[] alogTable = new int[256];
    static final int[] rcon = new int[30];
    static final int[][][] shifts = {
            {{0, 0}, {1, 3}, {2, 2}, {3, 1}},
            {{0, 0}, {1, 5}, {2, 4}, {3, 3}},
            {{0, 0}, {1, 7}, {3, 5}, {4, 4}}};

    static {
        int a = 1;
        for (int i = 0; i < 256; i++) {
            alogTable[i] = a;
            // multiply by the generator 3: a * 2 ^ a, reduced by 0x11b
            int doubled = a << 1;
            if ((doubled & 0x100) != 0) {
                doubled ^= 0x11b;
            }
            a = doubled ^ a;
        }
        for (int i = 0; i < 255; i++) {
            logTable[alogTable[i]] = i;
        }
        for (int i = 0; i < 256; i++) {
            int inverse = (i == 0) ? 0 : alogTable[(255 - logTable[i]) % 255];
            int s = inverse;
            for (int k = 1; k <= 4; k++) {
                s ^= ((inverse << k) | (inverse >> (8 - k))) & 0xff;
            }
            s ^= 0x63;
            sBox[i] = (byte) s;
            invSBox[s] = (byte) i;
        }
        int r = 1;
        for (int i = 0; i < rcon.length; i++) {
            rcon[i] = r;
            r <<= 1;
            if ((r & 0x100) != 0) {
                r ^= 0x11b;
            }
        }
    }

    private AesTables() {
    }
}
