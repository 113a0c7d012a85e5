/*
 * Holds one app's result from the cloud lookup: the package name and version code that identify
 * the app, a timestamp, and four scores for energy, CPU, network and screen. CloudLookupTask
 * receives a list of these from JsonFormatter and hands it to CloudDataStore.replaceAll. The class
 * only has getters and setters with no checks, so unset numbers stay zero and an unset package
 * name stays null.
 */
package com.zenrivio.batteryadvisor.clouddata;

public class CloudAppInfo {
    private String packageName;
    private int versionCode;
    private double energyScore;
    private double cpuScore;
    private long timestamp;
    private double networkScore;
    private double screenScore;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getNetworkScore() {
        return networkScore;
    }

    public void setNetworkScore(double networkScore) {
        this.networkScore = networkScore;
    }

    public double getScreenScore() {
        return screenScore;
    }

    public void setScreenScore(double screenScore) {
        this.screenScore = screenScore;
    }

    public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public double getEnergyScore() {
		return energyScore;
	}

	public void setEnergyScore(double energyScore) {
		this.energyScore = energyScore;
	}

	public double getCpuScore() {
		return cpuScore;
	}

	public void setCpuScore(double cpuScore) {
		this.cpuScore = cpuScore;
	}

}
