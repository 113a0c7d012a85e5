/*
 * Lists mount points read from /proc/mounts, dropping those under /mnt/secure and /mnt/asec and
 * optionally filtering by filesystem type. getRemovableMounts reads the whole file into memory,
 * splits it into lines and fields, and passes the mount-point and type fields to the two static
 * filters.
 */
package com.zenrivio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.LinkedList;

import android.util.Log;

import com.zenrivio.debug.DebugLog;

/**
 * Helper class to find mount points of removable storage from /proc/mounts.
 */
public class RemovableStorage {

    /**
     * A prefix match, so "/mnt/secure/asec" is excluded too. The loop breaks on the first match,
     * and an index below the array length signals that a match was found.
     */
    static boolean isExcludedMountPoint(final String mount) {
        final String[] excluded = new String[] { "/mnt/secure", "/mnt/asec" };
        int i;
        for (i = 0; i < excluded.length; i++) {
            if (mount.startsWith(excluded[i])) {
                break;
            }
        }
        return (i < excluded.length);
    }

    static boolean isExcludedFsType(final String fs) {
        final String[] excluded = new String[] { "vfat", "fuse", "msdos", "ntfs", "sdcardfs" };
        int i;
        for (i = 0; i < excluded.length; i++) {
            if (fs.equals(excluded[i])) {
                break;
            }
        }
        return (i >= excluded.length);
    }

    /**
     * Returns null, not an empty array, when nothing is found or /proc/mounts cannot be read. The
     * boolean only decides whether isExcludedFsType is applied.
     */
    public static String[] getRemovableMounts(boolean ignoreMountPoint) {
        String list[] = null;
        File mounts = new File("/proc/mounts");
        int offset = 0, bytesRead;
        byte[] buffer = new byte[1024], mountBuffer = null;
        String mntCache = null, mntRes[];
        LinkedList<String> mntRemovable = new LinkedList<String>();
        try {
            FileInputStream fin = new FileInputStream(mounts);
            // Reads until end of file, which read() reports by returning -1.
            do {
                bytesRead = fin.read(buffer);
                if (bytesRead > 0) {
                    // mountBuffer grows by exactly bytesRead on each pass, and offset marks where
                    // the new bytes go. Reads of 1024 and then 300 bytes give a 1324-byte buffer.
                    if (mountBuffer == null) {
                        mountBuffer = new byte[bytesRead];
                    } else {
                        byte[] newBuffer = new byte[mountBuffer.length + bytesRead];
                        System.arraycopy(mountBuffer, 0, newBuffer, 0, mountBuffer.length);
                        mountBuffer = newBuffer;
                    }
                    System.arraycopy(buffer, 0, mountBuffer, offset, bytesRead);
                    offset += bytesRead;
                }
            } while (bytesRead != -1);
            fin.close();
            mntCache = new String(mountBuffer);
            // Each line has space-separated fields. In a line such as "dev /mnt/x vfat rw 0 0",
            // details[1] is the mount point "/mnt/x" and details[2] is the type "vfat". Lines with
            // fewer than three fields are skipped.
            mntRes = mntCache.split("\\r?\\n");
            for (String mnt : mntRes) {
                String[] details = mnt.split(" ");
                if (details != null && details.length >= 3) {
                    if (isExcludedMountPoint(details[1]) || (ignoreMountPoint && isExcludedFsType(details[2]))) {
                        continue;
                    }
                    mntRemovable.add(details[1]);
                }
            }
        } catch (FileNotFoundException e) {
            DebugLog.debug("MountsHelper", "File not found");
        } catch (Exception e) {
            DebugLog.debugThrowable("MountsHelper", "IO Exception", e);
        }

        // mntRemovable is never null here, and the copy keeps the order of lines in /proc/mounts.
        if (mntRemovable != null && mntRemovable.size() > 0) {
            list = new String[mntRemovable.size()];
            for (int index = 0; index < list.length; index++) {
                list[index] = mntRemovable.get(index);

                if (DebugLog.isLoggable("MountsHelper", Log.DEBUG))
                    DebugLog.debug("MountsHelper", "got removable device:" + list[index]);
            }
        } else {
            list = null;
            DebugLog.debug("MountsHelper", "no mounted removable device found");
        }
        return list;
    }

}
