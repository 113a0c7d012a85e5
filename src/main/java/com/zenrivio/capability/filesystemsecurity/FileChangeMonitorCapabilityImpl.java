/*
 * File-change monitoring capability whose enabled state is decided by a strategy. During
 * inflation, addChild collects nested FileChangeMonitorCapability children into a list and
 * remembers the last FileChangeMonitorStrategy child. isEnabled then asks that strategy to accept
 * the list, so the answer depends on the children that were inflated. With no strategy child it
 * reports false.
 */
package com.zenrivio.capability.filesystemsecurity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.capability.Capability;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater;

import java.util.LinkedList;
import java.util.List;

public class FileChangeMonitorCapabilityImpl implements FileChangeMonitorCapability, Inflatable, XmlInflater.InflateListener<Inflatable> {
	private final static String TAG = "FileChangeMonitorCapabilityImpl";
	/**
	 * Replaced by each strategy child in turn, so the last one inflated wins. It stays null if
	 * none was given, which makes isEnabled false.
	 */
	private FileChangeMonitorStrategy strategy = null;
	private final List<Capability> capabilities = new LinkedList<Capability>();

	public FileChangeMonitorCapabilityImpl(Context context, AttributeSet attrset) {
	}

	@Override
	public boolean isEnabled() {
		boolean supported = false;
		if (strategy != null) {
			// With the default strategy, this is true when any collected child reports enabled.
			// Each child that is itself an implementation of this class asks its own strategy in
			// turn.
			supported = strategy.accept(capabilities);
		}
		
		if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
			DebugLog.debug(TAG, "isSupported return: " + supported);
		}

		return supported;
	}

	@Override
	public String getName() {
		return "mfe:FileChangeMonitorCapability";
	}

	@Override
	public void addChild(Inflatable i) {
		// The capability check comes first. An object implementing both interfaces is therefore
		// stored as a child, never as the strategy.
		if (i instanceof FileChangeMonitorCapability) {
			capabilities.add((Capability) i);
			if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
				DebugLog.debug(TAG, "addItem() " + i.getClass().getName());
			}
		} else if (i instanceof FileChangeMonitorStrategy) {
			strategy = (FileChangeMonitorStrategy) i;
			if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
				DebugLog.debug(TAG, "addItem() " + i.getClass().getName());
			}
		} else {
			if(DebugLog.isLoggable(TAG, Log.WARN)) {
				DebugLog.warn(TAG, "addItem() doens't support " + i.getClass().getName());
			}
		}
	}

	@Override
	public void onChildrenDone() {
	}

}
