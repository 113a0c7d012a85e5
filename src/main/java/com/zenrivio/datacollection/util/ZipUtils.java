package com.zenrivio.datacollection.util;

import com.zenrivio.debug.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{
	/**
	 * Zips a file or a whole directory tree into zipPath. Returns false on any error, which may
	 * leave a partial zip behind.
	 */
	public static boolean zipPath(String srcPath, String zipPath)
	{
		File sourcePath = new File(srcPath);
		int BUFFER = 2048;
		try
		{
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipPath);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

			if (sourcePath.isDirectory())
			{
				// Entry names are cut relative to the parent, so they begin with a separator and
				// the source directory's own name, e.g. "/logs/a.txt". A source path with no
				// parent makes this throw NullPointerException.
				String zipDir = sourcePath.getParent();
				zipDirectory(out, sourcePath, zipDir.length());
			}
			else
			{
				// Only the last "/" segment is kept, so a single file is stored without any
				// directory prefix.
				String zipEntryName = getFileName(srcPath);
				byte data[] = new byte[BUFFER];
				FileInputStream fi = new FileInputStream(srcPath);
				origin = new BufferedInputStream(fi, BUFFER);
				ZipEntry entry = new ZipEntry(zipEntryName);
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1)
				{
					out.write(data, 0, count);
				}
			}
			out.close();
			return true;
		}
		catch (Exception e)
		{
			DebugLog.errorThrowable("ZipUtils", "Exception ", e);
		}
		return false;
	}

	private static void zipDirectory(ZipOutputStream out, File srcDir, int zipDirLength) throws IOException
	{
		// listFiles returns null when the directory cannot be read, and the loop then throws
		// NullPointerException.
		File[] matchingFiles = srcDir.listFiles();
		for (File file : matchingFiles)
		{
			if (!file.isDirectory())
			{
				int BUFFER = 2048;
				BufferedInputStream origin = null;
				byte data[] = new byte[BUFFER];
				String unmodifiedFilePath = file.getPath();
				String relativePath = unmodifiedFilePath.substring(zipDirLength);
				FileInputStream fi = new FileInputStream(unmodifiedFilePath);
				origin = new BufferedInputStream(fi, BUFFER);
				ZipEntry entry = new ZipEntry(relativePath);
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1)
				{
					out.write(data, 0, count);
				}
				origin.close();
			}
			else
			{
				// Empty subdirectories add no entries, since only regular files are written.
				zipDirectory(out, file, zipDirLength);
			}
		}
	}

	public static String getFileName(String path)
	{
		String[] tmpFiles = path.split("/");
		return tmpFiles[tmpFiles.length - 1];
	}
}
