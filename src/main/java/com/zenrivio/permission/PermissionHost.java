/*
 * Abstracts the UI component that launches screens, requests runtime permissions and answers
 * rationale queries for permission actions.
 */
package com.zenrivio.permission;

import android.content.Intent;

public interface PermissionHost {
	
	public void startActivityForResult(Intent intent, int requestCode);
	
	public void setPermissionState(String trigger, boolean state);
	
	public void startActivity(Intent intent);
	
	public void requestPermissions(String[] perms, int requestCode, PermissionResultCallback callback);
	
	public boolean shouldShowRationale(String permission);
	
}
