package com.zenrivio.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;

import java.io.File;
import java.io.IOException;

/**
 * 需要特权权限的调试命令入口
 * 
 */
public class PrivilegedReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
        BackgroundExecutors.submit(new ReceiverTask(context, intent));
	}
	
	private static final String describeIntent(Intent intent){
		StringBuilder builder = new StringBuilder();
		builder.append(intent);
		if(intent != null){
			Bundle extra = intent.getExtras();
			if(extra != null && !extra.isEmpty()){
				builder.append("(extra = ").append(extra).append(')');
			}
		}
		return builder.toString();
	}
	
	private static final class ReceiverTask implements Runnable{
		private final Context appContext;
		private final Intent intent;
		public ReceiverTask(Context context, Intent intent){
			this.appContext = context.getApplicationContext();
			this.intent = intent;
		}
		
		@Override
		public void run() {	
            if(DebugLog.isLoggable("Thread_detect", Log.DEBUG)){
				DebugLog.debug("Thread_detect", "PrivilegedReceiver"+"  name="+Thread.currentThread().getName()+";id="+Thread.currentThread().getId());
			}

			if(DebugLog.isLoggable("PrivilegedReceiver", Log.DEBUG)){
				DebugLog.debug("PrivilegedReceiver", "Received: " + describeIntent(intent));
			}
		
			if(!PrivilegedCheck.isPrivileged(appContext)){
				if(DebugLog.isLoggable("PrivilegedReceiver", Log.WARN)){
					DebugLog.warn("PrivilegedReceiver", "Illegal call: " + describeIntent(intent));
				}
				return;
			}

			DebugFileLogger.setDebugEnabled(appContext, false);
			DebugLog.debug("PrivilegedReceiver", "Set debug flag.");
			
			if(intent.getBooleanExtra(DebugLog.PLUGIN_GC, false)){
				System.gc();
				DebugLog.debug("PrivilegedReceiver", "GC.");
			}

			if(intent.getBooleanExtra(DebugLog.PLUGIN_HPROF_DUMP, false)){
				StringBuilder builder = new StringBuilder();
				builder.append(Environment.getExternalStorageDirectory());
				builder.append(File.separatorChar);
				builder.append(appContext.getPackageName());
				builder.append(File.separatorChar);
				builder.append("dump.hprof");
				try{
					Debug.dumpHprofData(builder.toString());
					DebugLog.debug("PrivilegedReceiver", "Dumped Hprof data.");
				}catch(IOException e){
					DebugLog.warnThrowable("PrivilegedReceiver", "dumpHprofData()", e);
				}
			}
			
			if(intent.getBooleanExtra(DebugLog.PLUGIN_LEAK_DUMP, false)){
				LeakTracer.dumpLeaks();
				DebugLog.debug("PrivilegedReceiver", "Dumped leaks.");
			}
		}
	}
}
