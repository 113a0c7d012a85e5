/*
 * Presents the data sync run by SyncDataManager as a toggle that is always reported as supported.
 * Its state is 1 while sync has started and 0 otherwise. canSetState and applyState accept only a
 * change from 0 to 1, while setState itself starts or stops sync directly.
 */
package com.zenrivio.batteryadvisor.setting;

import android.content.Context;

import com.zenrivio.batteryadvisor.networkschedule.SyncDataManager;
import com.zenrivio.debug.DebugLog;

import java.io.IOException;

public class SmartDataToggle extends ObservableSetting {
	private Context appContext;
	
	public SmartDataToggle(Context context, String name) {
		super(name);
		this.appContext = context.getApplicationContext();
	}
	
	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public boolean canSetState(Object value) {
		// A non-Integer value throws ClassCastException here rather than returning false.
		return ((Integer) getCurrentState() == 0) && ((Integer) value == 1);
	}

	@Override
	public Object getCurrentState(){
		return SyncDataManager.getInstance(appContext).isSyncStarted()?1:0;
	}

	@Override
	public synchronized Object applyState(Object value) throws IOException {
		// Uses the same condition as canSetState. Returns null when nothing is changed.
		if (((Integer) getCurrentState() == 0) && ((Integer) value == 1)) {
			DebugLog.debug("SmartData",
					"----badebug----canSetState state=" + value
							+ ",getCurrentState()=" + getCurrentState());
			return setState(value);
		} else {
			return null;
		}
	}

	@Override
	public synchronized Object setState(Object value) throws IOException {
		this.checkValue(value);

		Object preValue = getCurrentState();
		int testValue =(Integer) value;
		// Only the low 16 bits are compared, so 0x10001, for example, also starts sync, while 0 or
		// 2 stops it.
		int state = testValue & 0xFFFF;
		if (state == 1) {
			DebugLog.debug("SmartData","----badebug----setState startSyncData");
			SyncDataManager.getInstance(appContext).startSyncData();
		} else {
			SyncDataManager.getInstance(appContext).stopSyncData();
		}

		// preValue is read before the sync state changes, so it holds the earlier 0 or 1.
		return preValue;
	}

	protected void checkValue(Object value) throws IOException {
		if (!this.isSupported()) {
			throw new IOException("The wifi is not supported!");
		}

		if (!(value instanceof Integer)) {
			throw new IllegalArgumentException(
					"Please use Integer to set Wifi state!");
		}
	}

}
