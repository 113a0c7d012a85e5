/*
 * Reports the system thumbnail directory as a single junk entry: it records the directory, keeps
 * its absolute path and passes it to the visitor when one is given. matches always returns false,
 * so file-by-file matching adds nothing.
 */
package com.zenrivio.cleaner.storage;

import java.io.File;

public final class ThumbnailJunkScanner extends FileTreeScanner {
    private String cachePath = null;

	@Override
	public void checkSpecifiedDirList(FileScanCallbacks.FileVisitor db) {
	    File thumb = StorageUtils.getThumbnailDir();
	    cachePath = thumb.getAbsolutePath();
	    recordFile(thumb);
	    if (db != null) {
	        db.onFileFound(thumb);
	    }
	}

	@Override
	public void onScanEnd() {
	}

	@Override
	public String getName() {
		return "ext.thumbnail";
	}

	@Override
	public boolean matches(File file, boolean directory, long size,
			String displayName) {
		return false;
	}

    @Override
    public int getPriority() {
        return 20;
    }
}
