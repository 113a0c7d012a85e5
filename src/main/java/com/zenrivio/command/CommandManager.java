/*
 * Gives static access to the command delegate registered under "mfe.command" in FrameworkManager
 * and caches it in a volatile field. clearInstance drops the cache so the next call searches
 * again.
 */
package com.zenrivio.command;

import android.content.Context;

import com.zenrivio.framework.FrameworkManager;
import com.zenrivio.framework.StatefulDelegate;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater;

public abstract class CommandManager extends 
	StatefulDelegate implements XmlInflater.InflateListener<Inflatable> {
	private static volatile CommandManager instance = null;
	
	public static final CommandManager getInstance(Context context) {
		CommandManager inst = instance;
		// A null lookup result is cached as null, so later calls repeat the search.
		if(inst == null) {
			inst = (CommandManager)FrameworkManager.getInstance(context).findDelegate(
					"mfe.command");

			instance = inst;			
		}
				
		return inst;		
	}

	protected static final void clearInstance() {
		instance = null;
	}
	
	public abstract Command createCommand(String command);
}
