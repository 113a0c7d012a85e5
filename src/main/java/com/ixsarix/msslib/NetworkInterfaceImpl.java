/*
 * Implements CommandService and keeps only the application context, so holding it never retains a
 * shorter-lived context passed to the constructor.
 */
package com.ixsarix.msslib;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.command.CommandService;

public class NetworkInterfaceImpl implements CommandService {

	private Context appContext;
	
	public NetworkInterfaceImpl (Context context, AttributeSet attributes)
	{
		appContext = context.getApplicationContext();
		
	}
	
	@Override
	public void start()
	{
		
	}

	@Override
	public void stop()
	{
		
	}
}
