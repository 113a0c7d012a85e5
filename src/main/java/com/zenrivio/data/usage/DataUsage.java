package com.zenrivio.data.usage;

import com.google.gson.JsonObject;
import com.zenrivio.debug.DebugLog;

public class DataUsage implements Cloneable {
	/**
	 * Sentinel value: the mobile and total setters ignore it, so the previous value is kept.
	 */
	private static final long UNAVAILABLE = -1L;

	@Override
	public Object clone() {
		// Returns null if super.clone throws, because copyInstance swallows the exception.
		return copyInstance();
	}

	public static DataUsage createTotal() {
		// The uid of -1 marks the aggregate row rather than a single app.
		return new DataUsage(-1, "Total");
	}
	
	public DataUsage() {
		
	}
	
	public DataUsage(int uid, String pkgName) {
		this.uid = uid;
		this.packageName = pkgName;
	}
	
	private int uid;
	private String packageName;

	private long baseRx;
	private long baseTx;
	
	private long mobiRx;
	private long mobiTx;
	private long mobiFg;
	private long mobiBg;
	
	private long totalRx;
	private long totalTx;
	
	/**
	 * @return the uid
	 */
	public int getUid() {
		return uid;
	}

	/**
	 * @return the packageName
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * @param baseRx the baseRx to set
	 */
	public void setBaseRx(long baseRx) {
		// Unlike the mobile and total setters, the base setters store -1 as given.
		this.baseRx = baseRx;
	}

	/**
	 * @return the baseTx
	 */
	public long getBaseTx() {
		return baseTx;
	}

	/**
	 * @param baseTx the baseTx to set
	 */
	public void setBaseTx(long baseTx) {
		this.baseTx = baseTx;
	}

	/**
	 * @return the mobiRx
	 */
	public long getMobiRx() {
		return mobiRx;
	}

	/**
	 * @param mobiRx the mobiRx to set
	 */
	public void setMobiRx(long mobiRx) {
		// A reading of -1 leaves the last good value in place.
		if (mobiRx == UNAVAILABLE) return;
		
		this.mobiRx = mobiRx;
	}

	/**
	 * @return the mobiTx
	 */
	public long getMobiTx() {
		return mobiTx;
	}

	/**
	 * @param mobiTx the mobiTx to set
	 */
	public void setMobiTx(long mobiTx) {
		if (mobiTx == UNAVAILABLE) return;
		
		this.mobiTx = mobiTx;
	}

	/**
	 * @return the mobiFg
	 */
	public long getMobiFg() {
		return mobiFg;
	}

	/**
	 * @param mobiFg the mobiFg to set
	 */
	public void setMobiFg(long mobiFg) {
		if (mobiFg == UNAVAILABLE) return;
		
		this.mobiFg = mobiFg;
	}

	/**
	 * @return the mobiBg
	 */
	public long getMobiBg() {
		return mobiBg;
	}

	/**
	 * @param mobiBg the mobiBg to set
	 */
	public void setMobiBg(long mobiBg) {
		if (mobiBg == UNAVAILABLE) return;
		
		this.mobiBg = mobiBg;
	}

	/**
	 * @return the totalRx
	 */
	public long getTotalRx() {
		return totalRx;
	}

	/**
	 * @param totalRx the totalRx to set
	 */
	public void setTotalRx(long totalRx) {
		if (totalRx == UNAVAILABLE) return;
		
		this.totalRx = totalRx;
	}

	/**
	 * @return the totalTx
	 */
	public long getTotalTx() {
		return totalTx;
	}

	/**
	 * @param totalTx the totalTx to set
	 */
	public void setTotalTx(long totalTx) {
		if (totalTx == UNAVAILABLE) return;
		
		this.totalTx = totalTx;
	}

	public DataUsage copyInstance() {
		DataUsage usage = null;
		
		try {
			// A shallow copy: every field is a primitive or an immutable String, so the copy
			// shares no mutable state.
			usage = (DataUsage) super.clone();
		} catch (CloneNotSupportedException e) {
			DebugLog.warnThrowable("DataUsage", "clone: ", e);
		}
		
		return usage;
	}

	@Override
	public String toString() {
		JsonObject json = new JsonObject();
		
		json.addProperty("uid", uid);
		json.addProperty("packageName", packageName);
		json.addProperty("totalRx", totalRx);
		json.addProperty("totalTx", totalTx);
		json.addProperty("mobiRx", mobiRx);
		json.addProperty("mobiTx", mobiTx);
		json.addProperty("mobiFg", mobiFg);
		// The JSON key is "mobiBx" while the field is mobiBg; anything parsing this output must
		// use that key.
		json.addProperty("mobiBx", mobiBg);
		
		return json.toString();
	}
}
