/*
 * Plain holder for one package's name, version code and numeric id, read by JsonParser to build
 * the request and to tag parsed results.
 */
package com.zenrivio.residualfiles.scan;

public class PackageEntry {
    String pkgName;
    Integer versionCode;
    int pkgId;

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(Integer versionCode) {
        this.versionCode = versionCode;
    }


    public int getPkgId() {
        return pkgId;
    }

    public void setPkgId(int pkgId) {
        this.pkgId = pkgId;
    }

    @Override
    public String toString() {
        // Throws NullPointerException when the version code was never set, because it calls
        // toString on the boxed value.
        return "Package: " + pkgName
                + "Version: " + versionCode.toString()
                + "PkgId: " + String.valueOf(pkgId);
    }
}
