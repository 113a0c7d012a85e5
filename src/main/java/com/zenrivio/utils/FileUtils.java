/*
 * Helpers for creating directory paths, copying a stream into a file, emptying a directory tree,
 * and extracting zip archives read from either a ZipFile or a ZipInputStream. Both extraction
 * methods use lastSeparatorIndex and isInsideDirectory. They skip directory entries and entries
 * whose path resolves outside the target, and create parent folders for the rest.
 */
package com.zenrivio.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import com.zenrivio.debug.DebugLog;

public final class FileUtils {

	/**
	 * mkdir makes one level only, and its result and any SecurityException are dropped, so callers
	 * must create parents first.
	 */
	private static void createDirectory(final String path) {
		final File file = new File(path);
		if (!file.exists()) {
			try {
				file.mkdir();
			}
			catch (final SecurityException se) {
			}
		}
	}

	/**
	 * Ensure the directory pointed by path exists.
	 *
	 * @return true if it already existed
	 */
	public static boolean ensureDirectory(final String path) {
		final File dirCheck = new File(path);
		if (!dirCheck.exists()) {
			int slashIdx = 0;

			// Example for "a/b/c": slashes at 1 and 3 create "a" and then "a/b", and the call
			// after the loop creates "a/b/c". The return value tells only whether the path existed
			// beforehand, not whether creation succeeded.
			while ((slashIdx = path.indexOf('/', slashIdx)) != -1) {
				createDirectory(path.substring(0, slashIdx));
				slashIdx++;
			}

			createDirectory(path);
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Any error, including a missing directory or read failure, is thrown to the caller, so an
	 * incomplete file is never taken for a whole one. The input stream is not closed here.
	 */
	public static void writeStream(final String path,
			final String fileName,
			final InputStream is) throws IOException {
		FileOutputStream fos = null;
		try {
			// The result of ensureDirectory is ignored; if creation failed, the FileOutputStream
			// constructor throws instead.
			ensureDirectory(path);
			final File file = new File(path + File.separator + fileName);
			fos = new FileOutputStream(file);
			final byte[] buffer = new byte[128];

			int read;
			while ((read = is.read(buffer)) != -1) {
				fos.write(buffer, 0, read);
			}
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
					fos = null;
				}
				catch (final Exception ex) {
					// we tried.
				}
			}
		}
	}

	/**
	 * Deletes everything below dir depth-first but leaves dir itself. Each child directory is
	 * emptied before it is deleted. A File that is not a directory is left untouched.
	 */
	public final static void deleteRecursively(final File dir) {
		if (dir.isDirectory()) {
			final File[] children = dir.listFiles();
			for (final File child : children) {
				if (child.isDirectory()) {
					deleteRecursively(child);
				}
				child.delete();
			}
		}
	}

	public final static void unzipFile(ZipFile zFile, String directory) throws IOException {
        // The trailing separator lets entry names be appended directly, so "out" and "a/b.txt"
        // give "out/a/b.txt".
        if (!directory.endsWith(File.separator)) {
            directory += File.separator;
        }
        final byte[] buf = new byte[1024];
        final Enumeration<? extends ZipEntry> entries = zFile.entries();
        while (entries.hasMoreElements()) {
            final ZipEntry ze = entries.nextElement();
            final String zeName = ze.getName();
            final int lastSep = lastSeparatorIndex(zeName);
            // A name ending in a separator, such as "docs/" (lastSep 4, length 5), is a directory
            // entry and is skipped. Its folder is made later if a file inside needs it.
            if ((lastSep + 1) == zeName.length()) {
                //skip dir;
                continue;
            }
            // Example: with directory "/data/out/", an entry "../x" resolves to "/data/x", which
            // lacks the "/data/out/" prefix, so it is not written.
            if (!isInsideDirectory(directory, zeName)) {
                continue;
            }
            final InputStream in = zFile.getInputStream(ze);
            // lastSep is -1 for a name without separators, such as "a.txt", which is written
            // straight into directory.
            if (-1 != lastSep) {
                new File(directory
                         + zeName.substring(0, lastSep)).mkdirs();
            }
            final FileOutputStream out;
            try {
                out = new FileOutputStream(new File(directory
                                                + zeName));
            } catch (final IOException e) {
                in.close();
                throw e;
            }
            try {
                if (DebugLog.isLoggable("FileUtils", Log.DEBUG)) {
                    DebugLog.debug("FileUtils", "Extracting: " +
                              directory + zeName);
                }
                int bytesRead;
                while (-1 != (bytesRead = in.read(buf))) {
                    out.write(buf, 0, bytesRead);
                }
            } finally {
                try {
                    out.close();
                } catch (final Exception e) {
                }
                in.close();
            }
        }
    }

	public final static void unzipStream(final ZipInputStream zipStream,
			String directory) throws IOException {	    
	    if(!directory.endsWith(File.separator)){
	        directory += File.separator;
	    }

	    final byte[] buf = new byte[1024];
	    ZipEntry zipEntry;
	    
	    // getNextEntry returns null after the last entry. The caller keeps ownership of zipStream
	    // and must close it.
	    while (null != (zipEntry = zipStream.getNextEntry())) {
	        final String zeName = zipEntry.getName();
	        final int lastSep = lastSeparatorIndex(zeName);
	        if ((lastSep + 1) == zeName.length()) {
	            continue;
	        }
	        if (!isInsideDirectory(directory, zeName)) {
	            continue;
	        }
	        if (-1 != lastSep) {
	            new File(directory + zeName.substring(0, lastSep)).mkdirs();
	        }

	        final FileOutputStream out = new FileOutputStream(new File(directory + zeName));
	        try {

	            if (DebugLog.isLoggable("FileUtils", Log.DEBUG)) {
	                DebugLog.debug("FileUtils", "Extracting: " + directory + zeName);
	            }
	            int bytesRead;
	            // read returns -1 at the end of the current entry, not of the whole archive, so
	            // each output file gets exactly one entry's bytes.
	            while (-1 != (bytesRead = zipStream.read(buf))) {
	                out.write(buf, 0, bytesRead);
	            }
	        }
	        finally {
	            out.close();
	        }
	    }
	}

	// Rejects entry names that would resolve outside the target directory.
	private static boolean isInsideDirectory(final String directory, final String entryName) throws IOException {
		// Both paths are canonicalised, so "..", "." and symbolic links are resolved before the
		// prefix test. The trailing separator keeps "/data/out2" from matching a base of
		// "/data/out".
		final String base = new File(directory).getCanonicalPath() + File.separator;
		return new File(directory + entryName).getCanonicalPath().startsWith(base);
	}

	/**
	 * Returns the later of the last '/' and the last '\\', or -1 when neither occurs; for example,
	 * "a/b\\c.txt" gives 3.
	 */
	private static final int lastSeparatorIndex(final String fileLoc) {
        final int lastFSlashIndex = fileLoc.lastIndexOf('/');
        final int lastBSlashIndex = fileLoc.lastIndexOf('\\');

        return (lastFSlashIndex > lastBSlashIndex)
                ? lastFSlashIndex
                : lastBSlashIndex;
    }
}
