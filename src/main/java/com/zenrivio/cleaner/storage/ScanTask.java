/*
 * Runs one storage scan across a set of pluggable scanners, and in mode 2 deletes what they found.
 * The Builder fixes the listener, mode, exclusivity and depth limit. Scanners must be added before
 * run, and are kept ordered by priority. In run, each scanner is initialised; a scanner that does
 * not traverse checks its own directories and reports through StateUpdater, and every traversing
 * scanner is offered each entry found under the writable storage roots. In exclusive mode, paths
 * claimed by several scanners are then pruned to one owner, and each scanner is closed with
 * onScanEnd. The cancel flag is polled between steps, and stage records how far the run got.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ScanTask implements ScanExecutable {
	/**
	 * Callbacks fire on the thread that calls run: onStart once at the beginning, onFile once per
	 * scanner after its onScanEnd, and onFinish when run ends in stage 5 or 6.
	 */
	public static interface ScanListener {
		void onStart();
		void onProgress(StorageStats.ScanState state);
		void onFile(String pkgName);
		void onFinish();
	}
	
	public static class Builder {
		private Context context;
		private ScanListener listener;
		private int mode;
		private boolean exclusive;
		private int maxDepth;
		
		/**
		 * Keeps the application context rather than the given one, and defaults to scan-only,
		 * non-exclusive and unlimited depth.
		 */
		public Builder(Context ctx) {
			listener = null;
			context = ctx.getApplicationContext();
			//构造时，默认是扫描模式
			mode = 1;
			exclusive = false;
			maxDepth = Integer.MAX_VALUE;
		}
		
		public Builder setListener(ScanListener val) {
			listener = val;
			return this;
		}
		
		// 1: 扫描, 2: 扫描并清理
		public Builder setMode(int val) {
			// Any value other than 1 or 2 is ignored, so the previous mode stays in effect.
			if (1 == val
					|| 2 == val) {
				mode = val;
			}
			return this;
		}
		
		public Builder setExclusive(boolean val) {
			exclusive = val;
			return this;
		}
		
		/**
		 * Beyond this depth only children whose names contain "app" or "download" are entered
		 * (case-sensitive). Example with 2: root is depth 0, and its children (1) and
		 * grandchildren (2) are all visited. At depth 3 only a name like "myapps" is entered.
		 */
		public Builder setMaxDepth(int val)
		{
			maxDepth = val;
			return this;
		}
		
		public ScanTask build() {
			return new ScanTask(this);
		}
	}
	
	/**
	 * Guarded by synchronizing on the list itself; the notify methods copy it under that lock and
	 * call listeners outside it.
	 */
	private ArrayList<ScanListener> listeners = new ArrayList<ScanListener>();
	/**
	 * Kept sorted by ascending getPriority after every add. That order decides init order and, in
	 * exclusive mode, which scanner keeps a shared path.
	 */
	private ArrayList<BaseScanner> scanners = new ArrayList<BaseScanner>();
	/**
	 * Written only while holding its own monitor; listeners receive copies, never this instance.
	 */
	private StorageStats.ScanState state = new StorageStats.ScanState();
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	private Context context;
	private StateUpdater callback = new StateUpdater();
	private int mode;
	// 1: 开始, 2: 扫描中, 3: 遍历存储根目录, 4: 清理中, 5: 已取消, 6: 已结束
	private AtomicInteger stage = new AtomicInteger(1);
	private boolean reportProgress = false;
	private Object lock = new Object();
	private boolean exclusive;
	private int maxDepth;
	/**
	 * Filled during run with the scanners whose isTraverse is true; traverse and scanFile read
	 * only this list.
	 */
	private ArrayList<BaseScanner> deferredScanners = new ArrayList<BaseScanner>();
	
	private static final FileFilter cpuDirFilter  = new FileFilter() {
		public boolean accept(File pathname) {
			String path = pathname.getName();
			if (path.startsWith("cpu")) {
				for (int i = 3; i < path.length(); i++) {
					if(path.charAt(i) < '0' || path.charAt(i) > '9') {
						return false;
					}
				}
				return true;
			}
			return false;
		}
	};
	
	private ScanTask(Builder builder) {
		if (null != builder.listener) {
			listeners.add(builder.listener);
		}
		mode = builder.mode;
		exclusive = builder.exclusive;
		this.context = builder.context;
		maxDepth = builder.maxDepth;
	}
	
	/**
	 * Returns true for any non-null argument, whether or not it was registered.
	 */
	public boolean removeListener(ScanListener listener) {
		if (null == listener)
			return false;
		
		synchronized(listeners) {
			listeners.remove(listener);
		}
		return true;
	}
	
	public int getStage() {
		return stage.get();
	}
	
	/**
	 * Any scanner whose name matches case-insensitively is replaced. Because run moves stage past
	 * 1, adding after a run has started or finished throws.
	 */
	public boolean addScanner(BaseScanner scanner) {
		if (null == scanner) {
			return false;
		}
		
		if (stage.get() > 1) {
			throw new IllegalStateException("ScanTask has started,can not add scanner");
		}
		
		//若存在同名的Scanner，则覆盖之
		for (Iterator<BaseScanner> iterator = scanners.iterator(); iterator.hasNext();) {
			if (iterator.next().getName().equalsIgnoreCase(scanner.getName())) {
				iterator.remove();
				break;
			}
		}
		
		scanners.add(scanner);
		// Collections.sort is stable, so scanners of equal priority keep insertion order, and a
		// replacing scanner goes last within its priority group.
		Collections.sort(scanners, new PriorityComparator());
		return true;
	}
	
	/**
	 * Only raises the flag; run and traverse stop at their next check, then run sets stage 5 and
	 * reports onFinish.
	 */
	public void cancel() {
		cancelled.set(true);
		DebugLog.debug("ScanTask", "cancel() : " + cancelled.get());
	}
	
	@Override
	public void run() {
		long beginTime = System.currentTimeMillis();
		
		synchronized(state) {
			state.reset();
		}
		stage.set(1);
		notifyStart();
		try {
			// The cancel flag is checked between phases. Stage 5 is set before returning so that
			// finally reports onFinish.
			if(cancelled.get()){
				stage.set(5);
				return;
			}
			stage.set(2);
			
			long startSSC = System.currentTimeMillis();
			
			// Runs in priority order, so a non-traversing scanner's directory check happens before
			// any traversal starts.
			for (BaseScanner scanner : scanners) {
				if (cancelled.get()) {
					stage.set(5);
					return;
				}
				//能初始化的，先完成初始化
				scanner.init(context);
				
				if (scanner.isTraverse()) {
					deferredScanners.add(scanner);
				} else {
					scanner.checkSpecifiedDirList(callback);
				}
			}
			
			long endSSC = System.currentTimeMillis();
			if (DebugLog.isLoggable("ScanTask", Log.DEBUG)) {
				DebugLog.debug("ScanTask", "complete single-step-check cost time is:" + (endSSC - startSSC));
			}
			
			if (cancelled.get()) {
				stage.set(5);
				return;
			}
			
			// Root lookup and traversal are skipped entirely when no scanner asked to traverse.
			if (deferredScanners.size() > 0) {
				stage.set(3);
				long startGetRoots_time = System.currentTimeMillis();
				File[] roots = StorageUtils.getWritableRoots(context);
				long endGetRoots_time = System.currentTimeMillis();
				if (DebugLog.isLoggable("ScanTask", Log.DEBUG)) {
					DebugLog.debug("ScanTask", "getRoots() cost time is:" + (endGetRoots_time-startGetRoots_time));
				}
				
				if (cancelled.get()) {
					stage.set(5);
					return;
				}
				
				// Null or empty roots are not an error: the run simply continues with no traversal
				// results.
				if (roots != null && roots.length > 0) {
					// Reusable buffer for listener snapshots, cleared by scanFile before each
					// progress notification.
					ArrayList<ScanListener> list = new ArrayList<ScanListener>();
					for (File root : roots) {
						if (cancelled.get()) {
							stage.set(5);
							return;
						}
						
						if (root == null || root.exists() == false) {
							continue;
						}
						
						long startTime = System.currentTimeMillis();
						traverse(root, 0, list);
						long endTime = System.currentTimeMillis();
						if (DebugLog.isLoggable("ScanTask", Log.DEBUG)) {
							DebugLog.debug("ScanTask", "root is:" + root + ",cost time is:" + (endTime-startTime) + ",mMaxTraversalDepth is:" + maxDepth);
						}
					}
					
					if (cancelled.get()) {
						stage.set(5);
						return;
					}
				}
				
			}
			
			if (cancelled.get()) {
				stage.set(5);
				return;
			}
			
			if (DebugLog.isLoggable("ScanTask", Log.DEBUG)) {
				DebugLog.debug("ScanTask", "mExclusive is:" + exclusive);
			}
			
			if (exclusive) {
				long start = System.currentTimeMillis();
				
				// Example: scanners A (priority 1) and B (priority 5) both hold an entry for
				// "/sdcard/x". pathMap maps that path to [A, B], and B's snapshot loses it, so
				// only A reports or deletes it.
				int scannerCount = scanners.size();
				
				HashMap<String, ArrayList<String>> pathMap = new HashMap<String, ArrayList<String>>();
				
				HashMap<String, HashMap<String, StorageStats.FileEntry>> scanMap = new HashMap<String, HashMap<String, StorageStats.FileEntry>>();

				for (int i = 0; i < scannerCount; i++) {
					if (cancelled.get()) {
						stage.set(5);
						return;
					}
					
					BaseScanner scanner = scanners.get(i);
					String name = scanner.getName();
					// The snapshot is pruned here and written back with restoreItems in the loop
					// that follows.
					HashMap<String, StorageStats.FileEntry> map = scanner.snapshotItems();
					scanMap.put(name, map);
					
					Iterator<Map.Entry<String, StorageStats.FileEntry>> mapIt = map.entrySet().iterator(); 
		            while (mapIt.hasNext()) { 
		            	if (cancelled.get()) {
							stage.set(5);
							return;
						}
		                Map.Entry<String, StorageStats.FileEntry> pairs = mapIt.next();
		                String key = pairs.getValue().path;
		                ArrayList<String> list = pathMap.get(key);
		                if (list == null) {
		                	list = new ArrayList<String>();
		                	pathMap.put(key, list);
		                }
		                list.add(name);
		           }
				}
				
				if (cancelled.get()) {
					stage.set(5);
					return;
				}
				
				Iterator<Map.Entry<String, ArrayList<String>>> pathMapIt = pathMap.entrySet().iterator();
				while (pathMapIt.hasNext()) {
					if (cancelled.get()) {
						stage.set(5);
						return;
					}
					
					Map.Entry<String, ArrayList<String>> pairs = pathMapIt.next();
					ArrayList<String> list = pairs.getValue();
					if (list.size() >= 2) {
						String key = pairs.getKey();
						int listSize = list.size();
						// Starts at 1 because index 0 holds the earliest scanner in priority
						// order, which keeps the entry. The removal uses the path as the map key.
						for (int j = 1; j < listSize; j++) {
							HashMap<String, StorageStats.FileEntry> map = scanMap.get(list.get(j));
							map.remove(key);
						}
					}
				}
				
				if (cancelled.get()) {
					stage.set(5);
					return;
				}
				
				for (int i = 0; i < scannerCount; i++) {
					if (cancelled.get()) {
						stage.set(5);
						return;
					}
					
					BaseScanner scanner = scanners.get(i);
					scanner.restoreItems(scanMap.get(scanner.getName()));
				}
				
				long end = System.currentTimeMillis();
				if (DebugLog.isLoggable("ScanTask", Log.DEBUG)) {
					DebugLog.debug("ScanTask", "exclusive cost time is:" + (end - start));
				}
				
				if (cancelled.get()) {
					stage.set(5);
					return;
				}
			}
			
			if (cancelled.get()) {
				stage.set(5);
				return;
			}
			
			//回调完成形成对应的插件最终形成的实体列表
			for (BaseScanner scanner : scanners) {
				scanner.onScanEnd();
				notifyFile(scanner.getName());
			}
			
			if (cancelled.get()) {
				stage.set(5);
				return;
			}
			
			if (2 == mode) {
				stage.set(4);
				// 真正删除文件或者文件夹
				deleteEntries();
				if (cancelled.get()) {
					stage.set(5);
					return;
				}
			}
			stage.set(6);
		} catch (Exception e) {
			DebugLog.errorThrowable("ScanTask", "execute checkSingleFile or clean failed", e);
			stage.set(6);
		} finally {
			// onFinish is sent only for stage 5 or 6. An early return from other stages sends
			// nothing.
			int curStage = stage.get();
			if(curStage == 5){
				notifyFinish();
			} else if (curStage == 6){
				notifyFinish();
			}
			long endTime = System.currentTimeMillis();
			if (DebugLog.isLoggable("ScanTask", Log.DEBUG)) {
				DebugLog.debug("ScanTask", "stage is:" + stage.get() + ",scan all file cost time is:" + (endTime - beginTime));
			}
		}
		
		return;
	}
	
	/**
	 * Depth-first walk. A directory is offered to the scanners only when it lists at least one
	 * entry, and before its children. Empty or unlistable directories are never offered. In
	 * exclusive mode the children of a directory that was claimed are skipped.
	 */
	private void traverse(File root, int depth, ArrayList<ScanListener> list) {
		if(cancelled.get()){
			return;
		}
		
		if (root.isFile()) {
			scanFile(deferredScanners, root, list);
		} else {
			File [] files = root.listFiles();
			if (files != null && files.length > 0) {
				int newDepth = depth + 1;
				boolean logic = scanFile(deferredScanners, root, list);
				//独占处理时，若已有扫描插件认领者，则无需再对之子集作扫描
				if (!exclusive || !logic) {
					int len = files.length;
					for (int i = 0; i < len; i++) {
						// newDepth counts from the root at 0, so it is compared with maxDepth
						// before each child is entered.
						if (newDepth > maxDepth) {
							String name = files[i].getName();
							if (name.contains("app") || name.contains("download")) {
						    	traverse(files[i], newDepth, list);
							}
						} else {
							traverse(files[i], newDepth, list);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Offers the entry to each deferred scanner in priority order, passing its type, length and
	 * absolute path. Returns true if any scanner claimed it, and in exclusive mode stops at the
	 * first claimant. A missing or null entry returns false.
	 */
	private boolean scanFile(ArrayList<BaseScanner> deferredScanners, File entry, ArrayList<ScanListener> list) {
		boolean retValue = false;
		
		if (entry != null) {
			if (entry.exists()) {
				for (BaseScanner scanner : deferredScanners) {
					if (scanner.scanFile(entry, entry.isFile(), entry.length(), entry.getAbsolutePath())) {
						retValue = true;
						if (exclusive) {
							break;
						}
					}
				}
			}
		}

		// 发出进度通知
		if (reportProgress && retValue) {
			long totalSize = 0;
			long totalCleanable = 0;
			for (BaseScanner scanner : scanners) {
				totalSize += scanner.getFileCount();
				totalCleanable += scanner.getTotalSize();
			}
			synchronized (state) {
				state.totalSize = totalSize;
				state.totalCleanable = totalCleanable;
				state.deletedCount = 0;
				state.deletedSize = 0;
				state.lastFile.path = entry.getAbsolutePath();
				state.lastFile.size = 0;
				state.lastScanner = null;
			}
			list.clear();
			notifyStateChanged(list);
		}
		
		return retValue;
	}
	
	/**
	 * Appends the current listeners to the caller's cleared buffer, then gives each listener its
	 * own new copy of state.
	 */
	private void notifyStateChanged(ArrayList<ScanListener> list) {
		synchronized(listeners) {
			list.addAll(listeners);
		}
		
		for (ScanListener listener : list) {
			listener.onProgress(new StorageStats.ScanState(state));
		}
	}
	
	/**
	 * Copies the list under its lock before calling out, so a listener may call removeListener
	 * from inside its callback.
	 */
	private void notifyStart() {
		ArrayList<ScanListener> list;
		synchronized(listeners) {
			list = new ArrayList<ScanListener>(listeners);
		}
		for (ScanListener listener : list) {
			listener.onStart();
		}
	}
	
	private void notifyFile(String pkgName)
	{
		ArrayList<ScanListener> list;
		synchronized(listeners) {
			list = new ArrayList<ScanListener>(listeners);
		}
		for (ScanListener listener : list) {
			listener.onFile(pkgName);
		}
	}
	
	private void notifyFinish() {
		ArrayList<ScanListener> list;
		synchronized(listeners) {
			list = new ArrayList<ScanListener>(listeners);
		}
		for (ScanListener listener : list) {
			listener.onFinish();
		}
	}
	
	/**
	 * Deletes every item still held by each scanner, in priority order. Directories go through
	 * StorageUtils.deleteContents, which runs rm -rf on the path itself, and files through
	 * File.delete. Results are not checked, and cancellation is tested before each item.
	 */
	private void deleteEntries() {
		if(cancelled.get()){
			return;
		}
		ArrayList<ScanListener> list = new ArrayList<ScanListener>();
		for (BaseScanner scanner : scanners) {
			if(cancelled.get()){
				return;
			}
			for (Iterator<StorageStats.FileEntry> iterator = scanner.getItems().iterator(); iterator.hasNext();) {
				if(cancelled.get()){
					return;
				}
				StorageStats.FileEntry entry = iterator.next();
				File f = new File(entry.path);
				if (f.isDirectory()) {
					StorageUtils.deleteContents(f);
				} else {
					f.delete();
				}
				if (reportProgress) {
					synchronized(state) {
						long remain = StorageUtils.sizeOf(f);
						state.deletedCount++;
						state.deletedSize += (entry.size - remain);
						state.lastFile.path = entry.path;
						state.lastFile.size = remain;
						state.lastScanner = scanner.getName();
					}
					list.clear();
					notifyStateChanged(list);
				}
			}
		}
	}
	
    /**
     * Orders ascending by priority with explicit comparisons, so large values cannot overflow as a
     * subtraction could. Example: priorities 3 and 7 give -1, and 3 sorts first.
     */
    class PriorityComparator implements Comparator {  
        public int compare(Object o0, Object o1) {  
        	BaseScanner scanner0 = (BaseScanner)o0;
        	BaseScanner scanner1 = (BaseScanner)o1;
            return compareByPriority(scanner0, scanner1);
        }

        public int compareByPriority(BaseScanner scanner0, BaseScanner scanner1) {
            return ((scanner0.getPriority() < scanner1.getPriority()) ? -1 :  
                 (scanner0.getPriority() == scanner1.getPriority()) ? 0 : 1);  
        }
    }
    
	/**
	 * Given to non-traversing scanners; each found path refreshes the totals and the last-file
	 * fields in state without notifying listeners. For a directory, StorageUtils.sizeOf spawns a
	 * du process, so every call can be slow.
	 */
	class StateUpdater implements FileScanCallbacks.FileVisitor {
		
		@Override
		public void onFileFound(File path) {
			long totalSize = 0;
			long totalCleanable = 0;
			Iterator scannerIt = scanners.iterator();
			while(scannerIt.hasNext()) { 
				BaseScanner scanner = (BaseScanner) scannerIt.next();
				totalSize += scanner.getFileCount();
				totalCleanable += scanner.getTotalSize();
			}
			
			synchronized(state) {
				state.deletedCount = 0;
				state.deletedSize = 0;
				state.lastScanner = null;
				state.lastFile.path = path.getAbsolutePath();
				state.lastFile.size = StorageUtils.sizeOf(path);
				state.totalSize = totalSize;
				state.totalCleanable = totalCleanable;
			}
		}
	}
}
