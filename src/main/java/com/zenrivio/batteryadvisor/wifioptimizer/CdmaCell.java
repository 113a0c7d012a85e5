/*
 * Cell subtype for CDMA networks, identified by base station id, with network and system ids set
 * from a CdmaCellLocation.
 */
package com.zenrivio.batteryadvisor.wifioptimizer;

/**
 * 
 * Class for storing the information about the cdma cell
 *
 */
public class CdmaCell extends Cell {
	
	private static final long serialVersionUID = 3117383096187099571L;
	
	private int mBasestationId;
	
	private int mLongitude;
	
	private int mLatitude;
	
	private int mSystemId;
	
	private int mNetworkId;

	
	public synchronized void setNetworkId(int networkId) {
		mNetworkId = networkId;
	}
	
	public synchronized void setSystemId(int systemId) {
		mSystemId = systemId;
	}
	
	@Override
	public String getCellId() {
		// A zero or negative base station id yields an empty string, which Cell.equals matches
		// only against another empty id.
		if(mBasestationId > 0) {
			return String.valueOf(mBasestationId);
		} else {
			return "";
		}
	}
	
	public String toString() {
		return "[mBasestationId=" + mBasestationId + "]";
	}
}
