/*
 * Sets the contract between an entry, which owns an ordered queue of actions, and the actions
 * themselves. Each PermissionAction holds a context, a host and its owning entry. It reports
 * success through finishPermissionAction and failure through clearActions. The entry hands out
 * permission request codes and passes activity results on to the actions.
 */
package com.zenrivio.permission;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.Arrays;

public interface IActionEntry {
    void startRequest();
    
    int nextPermissionRequestCode();
    
    abstract static class PermissionAction implements Serializable {
        protected Context mContext;
        
        protected PermissionHost mWrapper;

        protected IActionEntry mActionEntry;

        public PermissionAction(Context context, PermissionHost wrapper, IActionEntry actionEntry) {
            this.mContext = context;
            this.mWrapper = wrapper;
            mActionEntry = actionEntry;
        }

        public abstract boolean isGranted();

        /**
         * Returns 1 for system-dialog actions and 2 for user-screen actions.
         */
        public abstract int getType();

        public abstract String[] getPermissions();

        public abstract boolean shouldShowTutorial();

        public abstract void takeAction();

        public abstract void onActivityResult(int requestCode, int resultCode);

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("PermissionAction{");
            sb.append("type=");
            // A type of 1 prints as the system kind. Any other value prints as the user kind.
            if (getType() == 1) {
                sb.append("TYPE_APPLY_TO_SYSTEM_PERMISSION_ACTION");
            } else {
                sb.append("TYPE_APPLY_TO_USER_PERMISSION_ACTION");
            }
            sb.append(",");
            sb.append("permissions=");
            String[] perms = getPermissions();
            if (perms == null) {
                sb.append("null");
            } else {
                sb.append(Arrays.toString(perms));
            }
            sb.append("}");

            return sb.toString();
        }
    }

    /**
     * Called by an action once its permissions are held, so the next queued action can start.
     */
    void finishPermissionAction(final PermissionAction action);

    /**
     * Called by an action on denial or failure. It stops the remaining actions.
     */
    void clearActions();

	void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Label sent to the guide screen and to PermissionHost.setPermissionState.
	 */
	String getTrigger();

   
}
