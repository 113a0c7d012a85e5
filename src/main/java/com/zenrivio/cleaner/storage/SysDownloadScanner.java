/*
 * Scanner named ext.sysdownload with priority 30, which sorts it after scanners with lower
 * numbers. It hands the public Download directory and the visitor to the inherited scanTree, and
 * its matches method rejects every file.
 */
package com.zenrivio.cleaner.storage;

import java.io.File;

public final class SysDownloadScanner extends FileTreeScanner {
	private String downloadPath = null; 
	
	@Override
	public String getName() {
		return "ext.sysdownload";
	}
	
	@Override
	public int getPriority() {
		return 30;
	}

	@Override
	public void checkSpecifiedDirList(FileScanCallbacks.FileVisitor callback) {
		File root = StorageUtils.getDownloadDir();
		// Sets downloadPath on every call, before scanning the tree.
		downloadPath = root.getAbsolutePath();
		scanTree(root, callback);
	}

	@Override
	public void onScanEnd() {
	}

	@Override
	public boolean matches(File file, boolean isFile, long length, String matchText) {
		return false;
	}
}
