/*
 * Receives a runtime permission result together with its request code, so receivers can ignore
 * results meant for others.
 */
package com.zenrivio.permission;

public interface PermissionResultCallback {
	
	void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults);
}
