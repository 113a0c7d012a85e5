/*
 * Converts between non-negative numbers and strings in a positional base equal to the alphabet's
 * length. The alphabet is chosen on each call from the USE_BASE_100 configuration flag, and
 * parseNumber and encodeNumber make the same choice so the two stay inverses.
 */
package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.exceptions.OverflowException;

public class NumberEncoder {
	/**
	 * Decodes with the configured alphabet and rejects any result above Integer.MAX_VALUE with
	 * OverflowException.
	 */
	public static int parseNumber(String numStr) throws OverflowException {
		ConfigManager c = ConfigManager.getInstance((Context) null);
		long rawVal = 0;
		
		String alphabet64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		String alphabet100 = "!;#$&+0123456789=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz????????????????????????????";
		
		String alphabet = null;
		if (c.getBooleanConfig(ConfigManager.Configuration.USE_BASE_100)) {
			alphabet = alphabet100;
		} else {
			alphabet = alphabet64;
		}
		
		rawVal = decodeWithAlphabet(numStr, alphabet);
		
		if (rawVal > Integer.MAX_VALUE) {
			throw new OverflowException("Number too large for a 32 bit int.");
		}
		
		int intVal = (int)rawVal;
		return intVal;
	}
	
	/**
	 * Sums each character's alphabet index times base raised to its distance from the right end;
	 * in the 64-character alphabet BA gives 1 × 64 + 0 = 64.
	 */
	private static long decodeWithAlphabet(String str, String alphabet) {
		int base = alphabet.length();
		String c;
		long res = 0;
		
		for (int i = 0; i < str.length(); i++) {
			c = String.valueOf(str.charAt(i));
			res += (long) alphabet.indexOf(c) * (long) Math.pow(base, str.length() - i - 1);
		}
		
		return res;
	}
	
	/**
	 * Builds digits least significant first by prepending each remainder. For 64 in base 64 the
	 * loop emits A and leaves 1, which adds B, giving BA; 0 yields the alphabet's first character.
	 */
	private static String encodeWithAlphabet(long val, String alphabet) {
		int base = alphabet.length();
		
		String res = "";
		
		while (val >= base) {
			int k = (int) (val % base);
			val /= base;
			String c = String.valueOf(alphabet.charAt(k));
			res = c + res;
		}
		
		String c = String.valueOf(alphabet.charAt((int)(val % base)));
		res = c + res;
		
		return res;
	}
	
	/**
	 * Negative input throws; shorter results are padded on the left with the alphabet's first
	 * character, which is digit zero, so 64 with minimumLength 4 gives AABA in base 64.
	 */
	public static String encodeNumber(long l, int minimumLength) throws Exception {
		String alphabet64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		String alphabet100 = "!;#$&+0123456789=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz????????????????????????????";
		
		String alphabet = null;
		
		ConfigManager c = ConfigManager.getInstance((Context) null);
		
		if (c.getBooleanConfig(ConfigManager.Configuration.USE_BASE_100)) {
			alphabet = alphabet100;
		} else {
			alphabet = alphabet64;
		}
		
		if (l < 0) {
			throw new Exception(String.format("Base %d number must be positive", alphabet.length()));
		}
		
		String s = encodeWithAlphabet(l, alphabet);
		
		while (s.length() < minimumLength) {
			s = String.valueOf(alphabet.charAt(0)) + s;
		}
		
		return s;
	}
}
