/*
 * Callback taking parsed commands plus either an index or text.
 */
package com.zenrivio.command;

public interface CommandListener {
	public void onCommandAt(Command[] commands, int index);
	public void onCommandText(Command[] commands, String text);
}
