/*
 * Static log call taking a tag and data, with an empty body that records nothing.
 */
package com.zenrivio.e.log;

public class TagLogger {
	private static final String TAG = TagLogger.class.getSimpleName();
	
	public static void log(String tag, String data) {
	}
	
	
}
