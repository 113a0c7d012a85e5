/*
 * Value holders for scan results and progress. FileEntry pairs a path with a byte size, and
 * ScanState carries the running counters that ScanTask fills and copies out to listeners.
 */
package com.zenrivio.cleaner.storage;

public final class StorageStats {
	public static final class FileEntry {
		public String path;
		public long size;
		
		@Override
		public boolean equals(Object o) {
			boolean retValue = false;
			
			if (this != o) {
				if (o == null || getClass() != o.getClass()) {
					retValue = false;
				} else {
					FileEntry eo = (FileEntry)o;
					if (this.size  != eo.size) {
						retValue = false;
					} else {
						if (path != null) {
							retValue = path.equals(eo.path);
						} else {
							if (eo.path != null) {
								retValue = false;
							} else {
								retValue = true;
							}
						}
					}
				}
			} else {
				retValue = true;
			}
			return retValue;
		}

		@Override
		public int hashCode() {
			int result = 0;
			result = (path != null ? path.hashCode() : 0);
			// Folds the 64-bit size into an int by XOR of its two halves, so the hash depends on
			// the same path and size that equals compares.
			result = 31 * result + (int)(size ^ (size >>> 32));  
			return result;
		}
	}
	
	public static final class ScanState {
		/**
		 * 总共的文件个数
		 */
		public long totalSize;
		
		/**
		 * 已删除的文件个数
		 */
		public long deletedCount;
		
		/**
		 * 可清理的文件大小
		 */
		public long totalCleanable;
		
		/**
		 * 已删除的文件大小，按字节计算
		 */
		public long deletedSize;
	    
		/**
		 * 最近扫描的文件或者删除的文件
		 */
		public FileEntry lastFile;
		
		/**
		 * 当前扫描的插件
		 */
		public String lastScanner;
		
		public ScanState() {
			reset();
		}
		
		/**
		 * Replaces lastFile with a new entry whose path is null and size 0.
		 */
		public void reset() {
			totalSize = 0;
			deletedCount = 0;
			totalCleanable = 0;
			deletedSize = 0;
			lastFile = new FileEntry();
			lastScanner = null;
		}
		
		/**
		 * Copies every field and gives the copy its own FileEntry, so later writes to the source's
		 * lastFile do not reach the copy.
		 */
		public ScanState(ScanState src) {
			totalSize = src.totalSize;
			deletedCount = src.deletedCount;
			totalCleanable = src.totalCleanable;
			deletedSize = src.deletedSize;
			lastFile = new FileEntry();
			lastFile.path = src.lastFile.path;
			lastFile.size = src.lastFile.size;
			lastScanner = src.lastScanner;
		}
	}
}
