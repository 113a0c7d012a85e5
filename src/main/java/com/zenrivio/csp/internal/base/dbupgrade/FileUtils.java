package com.zenrivio.csp.internal.base.dbupgrade;

import android.content.Context;

import com.zenrivio.debug.DebugLog;

import java.io.File;

/**
 * A util class for file and folder operations.
 *
 */
public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();			// Tag used for logging	
	
	/**
	 * Checks if the file available
	 * @param context : Context
	 * @param fileutils : An instance of the class File representing the file whose existence need to be tested
	 * @return true if the file exists, false if it does not or the parameters are invalid
	 */
	public static boolean fileExists(Context context, File fileutils) {
        // params check
        if ((context == null) || (fileutils == null)) {
        	DebugLog.debug(TAG, "isFileExist fails - invalid parameters");
            return false;
        }
        
        // Returns false for a directory only if it does not exist; an existing directory also
        // counts as present.
        return fileutils.exists();
	}
    
    /**
     * This method is a static helper to rename files
     *
     * @param oldName
     * @param newName
     * @return the File for the old name, null if the arguments are invalid
     */
    public static File renameFile(String oldName, String newName) {
        // params check
        if((oldName == null) || oldName.isEmpty() || (newName == null) || newName.isEmpty()) {
        	DebugLog.debug(TAG, "renameFile fails - invalid arguments ");
            return null;
        }

        // Paths are taken as given, relative paths resolve against the process working directory.
        File oldFile = new File(oldName);
        File newFile = new File(newName);
        
        // A failed rename is only logged; callers cannot tell success from failure by the return
        // value.
        if (!oldFile.renameTo(newFile)) {
        	DebugLog.debug(TAG, "renameFile fails rename to " + newName);
        }
        // The returned File still points at the old path even after a successful rename.
        return  oldFile;
    }

    /**
     * This method is a static helper to delete files
     *
     * @param fName
     * @return true if the file was deleted
     */
    public static boolean deleteFile(String fName) {
    	// params check
        if((fName == null) || fName.isEmpty()) {
        	DebugLog.debug(TAG, "deleteFile fails - invalid arguments ");
            return false;
        }

        File fileToBeDeleted = new File(fName);
        
        // File.delete removes a directory only when it is empty.
        return fileToBeDeleted.delete();
    }    
}
