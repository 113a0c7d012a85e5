package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.os.Environment;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.utils.MountsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class StorageUtils {
	/**
	 * @param f 如f为null,或者f不存在,则返回true,若f存在，则返回为false
	 */
	private static boolean isMissing(File f) {
		return f == null || !f.exists();
	}
	
	/**
	 * 计算对应路径的文件的大小
	 * @param f，文件路径，若f为null或者f不存在，则返回的值为0
	 * @return  文件的大小，如为目录，则为目录下文件大小总和，否则为该文件大小
	 */
	public static long sizeOf(File f) {
		long retValue = 0;
		
		if (isMissing(f)) {
			return retValue;
		}
		
		if (f.isDirectory()) {
			retValue = folderSizeViaDu(f);
		} else if (f.isFile()) {
			retValue = f.length();
		}
		
		return retValue;
	}
	
	/**
	 * Uses du -s output in 1024-byte blocks. Example: output "8 /x" gives 8*1024 = 8192 bytes.
	 */
	private static long folderSizeViaDu(File path) {
		long retValue = 0;
		Process process = null;
		BufferedReader reader = null;
		try {
			String line;
			StringBuilder sb = new StringBuilder();
			// 直接传参，不经过shell，避免路径中的特殊字符被解释
			// Errors (e.g. unreadable subfolders) come on the same stream, so a full error pipe
			// cannot stall du; the total is its last line.
			process = new ProcessBuilder("du", "-s", path.getAbsolutePath()).redirectErrorStream(true).start();
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			if (reader != null) {
				while((line = reader.readLine()) != null){
					sb.setLength(0);
					sb.append(line);
				}
			}

			String[] fs = null;
			// The text before the first '/' of the last line holds the block count. Unparsable
			// output throws and falls back to sizeWithDepth.
			fs = sb.toString().split("/");
			retValue = Long.valueOf(fs[0].trim()) * 1024L;
			DebugLog.debug("StorageUtils", "*******getFolderSize******value=" + retValue);
		} catch (Exception e) {
			DebugLog.error("StorageUtils", e.toString());
			// Manual summation stops at 80 levels of nesting. Anything deeper counts as 0.
			retValue = sizeWithDepth(path, 80);
		} finally {
			if(reader != null){
				try {
					reader.close();
				} catch (IOException ex) {
					DebugLog.error("StorageUtils", ex.toString());
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
		
		return retValue;
	}
	
	private static long sizeWithDepth(File f, int depth) {
		long retValue = 0;
		
		if (isMissing(f)) {
			return retValue;
		}
		
		if (f.isDirectory() && depth > 0) {
			String[] list = f.list();
			if (null != list && list.length != 0) {
				for (int i = 0; i < list.length; i++) {
					File child = new File(f,list[i]);
					retValue += sizeWithDepth(child, depth - 1);
				}
			}
		} else if (f.isFile()) {
			retValue = f.length();
		}
		
		return retValue;
	}
	
	/**
	 * 删除路径下所有文件和文件夹
	 * @param f,文件路径 
	 * @return 当f为空或者不存在的时候，则返回值为false
	 */
	public static boolean deleteContents(File f) {
		boolean retValue = false;
		if (isMissing(f)) {
			return retValue;
		}
		
		DebugLog.debug("StorageUtils", "deleteDirContents********path=" + f.getAbsolutePath());
		// 直接执行
		Process process = null;
		try {
			// rm -rf removes f itself, not only its contents. Success means exit code 0. On an
			// exception, clearDirectory only empties f. Its messages are read to the end first, so
			// a full pipe (many entries it cannot remove) cannot stall rm before waitFor.
			process = new ProcessBuilder("rm", "-rf", f.getAbsolutePath()).redirectErrorStream(true).start();
			while (process.getInputStream().read() != -1) {
			}
			retValue = process.waitFor() == 0;
		} catch (Exception e) {
			DebugLog.error("StorageUtils", e.toString());
			// 普通删除
			retValue = clearDirectory(f);
		}
		
		return retValue;
	}
	
	/**
	 * 清空文件夹
	 * @param f 文件路径
	 * @return 当f为空或者路径不存在的时候，或者f不是一个目录的时候，返回false
	 *         其余情况按照实际执行进行返回
	 */
	public static boolean clearDirectory(File f) {
		int retValue = 0;
		if (isMissing(f)) {
			return retValue != 0;
		}
		
		if (f.isDirectory()) {
			retValue = 1;
			String[] files = f.list();
			if (files != null) {
				for (String file : files) {
					// Uses & on int so that every child is attempted even after one fails. The
					// result is 1 only if all deletes succeeded.
					retValue &= (deleteRecursive(new File(f,file)) ? 1 : 0);
				}
			}
		}
		
		return retValue != 0;
	}
	
	private static boolean deleteRecursive(File f) {
		int retValue = 0;
		if (isMissing(f)) {
			return retValue != 0;
		}
		
		if (f.isDirectory()) {
			String[] files = f.list();
			if (files != null) {
				for (String file : files) {
					// Results for the children are ignored. If any child remains, the parent
					// delete fails, which the final result reflects.
					deleteRecursive(new File(f, file));
				}
			}
		}
		retValue = (f.delete() ? 1 : 0);
		
		return retValue != 0;
	}
	

	/**
	 * 路径的拼接
	 * @param root 路径的起点
	 * @param segments 路径的后续路径列表
	 * @return 路径的拼接结果，若拼接路径值等于路径起点，则返回起点的File对象；其余返回基于拼接结果的File对象
	 */ 
	private static File resolveChild(File root, String... segments) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(root.getAbsolutePath());
		for (String segment : segments) {
			sb.append('/').append(segment);
		}
		
		// With no segments, the joined string equals the root path, so the root itself is
		// returned.
		if (sb.length() == root.getAbsolutePath().length()) {
			//字符串拼接后，长度没有改变的话，内容肯定也不会变化
			return root;
		}
		return new File(sb.toString());
	}
	
	/**
	 * @param ctx 上下文
	 * @return 返回可写的存储路径对应的文件数组
	 */

	public static File[] getWritableRoots(Context ctx) {
		File[] retFiles = null;
		
		// Returns null when no mount paths are found, and an empty array when none of them is
		// writable.
		final String[] storageRoots = MountsHelper.getRemovablePaths(ctx);
		if (storageRoots == null) {
			return retFiles;
		}
	    
	    List<File> rootsList = new ArrayList<File>();
	    for (int i = 0; i < storageRoots.length; i++) {
	    	File root = new File(storageRoots[i]);
	    	if (isWritable(root)) {
	    		rootsList.add(root);
	    	}
    	}
	    
	    {
	    	int count = rootsList.size();
	    	retFiles = new File[count];
	    	for (int i = 0; i < count; i++) {
	    		retFiles[i] = rootsList.get(i);
	    	}
	    }
	    
	    return retFiles;
    }
	
	/**
	 * 获取对应所有存储卡的cache路径列表
	 * @param roots 所有存储卡的路径列表
	 * @return cache路径列表
	 */
	public static List<File> getAppCacheDirs(File[] roots) {
		// Returns null for null input, otherwise a list that may be empty.
		List<File> ret = null;
		
		if (null == roots) {
			return ret;
		}
		
		StringBuilder sb = new StringBuilder();
		ret = new ArrayList<File>();

		for (File root : roots) {
			sb.setLength(0);
			sb.append(root.getAbsolutePath()).append('/').append("Android").append('/').append("data");
			File dataDir = new File(sb.toString());
			if (dataDir.exists()) {
				File[] appDirs = dataDir.listFiles();
				if (appDirs != null && appDirs.length > 0) {
					for(File appDir : appDirs) {
						if (null != appDir && appDir.isDirectory()) {
							sb.setLength(0);
							sb.append(appDir.getAbsolutePath()).append('/').append("cache");
							File cacheDir = new File(sb.toString());
							if (cacheDir.exists() && cacheDir.canWrite()
									&& cacheDir.isDirectory()) {
								ret.add(cacheDir);
							}
						}
					}
				}
			}
		}

		return ret;
	}
	
	public final static boolean isWritable(File dir) {
		boolean retValue = false;
		File testFile = null;
		
		if (dir != null && dir.isDirectory()) {
			try {
				// Writability is probed by creating a file with a random name, which is removed
				// again in finally.
				String filename = String.valueOf(UUID.randomUUID());
				testFile = new File(dir, filename);
				if (testFile.exists()) {
					// 如果当前目录下存在同名文件, 则重新取名
					filename = String.valueOf(UUID.randomUUID());
					testFile = new File(dir, filename);
				}
				testFile.createNewFile();
				retValue = true;
			} catch (Exception e) {
				DebugLog.debug("StorageUtils", "Got exception while checking directory writability.");
			} finally {
				if (testFile != null && testFile.exists()) {
					testFile.delete();
				}
			}
			DebugLog.debug("StorageUtils", dir.getAbsolutePath() + (retValue ? " is " : " not ") + "writable.");
		}
	
		return retValue;
	}
	
	public static File getDownloadDir() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}
	
	/**
	 * @return 返回DCIM的路径对象
	 */
	public static File getDcimDir() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	}
	
	/**
	 * @return 返回预览图所在的目录路径
	 */
	public static File getThumbnailDir() {
		return resolveChild(getDcimDir(), new String[]{".thumbnails"});
	}
}
