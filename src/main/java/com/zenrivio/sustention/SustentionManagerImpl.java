/*
 * Hands out keep-alive locks, each stored as an entry in a RuntimeRepository and optionally backed
 * by an Android WakeLock. Both acquire methods go through registerLock, which stores the entry,
 * counts WakeLock-backed locks, starts SustentionService and wraps the repository stub in a
 * SustentionLockImpl. releaseLock removes that entry, stops the service once the repository is
 * empty, then releases any WakeLock. isLockHeld reports whether any entry remains.
 */
package com.zenrivio.sustention;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.StatelessDelegate;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater;
import com.zenrivio.utils.RuntimeRepository;
import com.zenrivio.utils.RuntimeRepository.Stub;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class SustentionManagerImpl extends StatelessDelegate implements XmlInflater.InflateListener<Inflatable>, SustentionManager {
	private static final String TAG = "SustentionManagerImpl";
	
	private final Context context;
	private final RuntimeRepository repository;
	/**
	 * Counts only locks whose entry holds a non-null WakeLock; locks from acquireLock never change
	 * it.
	 */
	private final AtomicInteger lockCount;
	/**
	 * Elapsed-realtime millis when the count rose from 0 to 1, e.g. set at 1000 and count back to
	 * 0 at 4000 logs a hold of 3000.
	 */
	private final AtomicLong heldSince;
	
	public SustentionManagerImpl(Context context) {
		this(context, null);
	}
	
	public SustentionManagerImpl(Context context, AttributeSet attrs) {
		super();
		this.context = context.getApplicationContext();
		
		repository = RuntimeRepository.create(SustentionManagerImpl.class.getSimpleName());
		lockCount = new AtomicInteger();;
		heldSince = new AtomicLong();
	}
	
	@Override
	public String getKey() {
		return SustentionManager.KEY;
	}

	@Override
	public void addChild(Inflatable source) {
		DebugLog.warn(TAG, "no supported.");
	}

	@Override
	public void onChildrenDone() {
		
	}
	
	@Override
	public SustentionLock acquireLock() {
		return registerLock(null);
	}

	@Override
	public SustentionLock acquireWakeLock(int flags, long timeout, String tag) {
		WakeLock wakeLock = null;
		
		try {
			PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(flags, tag);
			// Not reference counted, so the single release() in releaseLock frees it fully;
			// acquire(timeout) lets the system drop it after the timeout.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire(timeout);
		} catch (Exception ex) {
			DebugLog.warn(TAG, "Aquiring WakeLock...");
		}
		
		return registerLock(wakeLock);
	}

	private SustentionLock registerLock(WakeLock wakeLock) {
		final Stub stub = repository.add(wakeLock);
		
		if (null != wakeLock) {
			int count = lockCount.incrementAndGet();
			if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
				DebugLog.debug(TAG, "Acquired WakeLock, count = " + lockCount);
			}
			
			if (1 == count) {
				heldSince.set(SystemClock.elapsedRealtime());
			}
		}
		
		// Start our service
		SustentionService.start(context);
		
		/* Build the sustention API specific lock object */
		SustentionLockImpl sustentionLock = new SustentionLockImpl(stub);
		
		if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
			DebugLog.debug(TAG, "Acquired sutstention lock: " + sustentionLock);
		}
		
		return sustentionLock;
	}

	@Override
	public void releaseLock(SustentionLock lock) {
		if (!(lock instanceof SustentionLockImpl)) {
			DebugLog.debug(TAG, "Unsupported type.");
			return;
		}
		
		final SustentionLockImpl instance = (SustentionLockImpl)lock;
		// Returns the WakeLock stored for this stub, or null for plain locks.
		WakeLock wakeLock = repository.remove(instance.stub, WakeLock.class);
		
		// Checked after the removal, so releasing the last entry stops the service.
		if (!isLockHeld()) {
			// Stop the service once no lock is left
			SustentionService.stop(context);
		}
		
		if (null != wakeLock) {
			wakeLock.release();
			int count = lockCount.decrementAndGet();
			if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
				DebugLog.debug(TAG, "Released WakeLock, count = " + lockCount);
			}
			
			if (0 == count) {
				if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
					DebugLog.debug(TAG, "WakeLock was held: " + (SystemClock.elapsedRealtime() - heldSince.get()));
				}
			}
		}
		
		if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
			DebugLog.debug(TAG, "Release sutstention lock: " + lock);
		}
	}

	@Override
	public boolean isLockHeld() {
		// Plain and WakeLock-backed entries both count here.
		return (repository.size() > 0);
	}
}
