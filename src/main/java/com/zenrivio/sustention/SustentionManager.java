package com.zenrivio.sustention;

/**
 * Contract for locks that keep SustentionService alive until each is released.
 */
public interface SustentionManager {
	/**
	 * Key under which the framework registers the implementing delegate.
	 */
	public static final String KEY = "mfe.sustention";
	
	/**
	 * Acquires a generic sustention lock, which keeps {@link SustentionService} running.
	 * 
	 * @return the acquired {@link SustentionLock}.
	 * @see #releaseLock(SustentionLock)
	 */
	public SustentionLock acquireLock();
	
	/**
	 * Acquires a sustention lock backed by a wake lock.
	 * 
	 * <p>Call {@link #releaseLock} when you are done with the lock.
	 * 
	 * @param flags The set of {@link android.os.PowerManager} flags that define the wake lock's behavior.
	 * @param timeout How long this lock is held.
	 * @param tag The tag to identify this SustentionLock. 
	 * @return the acquired {@link SustentionLock}.
	 * 
	 * @see #releaseLock(SustentionLock)
	 */
	public SustentionLock acquireWakeLock(int flags, long timeout, String tag);
	
	/**
	 * Releases the SustentionLock which was acquired by the corresponding acquireLock() 
	 * or acquireWakeLock() function call. Every acquired lock must be released with a 
	 * call to releaseLock().
	 * 
	 * @param lock A {@link SustentionLock} object returned from acquireLock() or acquireWakeLock()
	 * @see #acquireLock()
	 * @see #acquireWakeLock(int, long, String)
	 */  
	public void releaseLock(SustentionLock lock);
	
	/**
	 * Checks if there exists a SustentionLock.
	 * 
	 * @return True if a SustentionLock exists, otherwise false.
	 */
	public boolean isLockHeld();
}
