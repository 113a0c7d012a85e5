/*
 * Holds one package name and version code, which JsonFormatter.toJson writes as the pack and ver
 * fields of a request.
 */
package com.zenrivio.batteryadvisor.clouddata;

public class PackageVersion {
    private String pack;
    private int ver;
    public String getPack() {
        return pack;
    }
    public void setPack(String pack) {
        this.pack = pack;
    }
    public int getVer() {
        return ver;
    }
    public void setVer(int ver) {
        this.ver = ver;
    }
}
