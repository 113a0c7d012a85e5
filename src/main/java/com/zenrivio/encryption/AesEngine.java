package com.zenrivio.encryption;

/**
 * The API layer of the Rijndael reference code over {@link AesCore}: a key schedule made from hex
 * key material, a cipher state with its mode (1 ECB, 2 CBC) and initial vector, and the block
 * encryption and decryption of whole blocks. Lengths are in bits; the state holds a block column
 * by column (byte t of a block at row t % 4, column t / 4).
 */
final class AesEngine {
    static final byte MODE_ECB = 1;
    static final byte MODE_CBC = 2;
    private static final int MAX_ROUNDS = 14;
    private static final int MAX_COLUMNS = 8;

    final class KeySchedule {
        byte direction;
        int keyLength;
        String keyMaterial;
        int blockLength;
        final byte[][][] schedule = new byte[MAX_ROUNDS + 1][4][MAX_COLUMNS];
    }

    final class CipherState {
        byte mode;
        int blockLength;
        final byte[] iv = new byte[MAX_COLUMNS * 4];
    }

    /**
     * Fills the key schedule from the hex key material; returns 1, or a negative value when the
     * key or block length is not 128, 192 or 256.
     */
    static int makeKey(KeySchedule key, byte direction, int keyLength, String keyMaterial) throws Exception {
        byte[][] k = new byte[4][MAX_COLUMNS];
        key.direction = direction;
        key.keyLength = keyLength;
        key.keyMaterial = keyMaterial;
        for (int i = 0; i < keyLength / 8; i++) {
            k[i % 4][i / 4] = (byte) Integer.parseInt(keyMaterial.substring(2 * i, 2 * i + 2), 16);
        }
        int result = AesCore.expandKey(k, keyLength, key.blockLength, key.schedule);
        return result == 0 ? 1 : result;
    }

    /**
     * Sets the mode and the initial vector (its first block-length bytes, the rest zero; all zero
     * without one); returns 1, or 0 for an unknown mode.
     */
    static int cipherInit(CipherState cipher, byte mode, byte[] iv) {
        if (mode != MODE_ECB && mode != MODE_CBC) {
            return 0;
        }
        cipher.mode = mode;
        java.util.Arrays.fill(cipher.iv, (byte) 0);
        if (iv != null) {
            System.arraycopy(iv, 0, cipher.iv, 0, Math.min(iv.length, cipher.blockLength / 8));
        }
        return 1;
    }

    static int blockEncrypt(CipherState cipher, KeySchedule key, byte[] input, int inputLength, byte[] output)
            throws Exception {
        int bytes = cipher.blockLength / 8;
        int blocks = inputLength / cipher.blockLength;
        byte[][] block = new byte[4][MAX_COLUMNS];
        for (int i = 0; i < blocks; i++) {
            for (int t = 0; t < bytes; t++) {
                byte chain = 0;
                if (cipher.mode == MODE_CBC) {
                    chain = (i == 0) ? cipher.iv[t] : output[(i - 1) * bytes + t];
                }
                block[t % 4][t / 4] = (byte) (input[i * bytes + t] ^ chain);
            }
            AesCore.encryptBlock(block, key.keyLength, cipher.blockLength, key.schedule);
            for (int t = 0; t < bytes; t++) {
                output[i * bytes + t] = block[t % 4][t / 4];
            }
        }
        return blocks * cipher.blockLength;
    }

    static int blockDecrypt(CipherState cipher, KeySchedule key, byte[] input, int inputLength, byte[] output)
            throws Exception {
        int bytes = cipher.blockLength / 8;
        int blocks = inputLength / cipher.blockLength;
        byte[][] block = new byte[4][MAX_COLUMNS];
        for (int i = 0; i < blocks; i++) {
            for (int t = 0; t < bytes; t++) {
                block[t % 4][t / 4] = input[i * bytes + t];
            }
            AesCore.decryptBlock(block, key.keyLength, cipher.blockLength, key.schedule);
            for (int t = 0; t < bytes; t++) {
                byte chain = 0;
                if (cipher.mode == MODE_CBC) {
                    chain = (i == 0) ? cipher.iv[t] : input[(i - 1) * bytes + t];
                }
                output[i * bytes + t] = (byte) (block[t % 4][t / 4] ^ chain);
            }
        }
        return blocks * cipher.blockLength;
    }
}
