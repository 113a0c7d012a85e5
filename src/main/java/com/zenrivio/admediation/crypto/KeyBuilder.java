package com.zenrivio.admediation.crypto;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * This class is used for de-obfuscating pieces of data into a key.
 */
public class KeyBuilder {
	
	/**
	 * Decoding runs Base64, then XOR, then alphabet mapping, and each step expects the output of
	 * the one before.
	 */
	private static final String className = KeyBuilder.class.getName();
	private static final byte[] xorKey = { /* placeholder */ };

	/**
	 * Converts a String from one "Base64 alphabet" (mapped to the input) to another (mapped to the output).
	 * @param inputString An ASCII String consisting solely of Base64 characters
	 * @return null, or the same length of ASCII String with the equivalent symbols in the output "alphabet".
	 */
	private static String translateAlphabet(String inputString) {
		
		String output = null;
		final String inputAlphabet = "jQa9lAb8ZWmS7XcEnDoCy6RzdFpVqT5eGrBu.Y4fHsNtU3Jv2iMgI1KhO0kLxPw-";
		final String outputAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz.-";
		
		if (inputString != null) {
			char[] outputChars = new char[inputString.length()];
			for (int index = 0; index < inputString.length(); index++) {
				outputChars[index] = outputAlphabet.charAt(inputAlphabet.indexOf(inputString.charAt(index)));
			}
			output = new String(outputChars);
		}

		return output;
	}
	
	/**
	 * Byte-wise XOR operation on byte array using static key, stepping through the key by three and wrapping as needed.
	 */
	private static byte[] xorBytes(byte[] inputBytes, int inputLength) {
		
		final int xorLength = xorKey.length;
		byte[] output = new byte[inputBytes.length];

		int counter;
		int indexInKey = 0;
		for (counter = 0; counter < inputLength; counter++) {
			if (indexInKey >= xorLength) {
				indexInKey = 0;
			}
			byte newByte = xorKey[indexInKey];
			output[counter] = (byte)(inputBytes[counter] ^ newByte);
			indexInKey += 3;
		}
		
		return output;
	}
	
	/**
	 * <p>
	 * Provide the three parts of an obfuscated string to decode and de-obfuscate the original data:<br />
	 * <ol><b>1. Base64 decode (with NO_PADDING and NO_WRAP)</b></ol>
	 * <ol><b>2. Byte-wise XOR operation on byte array using static key, repeating as needed.</b></ol>
	 * <ol><b>3. Converts the result from one "Base64 alphabet" (mapped to the input) to another (mapped to the output).</b></ol>
	 * </p>
	 * @param inputPartA
	 * @param inputPartB
	 * @param inputPartC
	 * @return Unobfuscated data, or null if the input data was not provided
	 * @throws UnsupportedEncodingException
	 */
	public static String decodeParts(byte[] inputPartA, byte[] inputPartB, byte[] inputPartC) throws UnsupportedEncodingException {
		
		String decodedData = null;
		if (inputPartA != null && inputPartB != null && inputPartC != null) {
			
			boolean problem = false;
			ByteArrayOutputStream parts = new ByteArrayOutputStream();
			try {
				parts.write(inputPartA);
				parts.write(inputPartB);
				parts.write(inputPartC);
			} catch (IOException e) {
				problem = true;
			}
			
			if (!problem) {
				// 1
				byte[] builtKeyWithWrap = Base64.decode((new String(parts.toByteArray(), "UTF-8")), Base64.NO_PADDING | Base64.NO_WRAP);
				// 2
				byte[] builtKey = xorBytes(builtKeyWithWrap, builtKeyWithWrap.length);
				// 3
				decodedData = translateAlphabet(new String(builtKey, "UTF-8"));
			}
		}
		
		return decodedData;
	}
}
