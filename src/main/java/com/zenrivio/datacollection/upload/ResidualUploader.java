package com.zenrivio.datacollection.upload;

import android.content.Context;

import com.zenrivio.fbreport.StorageUploader;
import com.zenrivio.fbreport.UploadCallback;
import com.zenrivio.uninstall.UnInstallUuid;

/**
 * Sends a zip file to remote storage under a name unique per install and time.
 */
public class ResidualUploader
{
	public static void upload(Context context, String filePath, UploadCallback callback)
	{
		String remoteZipFile = buildRemoteFileName(context);
		StorageUploader.instance.uploadFileWithType(filePath, remoteZipFile, "application/zip", callback);
	}

	private static String buildRemoteFileName(Context context)
	{
		// e.g. "ResidualFile/<uuid>_1700000000000.zip". Two uploads in the same millisecond would
		// share a name.
		String fileName = "ResidualFile/" + UnInstallUuid.getUuid(context) + "_" + System.currentTimeMillis() + ".zip";
		return fileName;
	}
}
