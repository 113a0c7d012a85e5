package com.elmetor.analytics.framework.cryptography;

/**
 * Contract for different decryption technique.
 */
public interface IDecryption {
    /**
     * The transform applied to data is left to each implementation.
     */
    String decrypt(String data);
}
