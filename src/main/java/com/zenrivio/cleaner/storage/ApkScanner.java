/*
 * Flags .apk files on storage that cannot be parsed as a package, or whose package is installed at
 * the same or a newer version. init() snapshots installed package names and version codes and
 * keeps the PackageManager. matches() then parses each candidate archive and compares it with that
 * snapshot, so init() must run before any scan.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ApkScanner extends BaseScanner {

    @Override
    public void init(Context context){
        // Clearing first lets init() run again without leaving duplicate entries.
        installedPackages.clear();
        PackageManager  pm = context.getApplicationContext().getPackageManager();
        packageManager = pm;

        if (pm == null)
            return;

        try{
            // Flags 0 requests basic package info, which carries packageName and versionCode. If
            // this throws, the list stays partial or empty, and then mostly unparsable archives
            // match.
            List<PackageInfo> packs = pm.getInstalledPackages(0);
            if (packs != null) {
                for(PackageInfo pi : packs) {
                    InstalledPackage installed = new InstalledPackage();
                    installed.packageName = pi.packageName;
                    installed.versionCode = pi.versionCode;
                    installedPackages.add(installed);
                }
            }
        }catch(Exception e) {

        }

    }

    @Override
    public void checkSpecifiedDirList(FileScanCallbacks.FileVisitor callbacks){
        //do nothing
    }


    @Override
    public int getPriority() {
        return 100;
    }

    @Override
    public String getName() {
        return "ext.apk";
    }

    /**
    *  check if the apk file can be cleaned up.
    */
    @Override
    public boolean matches(File file, boolean isFile, long size, String path) {
        if (!isFile) {
            return false;
        }

        if (!file.getName().toLowerCase().endsWith(".apk")) {
            return false;
        }

        // Reads the archive's package info. A null result means it could not be parsed, and such
        // an archive is counted as cleanable.
        PackageInfo pi = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (pi == null){
            return true;
        }

        // check installed packages
        for(InstalledPackage ip: installedPackages){
            // Matches when the installed copy is the same version or newer. For example, installed
            // 12 against archive 10 gives true, while installed 10 against archive 12 falls
            // through to false.
            if (ip.packageName.equals(pi.packageName) && ip.versionCode >= pi.versionCode) {
                return true;
            }
        }

        return false;
    }

    /**
    *  hint the APK scanner, make the framework travers the file tree even though the parent does not match.
    */
    @Override
    public boolean isTraverse(){
        return true;
    }

    // local types
    static class InstalledPackage {
        public String packageName;
        public int versionCode;
    }


    // local instances
    private ArrayList<InstalledPackage> installedPackages = new ArrayList<InstalledPackage>();

    private PackageManager packageManager;

    @Override
    public void onScanEnd() {
    }

}
