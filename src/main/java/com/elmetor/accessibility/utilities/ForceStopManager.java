/*
 * Starts and aborts force-stop work by delegating to ForceStopApplication. Both methods are
 * synchronized on the class, so they do not overlap.
 */
package com.elmetor.accessibility.utilities;

import android.content.Context;

import com.elmetor.accessibility.script.ScriptCallback;
import com.elmetor.accessibility.utilities.ForceStop.ForceStopApplication;

import java.util.ArrayList;

public final class ForceStopManager {
	
		
	/**  Force-stops the given packages, reporting through the callback.
	 */
	public synchronized static void forceStopPackages(Context context, ArrayList<?> packageNames, ScriptCallback<?> callback) throws Exception
	{
		// A null context, a null list or an empty list throws before any ForceStopApplication is
		// created.
		if (context == null || packageNames == null || packageNames.size() == 0 ) 
		{
			throw new Exception("Invalid parameter either context or package list is null or empty");
		}
		ForceStopApplication foStopApplication = new ForceStopApplication(context, packageNames, callback);
		foStopApplication.init();
	}
	
	/**
	 *  Aborts all running force-stop operations.
	 */

	public synchronized static void forceStopAll(Context context)
	{
		// The context is not used; aborting goes through the static markAborted.
		ForceStopApplication.markAborted();
	}
}
