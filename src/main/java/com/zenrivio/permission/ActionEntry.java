/*
 * Drives a queued permission flow on Android: startRequest asks createActions for actions, keeps
 * only those not yet granted in actionQueue, and either shows a guide screen first or starts the
 * head action. Each action asks for its grant (a runtime permission dialog or a settings screen)
 * and reports back through finishPermissionAction on success or clearActions on refusal.
 * finishPermissionAction removes the finished action and starts the next one, so actions run
 * strictly one at a time in queue order until onRequestComplete. Activity results come in through
 * onActivityResult and go either to the tutorial handling or to the action at the head of the
 * queue.
 */
package com.zenrivio.permission;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Subclasses supply the actions, the tutorial extras and the completion hook; the queue is shared
 * with the nested actions, which call back into it through the IActionEntry they were built with.
 */
public abstract class ActionEntry implements IActionEntry {
    /**
     * Holds the application context, not the caller's, so the entry does not keep an Activity
     * alive.
     */
    protected Context appContext;

    /**
     * Set to true each time the head action is started by requestNextPermission.
     */
    protected boolean requesting = false;

    /**
     * Static, so codes keep counting across every ActionEntry instance in the process.
     */
    private static int activityRequestCounter = 1;

    /**
     * Static counter for runtime permission request codes, shared by all instances like the
     * activity counter.
     */
    private static int permissionRequestCounter = 1;

    /**
     * Null until startRequest runs, which is why the other methods check for null; the head
     * element is always the action currently in progress.
     */
    protected Queue<PermissionAction> actionQueue;

    protected PermissionHost host;

    /**
     * Remembered so onActivityResult can tell the tutorial's result apart from results meant for
     * the head action.
     */
    private int tutorialRequestCode;

    /**
     * Throws IllegalArgumentException on a null context; a null host is accepted, in which case
     * showTutorial starts nothing.
     */
    public ActionEntry(Context appContext, PermissionHost wrapper) {
        if (appContext == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        this.appContext = appContext.getApplicationContext();
        this.host = wrapper;
    }

    /**
     * Builds a fresh queue on every call, discarding any earlier one. Below Android M no actions
     * are created and onRequestComplete runs at once. Example: createActions returns three actions
     * and one is already granted, so two are queued and internalStartRequest runs; if all three
     * are granted, the queue is empty and onRequestComplete is called directly.
     */
    @Override
    public void startRequest() {
        boolean isMNCAndAbove = com.zenrivio.utils.PermissionUtils.isMarshmallowOrLater();
        if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
            DebugLog.debug("ActionEntry", "startRequest() is called,isMNCAndAbove is:" + isMNCAndAbove);
        }

        actionQueue = new LinkedList<PermissionAction>();

        if (isMNCAndAbove) {
            PermissionAction[] actions = createActions();
            if (actions != null && actions.length > 0) {
                int i = 0;
                for (i = 0; i < actions.length; i++) {
                    // Only ungranted actions are queued, so an action with nothing to ask for
                    // never shows a dialog or screen.
                    if (!actions[i].isGranted()) {
                        actionQueue.add(actions[i]);
                    }
                }
            }

            if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
                DebugLog.debug("ActionEntry", "mActionQueue is:" + actionQueue);
            }

            if (actionQueue.size() > 0) {
                internalStartRequest();
            } else {
                onRequestComplete();
            }
        } else {
            onRequestComplete();
        }
    }

    /**
     * Called when the queue runs empty, when there is nothing to request, or below Android M.
     */
    protected abstract void onRequestComplete();

    /**
     * Starts the head action without removing it; the action stays at the head until
     * finishPermissionAction removes it. With no queue or an empty queue, the flow completes
     * instead.
     */
    public void requestNextPermission() {
        if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
            DebugLog.debug("ActionEntry", "requestNextPermission() is called,mActionQueue is:" + actionQueue);
        }
        if (actionQueue != null) {
            PermissionAction action = actionQueue.peek();
            if (action != null) {
                requesting = true;
                action.takeAction();
            } else {
                onRequestComplete();
            }
        } else {
            onRequestComplete();
        }
    }

    /**
     * Asks every queued action whether it wants the tutorial; one true answer is enough to show it
     * before any request, otherwise the first request starts directly. Nothing happens on an empty
     * queue.
     */
    protected void internalStartRequest() {
        if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
            DebugLog.debug("ActionEntry", "internalStartRequest() is called");
        }
        if (actionQueue.size() > 0) {
            boolean shouldShow = false;

            // The loop does not stop early, so shouldShowTutorial is called on each queued action
            // even after one has returned true.
            for (PermissionAction action : actionQueue) {
                shouldShow = action.shouldShowTutorial() ? true : shouldShow;
            }

            if (shouldShow) {
                showTutorial();
            } else {
                requestNextPermission();
            }
        }
    }

    protected abstract PermissionAction[] createActions();

    protected abstract Bundle createTutorialExtras();

    protected void onTutorialDeclined() {

    }

    protected void onTutorialAccepted() {

    }

    /**
     * Packs what the guide screen needs into the extras from createTutorialExtras (or an empty
     * Bundle if that returns null) and starts it for a result with a new request code, which
     * onActivityResult later matches.
     */
    protected void showTutorial() {
        if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
            DebugLog.debug("ActionEntry", "showTutorial() is called");
        }
        if (actionQueue.size() > 0) {
            Bundle bundle = createTutorialExtras();
            if (bundle == null) {
                bundle = new Bundle();
            }

            boolean modifySystemSettings = false;
            boolean drawOverOtherApps = false;
            boolean accessAppUsage = false;

            List<String> permissionList = new ArrayList<String>();

            // Permissions from all queued actions go into one flat list; the settings-type actions
            // return empty arrays, so they only show up through the boolean flags below.
            for (PermissionAction action : actionQueue) {
                String[] perms = action.getPermissions();
                if (perms != null && perms.length > 0) {
                    for (int i = 0; i < perms.length; i++) {
                        permissionList.add(perms[i]);
                    }
                }

                // The flags are computed again here rather than taken from queue membership, so an
                // action granted since startRequest leaves its flag false.
                if (action instanceof WriteSystemSettingAction && !action.isGranted()) {
                    modifySystemSettings = true;
                }
                if (action instanceof DrawOverAppsAction && !action.isGranted()) {
                    drawOverOtherApps = true;
                }
                if (action instanceof AppUsagePermissionAction && !action.isGranted()) {
                    accessAppUsage = true;
                }
            }

            bundle.putStringArray("permissions", permissionList.toArray(new String[permissionList.size()]));
            bundle.putBoolean("modify_system_settings", modifySystemSettings);
            bundle.putBoolean("draw_over_other_apps", drawOverOtherApps);
            bundle.putBoolean("access_app_usage", accessAppUsage);
            bundle.putString("Trigger", getTrigger());

            // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the guide to the top instead
            // of stacking another on top of it.
            Intent intent = new Intent("mcafee.intent.action.permission_guide");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);

            // Without a host the tutorial is not started and the flow stays idle with the queue
            // intact.
            if (host != null) {
                tutorialRequestCode = nextRequestCode();
                host.startActivityForResult(intent, tutorialRequestCode);
            }
        }
    }

    /**
     * Tutorial results decide whether to go on: an OK result whose callback bundle holds a true
     * user option continues with the head action, while a cancelled result or an explicit false
     * declines and empties the queue. Any other request code is passed to the head action, which
     * checks for its own code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
            DebugLog.debug("ActionEntry", "ActionEntry.onActivityResultCallback() is called,requestCode is:" + requestCode + ",resultCode is:" + resultCode);
        }
        if (tutorialRequestCode == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                if (intent != null) {
                    Bundle bundle = intent.getBundleExtra("tuorial_call_back");
                    if (bundle != null) {
                        // The bundle key and option key are read exactly as spelled here, so the
                        // guide screen must write the same keys.
                        if (bundle.getBoolean("tuorial_user_option", false)) {
                            onTutorialAccepted();
                            requestNextPermission();
                        } else {
                            onTutorialDeclined();
                            clearActions();
                        }
                    } else {
                        onTutorialDeclined();
                    }
                } else {
                    onTutorialDeclined();
                }
            } else {
                onTutorialDeclined();
                clearActions();
            }
        } else if (actionQueue != null) {
            PermissionAction action = actionQueue.peek();
            if (action != null) {
                action.onActivityResult(requestCode, resultCode);
            }
        }
    }

    /**
     * Yields codes 0 to 9999 and wraps: counter 1 gives 1, counter 10000 gives 0, counter 10001
     * gives 1 again.
     */
    public int nextRequestCode() {
        final int code = activityRequestCounter % 10000;
        activityRequestCounter++;
        return code;
    }

    /**
     * Keeps runtime permission codes in 20000 to 29999, apart from activity codes (0 to 9999) and
     * the fixed 30007 to 30009 used by the settings actions. Example: counter 3 gives 20003,
     * counter 10003 gives 20003 again.
     */
    @Override
    public int nextPermissionRequestCode() {
        final int code = 20000 + (permissionRequestCounter % 10000);
        permissionRequestCounter++;
        return code;
    }

    /**
     * Base for grants the user turns on in a settings screen; getType is fixed at 2, and
     * onBeforeStart and onAfterResult are empty hooks run before the screen opens and after its
     * result.
     */
    public static abstract class ApplyToUserPermissionAction extends PermissionAction {
        public ApplyToUserPermissionAction(Context context, PermissionHost wrapper, IActionEntry actionEntry) {
            super(context, wrapper, actionEntry);
        }

        @Override
        public final int getType() {
            return 2;
        }

        public void onBeforeStart() {

        }

        public void onAfterResult() {

        }
    }

    /**
     * Base for runtime permissions granted through the system dialog; getType is fixed at 1.
     */
    public static abstract class ApplyToSystemPermissionAction extends PermissionAction {

        public ApplyToSystemPermissionAction(Context context, PermissionHost wrapper, IActionEntry actionEntry) {
            super(context, wrapper, actionEntry);
        }

        @Override
        public final int getType() {
            return 1;
        }

        /**
         * An action with a null or empty permission array counts as granted, so startRequest never
         * queues it.
         */
        @Override
        public boolean isGranted() {
            String[] perms = getPermissions();
            if (perms == null || perms.length <= 0) {
                return true;
            }
            return PermissionUtils.hasAllPermissions(mContext, perms);
        }

        /**
         * True as soon as any listed permission needs a rationale, stopping at the first one;
         * false if there are no permissions or no host.
         */
        @Override
        public boolean shouldShowTutorial() {
            if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
                DebugLog.debug("ActionEntry", "isShowTutorial() is called");
            }
            boolean shouldShow = false;
            String[] permissions = getPermissions();
            if (permissions != null && mWrapper != null) {
                for (String permission : permissions) {
                    shouldShow = mWrapper.shouldShowRationale(permission);
                    if (shouldShow) {
                        break;
                    }
                }
            }

            if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
                DebugLog.debug("ActionEntry", "shouldShow is:" + shouldShow);
            }
            return shouldShow;
        }

        /**
         * Requests this action's permissions with a new code from the entry. The callback ignores
         * results for other codes; when every result is granted it finishes this action, otherwise
         * it empties the queue so no later action runs. A thrown exception also empties the queue.
         */
        @Override
        public void takeAction() {
            if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
                DebugLog.debug("ActionEntry", "takeAction() is called,current obj is:" + this);
            }
            try {
                onBeforeStart();
                final int requestCode = mActionEntry.nextPermissionRequestCode();
                requestPermissions(getPermissions(), requestCode, new PermissionResultCallback() {
                    @Override
                    public void onRequestPermissionsResult(int received_requestCode, String[] permissions, int[] grantResults) {
                        if (requestCode == received_requestCode) {
                            if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
                                DebugLog.debug("ActionEntry", "onRequestPermissionResult() is called,requestCode is:" + received_requestCode + ",permissions is:" + Arrays.toString(permissions) + ",grantResults is:" + Arrays
                                        .toString(grantResults));
                            }
                            // Stays false when the permissions array is null or empty, so an empty
                            // result counts as a refusal and clears the queue.
                            boolean allGranted = false;
                            if (permissions != null && permissions.length > 0) {
                                allGranted = PermissionUtils.allGranted(grantResults);
                            }

                            // handle permissions denied with "don't ask again" selected
                            if (!allGranted && permissions != null && permissions.length > 0) {
                                for (int i = 0; i < permissions.length; i++) {
                                    final int result = grantResults[i];
                                    final String permission = permissions[i];
                                    final boolean showRequestPermissionRationale = mWrapper.shouldShowRationale(permission);

                                    if (result == PackageManager.PERMISSION_DENIED && !showRequestPermissionRationale) {
                                        onPermissionDenied(permission);
                                    }
                                }
                            }
                            // onAfterResult runs before the queue is advanced or cleared,
                            // whichever outcome follows.
                            onAfterResult();

                            if (allGranted) {
                                mActionEntry.finishPermissionAction(ApplyToSystemPermissionAction.this);
                            } else {
                                mActionEntry.clearActions();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                mActionEntry.clearActions();
                DebugLog.warnThrowable("ActionEntry", "request permissions failed,permissions is:" + Arrays.toString(getPermissions()), e);
            }
        }

        private void requestPermissions(String[] permissions, int requestCode, PermissionResultCallback callback) {
            if (PermissionUtils.isMarshmallowOrLater()) {
                List<String> requestList = new ArrayList<String>();
                // Only missing permissions are requested; if all are already held, no dialog opens
                // and the callback is told at once that everything is granted.
                for (String p : permissions) {
                    if (!PermissionUtils.hasPermission(mContext, p)) {
                        requestList.add(p);
                    }
                }
                if (!requestList.isEmpty()) {
                    String[] requests = requestList.toArray(new String[] {});
                    if (mWrapper != null) {
                        mWrapper.requestPermissions(requests, requestCode, callback);
                    }
                } else {
                    // Every permission is already held, so a granted result is built for each
                    // requested name and given straight to the callback, which then finishes the
                    // action just as a real dialog would.
                    int[] granted = new int[permissions.length];
                    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                    callback.onRequestPermissionsResult(requestCode, permissions, granted);
                }
            } else {
                checkPermissionsDirectly(mContext, permissions);
            }
        }

        /**
         * Below Android M, each permission is checked against the PackageManager for this package
         * instead of being requested.
         */
        private void checkPermissionsDirectly(final Context context, String[] permissions) {
            final boolean[] grantResult = new boolean[permissions.length];
            final PackageManager packageManager = context.getPackageManager();
            final String packageName = context.getPackageName();

            final int permissionCount = permissions.length;
            for (int i = 0; i < permissionCount; i++) {
                grantResult[i] = packageManager.checkPermission(permissions[i], packageName) == PackageManager.PERMISSION_GRANTED;
            }
        }

        /**
         * Hook called once for each permission denied without a rationale, which the existing
         * comment treats as denied with "don't ask again".
         */
        public void onPermissionDenied(String permission) {

        }

        public void onBeforeStart() {

        }

        public void onAfterResult() {

        }

        /**
         * Only logs; runtime permission results come through the callback in takeAction, not
         * through activity results.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode) {
            if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
                DebugLog.debug("ActionEntry", "on activity result request = " + requestCode + ", this is " + this);
            }
        }
    }

    /**
     * Write-settings grant: it holds no runtime permissions, so granted state, the tutorial need
     * and the result are all checked with canWriteSettings.
     */
    public static class WriteSystemSettingAction extends ApplyToUserPermissionAction {

        public WriteSystemSettingAction(Context context, PermissionHost wrapper, IActionEntry actionEntry) {
            super(context, wrapper, actionEntry);
        }

        @Override
        public boolean isGranted() {
            return PermissionUtils.canWriteSettings(mContext);
        }

        @Override
        public String[] getPermissions() {
            return new String[] {};
        }

        @Override
        public boolean shouldShowTutorial() {
            if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
                DebugLog.debug("ActionEntry", "isShowTutorial() is called");
            }
            return !PermissionUtils.canWriteSettings(mContext);
        }

        /**
         * Opens the system write-settings screen for this package with the fixed code 30007;
         * failing to start it clears the queue.
         */
        @Override
        public void takeAction() {
            if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
                DebugLog.debug("ActionEntry", "takeAction() is called,current obj is:" + this);
            }
            try {
                onBeforeStart();
                Intent intent = new Intent();
                intent.setAction("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));

                mWrapper.startActivityForResult(intent, 30007);
            } catch (Exception e) {
                mActionEntry.clearActions();
                DebugLog.warnThrowable("ActionEntry", "start activity android.settings.action.MANAGE_WRITE_SETTINGS failed", e);
            }
        }

        /**
         * The result code is not used; canWriteSettings is checked again, so the outcome depends
         * only on whether the user turned the setting on.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode) {
            if (30007 == requestCode) {
                if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
                    DebugLog.debug("ActionEntry", "on activity result request = " + requestCode + ", this is " + this);
                }
                onAfterResult();
                if (PermissionUtils.canWriteSettings(mContext)) {
                    mActionEntry.finishPermissionAction(this);
                } else {
                    mActionEntry.clearActions();
                }
            }
        }
    }

    /**
     * Overlay grant handled the same way as write-settings, with canDrawOverlays and the fixed
     * code 30008.
     */
    public static class DrawOverAppsAction extends ApplyToUserPermissionAction {

        /**
         * The protected no-argument constructor passes null context, host and entry to the base
         * class.
         */
        protected DrawOverAppsAction() {
            super(null, null, null);
        }

        @Override
        public boolean isGranted() {
            return PermissionUtils.canDrawOverlays(mContext);
        }

        @Override
        public String[] getPermissions() {
            return new String[] {};
        }

        @Override
        public boolean shouldShowTutorial() {
            if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
                DebugLog.debug("ActionEntry", "isShowTutorial() is called");
            }
            return !PermissionUtils.canDrawOverlays(mContext);
        }

        @Override
        public void takeAction() {
            if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
                DebugLog.debug("ActionEntry", "takeAction() is called,current obj is:" + this);
            }
            try {
                onBeforeStart();
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                mWrapper.startActivityForResult(intent, 30008);
            } catch (Exception e) {
                mActionEntry.clearActions();
                DebugLog.warnThrowable("ActionEntry", "start activity " + android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " failed", e);
            }
        }

        /**
         * Like the write-settings action: only code 30008 is handled, and the overlay grant is
         * checked again rather than the result code.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode) {
            if (30008 == requestCode) {
                if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
                    DebugLog.debug("ActionEntry", "on activity result request = " + requestCode + ", this is " + this);
                }
                onAfterResult();
                if (PermissionUtils.canDrawOverlays(mContext)) {
                    mActionEntry.finishPermissionAction(this);
                } else {
                    mActionEntry.clearActions();
                }
            }
        }
    }

    /**
     * Usage-stats grant checked through app ops, sent to an in-app guide activity with the fixed
     * code 30009.
     */
    public static class AppUsagePermissionAction extends ApplyToUserPermissionAction {

        public AppUsagePermissionAction(Context context, PermissionHost wrapper, IActionEntry actionEntry) {
            super(context, wrapper, actionEntry);
        }

        /**
         * Checks the usage-stats app op for this process's own uid and package, not a normal
         * runtime permission check.
         */
        @Override
        public boolean isGranted() {
            return PermissionUtils.hasAppOpsPermission(mContext, android.os.Process.myUid(), mContext.getPackageName(), "android:get_usage_stats");
        }

        /**
         * Listing PACKAGE_USAGE_STATS puts it in the tutorial's permission list, though the grant
         * itself is checked through app ops.
         */
        @Override
        public String[] getPermissions() {
            return new String[] { Manifest.permission.PACKAGE_USAGE_STATS };
        }

        @Override
        public boolean shouldShowTutorial() {
            if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
                DebugLog.debug("ActionEntry", "isShowTutorial() is called");
            }
            return !isGranted();
        }

        /**
         * Starts a guide activity inside this app by explicit component name.
         */
        @Override
        public void takeAction() {
            if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
                DebugLog.debug("ActionEntry", "takeAction() is called,current obj is:" + this);
            }
            onBeforeStart();
            ComponentName componentName = new ComponentName(mContext.getPackageName(), "com.zenrivio.batteryadvisor.activity.AppUsagePermGuideActivity");
            Intent intent = new Intent();
            intent.setComponent(componentName);
            mWrapper.startActivityForResult(intent, 30009);
        }

        /**
         * For code 30009 the grant is checked again through isGranted; other codes are only
         * logged.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode) {
            if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
                DebugLog.debug("ActionEntry", "ApplyToUserPermissionAction.onActivityResult() is called,requestCode is:" + requestCode);
            }
            if (30009 == requestCode) {
                if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
                    DebugLog.debug("ActionEntry", "on activity result request = " + requestCode + ", this is " + this);
                }
                onAfterResult();
                if (isGranted()) {
                    mActionEntry.finishPermissionAction(this);
                } else {
                    mActionEntry.clearActions();
                }
            }
        }
    }

    /**
     * Posts the work through TaskRunner.post instead of running it inline. The loop polls until it
     * has removed the given action or the queue is empty; example: queue [A, B, C] finishing B
     * removes A and B, then C starts. If the action is not in the queue, the whole queue is
     * drained and the flow completes.
     */
    @Override
    public void finishPermissionAction(final PermissionAction action) {
        if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
            DebugLog.debugThrowable("ActionEntry", "finishPermissionAction() is called,action is:" + action + ",mActionQueue is:" + actionQueue + ",call stack is:", new Throwable());
        }

        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                // drop queued actions up to the finished one, then continue with the next
                if (actionQueue != null) {
                    PermissionAction temp = null;
                    do {
                        if (actionQueue.size() <= 0) {
                            break;
                        }
                        temp = actionQueue.poll();

                    } while (temp != action);
                    // The next action is started with takeAction directly, so the tutorial is not
                    // shown again between actions.
                    PermissionAction next = actionQueue.peek();
                    if (next != null) {
                        next.takeAction();
                    } else {
                        onRequestComplete();
                    }
                }
            }
        });

    }

    /**
     * Empties the queue to stop the flow; it does not call onRequestComplete, and later results
     * for the head action find nothing to deliver to.
     */
    @Override
    public void clearActions() {
        if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
            DebugLog.debug("ActionEntry", "clearActions() is called,mActionQueue is:" + actionQueue);
        }
        if (actionQueue != null) {
            actionQueue.clear();
        }
    }

}
