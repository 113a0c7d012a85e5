/*
 * Forwards each SustentionManager call to the implementation that FrameworkManager registers under
 * SustentionManager.KEY. When none is found, acquire returns a DummySustentionLock, isLockHeld
 * returns false and release does nothing. The first lookup that succeeds is cached in a static
 * field, so later instances skip the framework lookup, while a failed lookup is tried again on
 * every construction.
 */
package com.zenrivio.sustention;

import android.content.Context;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.FrameworkManager;

public final class SustentionManagerDelegate implements SustentionManager {
	private static final String TAG = "SustentionManagerDelegate";
	
	/**
	 * Process-wide cache, volatile so a value stored by one thread is seen by others. Two threads
	 * may both look up and store, and the last store wins.
	 */
	private static volatile SustentionManager sharedManager;
	/**
	 * Fixed at construction, so an instance built before any implementation existed stays on the
	 * fallback paths.
	 */
	private SustentionManager delegate;
	
	public SustentionManagerDelegate(Context context) {
		delegate = sharedManager;
		if (null == delegate) {
			FrameworkManager manager = FrameworkManager.getInstance(context);
			delegate = (SustentionManager)manager.findDelegate(SustentionManager.KEY);
			if (null != delegate) {
				sharedManager = delegate; 
			} else {
				DebugLog.warn(TAG, "Implementation not found.");
			}
		}
	}
	
	@Override
	public SustentionLock acquireLock() {
		if (null != delegate) {
			return delegate.acquireLock();
		}
		
		/* Return a dummy lock */
		DebugLog.warn(TAG, "acquireSustentionLock() returing dummy lock.");
		return new DummySustentionLock();
	}

	@Override
	public SustentionLock acquireWakeLock(int flags, long timeout, String tag) {
		if (null != delegate) {
			return delegate.acquireWakeLock(flags, timeout, tag);
		}
		
		/* Return a dummy lock */
		DebugLog.warn(TAG, "acquireSustentionWakeLock() returing dummy lock.");
		return new DummySustentionLock();
	}

	@Override
	public boolean isLockHeld() {
		if (null != delegate) {
			return delegate.isLockHeld();
		}
		
		DebugLog.warn(TAG, "isSustentionLockHeld() returing false.");
		return false;
	}

	@Override
	public void releaseLock(SustentionLock lock) {
		if (null != delegate) {
			delegate.releaseLock(lock);
		} else {
			DebugLog.warn(TAG, "releaseSustentionLock() do nothing.");
		}
	}

}
