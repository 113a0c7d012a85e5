package com.zenrivio.csp.internal.base.security;

import android.util.Base64;

import com.zenrivio.debug.DebugLog;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Security helpers for request tokens (SHA-256, PBKDF2, AES).
 */
public class SecurityUtils {

    public static final String TAG = SecurityUtils.class.getSimpleName();

    public static SecretKey cachedSecretKey = null;
    public static byte[] cachedKeyBytes = null;
    public static int iterationCount = 1000;

    /**
     * Reformat a UTC request date into the given format.
     *
     * @param requestDate Input date string (dash or slash separated, optional T).
     * @param desiredFormat Target format string.
     * @return Formatted date string, or a sentinel on failure.
     */
    public static String reformatDate(String requestDate, String desiredFormat) {
        String formattedDate = "reformated date";
        String inputFormat = "yyyy/MM/dd HH:mm:ss.SSS";
        try {
            requestDate = requestDate.replace("T", " ");
            boolean isDash = requestDate.indexOf("/") == requestDate.lastIndexOf("/");
            if (isDash) {
                inputFormat = "yyyy-MM-dd HH:mm:ss.SSS";
            }
            SimpleDateFormat predate = new SimpleDateFormat(inputFormat);
            SimpleDateFormat postdate = new SimpleDateFormat(desiredFormat);
            postdate.setTimeZone(TimeZone.getTimeZone("UTC"));
            predate.setTimeZone(TimeZone.getTimeZone("UTC"));
            formattedDate = postdate.format(predate.parse(requestDate));
        } catch (Exception e) {
            DebugLog.debug(TAG, "Exception at reformatRequestDate :" + e.getMessage());
        }
        return formattedDate;
    }

    /**
     * Compute SHA-256 hex digest for input text.
     *
     * @param input Input text.
     * @return Uppercase hex digest.
     */
    public static String sha256Hex(String input) {
        return digest("SHA-256", input, false);
    }

    public static String digest(String algo, String input, boolean lowCase) {
        String digest = "";
        try {
            MessageDigest md = MessageDigest.getInstance(algo);
            byte[] textBytes = input.getBytes("UTF-8");
            md.update(textBytes);
            if (lowCase) {
                digest = new String(bytesToHex(md.digest())).toLowerCase();
            } else {
                digest = new String(bytesToHex(md.digest()));
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            DebugLog.debug(TAG, "NoSuchAlgorithmException at getDigest :" + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            DebugLog.debug(TAG, "UnsupportedEncodingException at getDigest :" + e.getMessage());
        } catch (Exception e) {
            DebugLog.debug(TAG, "Exception at getDigest :" + e.getMessage());
        }
        return digest;
    }

    public static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        BigInteger bi = new BigInteger(1, in);
        builder.append(String.format("%0" + (in.length << 1) + "X", bi));
        return builder.toString();
    }

    /**
     * Shorthand for SHA-256 hashing.
     *
     * @param input Input text.
     * @return Hash string.
     */
    public static String hashSha256(String input) {
        return sha256Hex(input);
    }
    /**
     * Derive a PBKDF2 key for AES from salt and password.
     *
     * @param salt Salt bytes.
     * @param password Password string.
     * @param iterations PBKDF2 iteration count.
     * @param forceRefresh If true, bypass cache.
     * @return PBKDF2 derived SecretKey.
     * @throws NoSuchAlgorithmException PBKDF2 not available.
     * @throws InvalidKeySpecException Invalid PBKDF2 key spec.
     */
    public static SecretKey deriveAesKey(byte[] salt, String password, int iterations , final boolean forceRefresh)
            throws NoSuchAlgorithmException, InvalidKeySpecException {

        if (cachedSecretKey == null || forceRefresh) {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
            SecretKey tmp = factory.generateSecret(spec);
            cachedSecretKey = new SecretKeySpec(tmp.getEncoded(), "Rijndael");
        }

        return cachedSecretKey;
    }

    /**
     * Derive 128 bits of PBKDF2 output.
     *
     * @param salt Salt bytes.
     * @param secret Secret string.
     * @param iterationCount PBKDF2 iteration count.
     * @param forceRefresh If true, bypass cache.
     * @return 128-bit derived bytes.
     * @throws InvalidKeySpecException Invalid PBKDF2 key spec.
     * @throws NoSuchAlgorithmException PBKDF2 not available.
     */
    public static byte[] deriveKeyBytes(byte[] salt, String secret, int iterationCount , final boolean forceRefresh)
            throws InvalidKeySpecException, NoSuchAlgorithmException {
        if (cachedKeyBytes == null || forceRefresh) {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            KeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, iterationCount, 128);
            SecretKey tmp = factory.generateSecret(spec);
            cachedKeyBytes = tmp.getEncoded();
        }
        return cachedKeyBytes;
    }

    /**
     * Encrypt plaintext with AES/CBC/PKCS5Padding using provided key and IV.
     *
     * @param plainText Text to encrypt.
     * @param sk AES secret key.
     * @param initVector IV bytes.
     * @return Base64 encrypted payload.
     * @throws UnsupportedEncodingException Unsupported encoding.
     * @throws InvalidAlgorithmParameterException Invalid IV spec.
     * @throws InvalidKeyException Invalid encryption key.
     * @throws NoSuchAlgorithmException Cipher not available.
     * @throws BadPaddingException Padding error.
     * @throws IllegalBlockSizeException Block size error.
     * @throws NoSuchPaddingException Padding not available.
     */
    public static String encrypt(String plainText, SecretKey sk,byte[] initVector) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, sk, new IvParameterSpec(initVector));
        return encryptToBase64(cipher, plainText);
    }

    /**
     * Generate a random UUID string.
     *
     * @param replaceHyphen If true, remove hyphens from the UUID.
     * @param lenght Optional substring length when replaceHyphen is true.
     * @return UUID string.
     */
    public static String randomUuid(boolean replaceHyphen,int lenght) {
        String uuid = UUID.randomUUID().toString();
        if (replaceHyphen) {
            uuid = uuid.replace("-", "");
            if(lenght < uuid.length()){
                uuid =uuid.substring(0,lenght);
            }
        }
        return uuid;
    }

    public static String
    encryptToBase64(Cipher cipher, String plainText) throws
            UnsupportedEncodingException,BadPaddingException, IllegalBlockSizeException {
        byte[] encryptedBytes = doCipher(cipher, plainText.getBytes("UTF-8"));
        return new String(Base64.encodeToString(encryptedBytes,Base64.NO_WRAP));
    }

    public static byte[] doCipher(Cipher cipher, byte[] inputBytes) throws BadPaddingException,
            IllegalBlockSizeException {
        return cipher.doFinal(inputBytes);
    }

}
