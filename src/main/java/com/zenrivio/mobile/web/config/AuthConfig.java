/*
 * Holds the settings ChallengeBuilder needs. create decodes the secret id, key, secret and iv with
 * CipherHelper from embedded byte arrays and the caller's arrays, then fixes key size 128, rounds
 * 7 and digest SHA256.
 */
package com.zenrivio.mobile.web.config;

import android.content.Context;

import com.zenrivio.encryption.CipherHelper;

public class AuthConfig {
    private static final byte[] secretIdCipher = new byte[]{0, 0, 0, 0};
    private static final byte[] ivCipher = new byte[]{0, 0, 0, 0};
    private static final byte[] keyCipher = new byte[]{0, 0, 0, 0, 0, 0};
    private static final byte[] saltCipher = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Static, so once any instance is constructed, isInitialized reports true for every instance.
     */
    private static boolean initialized = false;
    int secretId = -1;
    int keySize = 0;
    int rounds = 0;
    String key = null;
    String iv = null;
    String secret = null;
    String identifier = null;
    String digestAlgorithm = "SHA256";

    public static AuthConfig create(Context ctx, String identifier, byte[] sCipher, byte[] kCipher) {
        CipherHelper helper = new CipherHelper();
        // Integer.valueOf throws NumberFormatException if the decoded text is not a decimal
        // integer.
        int secretId = Integer.valueOf(helper.decode(secretIdCipher));
        String key = helper.decodeWithKey(keyCipher, kCipher, 1);
        // The caller's arrays sit in different positions in the two decodeWithKey calls: kCipher
        // goes second, and sCipher goes first.
        String secret = helper.decodeWithKey(sCipher, saltCipher, 2);
        String iv = helper.decode(ivCipher);
        // The argument order matches the private constructor: secretId, key, iv, secret, keySize,
        // rounds, digest, identifier. ctx is accepted but not kept.
        AuthConfig self = new AuthConfig(secretId, key, iv, secret, 128, 7, "SHA256", identifier, ctx);
        return self;
    }

    private AuthConfig(int secretId, String key, String iv, String secret, int keySize, int rounds, String digestAlgorithm, String identifier, Context ctx) {
        this.secretId = secretId;
        this.key = key;
        this.iv = iv;
        this.secret = secret;
        this.keySize = keySize;
        this.rounds = rounds;
        this.digestAlgorithm = digestAlgorithm;
        this.identifier = identifier;
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getSecretId() {
        return secretId;
    }

    public int getKeySize() {
        return keySize;
    }

    public int getRounds() {
        return rounds;
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public String getIdentifier() {
        return identifier;
    }
}
