package com.zenrivio.batteryadvisor.wifioptimizer;

/**
 * 
 * Class to store information about GSM Cell
 *
 */
public class GsmCell extends Cell {

	/**
	 * Fixed so saved zone files that hold GSM cells keep deserializing after the class changes.
	 */
	private static final long serialVersionUID = 7632533592244141367L;
	
	private int mLac;							// LAC	Location Area Code (GSM)
	private int mMcc;							// MCC	Mobile Country Code
	private int mMnc;							// MNC	Mobile Network Code
	private int mPsc;							// PSC	Primary Scrambling Code (UMTS)
	private int mCid;
	
	public synchronized void setLac(int lac) {
		mLac = lac;
	}
	
	public synchronized void setCid(int cid) {
		mCid = cid;
	}
	
	@Override
	public String getCellId() {
		if(mCid > 0) {
			return String.valueOf(mCid);
		} else {
			return "";
		}
	}
	
	@Override
	public String toString() {
		return "[Lac =" + mLac + ", Cid = " + mCid + "]";
	}
	
	@Override
	public boolean isValid() {
		if(mLac >= 0 && mCid >= 0) {
			return super.isValid();
		} else {
			return false;
		}
	}
}
