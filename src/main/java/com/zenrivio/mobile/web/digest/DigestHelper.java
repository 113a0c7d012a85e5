/*
 * Hashes a string with a named MessageDigest algorithm and returns the hash as single-line Base64.
 */
package com.zenrivio.mobile.web.digest;

import android.util.Base64;

import com.zenrivio.debug.DebugLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestHelper {	
	
	private static final String TAG = DigestHelper.class.getName();
	
	// Returns the input unchanged if the algorithm is not available.
	public static String digest(String in, String algo) {
		// Seeded with the input so the fallback needs no extra branch after the error is logged.
		String out = in;
		try {
			MessageDigest md = MessageDigest.getInstance(algo);
			// getBytes uses the platform default charset, so the hash of non-ASCII text depends on
			// it.
			md.update(in.getBytes());
			byte[] da = md.digest();
			// NO_WRAP leaves out line breaks, so the result can be compared or sent as a single
			// token.
			out = Base64.encodeToString(da, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			DebugLog.errorThrowable(TAG, "No such algorithm", e);
		}
		return out;
	}
}
