/*
 * Menu item that opens StorageCleanActivity, reusing that activity when it is already on top of
 * the stack.
 */
package com.zenrivio.batteryadvisor.sc;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.zenrivio.app.IntentHelper;
import com.zenrivio.fragment.toolkit.MenuFragment;

public class ScMenu extends MenuFragment{
	
    @Override
    public boolean onMenuItemSelected()
    {
        FragmentActivity context = getActivity();
   	 	// getActivity is null when the fragment is not attached; nothing starts then, but the
   	 	// selection still counts as handled.
   	 	if(context!=null)
   	 	{
	        Intent intent = IntentHelper.createIntent(context, StorageCleanActivity.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // At least onNewIntent will be called.
	        startActivity(intent);
   	 	}   
        return true;
    }
}
