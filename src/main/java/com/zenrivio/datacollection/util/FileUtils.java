package com.zenrivio.datacollection.util;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.zenrivio.debug.DebugLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class FileUtils
{
	/**
	 * Returns the lowercase hex MD5 of the file's contents, or "" if it is missing or unreadable.
	 * size is used only in the log line.
	 */
	public static String computeFileHash(String path, long size)
	{
		FileInputStream fis = null;
		String fileHash = "";
		byte[] buffer = new byte[1024];
		int len;
		long current = System.currentTimeMillis();
		try
		{
			fis = new FileInputStream(path);
			MessageDigest digest = MessageDigest.getInstance("MD5");
			while ((len = fis.read(buffer, 0, 1024)) != -1)
			{
				digest.update(buffer, 0, len);
			}
			byte[] md5Bytes = digest.digest();
			fileHash = toHex(md5Bytes);
			Log.d("FileUtils", "File hash :" + fileHash);
			Log.d("FileUtils", "GetFileHash takes " + (System.currentTimeMillis() - current) + ", file size : " + size);
			return fileHash;
		}
		catch (FileNotFoundException e)
		{
			DebugLog.errorThrowable("FileUtils", "Exception ", e);
		}
		catch (NoSuchAlgorithmException e)
		{
			DebugLog.errorThrowable("FileUtils", "Exception ", e);
		}
		catch (IOException e)
		{
			DebugLog.errorThrowable("FileUtils", "Exception ", e);
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					DebugLog.errorThrowable("FileUtils", "Exception ", e);
				}
			}
		}
		// Reached only after a caught exception; success returns inside the try.
		return "";
	}

	/**
	 * "" when the path does not exist, and "folder" for anything that exists but is not a regular
	 * file.
	 */
	public static String getFileKind(String path)
	{
		File file = new File(path);
		if (file != null && file.exists())
		{
			if (file.isFile())
				return "file";
			else
				return "folder";
		}
		return "";
	}

	private static String toHex(byte[] digest)
	{
		StringBuffer strHexString = new StringBuffer();
		for (int i = 0; i < digest.length; i++)
		{
			// Masking with 0xFF stops negative bytes from sign-extending to eight hex digits, and
			// the pad keeps two digits per byte, e.g. 0x0a becomes "0a".
			String hex = Integer.toHexString(0xFF & digest[i]);
			if (hex.length() == 1)
			{
				hex = '0' + hex;
			}
			strHexString.append(hex);
		}
		return strHexString.toString();
	}

	public static void createCacheDirs(Context context)
	{
		ensureDirectory(getZipCacheDir(context));
		ensureDirectory(getUploadCacheDir(context));
	}

	/**
	 * Places the directory beside cache, under the app data directory, e.g. <data>/zip rather than
	 * <data>/cache/zip.
	 */
	public static String getZipCacheDir(Context context)
	{
		String parent = context.getCacheDir().getParent();
		return parent + File.separator + "zip";
	}

	public static String getUploadCacheDir(Context context)
	{
		String parent = context.getCacheDir().getParent();
		return parent + File.separator + "upload";
	}

	public static File ensureDirectory(String dir)
	{
		File file = new File(dir);
		if (!file.exists())
		{
			try
			{
				// mkdir creates only the last path level, and its false return is ignored, so a
				// missing parent leaves the directory uncreated.
				file.mkdir();
			}
			catch (Exception e)
			{
				Log.e("FileUtils", "exception:" + e.toString());
			}
		}
		return file;
	}

	public static void writeTextFile(Context context, String path, String content)
	{
		File file = new File(path);
		if (!file.exists())
		{
			try
			{
				file.createNewFile();
			}
			catch (IOException e)
			{
				Log.e("FileUtils", "exception:" + e.toString());
			}
		}
		else
		{
			// An existing file is deleted first, and FileWriter recreates it, so the old content
			// is always replaced.
			file.delete();
		}
		try
		{
			BufferedWriter out = new BufferedWriter(new FileWriter(file));
			out.write(content);
			// If write throws, close is skipped and the writer stays open.
			out.close();
		}
		catch (IOException e)
		{
			DebugLog.errorThrowable("FileUtils", "Exception ", e);
		}
	}

	/**
	 * Null for missing files, directories, names ending in "." and names without a dot. The
	 * extension is lowercased, e.g. "A.PDF" gives "pdf".
	 */
	private static String getFileExtension(File f)
	{
		String ext = null;
		if (f != null && f.exists() && !f.isDirectory())
		{
			String fileName = f.getName();
			if (!fileName.equals("") && !fileName.endsWith("."))
			{
				int i = fileName.lastIndexOf(".");
				if (i != -1)
					ext = fileName.substring(i + 1).toLowerCase(Locale.US);
			}
		}
		return ext;
	}

	public static String getMimeType(File file)
	{
		String extension = getFileExtension(file);
		String type = null;
		if (extension == null)
		{
			type = "file/*";
		}
		else
		{
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (type == null || type.isEmpty())
			{
				type = "file/*";
			}
		}
		return type;
	}
}
