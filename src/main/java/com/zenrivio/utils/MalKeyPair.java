package com.zenrivio.utils;

/**
 * A KeyPair instance.
 *
 */
public class MalKeyPair {

    /**
     * Both fields are public and unchecked; either may be null until assigned.
     */
    public byte[] PubKey;
    public byte[] PrivKey;

}
