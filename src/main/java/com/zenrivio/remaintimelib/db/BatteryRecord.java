/*
 * Holds one battery sample that BatteryDbHelper.saveRecord copies into a table row.
 */
package com.zenrivio.remaintimelib.db;

public class BatteryRecord {
	private long time;
	private int level;
	private int scale;
	private int plugged;
	private int status;
	private long lastUpdate = 0;
	private int flags = -1;

	/**
	 * -1 marks an integer reading that was never set, and saveRecord stores it unchanged; time
	 * starts at 0.
	 */
	public BatteryRecord() {
		time = 0;
		level = -1;
		scale = -1;
		plugged = -1;
		status = -1;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public int getPlugged() {
		return plugged;
	}

	public void setPlugged(int plugged) {
		this.plugged = plugged;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
