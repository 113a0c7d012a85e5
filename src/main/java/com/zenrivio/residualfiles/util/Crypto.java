/*
 * Holds three process-wide static strings (prefix, suffix and salt) and derives MD5-based keys
 * from them. It also decodes hex strings and decrypts AES-CBC payloads. hashWithKeys and buildKey
 * both compute md5(prefix + md5(x) + suffix), so any setters must run before them. ResidualClient
 * sets the suffix and reads the salt.
 */
package com.zenrivio.residualfiles.util;

import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    /**
     * The fields start as empty strings, so concatenation never meets null unless a setter passes
     * it.
     */
    private static String prefix = "";
    private static String suffix = "";
    private static String salt = "";

    public static String getPrefix() {
        return prefix;
    }

    public static void setPrefix(String prefix) {
        Crypto.prefix = prefix;
    }

    public static String getSuffix() {
        return suffix;
    }

    public static void setSuffix(String suffix) {
        Crypto.suffix = suffix;
    }

    public static String getSalt() {
        return salt;
    }

    public static void setSalt(String salt) {
        Crypto.salt = salt;
    }

    public static String hashWithKeys(String str) {
        String s = getPrefix() + md5Hex(str) + getSuffix();
        return md5Hex(s);
    }

    /**
     * Same result as hashWithKeys(getSalt()).
     */
    public static String buildKey() {
        String privateKey = getPrefix() + md5Hex(getSalt()) + getSuffix();
        return md5Hex(privateKey);
    }

    /**
     * Returns an empty string on any failure, including bad hex, input shorter than 16 bytes, a
     * wrong key or bad padding; the error is only logged.
     */
    public static String decryptHex(String srcType, String key) {
        String decode = "";
        try {
            byte[] aesBytes = hexToBytes(srcType);
            decode = decryptAes(aesBytes, key);
        } catch (Exception e) {
            Logger.error("Encryption", "decrypt error: " + e.getMessage());
        }
        return decode;
    }

    /**
     * The first 16 bytes of the input are the IV and the rest is ciphertext. The AES-128 key is
     * the first 16 bytes of the SHA-256 of the key string's bytes. Input shorter than 16 bytes
     * makes the copies throw, and the plaintext is decoded with the platform default charset.
     */
    public static String decryptAes(byte[] srcType, String key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] iv = new byte[16];
        System.arraycopy(srcType, 0, iv, 0, iv.length);
        IvParameterSpec ivParams = new IvParameterSpec(iv);

        byte[] real = new byte[srcType.length - 16];
        System.arraycopy(srcType, 16, real, 0, real.length);

        byte[] keyDest = new byte[16];
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(key.getBytes());
        byte[] mdbytes = md.digest();
        System.arraycopy(mdbytes, 0, keyDest, 0, keyDest.length);
        SecretKeySpec secretKey = new SecretKeySpec(keyDest, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
        byte[] realBytes = cipher.doFinal(real);

        return new String(realBytes);
    }

    public static String toHex(byte[] buf) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            // The mask maps a signed byte to 0..255 before conversion. For example -1 becomes
            // "ff", and 10 becomes "a", which is then padded to "0a", so the output is always
            // twice the input length.
            String hex = Integer.toHexString(buf[i] & 0xFF);
            if (hex.length() == 1)
                hex = "0" + hex;
            result.append(hex);
        }
        return result.toString();
    }

    /**
     * Returns null for an empty string. A trailing odd character is ignored, so "abc" gives the
     * single byte 0xab. A non-hex character throws NumberFormatException.
     */
    public static byte[] hexToBytes(String src) {
        if (src.length() < 1) return null;
        byte[] encrypted = new byte[src.length() / 2];
        for (int i = 0; i < src.length() / 2; i++) {
            int high = Integer.parseInt(src.substring(i * 2, i * 2 + 1), 16);
            int low = Integer.parseInt(src.substring(i * 2 + 1, i * 2 + 2), 16);

            // Values 128..255 wrap into negative bytes when cast, for example 0xff becomes -1.
            encrypted[i] = (byte) (high * 16 + low);
        }
        return encrypted;
    }

    /**
     * Returns 32 lowercase hex characters. On any exception, including a null argument, it logs
     * and returns an empty string.
     */
    public static String md5Hex(String str) {
        String md5 = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            md5 = toHex(md.digest());
        } catch (Exception e) {
            Log.e("Encryption", e.getMessage());
        }
        return md5;
    }
}
