package com.zenrivio.encryption;

/**
 * Stands in for the decoder of the app's hidden byte arrays (AuthConfig's request secrets), which
 * these sources do not hold. It is not rewritten here: every call refuses, so a request that needs
 * those secrets (the feedback and diagnostics upload to the maker's server) fails where it builds
 * its AuthConfig.
 */
public class CipherHelper {
    public String decode(byte[] cipher) {
        throw new UnsupportedOperationException("hidden strings are not decoded in this build");
    }

    public String decodeWithKey(byte[] cipher, byte[] key, int mode) {
        throw new UnsupportedOperationException("hidden strings are not decoded in this build");
    }
}
