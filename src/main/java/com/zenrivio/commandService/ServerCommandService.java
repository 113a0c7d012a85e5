package com.zenrivio.commandService;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.ixsarix.commandqueue.ResultListener;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ServerCommandService extends BaseWSService implements ResultListener
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	protected void handleIntent(Intent intent) {
		
		
		switch(QuaveVexIntents.fromString(intent.getAction())){
			
		case SEND_CMDS_TO_SERVER:
			
			final Context context = getApplicationContext();
			final ConcurrentLinkedQueue<ServerInterface> requestQueue = serverRequestQueue;
			final ServerCommandService service = this;
			BackgroundExecutors.submit(new Runnable() {
				
				@Override
				public void run() {
					
					if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
						DebugLog.debug("Thread_detect", "ServerCommandService name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
					}
					while (!requestQueue.isEmpty()){
						try{
							startOperation("ServerCommandService", "send cmds to server");
							new SendCommandToServerThread(serverRequestQueue
									.remove(), context, service).start();
						}
						catch (Exception e) {
							DebugLog.errorThrowable("ServerCommandService", "Exception thrown in creating SendCommandToServerThread", e);
	        	            
	        	            // remove() throws NoSuchElementException once the queue is empty
	        	            if(e instanceof NoSuchElementException){
	        	            	break;
	        	            }
	                    }
					}
				}
			});
			
			
			
			break;
		}
	}
}
