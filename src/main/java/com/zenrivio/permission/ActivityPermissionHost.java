/*
 * Adapts either an Activity or a support Fragment to PermissionHost. Screen launches go through
 * the fragment when one was given, otherwise through the activity, so the results land in that
 * component's onActivityResult. Runtime permission requests go to the hosting activity, and only
 * when it is a BaseActivity. setPermissionState does nothing here.
 */
package com.zenrivio.permission;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.concurrent.ItemCollection;

public class ActivityPermissionHost implements PermissionHost {
	private Activity activity;
	
	private Fragment fragment;
	
	private ItemCollection<ActionEntry> actionEntries;
	
	public ActivityPermissionHost(Activity activity) {
		this.activity = activity;
	}
	
	public ActivityPermissionHost(Fragment fragment) {
		this.fragment = fragment;
		actionEntries = new UniqueItemList<ActionEntry>();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (fragment != null) {
			fragment.startActivityForResult(intent, requestCode);
		} else if(activity != null) {
			activity.startActivityForResult(intent, requestCode);
		}
	}

	@Override
	public void setPermissionState(String trigger, boolean state) {
	}

	@Override
	public void startActivity(Intent intent) {
		if (fragment != null) {
			fragment.startActivity(intent);
		} else if(activity != null) {
			activity.startActivity(intent);
		}
	}

	@Override
	public void requestPermissions(String[] perms, int requestCode, PermissionResultCallback callback) {
		 // In fragment mode the activity is looked up at call time. It is null while the fragment
		 // is detached, and then no request is made.
		 Activity act = null;
		 if (fragment != null) {
			act =  fragment.getActivity(); 
		 } else if(activity != null) {
			 act = activity;
		 }
		 
		 if (act != null && act instanceof BaseActivity) {
			 ((BaseActivity)act).requestPermissionsWithCallback(perms, requestCode, callback);
		 }
		
	}
	
	@Override
	public boolean shouldShowRationale(String permission) {
		// Returns false when there is no attached activity.
		if (fragment != null) {
			Activity act = fragment.getActivity();
			if (act != null) {
				return ActivityCompat.shouldShowRequestPermissionRationale(act, permission); 
			}
		} else if(activity != null) {
			return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
		}
		return false;
	}
	 

}
