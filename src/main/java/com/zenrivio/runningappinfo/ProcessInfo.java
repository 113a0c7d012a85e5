package com.zenrivio.runningappinfo;

/**
 * One running process as RunningProcessReader reads it: its pid and its process (package) name.
 */
public class ProcessInfo {
    private int pid;
    private String packageName;

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
