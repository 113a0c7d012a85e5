/*
 * Holds one app's traffic figures (upload, download, background, foreground and total byte counts
 * with matching percentages), plus running and restricted flags, a category and the UIDs tied to
 * the app. Copies come from Object.clone, so every number is duplicated but the uids map is
 * shared.
 */
package com.zenrivio.data.sdk;

import java.io.Serializable;
import java.util.HashMap;

public class AppUsageInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public String pkgName;
    public long upLinkUsage; // upload
    public long downLinkUsage; // download
    public long bgUsage;
    public long fgUsage;
    public long totalUsage;
    public float upLinkPercent;
    public float downLinkPercent;
    public float bgPercent;
    public float fgPercent;
    public float totalPercent;

    public boolean isRunning;
    public boolean restricted;

    /**
     * Used as a set: each UID maps to TRUE, so adding the same UID twice leaves one entry.
     */
    public HashMap<Integer, Boolean> uids = new HashMap<Integer, Boolean>();

    /**
     * Fixed at construction; the no-argument constructor sets it to 0.
     */
    public final int key;

    @Override
    public Object clone() {
        return copy();
    }

    public AppUsageInfo() {
        key = 0;
    }

    public AppUsageInfo(int key) {
        this.key = key;
    }

    public void addUid(int uid) {
        uids.put(Integer.valueOf(uid), Boolean.TRUE);
    }

    public int category;

    public AppUsageInfo copy() {
        AppUsageInfo copy = null;
        try {
            // Object.clone copies field by field, so the copy and the original point at the same
            // uids map, and addUid on either one changes both.
            copy = (AppUsageInfo) super.clone();

            return copy;
        }
        catch (CloneNotSupportedException e) {
            // SHOULD NOT HAPPEN
            return copy;
        }
    }

    @Override
    public String toString() {
        return "AppUsageInfo [pkgName=" + pkgName + ", upLinkUsage=" + upLinkUsage
                + ", downLinkUsage=" + downLinkUsage + ", bgUsage=" + bgUsage + ", fgUsage="
                + fgUsage + ", totalUsage=" + totalUsage + ", upLinkPercent=" + upLinkPercent
                + ", downLinkPercent=" + downLinkPercent + ", bgPercent=" + bgPercent
                + ", fgPercent=" + fgPercent + ", totalPercent=" + totalPercent + ", isRunning="
                + isRunning + "]";
    }

}
