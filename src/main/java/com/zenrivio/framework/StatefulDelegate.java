package com.zenrivio.framework;

import android.util.Log;

import com.zenrivio.debug.DebugLog;

/**
 * An adapter-class for data module
 */
public abstract class StatefulDelegate implements FrameworkDelegate {
	/**
	 * Stays false until the framework calls onInitialize; subclasses that override it must call
	 * super or checkInitialized keeps reporting false.
	 */
	private boolean initialized = false;

    /**
     * {@inheritDoc}
     */
	@Override
	public void onInitialize() {
		initialized = true;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void onLowMemory() {
	}

	/**
	 * Logs a warning if not initialized yet.
	 * @return TRUE if initialized
	 */
	protected boolean checkInitialized() {
		// The exception is only built to log a stack trace of the early caller; it is never
		// thrown.
		if (!initialized && DebugLog.isLoggable("StatefulDelegable", Log.WARN)) {
			DebugLog.warnThrowable("StatefulDelegable", "initializationCheck()",
					new Exception(getKey() + " hasn't been initialized yet!"));
		}
		
		return initialized;
	}

}
