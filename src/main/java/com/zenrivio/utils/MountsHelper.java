/*
 * Collects storage root paths. On KitKat and later, each getExternalFilesDirs entry is cut back to
 * the part before "/Android/data" and joined with Environment.getExternalStorageDirectory. Earlier
 * releases parse dev_mount lines from /etc/vold.fstab (not read on Samsung models starting
 * GT-I95), keep only paths that RemovableStorage.getRemovableMounts(false) also reports, and add
 * the external storage directory; with no vold entries they fall back to getRemovableMounts(true).
 */
package com.zenrivio.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class MountsHelper {

	public static LinkedList<String> readVoldMountPoints()
	{
	     File file=new File("/etc/vold.fstab");
	     // Initial read buffer capacity
	     int capacity=1024;
	 
	     byte[] buf=new byte[capacity];
	     byte[] content_raw=null;
	     int size=0,read=0;
	     
	     LinkedList<String> strMountPointsList = new LinkedList<String>();
	     try
	     {
	    	 FileInputStream fis=new FileInputStream(file);
	    	 // Reads 1024-byte chunks, growing content_raw by each chunk's length, and continues
	    	 // only while a read fills the buffer: a 2500-byte file reads 1024, 1024 and 452
	    	 // bytes, then stops.
	    	 do 
	    	 {
	    		 read=fis.read(buf);
	    		 if (read>0)
	    		 {
	    			 if (content_raw==null)
	    				 content_raw=new byte[read];
	    			 else
	    			 {
	    				 byte[] content_raw2=new byte[content_raw.length+read];
	    				 System.arraycopy(content_raw, 0, content_raw2, 0, content_raw.length);
	    				 content_raw=content_raw2;
	    			 }
	 
	    			 System.arraycopy(buf, 0, content_raw, size, read);
	    			 size=size+read;
	    		 }
	    	 } while (read==capacity);
	    	 fis.close();
	     
	    	 // An empty file leaves content_raw null, so this throws and the generic handler below
	    	 // returns the empty list.
	    	 String content=new String(content_raw);
	 
	    	 String[] lines=content.split("\\r?\\n");
	 
	    	 for (int i=0;i<lines.length;i++)
	    	 {
	    		 // Fields are split on single spaces, so "dev_mount sdcard /mnt/sdcard auto"
	    		 // yields "/mnt/sdcard"; lines with fewer than three fields are skipped.
	    		 String[] items=lines[i].split(" ");
	 
	    		 // the third field is the mount point
	    		 if (items!=null && items[0]!=null && items[0].equals("dev_mount") && items.length>=3 && items[2]!=null)
	    		 {
	    			 strMountPointsList.add(items[2]);
	    		 }
	    	 }
	     }
	     catch(FileNotFoundException e)
	     {
	    	 //file not found
	    	 // -- return empty mount points list
	     } catch (Exception e) {
	    	 // Some other exception occurred
	    	 // -- return empty mount points list
	     }
	 
	     return strMountPointsList;
	}
	
	
	public static String[] getRemovablePaths(Context context)
	{
	    String[] retArray = {};
		
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//Getting external storage under Android 4.4  
	        String[] tmpArray = getExternalFilesDirsPaths(context, Build.VERSION.SDK_INT);
	        retArray = tmpArray;
	    } else {
	    	//Getting external storage under Android 4.3 and lower  
		    LinkedList<String> strMountPointsListTemp = null;
	        // On these models the vold file is not read, so control reaches the
	        // getRemovableMounts(true) fallback.
	        if(Build.MODEL != null && Build.MODEL.startsWith("GT-I95") && "samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
	            if(DebugLog.isLoggable("MountsHelper", Log.DEBUG)) {
	                DebugLog.debug("MountsHelper","Ingore /etc/vold.fstab for device " + Build.MANUFACTURER + " " + Build.MODEL);
	            }
	        } else {
	            strMountPointsListTemp = MountsHelper.readVoldMountPoints();
	        }
	         // Same list object as strMountPointsListTemp, so the filtering below also shrinks the
	         // list used in step 2.
	         final LinkedList<String> strMountPointsList = strMountPointsListTemp; 
	    
		     if(strMountPointsListTemp != null && strMountPointsListTemp.size() > 0)
		     {
		    	 // Filter out the mount points which aren't reported by Android API.
		    	 String sdCardPaths[] = RemovableStorage.getRemovableMounts(false);
		    	 // The index advances only when an entry is kept, because removing at
		    	 // pathMatchIter shifts the next entry into that slot.
		    	 for (int pathMatchIter = 0; pathMatchIter < strMountPointsListTemp.size();) {
		    		 boolean bFound = false;
		    		 String temp = strMountPointsListTemp.get(pathMatchIter);
		    		 for (int iter = 0; iter < sdCardPaths.length; iter++) {
		    			 if(temp.compareTo(sdCardPaths[iter]) == 0) {
		    				 bFound = true;
		    				 break;
		    			 }
		    		 }

					 if(bFound == false) {
						 strMountPointsListTemp.remove(pathMatchIter);
					 } else
						 pathMatchIter++;
				 }
		    	 
		    	 // A set, so equal paths merge: vold [/mnt/sdcard, /mnt/extSd] with only
		    	 // /mnt/sdcard reported, and external storage at /mnt/sdcard, gives one path.
		    	 Set<String> result = new HashSet<String>();
		    	 // 1.  get the removable device path from api
		    	 File f = Environment.getExternalStorageDirectory();
		    	 if (f != null) {
					String externalStorageDirectoryPath = f.getAbsolutePath();
					if (!TextUtils.isEmpty(externalStorageDirectoryPath)) {
						result.add(externalStorageDirectoryPath);
						if(DebugLog.isLoggable("MountsHelper", Log.DEBUG)) {
					    DebugLog.debug("MountsHelper","got removable device path from API = " + externalStorageDirectoryPath);
					    }
					}
		    	 }
		    	 
		    	 // 2.get the removable device path from vold
		    	 if(strMountPointsList != null && strMountPointsList.size() > 0)
		    	 {
		    		 for(String voldPath : strMountPointsList)
		    		 {
		    			 File voldFile = new File(voldPath);
		    			 result.add(voldFile.getAbsolutePath());
		    			 if(DebugLog.isLoggable("MountsHelper", Log.DEBUG)) {
						    DebugLog.debug("MountsHelper","removable device path from mounts = " + voldFile.getPath() + " absolute path = " + voldFile.getAbsolutePath());
						 }
		    		 }
		    		 if(DebugLog.isLoggable("MountsHelper", Log.DEBUG)) {
					    DebugLog.debug("MountsHelper","got removable device number : " + result.size() );
					 }
		    	 }else{
		    		 // Even when filtering removed every vold path, the external storage directory
		    		 // from step 1 is still returned.
		    		 DebugLog.debug("MountsHelper","no mounted removable device found by mounts");
		    	 }
		    	 retArray = new String[result.size()];
		    	 result.toArray(retArray);
		     }else{
					 DebugLog.debug("MountsHelper","vold.ftab not exist.");
				 	 retArray = RemovableStorage.getRemovableMounts(true);//manually pass true
				}	
		     
	    }
	    
		return retArray;
	    
	} 
	
	
	/**
	 * Returns null, not an empty array, when the context is null or no path is found;
	 * getRemovablePaths passes that null to its caller.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static String[] getExternalFilesDirsPaths(Context context, int sdkVersion){
		String[] result = null;
		if(context != null && sdkVersion >= Build.VERSION_CODES.KITKAT) {
			final String ANDROID_HEAD = "/Android/data";
			File[] files = null;
			try{
				// Exceptions are only logged; files stays null and just the external storage
				// directory is considered.
				files = context.getExternalFilesDirs(null);	
			}catch(Exception e){
				if(DebugLog.isLoggable("MountsHelper", Log.DEBUG) && e != null) {
					DebugLog.debug("MountsHelper",e.toString());
				}

			}
			
			Set<String> set = new HashSet<String>(2);
			if(files != null && files.length > 0) {
				for(File file : files) {
					if(file != null) {
						String path = file.getAbsolutePath();
						// Paths without "/Android/data" are skipped;
						// /storage/sdcard1/Android/data/pkg/files becomes /storage/sdcard1, and a
						// match at index 0 leaves an empty prefix that is dropped.
						int postion = path.indexOf(ANDROID_HEAD);
						if(postion >= 0) {
							path = path.substring(0, postion);
							// set.add runs before the log-level check, so paths are collected
							// whether or not debug logging is on.
							if(!TextUtils.isEmpty(path) && set.add(path)
									&& DebugLog.isLoggable("MountsHelper", Log.DEBUG)) {
								DebugLog.debug("MountsHelper", "found removable device by getExternalFilesDirs(): " + path);
							}
						}
					}
				}
			}

			File f = Environment.getExternalStorageDirectory();
			if(f != null) {
				String path = f.getAbsolutePath();
				if(!TextUtils.isEmpty(path) && set.add(path)
						&& DebugLog.isLoggable("MountsHelper", Log.DEBUG)) {
					DebugLog.debug("MountsHelper", "found removable device by getExternalStorageDirectory() : " + path);
				}
			}

			
			if(set.size() > 0) {
				result = new String[set.size()];
				
				// add to result array.
				result = set.toArray(result);
			}
		}
    	return result;
	}
}
