/*
 * Decrypts Base64 text with AES-CBC under a key taken from the SHA-256 digest of a passphrase, and
 * returns the plaintext decoded as UTF-8. decrypt hashes the key, decodes the Base64 input, and
 * hands the bytes to decryptCbc. It passes a fixed 16-byte IV field that nothing writes.
 */
package com.zenrivio.encryption;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesStringDecryptor {

	private static final byte[] iv = new byte[16];

	/**
	 * SHA-256 output is always 32 bytes, so the result is a 256-bit AES key whatever the
	 * passphrase length.
	 */
	private static SecretKeySpec sha256Key(String inputKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		byte[] inputBytes;
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		inputBytes = inputKey.getBytes("UTF-8");
		digest.update(inputBytes, 0, inputBytes.length);
		byte[] outputBytes = digest.digest();
		SecretKeySpec dataKey = new SecretKeySpec(outputBytes, "AES");
		return dataKey;
	}

	/**
	 * UnsupportedEncodingException is wrapped so that every checked exception a caller sees is a
	 * GeneralSecurityException; all checked exceptions declared by decryptCbc already extend it.
	 */
	public static String decrypt(String inputKey, String dataFromWebStr) throws GeneralSecurityException {
		try {
			SecretKeySpec dataKey = sha256Key(inputKey);
			byte[] dataFromWeb = Base64.decode(dataFromWebStr, Base64.NO_PADDING | Base64.NO_WRAP);
			byte[] decryptedData = decryptCbc(dataKey, iv, dataFromWeb);
			String decrypted = new String(decryptedData, "UTF-8");
			return decrypted;
		} catch (UnsupportedEncodingException e) {
			throw new GeneralSecurityException(e);
		}
	}

	/**
	 * Builds a fresh Cipher on each call. doFinal strips the padding and throws
	 * BadPaddingException when the trailing bytes are not valid padding.
	 */
	public static byte[] decryptCbc(SecretKeySpec dataKey, byte[] iv, byte[] dataFromWeb) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher;
		cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.DECRYPT_MODE, dataKey, ivSpec);
		byte[] decryptedData = cipher.doFinal(dataFromWeb);
		return decryptedData;
	}
}
