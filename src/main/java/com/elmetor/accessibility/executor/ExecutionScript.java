package com.elmetor.accessibility.executor;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import com.elmetor.accessibility.Constants;
import com.elmetor.accessibility.script.DATSignature;
import com.elmetor.accessibility.script.ScriptExecutor;
import com.elmetor.accessibility.script.ScriptRunner;
import com.elmetor.accessibility.script.UserFlow;
import com.elmetor.accessibility.storage.TraceLogger;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a script by matching each incoming node against the current step and performing that step's
 * actions on it.
 */
public class ExecutionScript extends ScriptExecutor {

    public ExecutionScript(Context context, ScriptRunner manager, DATSignature executedScript) throws Exception {
        super(context, manager, executedScript);
    }

    @Override
    protected synchronized boolean matchFlow(AccessibilityNodeInfo infoFound, UserFlow currentExecutionNode) {
        boolean executed = false;
        boolean found = false;
        if (DebugLog.isLoggable("ExecutionScript", Log.DEBUG))
            DebugLog.debug("ExecutionScript", "execute() is called,nodeInfo is:" + infoFound +",currentExecutionNode is:"+ currentExecutionNode.nodeInfo);
        // A single-element list, so the loop body runs at most once and its trailing break only
        // leaves after that one node.
        List<AccessibilityNodeInfo> list = new ArrayList<>();
        list.add(infoFound);
        for (AccessibilityNodeInfo nodeInfo : list) {
            if (DebugLog.isLoggable("ExecutionScript", Log.DEBUG))
                DebugLog.debug("ExecutionScript", "nodeInfo " + nodeInfo.toString());

            // A text mismatch skips the node, leaving the step unexecuted and returning false.
            if (!matchesText(nodeInfo, currentExecutionNode)) {
                continue;
            }

            if (DebugLog.isLoggable("ExecutionScript", Log.DEBUG))
                DebugLog.debug("ExecutionScript", "infoFound");
            // found becomes true after the first recognised action, so a step with an empty action
            // list never counts as executed.
            for (int i = 0; i < currentExecutionNode.action.size(); ++i) {
                switch (currentExecutionNode.action.get(i)) {
                    case ACTION_CLICK:
                        boolean clickresult = performClick(nodeInfo);
                        if (DebugLog.isLoggable("ExecutionScript", Log.DEBUG))
                            DebugLog.debug("ExecutionScript", "click result is:" + clickresult);
                        TraceLogger.instance.addTrace(" perform Click " + clickresult);
                        // older platforms get a second attempt through the support library
                        if (!clickresult && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            new AccessibilityNodeInfoCompat(nodeInfo).performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
                        }
                        break;
                    case ACTION_BREAK:
                        break;
                    case ACTION_RECORD:
                        // RECORD fills in text and view id only where the step has none, so values
                        // already in the script are never overwritten.
                        if (TextUtils.isEmpty(currentExecutionNode.nodeInfo.text) && !TextUtils.isEmpty(nodeInfo.getText())) {
                            currentExecutionNode.nodeInfo.text = nodeInfo.getText().toString();
                        }
                        String viewIdResourceName = viewIdOf(nodeInfo);
                        if (TextUtils.isEmpty(currentExecutionNode.nodeInfo.viewIdResName) && !TextUtils.isEmpty(viewIdResourceName)) {
                            // Resource names need API 18; below that the id is left empty even
                            // when one was read.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                currentExecutionNode.nodeInfo.viewIdResName = viewIdResourceName.toString();
                            }
                        }
                        break;
                    case ACTION_VERIFY:
                        break;
                    default:
                        // an unknown action ends the step without reporting it
                        return found;
                }
                found = true;
            }

            // The index moves past a step only on success, so a failed step is tried again on the
            // next event.
            if (found) {
                currentExecutionNode.executed = true;
                this.commandIndex++;
            }
            if (DebugLog.isLoggable("ExecutionScript", Log.DEBUG))
                DebugLog.debug("ExecutionScript", "currentExecutionposition " + commandIndex);
            TraceLogger.instance.addTrace("currentExecutionposition " + commandIndex);
            if (getManager() != null)
                getManager().onStepExecuted(found ? Constants.ExecutionResult.SUCCESSFUL : Constants.ExecutionResult.FAIL, currentExecutionNode);

            // Reaching the end of the command list hands the overall result to the manager; a true
            // reply terminates, false leaves the executor running.
            if (this.commandIndex >= this.signature.commands.size()) {
                if (getManager() != null) {
                    if (getManager().checkResult(found ? Constants.ExecutionResult.SUCCESSFUL : Constants.ExecutionResult.FAIL, this)) {
                        if (DebugLog.isLoggable("ExecutionScript", Log.DEBUG))
                            DebugLog.debug("ExecutionScript", " returned true from onExecutionFinished()");
                        if (DebugLog.isLoggable("ExecutionScript", Log.DEBUG))
                            DebugLog.debug("ExecutionScript", " Terminate the script");
                        terminate();
                    } else {
                        if (DebugLog.isLoggable("ExecutionScript", Log.DEBUG))
                            DebugLog.debug("ExecutionScript", " returned false from onExecutionFinished(),restart execution");
                    }
                }
            }

            executed = found;

            break;
        }
        return executed;
    }

    /**
     * Called only behind the API 18 check in matchFlow, which keeps the newer API off older
     * platforms.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private String viewIdOf(AccessibilityNodeInfo nodeInfo) {
        return nodeInfo.getViewIdResourceName();
    }
}
