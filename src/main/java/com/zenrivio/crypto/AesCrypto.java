/*
 * Password-based AES encryption of byte arrays: a password is turned into a 128-bit key, which
 * either encrypts bytes into a file or decrypts bytes in memory, and reencryptFile chains the two
 * to move an Android asset from one password to another. Checked failures are logged and end as a
 * null result or an unwritten file rather than an exception. Each call derives its key afresh from
 * the password, so no state is shared except the log tag.
 */
package com.zenrivio.crypto;

import android.content.Context;

import com.zenrivio.e.log.ConsoleLogger;
import com.zenrivio.e.log.TagLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
	private static final String TAG = AesCrypto.class.getSimpleName();

	// Derives a 128-bit AES key by seeding a SHA1PRNG generator with the password bytes.
	public static byte[] deriveKey(String passWord) {
		byte[] key = null;
		try {
			byte[] password = passWord.getBytes("UTF-8");
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
			// Decryption only undoes encryption if both calls get equal key bytes from the same
			// password, so the seeding must stay before kgen.init draws from the generator.
			sr.setSeed(password);
			// A 128-bit size yields a 16-byte key from getEncoded.
			kgen.init(128, sr);
			SecretKey skey = kgen.generateKey();
			key = skey.getEncoded();
			return key;
		} catch (UnsupportedEncodingException e) {
			ConsoleLogger.error(TAG, e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			ConsoleLogger.error(TAG, e.getMessage());
		} catch (NoSuchProviderException e) {
			ConsoleLogger.error(TAG, e.getMessage());
		}
		return null;
	}

	public static void encryptToFile(byte[] bytes, String outputPath, String keyString) {
		byte[] key = deriveKey(keyString);
		// Without a key (deriveKey has logged why) nothing is written, as on the failures below.
		if (key == null) return;
		SecretKeySpec skeySpec  = new SecretKeySpec(key, "AES");
		FileOutputStream fos = null;
		try {
			// The bare "AES" transformation takes the provider's default mode and padding; decrypt
			// uses the same string, and the two must stay in step or files written here will not
			// decrypt.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			// The whole input is encrypted in one doFinal call, so the ciphertext is held in
			// memory before any file is touched.
			byte[] encrypted = cipher.doFinal(bytes);
			File file = new File(outputPath);
			if(!file.exists()) {
				file.createNewFile();
			}
			// Opening the stream truncates an existing file, so earlier content at outputPath is
			// replaced; a missing parent directory ends in a logged IOException from
			// createNewFile.
			fos = new FileOutputStream(file);
			fos.write(encrypted);
			fos.flush();
			
		} catch (NoSuchAlgorithmException e) {
			ConsoleLogger.error(TAG, e.getMessage());
			TagLogger.log(TAG, e.getMessage());
		} catch (NoSuchPaddingException e) {
			ConsoleLogger.error(TAG, e.getMessage());
			TagLogger.log(TAG, e.getMessage());
		} catch (InvalidKeyException e) {
			ConsoleLogger.error(TAG, e.getMessage());
			TagLogger.log(TAG, e.getMessage());
		} catch (BadPaddingException e) {
			ConsoleLogger.error(TAG, e.getMessage());
			TagLogger.log(TAG, e.getMessage());
		} catch (IllegalBlockSizeException e) {
			ConsoleLogger.error(TAG, e.getMessage());
			TagLogger.log(TAG, e.getMessage());
		} catch (FileNotFoundException e) {
			ConsoleLogger.error(TAG, e.getMessage());
			TagLogger.log(TAG, e.getMessage());
		} catch (IOException e) {
			ConsoleLogger.error(TAG, e.getMessage());
			TagLogger.log(TAG, e.getMessage());
		} finally {
			// The stream is closed only if it was opened, and a failure to close is logged rather
			// than thrown.
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					ConsoleLogger.error(TAG, e.getMessage());
					TagLogger.log(TAG, e.getMessage());
				}
		}
	}

	public static byte[] decrypt(byte[] bytes, String keyString) {
		byte[] key = deriveKey(keyString);
		// Without a key (deriveKey has logged why) there is nothing decrypted, as on the failures
		// below.
		if (key == null) return null;
		SecretKeySpec skeySpec  = new SecretKeySpec(key, "AES");
		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			// A wrong password gives a different key, which usually surfaces as a
			// BadPaddingException here, so callers see null.
			return cipher.doFinal(bytes);
			
		} catch (NoSuchAlgorithmException e) {
			ConsoleLogger.error(TAG, e.getMessage());
			TagLogger.log(TAG, e.getMessage());
		} catch (NoSuchPaddingException e) {
			ConsoleLogger.error(TAG, e.getMessage());
			TagLogger.log(TAG, e.getMessage());
		} catch (InvalidKeyException e) {
			ConsoleLogger.error(TAG, e.getMessage());
			TagLogger.log(TAG, e.getMessage());
		} catch (BadPaddingException e) {
			ConsoleLogger.error(TAG, e.getMessage());
			TagLogger.log(TAG, e.getMessage());
		} catch (IllegalBlockSizeException e) {
			ConsoleLogger.error(TAG, e.getMessage());
			TagLogger.log(TAG, e.getMessage());
		}
		return null;
	}

	// Decrypts the asset with inputKey and writes it re-encrypted with outputKey to outputPath.
	public static void reencryptFile(Context context, String assetName, String outputPath, String inputKey, String outputKey) {
		// A null key string would fail in deriveKey's getBytes, so this guard returns before
		// anything is read.
		if(inputKey == null || outputKey == null) return;
		byte[] bytes = FileIoHelper.readAssetBytes(context, assetName);
		byte[] decryptedBytes = AesCrypto.decrypt(bytes, inputKey);
		// Stopping on a failed decryption means no output file is created or overwritten.
		if (decryptedBytes == null) return;
		AesCrypto.encryptToFile(decryptedBytes, outputPath, outputKey);
	}
}
