/*
 * The command delegate registered under "mfe.command". During inflation it collects CommandFactory
 * children in the order given, plus at most one CommandService. onInitialize starts the service
 * before the base initialization, and onLowMemory stops it first. createCommand asks each factory
 * in order and returns the first non-null Command, or null when none matches.
 */
package com.zenrivio.command;

import android.content.Context;

import com.zenrivio.inflater.Inflatable;

import java.util.LinkedList;

public class DefaultCommandManager extends CommandManager {
	private CommandService service;
	private final LinkedList<CommandFactory> providers;

	public DefaultCommandManager(Context context) {
		super();

		service = null;
		providers = new LinkedList<CommandFactory>();
		
		// Clearing the cached singleton makes the next CommandManager.getInstance look up the
		// delegate again.
		clearInstance();
	}
	
	@Override
	public String getKey() {
		return "mfe.command";
	}

	@Override
	public void addChild(Inflatable data) {
		if(data instanceof CommandFactory) {
			providers.add((CommandFactory)data);
		} else if(data instanceof CommandService) {
			// A second service throws IllegalStateException; children of any other type are
			// ignored.
			if(service != null) {
				throw new IllegalStateException(
						"A CommandService has already been added to this CommandManager");
			}
			
			service = (CommandService)data;
		}
	}

	@Override
	public void onChildrenDone() {
		// Do nothing.
	}
	
	@Override
	public void onInitialize() {
		if(service != null) {
			service.start();
		}
		
		super.onInitialize();
	}	
	
	@Override
	public void onLowMemory() {
		if(service != null) {
			service.stop();
		}
		
		super.onLowMemory();
	}
	
	@Override
	public Command createCommand(String command) {
		// Commands can only be created after initialization.
		checkInitialized();

		synchronized (providers) {
			for(CommandFactory provider : providers) {
				Command result = provider.createCommand(command);
				
				if(result != null) {
					return result;
				}
			}
		}
		
		return null;
	}
}
