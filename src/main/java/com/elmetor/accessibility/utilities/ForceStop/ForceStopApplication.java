/*
 * Drives an accessibility script that force-stops each package in a caller-supplied list, one at a
 * time, and reports progress back to a ScriptCallback. init() registers for package-restart
 * broadcasts, starts the script and silences audio. The script engine then calls back through the
 * ScriptRunner methods. Those callbacks post messages to a private HandlerThread, whose callback
 * prepares the next package, forwards results and finally tears everything down. Package list,
 * current executor and result callback are shared between the engine callbacks and the handler
 * thread. A static abort flag lets outside code stop the loop before the next package.
 */
package com.elmetor.accessibility.utilities.ForceStop;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.elmetor.accessibility.Constants;
import com.elmetor.accessibility.battery.AccessibilityGA;
import com.elmetor.accessibility.battery.AccessibilityStorage;
import com.elmetor.accessibility.script.DATSignature;
import com.elmetor.accessibility.script.ScriptCallback;
import com.elmetor.accessibility.script.ScriptExecutor;
import com.elmetor.accessibility.script.ScriptManager;
import com.elmetor.accessibility.script.ScriptRunner;
import com.elmetor.accessibility.script.UserFlow;
import com.elmetor.accessibility.storage.ScriptReader;
import com.elmetor.accessibility.storage.TraceLogger;
import com.elmetor.accessibility.utilities.AppUtils;
import com.elmetor.accessibility.utilities.BroadcastReceivers.IntentBroadcaster;
import com.elmetor.accessibility.utilities.BroadcastReceivers.IntentListener;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fbreport.McAfeeFBAnalytics;
import com.zenrivio.fbreport.StorageUploader;
import com.zenrivio.fbreport.UploadCallback;
import com.zenrivio.utils.LooperMonitor;
import com.ixsarix.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Acts both as the script engine's runner and as its own package-restart listener, so the script
 * engine and the broadcaster call back into the same instance.
 */
public final class ForceStopApplication implements ScriptRunner, IntentListener {
    /**
     * Read by the handler before each package; set by markAborted and cleared by the constructor,
     * with both writes made under lock.
     */
    static boolean aborted = false;
    private final String failedPathPrefix = "accessibility/failed/";
    static Object lock = new Object();
    /**
     * Static, so restoreAudio can use it without an instance; it stays RINGER_MODE_NORMAL until
     * muteAudio records the real mode.
     */
    private static int previousRingerMode = AudioManager.RINGER_MODE_NORMAL;
    /**
     * Runs on the handler thread for every posted message and dispatches on msg.arg1, which
     * postMessage fills with the HandlerMessage ordinal.
     */
    Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = false;
            // Indexing values() by arg1 works only because postMessage always stores an ordinal of
            // the same enum.
            DebugLog.debug("ForceStopApplication", "Message To Execute " + HandlerMessage.values()[msg.arg1]);
            if (TraceLogger.instance.isLogging())
                TraceLogger.instance.addTrace("Message To Execute " + HandlerMessage.values()[msg.arg1]);
            // Final message of a run; it is reached only after ONFINISH or ONTIMEOUT has posted
            // it.
            if (msg.arg1 == HandlerMessage.ONEXIT.ordinal()) {
                // A successful checkResult stops and deletes the trace, so logging still being
                // active here means no package succeeded and the trace is kept for upload.
                if (TraceLogger.instance.isLogging()) {
                    TraceLogger.instance.flush();
                    TraceLogger.instance.stopLogging();
                    // The upload is handed to the main looper because this handler thread is quit
                    // a few lines below.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            sendFailureReport();
                        }
                    });
                }
                // After quit, isAlive() becomes false, so postMessage drops any later message
                // instead of sending it to a dead looper.
                handlerThread.quit();
                restoreAudio(context);
                LooperMonitor.stop();
                handled = true;
            } else if (msg.arg1 == HandlerMessage.ONPROGRESS.ordinal()) {
                // Prepares the package at the head of the list; an abort or an empty list ends the
                // run instead.
                if (!pkgNameList.isEmpty() && !aborted) {
                    if (!prepareFlow(currentScript)) {
                        // A package that cannot be prepared is dropped and the next one is tried
                        // at once, so a list of only unknown packages runs straight through to
                        // ONFINISH.
                        DebugLog.debug("ForceStopApplication", "ForceStop result false pkgEntry is removed " + (String) pkgNameList.remove(0));
                        postMessage(HandlerMessage.ONPROGRESS, "");
                    }
                } else
                    postMessage(HandlerMessage.ONFINISH, "");
            } else if (msg.arg1 == HandlerMessage.ONRESULT.ordinal()) {
                if (resultCallback != null)
                    resultCallback.onResult((String) msg.obj);
            } else if (msg.arg1 == HandlerMessage.ONFINISH.ordinal() || msg.arg1 == HandlerMessage.ONTIMEOUT.ordinal()) {
                // Shared by a normal finish and by a timeout; the listener is removed first so a
                // late restart broadcast no longer posts into this run.
                IntentBroadcaster.getInstance().removeListener(Intent.ACTION_PACKAGE_RESTARTED, broadcastListener);
                if (currentScript != null) {
                    currentScript.terminate();
                    currentScript.releaseMonitor();
                }
                if (resultCallback != null) {
                    resultCallback.onDone((msg.arg1 == HandlerMessage.ONTIMEOUT.ordinal()));
                    // Clearing the callback makes a second ONFINISH or ONTIMEOUT skip onDone
                    // instead of reporting twice.
                    resultCallback = null;
                }
                postMessage(HandlerMessage.ONEXIT, "");
            } else if (msg.arg1 == HandlerMessage.ONFINISH_BROADCAST.ordinal()) {
                // The package name from the broadcast is only logged; the result for a package
                // comes from checkResult instead.
                DebugLog.debug("ForceStopApplication", "App Closed broadcast " + (String) msg.obj);
            } else if (msg.arg1 == HandlerMessage.ONEXECUTION_START.ordinal()) {
                if (resultCallback != null)
                    resultCallback.onStart();
            }
            // Only ONEXIT returns true; for the rest, Handler then also runs its own
            // handleMessage, which the plain Handler built in the constructor leaves empty.
            return handled;
        }
    };
    IntentListener broadcastListener;
    Context context;
    Handler handler;
    HandlerThread handlerThread;
    ArrayList<?> pkgNameList;
    PackageManager packageManager;
    ScriptManager scriptManager;
    ScriptExecutor currentScript;
    ScriptCallback<String> resultCallback;

    /**
     * Throws if the PackageManager cannot be obtained, before any thread is started; otherwise the
     * handler thread is running when the constructor returns, and init() must be called to begin.
     */
    public ForceStopApplication(Context context, ArrayList<?> pkgList, ScriptCallback<?> resultCallback) throws Exception {
        this.context = context;
        this.scriptManager = ScriptManager.getInstance(this.context);
        pkgNameList = pkgList;
        // Unchecked cast: results are later passed to onResult as package-name Strings.
        this.resultCallback = (ScriptCallback<String>) resultCallback;
        try {
            packageManager = this.context.getPackageManager();
        } catch (Exception e) { // TODO More accurate Exception to catch
            DebugLog.errorThrowable("ForceStopApplication", "Exeption ", e);
            throw new Exception("PackageManager is null");
        }
        handlerThread = new HandlerThread("forcestophandler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), messageCallback);
        // Registered as a listener in init(); the same reference is used to unregister on finish.
        broadcastListener = this;
        synchronized (lock) {
            // Resets an abort left over from an earlier run, since the flag is static.
            aborted = false;
        }
        // Trace logging starts here and is stopped either on the first successful package or at
        // exit.
        TraceLogger.instance.startLogging(this.context);
    }

    /**
     * Starts the looper monitor with a 500 ms threshold, listens for package restarts, starts the
     * script and mutes audio. Exceptions are logged and end the run through ONFINISH.
     */
    public void init() {
        try {
            long LOOPER_TH = 500L;
            LooperMonitor.start(LOOPER_TH);
            DebugLog.debug("ForceStopApplication", "init ");
            IntentBroadcaster.getInstance().addListener(Intent.ACTION_PACKAGE_RESTARTED,
                    broadcastListener);
            // Passing this makes the engine report back through onEventStarted, start, checkResult
            // and onEventFinished.
            scriptManager.executeScript("com.zenrivio.batteryoptimizer_forcestop", null, this);
            muteAudio();
        } catch (Exception e) {
            DebugLog.errorThrowable("ForceStopApplication", "Exception", e);
            postMessage(HandlerMessage.ONFINISH, "");
        }
    }


    @Override
    public void onEventStarted(ScriptExecutor script) {
        // Stores the executor first because the ONPROGRESS handler calls prepareFlow with it.
        this.currentScript = script;
        postMessage(HandlerMessage.ONPROGRESS, "");
    }

    /**
     * Messages are delayed by 100 ms and carry the type in arg1, not in what; nothing is sent once
     * the handler thread has quit.
     */
    private void postMessage(HandlerMessage m, String obj) {

        if (handler != null && handlerThread.isAlive()) {
            Message msg = new Message();
            msg.arg1 = m.ordinal();
            msg.obj = obj;
            handler.sendMessageDelayed(msg, 100);
        }
    }

    @Override
    public void start() {
        DebugLog.debug("ForceStopApplication", "onExecutionStart");
        // The handler forwards this to the callback's onStart.
        postMessage(HandlerMessage.ONEXECUTION_START, "");
    }

    @Override
    public synchronized boolean checkResult(Constants.ExecutionResult result, ScriptExecutor executor) {
        this.currentScript = executor;
        // Returning true on an empty list tells the engine there is nothing left.
        if (pkgNameList.isEmpty())
            return true;
        // The finished package is always the list head, since prepareFlow worked on index 0.
        String pkgName = (String) pkgNameList.remove(0);
        boolean isFinish = pkgNameList.isEmpty();
        DebugLog.debug("ForceStopApplication", "onExecutionFinished leftover size" + pkgNameList.size() + " Just closed Pkg " + pkgName);
        // ONRESULT reports the package just handled, then ONPROGRESS starts the next one, or
        // finishes if the list is now empty.
        postMessage(HandlerMessage.ONRESULT, pkgName);
        postMessage(HandlerMessage.ONPROGRESS, "");
        if (result == Constants.ExecutionResult.SUCCESSFUL) {
            // One success is enough to discard the trace, so no failure report is uploaded for
            // this run.
            if (TraceLogger.instance.isLogging()) {
                TraceLogger.instance.stopLogging();
                TraceLogger.instance.deleteLog();
            }
        }
        sendResultEvent(result, "");
        DebugLog.debug("ForceStopApplication", " onExecutionFinished " + isFinish);
        // For a list of three packages, the third call sees an empty list after removal and
        // returns true.
        return isFinish;
    }

    @Override
    public void onStepExecuted(Constants.ExecutionResult result, UserFlow flow) {
        DebugLog.debug("ForceStopApplication", "ForceStop onSuccessEachStep " + result.toString());
    }

    @Override
    public void onEventFinished(ScriptExecutor executor) {
        DebugLog.debug("ForceStopApplication", "onScriptTimeOut");
        // The engine's end-of-event callback is treated as a timeout: the callback's onDone
        // receives true.
        postMessage(HandlerMessage.ONTIMEOUT, "");
        // The flow and command indexes at the moment of the timeout go into the analytics misc
        // field.
        sendResultEvent(Constants.ExecutionResult.TIMEOUT, "NodeInfoCount " + executor.getFlowIndex() + " CurrentExecutionCount " + executor.getCommandIndex());
    }


    /**
     * Order matters only within one build, as ordinals are both sent and decoded by this class.
     */
    private enum HandlerMessage {
        ONFINISH,
        ONEXIT,
        ONPROGRESS,
        ONRESULT,
        ONFINISH_BROADCAST,
        ONEXECUTION_START,
        ONTIMEOUT
    }

    @Override
    public boolean isRunning() {
        // Always reports not running, whatever the state of the run.
        return false;
    }


    private void sendFailureReport() {
        // The trace file kept by TraceLogger for a run that never succeeded.
        String filePath = context.getFilesDir().getAbsolutePath() + "/accessibility.txt";
        DebugLog.debug("ForceStopApplication", "Manu " + Build.MANUFACTURER + " model " + Build.MODEL + " sdk " + Build.VERSION.SDK_INT + " FingerPrint " + Build.FINGERPRINT);
        // Remote path grouped by device; in the fingerprint each slash and colon becomes an
        // underscore, so "a/b/c:11/X/1:user/keys" becomes "a_b_c_11_X_1_user_keys" and adds no
        // extra folder levels.
        String cloudStoragePath = failedPathPrefix
                + Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.SDK_INT + "/" + Locale.getDefault() + "/" + Build.FINGERPRINT.replace("/", "_").replace(":", "_") + "/";
        StorageUploader.instance.uploadFile(filePath, cloudStoragePath, new UploadCallback() {
            @Override
            public void onResult(boolean b) {
                // The upload outcome is only logged.
                DebugLog.debug("ForceStopApplication", "bS " + b);
            }
        });


    }

    /**
     * The analytics event goes out at most once per stored flag: once IS_RESULT_SENT is true,
     * later calls only report the failure counter for a failed run and return. Storage errors are
     * ignored and then treated as not sent.
     */
    private void sendResultEvent(Constants.ExecutionResult result, String misc) {
        try {
            AccessibilityStorage storage = null;
            try {
                storage = AccessibilityStorage.getInstance(context);
            } catch (ClassCastException e) {
                // If Shared Pref corrupted
            } catch (Exception e) {
                // If any other exception
            }
            if (storage != null && storage.getBoolean("IS_RESULT_SENT", false)) {
                if (result != Constants.ExecutionResult.SUCCESSFUL)
                    McAfeeFBAnalytics.getInstance(context).reportAccessibilityFailed();
                DebugLog.debug("ForceStopApplication", "Event already sent");
                return;
            }
        } catch (Exception e) {

        }
        // misc is empty for normal results and carries the indexes on timeout.
        DebugLog.debug("ForceStopApplication", "miscellaneous " + misc);
        try {
            // Device details are sent as a JSON string in the event label; "mis" is added only
            // when misc is non-empty.
            JSONObject object = new JSONObject();
            object.put("oem", Build.MANUFACTURER);
            object.put("model", Build.MODEL);
            object.put("sdkVersion", Build.VERSION.SDK_INT);
            object.put("locale", Locale.getDefault());
            object.put("mnum", Build.FINGERPRINT);
            if (!TextUtils.isEmpty(misc))
                object.put("mis", misc);
            // appDetails
            try {
                // The settings app version is included when it can be read; failure to read it
                // leaves the key out but the event is still sent.
                object.put("appDetails", "_systemSetting versionCode_" + context.getPackageManager().getPackageInfo("com.android.settings", 0).versionCode + "_systemSetting versionName_" + context.getPackageManager().getPackageInfo("com.android.settings", 0).versionName);
            } catch (Exception e) {
                DebugLog.errorThrowable("ForceStopApplication", "Exception", e);
            }
            // The action and the final flag depend only on whether the result was SUCCESSFUL.
            AppUtils.sendGaEvent(context, "accessibility",
                    (result == Constants.ExecutionResult.SUCCESSFUL) ? AccessibilityGA.ACTIONS.ACCESSIBILITY_SUCCEEDED.getValue() : AccessibilityGA.ACTIONS.ACCESSIBILITY_FAILED.getValue(),
                    object.toString(), misc, (result == Constants.ExecutionResult.SUCCESSFUL));
        } catch (Exception e) {
            DebugLog.errorThrowable("ForceStopApplication", "Exception ", e);
        }
        try {
            // The failure counter is reported here for the first failed result; later failures
            // report it in the early return above.
            if (result != Constants.ExecutionResult.SUCCESSFUL)
                McAfeeFBAnalytics.getInstance(context).reportAccessibilityFailed();
            // Written after the send attempt even if that attempt threw, so the full event is
            // attempted only once.
            AccessibilityStorage.getInstance(context).edit().putBoolean("IS_RESULT_SENT", true).commit();
        } catch (Exception e) {
        }
    }

    /**
     * Fills the script's commands for the package at the list head and opens its app-details
     * screen. Returns false when the name is empty, the package is unknown, or any step throws;
     * the caller then drops that package.
     */
    private boolean prepareFlow(ScriptExecutor scriptExecutor) {
        if (DebugLog.isLoggable("ForceStopApplication", Log.DEBUG)) {
            DebugLog.debug("ForceStopApplication", "setAndStartFlow() is called" + ",pkgNameList is:" + pkgNameList + ",model is:" + Build.MODEL + ",sdkInt is:" + Build.VERSION.SDK_INT);
        }

        // reset executed flag
        try {
            DATSignature signature = scriptExecutor.getSignature();
            // Clearing the flag on each command makes the next run execute every step again rather
            // than skipping steps done for the previous package.
            for (UserFlow cmd : signature.commands) {
                cmd.executed = false;
            }
            try {
                // replace %app_name% and %app_version%
                ApplicationInfo applicationInfo = null;
                String pkgName = (String) pkgNameList.get(0);
                if (DebugLog.isLoggable("ForceStopApplication", Log.DEBUG)) {
                    DebugLog.debug("ForceStopApplication", "ForceStop pkgname " + pkgName + " to close");
                }
                if (TextUtils.isEmpty(pkgName))
                    return false;

                applicationInfo = packageManager.getApplicationInfo(pkgName, 0);
                // The first two commands are overwritten with label and version, so the signature
                // needs at least two commands; with fewer, the outer catch returns false.
                signature.commands.get(0).nodeInfo.text = packageManager.getApplicationLabel(applicationInfo).toString();
                // A package with no versionName throws here and is skipped through the outer
                // catch.
                signature.commands.get(1).nodeInfo.text = packageManager.getPackageInfo(((String) pkgNameList.get(0)), 0).versionName.trim();
                if (DebugLog.isLoggable("ForceStopApplication", Log.DEBUG)) {
                    DebugLog.debug("ForceStopApplication", "appName is:" + signature.commands.get(0).nodeInfo.text + ",version is:" + signature.commands.get(1).nodeInfo.text);
                }
                // Only exact placeholders are replaced, apart from the combined
                // %dlg_ok%/%force_stop% case; other text is left as it is.
                for (int i = 0; i < signature.commands.size(); i++) {
                    UserFlow cmd = signature.commands.get(i);
                    if (cmd.nodeInfo.text.equals("%app_name%")) {
                        cmd.nodeInfo.text = packageManager.getApplicationLabel(applicationInfo).toString();
                    } else if (cmd.nodeInfo.text.equals("%app_version%")) {
                        cmd.nodeInfo.text = packageManager.getPackageInfo(((String) pkgNameList.get(0)), 0).versionName;
                    } else if (cmd.nodeInfo.text.equals("%dlg_ok%")) {
                        try {
                            // Looks up the button text in the package named by the signature, so
                            // it matches the device's language.
                            cmd.nodeInfo.text = AppUtils.getStringResource(context, signature.pkgName, "dlg_ok");
                        } catch (Exception e) {
                            // TODO: handle exception - We need to know if there are any exceptions
                        }

                        // Falls back to the script's own localized text when the lookup returns
                        // nothing or leaves the placeholder unchanged.
                        if (TextUtils.isEmpty(cmd.nodeInfo.text) || cmd.nodeInfo.text.equalsIgnoreCase("%dlg_ok%")) {
                            cmd.nodeInfo.text = new ScriptReader(context).getLocalizedString(signature.id, "%dlg_ok%");
                        }
                    } else if (cmd.nodeInfo.text.equals("%force_stop%")) {
                        try {
                            cmd.nodeInfo.text = AppUtils.getStringResource(context, signature.pkgName, "force_stop");
                        } catch (Exception e) {
                            // TODO: handle exception
                        }
                        if (TextUtils.isEmpty(cmd.nodeInfo.text) || cmd.nodeInfo.text.equalsIgnoreCase("%force_stop%")) {
                            cmd.nodeInfo.text = new ScriptReader(context).getLocalizedString(signature.id, "%force_stop%");
                        }
                    } else if (cmd.nodeInfo.text.contains("%dlg_ok%") && cmd.nodeInfo.text.contains("%force_stop%")) {
                        // Text holding both placeholders, for example "%force_stop% %dlg_ok%", has
                        // each replaced with its looked-up or localized string.
                        String force_stop = null;
                        String dlg_ok = null;
                        try {
                            dlg_ok = AppUtils.getStringResource(context, signature.pkgName, "dlg_ok");
                        } catch (Exception e) {
                        }
                        try {
                            force_stop = AppUtils.getStringResource(context, signature.pkgName, "force_stop");
                        } catch (Exception e) {
                        }
                        if (TextUtils.isEmpty(dlg_ok)) {
                            dlg_ok = new ScriptReader(context).getLocalizedString(signature.id, "%dlg_ok%");
                        }
                        if (TextUtils.isEmpty(force_stop)) {
                            force_stop = new ScriptReader(context).getLocalizedString(signature.id, "%force_stop%");
                        }
                        cmd.nodeInfo.text = cmd.nodeInfo.text.replace("%dlg_ok%", dlg_ok);
                        cmd.nodeInfo.text = cmd.nodeInfo.text.replace("%force_stop%", force_stop);
                    }
                    if (DebugLog.isLoggable("ForceStopApplication", Log.DEBUG)) {
                        DebugLog.debug("ForceStopApplication", "nodeInfo is:" + cmd.nodeInfo);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                if (DebugLog.isLoggable("ForceStopApplication", Log.DEBUG)) {
                    DebugLog.errorThrowable("ForceStopApplication", "Exception ", e);
                }
                // An unknown package ends preparation without opening any screen.
                return false;
            }
        } catch (Exception e) {

            if (DebugLog.isLoggable("ForceStopApplication", Log.DEBUG)) {
                DebugLog.errorThrowable("ForceStopApplication", "Exception ", e);
            }
            return false;
        }

        //start flow
        scriptExecutor.resetFlowIndex();
        // Both indexes are reset so the executor starts the flow from its first command for the
        // new package.
        scriptExecutor.resetCommandIndex();
        // The head is not removed here; checkResult removes it once the script has run.
        AppUtils.openAppDetails(context, ((String) pkgNameList.get(0)));


        return true;
    }

    @Override
    public void onIntent(Intent broadcastIntent) {
        if (currentScript != null) {
            DebugLog.debug("ForceStopApplication", "ForceStop broadcastReceived " + broadcastIntent.getData());
            // For a data string "package:com.example.app" the part after the colon,
            // "com.example.app", is posted.
            postMessage(HandlerMessage.ONFINISH_BROADCAST, broadcastIntent.getDataString().split(":")[1]);
        }
    }

    @Override
    public void stop() {
        DebugLog.debug("ForceStopApplication", "OnExecutionTerminated ");
        // An external termination ends the run the same way as a normal finish.
        postMessage(HandlerMessage.ONFINISH, "");

    }

    /**
     * Takes effect at the next ONPROGRESS; a package already being handled is not interrupted.
     */
    public static void markAborted() {
        synchronized (lock) {
            aborted = true;
        }
    }

    private void muteAudio() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Sets the ringer mode on newer versions, since the system stream mute call is used only
        // below Lollipop.
        int sdkInt = PhoneUtils.getWsVersion(context);
        if (sdkInt < Build.VERSION_CODES.LOLLIPOP)
            am.setStreamMute(AudioManager.STREAM_SYSTEM, true);
        else {
            // Saved before silencing so restoreAudio can put the user's mode back.
            previousRingerMode = am.getRingerMode();
            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
        try {
            // Persisted so restoreAudio, which may run in a later call, knows audio was muted.
            AccessibilityStorage.getInstance(context).setMuteAudio(true);
        } catch (Exception e) {
        }
    }


    /**
     * Static so it can be called without a run in progress; it does nothing when the stored flag
     * says audio was not muted.
     */
    public static void restoreAudio(Context context) {
        try {
            // If the flag cannot be read, audio is restored anyway.
            if (!AccessibilityStorage.getInstance(context).isMuteAudio())
                return;
        } catch (Exception e) {
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // On newer versions this sets the mode saved by muteAudio, or RINGER_MODE_NORMAL if none
        // was saved in this process.
        int sdkInt = PhoneUtils.getWsVersion(context);
        if (sdkInt < Build.VERSION_CODES.LOLLIPOP)
            am.setStreamMute(AudioManager.STREAM_SYSTEM, false);
        else
            am.setRingerMode(previousRingerMode);
        try {
            // Clearing the flag makes a repeated call return early.
            AccessibilityStorage.getInstance(context).setMuteAudio(false);
        } catch (Exception e) {
        }

    }
}
