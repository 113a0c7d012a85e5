/*
 * Started by DefaultCommandManager on initialize and stopped on low memory.
 */
package com.zenrivio.command;

import com.zenrivio.inflater.Inflatable;

public interface CommandService extends Inflatable {
	public void start();
	public void stop();
}
