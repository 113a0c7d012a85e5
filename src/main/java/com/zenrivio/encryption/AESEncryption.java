/*
 * Encrypts and decrypts strings with AES in CBC mode along two separate paths. The hex-key path
 * works as follows. It checks a hex key string and builds a key schedule and cipher state in
 * AesEngine. It zero-pads the UTF-8 plaintext to 16-byte blocks and Base64-encodes the result.
 * Decryption reverses these steps and trims at the first NUL character. The password path derives
 * both key and IV from a password and salt and stores them in static fields, which
 * encryptWithPassword then reads to drive a JCE cipher with PKCS5 padding. Because key, iv and
 * cipher are shared statics, each password encryption overwrites the values left by the previous
 * call.
 */
package com.zenrivio.encryption;

import android.os.Build;
import android.util.Base64;

import com.zenrivio.debug.DebugLog;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryption {

	/**
	 * Key and IV bytes from the most recent deriveKeyAndIv call, read by encryptWithPassword right
	 * after a successful derivation.
	 */
	private static byte[] key;
	private static byte[] iv;
	private static Cipher cipher;

	/**
	 * Key and IV come from the same password and salt, differing only in these iteration counts.
	 */
	private static int keyIterations = 1357;
	private static int ivIterations = 2468;


	/**
	 * Byte codes handed to AesEngine.cipherInit to select the block mode.
	 */
	private enum EncryptionMode {
		EModeECB ((byte) 1), EModeCBC ((byte) 2);

		public byte byteVal;

		EncryptionMode(byte v) {
			byteVal = v;
		}
	}

	/**
	 * Byte codes handed to AesEngine.makeKey so the key schedule is built for encryption or for
	 * decryption.
	 */
	private enum Direction {
		EEncrypt ((byte) 0), EDecrypt ((byte) 1);

		public byte byteVal;

		Direction(byte v) {
			byteVal = v;
		}
	}
	

	/**
	 * Validates hex key material and builds a key schedule with a 128-bit block. An odd length, a
	 * non-hex character or a length other than 32, 48 or 64 characters throws before
	 * AesEngine.makeKey runs. The hex string itself, not decoded bytes, is passed on.
	 */
	private static AesEngine.KeySchedule buildKeySchedule(String keyMaterial, Direction direction) throws Exception {
		AesEngine aesEngine = new AesEngine();
		AesEngine.KeySchedule keySchedule = aesEngine.new KeySchedule();
		// Each hex character carries 4 bits, e.g. 32 characters × 4 = 128 bits, 64 characters =
		// 256 bits.
		int keyLength = keyMaterial.length() * 4;

		if(keyMaterial.length() % 2 != 0)
			throw new Exception("Bad key material length");

		for(int i=0; i<keyMaterial.length(); i++) {
			char ch = keyMaterial.charAt(i);

			// Upper- and lower-case hex digits are both accepted.
			boolean isHex = (ch >= 'A' && ch <= 'F') || (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f');
			if(!isHex)
				throw new Exception("Bad key material data");
		}

		if (keyLength != 128 && keyLength != 192 && keyLength != 256) {
			throw new Exception("Bad key material length");
		}
		keySchedule.blockLength = 128;
		AesEngine.makeKey(keySchedule,
				direction.byteVal, keyLength, keyMaterial);
		return keySchedule;
	}

	/**
	 * Zero-pads the input up to whole 16-byte blocks and encrypts them in one AesEngine call. For
	 * example, 20 bytes gives numBlocks 2 and a 32-byte buffer whose last 12 bytes are zero. Empty
	 * input yields zero blocks and an empty result.
	 */
	private static byte[] encryptBytes(byte[] arrDataToEncrypt, String keyMaterial, String ivMaterial, EncryptionMode encMode) throws Exception {

		AesEngine.KeySchedule keySchedule = buildKeySchedule(keyMaterial, Direction.EEncrypt);
		AesEngine aesEngine = new AesEngine();
		AesEngine.CipherState cipherState;
		cipherState = aesEngine.new CipherState();
		cipherState.blockLength = 128;

		byte[] arrIV = null;
		// A null or blank IV string is passed on as null; otherwise its platform-default-charset
		// bytes are used, with no length check here.
		if(ivMaterial != null && ivMaterial.trim().length() > 0) {
			arrIV = ivMaterial.getBytes();
		}

		// cipherInit signals success with 1; any other value aborts before a block is processed.
		if(AesEngine.cipherInit(cipherState, encMode.byteVal, arrIV) != 1)
			throw new Exception("Error initializing cipher");

		int numBlocks = arrDataToEncrypt.length / 16;
		if(arrDataToEncrypt.length % 16 != 0)
			numBlocks++;

		byte[] encrypt_input = new byte[numBlocks * 16];
		System.arraycopy(arrDataToEncrypt, 0, encrypt_input, 0, arrDataToEncrypt.length);

		byte[] encrypt_output = new byte[numBlocks * 16];
		// The length argument is in bits, 128 per block, e.g. 2 blocks give 256.
		AesEngine.blockEncrypt(cipherState, keySchedule, encrypt_input, numBlocks * 128, encrypt_output);
		return encrypt_output; 
	}

	/**
	 * Decrypts into an output of the same length as the input. The bit count (length/16)*128
	 * covers only complete 16-byte blocks, e.g. 32 bytes give 256 bits. The schedule is built with
	 * EDecrypt from the same hex key string used to encrypt.
	 */
	private static byte[] decryptBytes(byte[] decrypt_input, String keyMaterial, String ivMaterial, EncryptionMode encMode) throws Exception {

		AesEngine.KeySchedule keySchedule = buildKeySchedule(keyMaterial, Direction.EDecrypt);
		AesEngine aesEngine = new AesEngine();
		AesEngine.CipherState cipherState;
		cipherState = aesEngine.new CipherState();
		cipherState.blockLength = 128;
		cipherState.blockLength = 128;

		byte[] arrIV = null;
		if(ivMaterial != null && ivMaterial.trim().length() > 0) {
			arrIV = ivMaterial.getBytes();
		}

		if(AesEngine.cipherInit(cipherState, encMode.byteVal, arrIV) != 1)
			throw new Exception("Error initializing cipher");

		byte[] decrypt_output = new byte[decrypt_input.length];
		AesEngine.blockDecrypt(cipherState, keySchedule, decrypt_input, (decrypt_input.length / 16) * 128, decrypt_output);
		return decrypt_output; 
	}

	/**
	 * UTF-8 here matches the charset decryptToString decodes with.
	 */
	private static byte[] encryptString(String stringToEncrypt, String keyMaterial, String ivMaterial, EncryptionMode encMode) throws Exception {
		byte[] arrDataToEncrypt = stringToEncrypt.getBytes("UTF-8"); 
		return encryptBytes(arrDataToEncrypt, keyMaterial, ivMaterial, encMode);
	}

	private static String decryptToString(byte[] arrDataToDecrypt, String keyMaterial, String ivMaterial, EncryptionMode encMode) throws Exception {

		// For "hi" this yields "hi" plus 14 zero bytes, so indexOf(0) is 2 and the result is "hi".
		byte[] arrResultPlainText = decryptBytes(arrDataToDecrypt, keyMaterial, ivMaterial, encMode);

		String strResultPlainText = new String(arrResultPlainText, "UTF-8");
		// the decrypted block padding is zero bytes; cut at the first one
		int endIndex = strResultPlainText.indexOf(0);
		// Index 0 and -1 both leave the string untouched. Index -1 occurs when the plaintext
		// filled whole blocks, so no padding was added. A NUL inside the original text also cuts
		// it there.
		if(endIndex > 0)
			strResultPlainText = strResultPlainText.substring(0, endIndex);
		return strResultPlainText;
	}

	/**
	 * Convenience forms passing a null IV, which reaches cipherInit as null.
	 */
	public static String encrypt(String message, String keyPassphrase) throws Exception {
		return encryptWithIv(message, keyPassphrase, null);
	}

	public static String decrypt(String encryptedMessage, String keyPassphrase) throws Exception {
		return decryptWithIv(encryptedMessage, keyPassphrase, null);
	}

	/**
	 * Returns single-line Base64 because of NO_WRAP.
	 */
	public static String encryptWithIv(String stringToEncrypt, String keyString, String ivString) throws Exception {

		byte[] arrResultCipherText = encryptString(stringToEncrypt, keyString, ivString, EncryptionMode.EModeCBC);
		String resultCipherText = Base64.encodeToString(arrResultCipherText, Base64.NO_WRAP);

		return resultCipherText;
	}

	public static String decryptWithIv(String strEncryptedString, String keyString, String ivString) throws Exception {

		// DEFAULT decoding accepts the NO_WRAP output of encryptWithIv.
		byte[] arrCipherTextToDecrypt = Base64.decode(strEncryptedString, Base64.DEFAULT);
		String strResultPlainText = decryptToString(arrCipherTextToDecrypt, keyString, ivString, EncryptionMode.EModeCBC);

		return strResultPlainText;
	}

	/**
	 * keySize is in bits. Returns Base64 ciphertext, or null when derivation reports failure or
	 * any exception is thrown. Exceptions are logged only when error logging is enabled and are
	 * never rethrown.
	 */
	public static String encryptWithPassword(String text, String password, String salt, int keySize) {
		byte[] cipherText = null;
		String encrypted = null;
		// The Base64 encode/decode round trip hands back the same bytes, so the cipher input is
		// text.getBytes() in the platform charset.
		byte[] dataToEncrypt = Base64.encodeToString(text.getBytes(), Base64.NO_WRAP).getBytes();
		dataToEncrypt = Base64.decode(dataToEncrypt, Base64.DEFAULT);
		try {
			if (deriveKeyAndIv(password, salt, keySize)) {
				// AES/CBC init needs a 16-byte IV; on the legacy path keySize 128 gives iv exactly
				// 16 bytes.
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
				cipherText = cipher.doFinal(dataToEncrypt);
				encrypted = Base64.encodeToString(cipherText, Base64.NO_WRAP);
			}
		} catch (Exception e) {
			if(DebugLog.isLoggable(AESEncryption.class.getSimpleName(), android.util.Log.ERROR)) {
				DebugLog.errorThrowable(AESEncryption.class.getSimpleName(), "Exception", e);
			}
		}
		return encrypted;
	}

	/**
	 * Fills key and iv by two derivations from the same password and salt. Returns false only when
	 * one of the two caught exceptions is thrown, in which case key and iv keep whatever an
	 * earlier call left. Other exceptions reach the caller.
	 */
	private static boolean deriveKeyAndIv(String password, String salt, int keySize) {
		boolean result = true;
		// Below API level 9 the local HMAC-SHA1 Pbkdf2 class is used instead of SecretKeyFactory.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			result = deriveKeyAndIvLegacy(password, salt, keySize);
		} else {
			byte[] saltBytes = salt.getBytes();
			try {
				SecretKeyFactory f = SecretKeyFactory.getInstance("");
				// PBEKeySpec takes keySize as a length in bits.
				KeySpec ks = new PBEKeySpec(password.toCharArray(), saltBytes, keyIterations, keySize);
				SecretKey s = f.generateSecret(ks);
				if (DebugLog.isLoggable("AESEncryption", android.util.Log.DEBUG)) {
					DebugLog.debug("AESEncryption", "SecretKey generated");
				}
				key = s.getEncoded();

				f = SecretKeyFactory.getInstance("");
				ks = new PBEKeySpec(password.toCharArray(), saltBytes, ivIterations, keySize);
				s = f.generateSecret(ks);
				if (DebugLog.isLoggable("AESEncryption", android.util.Log.DEBUG)) {
					DebugLog.debug("AESEncryption", "IV generated");
				}
				iv = s.getEncoded();

			} catch (InvalidKeySpecException e) {
				if(DebugLog.isLoggable("AESEncryption", android.util.Log.ERROR)) {
					DebugLog.error("AESEncryption", " InvalidKeySpecException exception  " + e);
				};
				result = false;
			} catch (NoSuchAlgorithmException e) {
				if(DebugLog.isLoggable("AESEncryption", android.util.Log.ERROR)) {
					DebugLog.error("AESEncryption", " NoSuchAlgorithmException exception  " + e);
				};
				result = false;
			}
		}
		return result;
	}

	/**
	 * keySize/8 converts bits to bytes, e.g. 128 gives a 16-byte key and a 16-byte IV. Any
	 * exception is logged and reported as false.
	 */
	private static boolean deriveKeyAndIvLegacy(String password, String salt, int keySize) {
		try {
			key = Pbkdf2.pbkdf2(password, salt, keyIterations, keySize/8);
			iv = Pbkdf2.pbkdf2(password, salt, ivIterations, keySize/8);
		} catch (Exception e) {
			DebugLog.errorThrowable("AESEncryption", "Exception while generating pwd based key/iv", e);
			return false;
		}
		return true;
	}
}
