/*
 * Static tag-and-message logging calls whose empty bodies discard every argument.
 */
package com.zenrivio.e.log;

public class ConsoleLogger {

	public static final void debug(String tag, String msg) {
	}

	public static final void info(String tag, String msg) {
	}

	public static final void error(String tag, String msg) {
	}
}
