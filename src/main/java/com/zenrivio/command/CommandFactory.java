/*
 * Maps a command token to a Command, or null when the token is unknown.
 */
package com.zenrivio.command;

import com.zenrivio.inflater.Inflatable;

public interface CommandFactory extends Inflatable {
	public Command createCommand(String cmdToken);
}
