/*
 * Single-method task contract; ScanTask implements it, and its run executes a whole scan job.
 */
package com.zenrivio.cleaner.storage;

public interface ScanExecutable {
	public void run();
}
