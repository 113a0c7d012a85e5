/*
 * Derives key bytes with PBKDF2 over HMAC-SHA1 from a UTF-8 password and salt. pbkdf2 asks
 * pbkdf2Block for as many 20-byte blocks as the requested length needs, concatenates them, and
 * truncates the result to derivedKeyLength bytes.
 */
package com.zenrivio.encryption;

import com.zenrivio.debug.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Pbkdf2 {

	public static byte[] pbkdf2(String password, String salt, int iterations, int derivedKeyLength) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
		// hLen is the HMAC-SHA1 output size and l = ceil(length/20). For 16 this gives 1 block of
		// 20 bytes trimmed to 16, and for 32 it gives 2 blocks (40 bytes) trimmed to 32. Length 0
		// gives l = 0 and an empty array.
		final int hLen = 20;
		final double l = Math.ceil((double) derivedKeyLength / hLen);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		if (derivedKeyLength > (Math.pow(2, 32) - 1) * hLen) {
			DebugLog.debug("", "derived key too long");
		} else {
			// Block indexes start at 1, as PBKDF2 numbers them.
			for (int i = 1; i <= l; i++) {
				byte[] block = pbkdf2Block(password, salt, iterations, i);
				byteArrayOutputStream.write(block);
			}
		}
		byte[] byteArray = new byte[derivedKeyLength];
		System.arraycopy(byteArrayOutputStream.toByteArray(), 0, byteArray, 0, byteArray.length);
		return byteArray;
	}

	//first + subsequent block combined
	private static byte[] pbkdf2Block(String passwordString, String saltString, int iterations, int blockIndex) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
		// t accumulates U1 xor U2 xor … xor Uc. On the first pass t and U_r share one array, which
		// works because each later doFinal returns a new array before t is xored.
		byte[] t = null;
		byte[] U_r = null;

		// The password's UTF-8 bytes are the HMAC key for every iteration.
		SecretKeySpec signinKey = new SecretKeySpec(passwordString.getBytes("UTF-8"), "HmacSHA1");
		Mac mac = Mac.getInstance(signinKey.getAlgorithm());
		mac.init(signinKey);

		for (int j = 0; j < iterations; j++) {
			if (j == 0) {
				byte[] saltBytes = saltString.getBytes("UTF-8");
				// First iteration: U1 is the HMAC of the salt followed by the 4-byte block index.
				byte[] blockIndexBytes = intToBytes(blockIndex);
				byte[] concatedBytes = new byte[saltBytes.length + blockIndexBytes.length];
				System.arraycopy(saltBytes, 0, concatedBytes, 0, saltBytes.length);
				System.arraycopy(blockIndexBytes, 0, concatedBytes, saltBytes.length, blockIndexBytes.length);
				byte[] resultBytes = mac.doFinal(concatedBytes);
				mac.reset();
				t = resultBytes;
				U_r = resultBytes;
			} else {
				// Each later U is the HMAC of the previous U, folded into t byte by byte.
				U_r = mac.doFinal(U_r);
				mac.reset();
				for (int k = 0; k < t.length; k++) {
					t[k] ^= U_r[k];
				}
			}
		}
		return t;
	}

	/**
	 * Big-endian, e.g. 1 becomes bytes 00 00 00 01.
	 */
	private static byte[] intToBytes(int integer) {
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.BIG_ENDIAN);
		b.putInt(integer);
		byte[] result = b.array();
		return result;
	}
}
