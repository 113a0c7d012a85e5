/*
 * Turns a Base64 string of AES/CBC/PKCS5 ciphertext into UTF-8 text. The constructor creates one
 * cipher and derives the key string once from three byte arrays through KeyBuilder.decodeParts.
 * Each decrypt call derives the IV string the same way from three other arrays. decryptAes then
 * copies the UTF-8 bytes of both strings into fixed 32- and 16-byte buffers, initializes the
 * cipher and runs doFinal. Every checked crypto or encoding failure is rethrown as
 * InitializationException, so callers handle a single exception type.
 */
package com.zenrivio.admediation.crypto;

import android.util.Base64;

import com.elmetor.analytics.framework.exception.InitializationException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts remote configuration strings with AES/CBC, using a key and an initialization vector
 * that are assembled from obfuscated parts by {@link KeyBuilder}.
 */
public class ConfigDecryptor {

	/**
	 * decodeParts concatenates the parts in the order A, B, C before decoding, so swapping two of
	 * them changes the derived string.
	 */
	private byte[] keyPartA = { /* placeholder */ };
	private byte[] keyPartB = { /* placeholder */ };
	private byte[] keyPartC = { /* placeholder */ };
	private byte[] ivPartA = { /* placeholder */ };
	private byte[] ivPartB = { /* placeholder */ };
	private byte[] ivPartC = { /* placeholder */ };
	
	/**
	 * The same Cipher instance is re-initialized with key and IV on every decryptAes call.
	 */
	Cipher cipher;
	byte aesKey[];
	byte iv[];
	private String key = null;
	
	public ConfigDecryptor() throws InitializationException {
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException e) {
			throw new InitializationException("The Config supplied cannot be parsed.");
		} catch (NoSuchPaddingException e) {
			throw new InitializationException("The Config supplied cannot be parsed.");
		}
		
		// A 32-byte key buffer selects AES-256, and 16 bytes is the AES block size that CBC needs
		// for its IV. Bytes past the copied string stay zero: a 20-byte key string leaves bytes 20
		// to 31 at zero.
		aesKey = new byte[32];
		iv = new byte[16];
		
		try {
			// decodeParts returns null when any part is null. key then stays null, and decrypt
			// returns null instead of throwing.
			key = KeyBuilder.decodeParts(keyPartA, keyPartB, keyPartC);
		} catch (UnsupportedEncodingException e) {
			throw new InitializationException("The Key supplied cannot be parsed.");
		}
	}
	
	/**
	 * Call this method to decrypt a Base64 encoded configuration String.
	 * @param encryptedConfig
	 * @return The decrypted String (null if no data was provided or no key is available)
	 * @throws InitializationException
	 */
	public String decrypt(String encryptedConfig) throws InitializationException {
		String decryptedConfig = null;
		
		try {
			// A null input or a missing key gives a null result without touching the cipher.
			if (encryptedConfig != null && key != null) {
				String ivAddOn = KeyBuilder.decodeParts(ivPartA, ivPartB, ivPartC);
				decryptedConfig = decryptAes(encryptedConfig, key, ivAddOn);
			}
			
		} catch (UnsupportedEncodingException e) {
			throw new InitializationException("The Config supplied cannot be parsed.");
		} catch (InvalidKeyException e) {
			throw new InitializationException("The Config supplied cannot be parsed.");
		} catch (InvalidAlgorithmParameterException e) {
			throw new InitializationException("The Config supplied cannot be parsed.");
		} catch (IllegalBlockSizeException e) {
			throw new InitializationException("The Config supplied cannot be parsed.");
		} catch (BadPaddingException e) {
			throw new InitializationException("The Config supplied cannot be parsed.");
		}
		
		return decryptedConfig;
	}
	
    private String decryptAes(String encryptedString, String key, String ivAddOn) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // The lengths are clamped, so longer strings are truncated: a 40-byte UTF-8 key uses only
        // its first 32 bytes, and a 20-byte IV string only its first 16.
        int copyKeyLen = key.getBytes("UTF-8").length;
        if (copyKeyLen > aesKey.length) {
			copyKeyLen = aesKey.length;
		}
		int copyIvAddOn = ivAddOn.getBytes("UTF-8").length;
        if (copyIvAddOn > iv.length) {
			copyIvAddOn = iv.length;
		}
        System.arraycopy(key.getBytes("UTF-8"), 0, aesKey, 0, copyKeyLen);
        System.arraycopy(ivAddOn.getBytes("UTF-8"), 0, iv, 0, copyIvAddOn);
        SecretKeySpec keyForAES = new SecretKeySpec(aesKey, "AES");
        IvParameterSpec ivForAES = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, keyForAES, ivForAES);
        byte[] encBytes = Base64.decode(encryptedString.getBytes("UTF-8"),Base64.DEFAULT); 
        // The decoded bytes must form whole 16-byte blocks with valid padding, or doFinal throws
        // an exception that decrypt converts into InitializationException.
        byte[] decByte = cipher.doFinal(encBytes);
        return new String(decByte, "UTF-8");
    }

}
