package com.zenrivio.commandService;

import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.zenrivio.app.BaseService;
import com.zenrivio.command.Command;
import com.zenrivio.debug.DebugLog;
import com.ixsarix.commandqueue.ResultListener;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BaseWSService extends BaseService implements ResultListener
{
	static int serviceCount = 0;
    protected static ConcurrentLinkedQueue<Command> commandQueue = new ConcurrentLinkedQueue<Command>();
    protected static ConcurrentLinkedQueue<ServerInterface> serverRequestQueue = new ConcurrentLinkedQueue<ServerInterface>();
    
	Object operationLock = new Object();
	private int operationCount = 0;
	protected volatile boolean handlingRequest = false;
	protected abstract void handleIntent(Intent intent);
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		if (intent != null)
		{
			PowerManager.WakeLock wakelockForServiceStart = null;
			if (DebugLog.isLoggable("BaseWSService", Log.DEBUG))
			{
				DebugLog.debug("BaseWSService", "Handling request " + intent.getAction());
			}
			try
			{
				wakelockForServiceStart = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Initial BaseService");
				DebugLog.debug("BaseWSService", "Acquire onStart wakelock");
				wakelockForServiceStart.acquire();
				
				synchronized (operationLock)
				{
					handlingRequest = true;
				}
				handleIntent(intent);
				synchronized (operationLock)
				{
					handlingRequest = false;
				}
				stopIfIdle("BaseWSService");
			}
			finally
			{
				if (wakelockForServiceStart != null && wakelockForServiceStart.isHeld())
				{
					wakelockForServiceStart.release();
				}
				DebugLog.debug("BaseWSService", "Release onStart wakelock");
			}
		}
	}

	/**
	 * startOperation and onResult keep a count of running operations;
	 * the service stops itself once the count drops to zero. Every call
	 * to startOperation must be matched by a call to onResult.
	 */
	public void startOperation(String tag, String operationName)
	{
		startOperation(tag, operationName, 1);
	}
	
	public void startOperation(String tag, String operationName, int nOperations)
	{
		synchronized (operationLock)
		{
			if (operationCount == 0)
			{			
			
			}
			operationCount += nOperations;
			if (DebugLog.isLoggable("BaseWSService", Log.DEBUG))
			{
				DebugLog.debug(tag, "Starting Operations " + operationName + " "+ nOperations + ". Total Operations = " + operationCount);
			}
		}
	}
	
	public void onResult(String tag,  String operationName)
	{
		synchronized (operationLock)
		{
			operationCount--;
			if (DebugLog.isLoggable("BaseWSService", Log.DEBUG))
			{
				DebugLog.debug(tag, "Ending Operation " +  operationName+". Remaining Operations = " + operationCount);
				if (operationCount < 0)
				{
					DebugLog.debug(tag, "nOperationCount = " +  operationCount + "Something wrong !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				}
			}
		}
		stopIfIdle(tag);
	}
	
	
	
	protected void stopIfIdle(String tag)
	{
		synchronized (operationLock)
		{
			if (operationCount == 0)
			{
				if (!handlingRequest)
					{
						DebugLog.debug(tag, "Stopping Service after all Operations ended");
						stopSelf();
					}
					else{
						DebugLog.debug(tag, "NOT STOPPING SERVICE. New service Operation req has come in!");
				}
			}
		}
	}
}
