/*
 * Shows and removes fragments in an activity container by class name, through the wrapper fragment
 * manager of a FragmentExActivity. Both methods find the current fragment by tag, or by container
 * id when no tag is given. They then commit a transaction and run it at once, so the change is in
 * effect on return. Failures come back as false rather than as exceptions.
 */
package com.zenrivio.batteryadvisor.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerWrapper;
import com.zenrivio.fragment.FragmentTransactionWrapper;
import com.zenrivio.fragment.toolkit.InflatableFragment;

public class FragmentUtil {

	/**
	 * context must be a FragmentExActivity, and also an Activity for inflatable fragments; a wrong
	 * context, an unknown class name or any other exception is caught and gives false, as does a
	 * null fragmentName.
	 */
	public static boolean startFragment(Context context, String fragmentName, int containerViewId, String tag, String backStack, Bundle args) {
        if (DebugLog.isLoggable("FragmentUtil", Log.DEBUG)) {
            DebugLog.debug("startFragment", "startFragment : " + fragmentName + " :" + containerViewId + " :" + tag);
        }
        boolean result = false;
        try {
            if( fragmentName != null ){
                FragmentEx fragment = (FragmentEx) FragmentEx.instantiate(context, fragmentName);
                // Fragments that are not inflatable are still added, only with a warning logged.
                if( !(fragment instanceof InflatableFragment) ){
                    if (DebugLog.isLoggable("FragmentUtil", Log.WARN)) {
                        DebugLog.warn("FragmentUtil","Instantiating an non-CapabilityInflatable fragment - " + fragmentName);
                    }
                }else{
                    ((InflatableFragment)fragment).onInflateAttributes((Activity)context, null, null);
                }
                if( args != null ) {
                    fragment.setArguments(args);
                }
                FragmentManagerWrapper fragmentManager = ((FragmentExActivity) context).supportFragmentManagerWrapper();
                FragmentHolder oldfragment = null;
                // With a tag only the tag is searched, so a fragment in the container that lacks
                // that tag is not hidden.
                if( tag != null ) {
                    oldfragment = fragmentManager.findFragmentByTag(tag);
                }else{
                    oldfragment = fragmentManager.findFragmentById(containerViewId);
                }
                
                FragmentTransactionWrapper transation =  fragmentManager.beginTransaction();
                // Hidden, not removed, so it keeps its state and reappears if the back stack entry
                // is popped.
                if( oldfragment != null ) {
                	transation.hide(oldfragment.getWrapped());
                }
                transation.add(containerViewId, fragment, tag);
                if (backStack != null) {
                	transation.addToBackStack(backStack);
                }
				transation.setTransition(4097);
				transation.commit();
				// Runs the commit now rather than later on the main loop, so the new fragment can
				// be found right after a true result.
				fragmentManager.executePendingTransactions();
                result = true;
            }
        }catch(Exception e){
            if (DebugLog.isLoggable("FragmentUtil", Log.DEBUG)) {
                DebugLog.debugThrowable("FragmentUtil", "startFragment("+fragmentName+")",e);
            }
        }
        return result;
    }
	
	public static boolean stopFragment(Context context, String fragmentName, int containerViewId, String tag, Bundle args) {
        boolean result = false;
        try {
            if( fragmentName != null ){
                FragmentManagerWrapper fragmentManager = ((FragmentExActivity) context).supportFragmentManagerWrapper();
                FragmentHolder stopfragment = null;
				if (tag != null) {
					stopfragment = fragmentManager.findFragmentByTag(tag);
				} else {
					stopfragment = fragmentManager.findFragmentById(containerViewId);
				}

				FragmentTransactionWrapper transation = fragmentManager
						.beginTransaction();
				// If nothing matched, an empty transaction is still committed and the result is
				// true.
				if (stopfragment != null) {
					transation.remove(stopfragment.getWrapped());
				}
				transation.setTransition(8194);
				transation.commit();
				fragmentManager.executePendingTransactions();
                result = true;
            }
        }catch(Exception e){
            if (DebugLog.isLoggable("FragmentUtil", Log.DEBUG)) {
                DebugLog.debugThrowable("FragmentUtil", "stopFragment("+fragmentName+")", e);
            }
        }
        return result;
    }
}
