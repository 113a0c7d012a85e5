package com.zenrivio.batteryadvisor.rank;

/**
 * One app's share of the battery drain. The ranker also keeps the minutes that stopping the app
 * would gain in uid, the cloud rating in cpuTime and the cloud drain in lastUsage.
 */
public class AppPowerUsage {
    private String packageName;
    private int uid;
    private int pid;
    private double cpuTime;
    private double cpuPercent;
    private double lastUsage;
    private double score;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public double getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(double cpuTime) {
        this.cpuTime = cpuTime;
    }

    public double getCpuPercent() {
        return cpuPercent;
    }

    public void setCpuPercent(double cpuPercent) {
        this.cpuPercent = cpuPercent;
    }

    public double getLastUsage() {
        return lastUsage;
    }

    public void setLastUsage(double lastUsage) {
        this.lastUsage = lastUsage;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    @Override
    public String toString() {
        return packageName + " cpu=" + cpuPercent + "% extend=" + uid;
    }
}
