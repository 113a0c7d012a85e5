/*
 * Plain mutable holder for one row of the Package table. PackageTable fills every field from a
 * cursor when reading, and writes every field except id as column values when inserting or
 * updating.
 */
package com.zenrivio.residualfiles.storage;

public class PackageRecord {

    private int id;
    private String packageName;
    private String appName;
    private int version;
    private String iconPath;
    /**
     * Epoch milliseconds; PackageTable compares it against System.currentTimeMillis() to find rows
     * untouched for a week.
     */
    private long updateTime;
    /**
     * Kept as an integer flag; PackageTable treats 0 as not installed when it lists uninstalled
     * packages.
     */
    private int installed;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getInstalled() {
        return installed;
    }

    public void setInstalled(int installed) {
        this.installed = installed;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    @Override
    public String toString() {
        // Diagnostic text only; appName is left out, so two records that differ only in app name
        // print the same.
        StringBuffer sb = new StringBuffer();
        sb.append("id: ");
        sb.append(String.valueOf(id));
        sb.append(", pkg: ");
        sb.append(packageName);
        sb.append(", iconPath: ");
        sb.append(iconPath);
        sb.append(", version: ");
        sb.append(String.valueOf(version));
        sb.append(", updateTime: ");
        sb.append(String.valueOf(updateTime));
        sb.append(", installed: ");
        sb.append(String.valueOf(installed));
        return sb.toString();
    }
}
