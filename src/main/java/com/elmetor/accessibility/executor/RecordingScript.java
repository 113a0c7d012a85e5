package com.elmetor.accessibility.executor;

import android.content.Context;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.gson.Gson;
import com.elmetor.accessibility.AccessibilityLogger;
import com.elmetor.accessibility.Constants;
import com.elmetor.accessibility.script.DATSignature;
import com.elmetor.accessibility.script.ScriptExecutor;
import com.elmetor.accessibility.script.ScriptRunner;
import com.elmetor.accessibility.script.UserFlow;

import java.util.HashMap;
import java.util.List;

/**
 * Records what the user does instead of driving the UI, keyed by the first command's text.
 */
public class RecordingScript extends ScriptExecutor {
    /**
     * Keyed by the text of command 0, so every event for one script lands in the same snapshot.
     */
    HashMap<String, NodeSnapshot> snapshots = new HashMap<String, NodeSnapshot>();
    public RecordingScript(Context context, ScriptRunner manager, DATSignature executedScript) throws Exception {
        super(context, manager, executedScript);
    }

    @Override
    protected boolean matchFlow(AccessibilityNodeInfo knownNode, UserFlow currentExecutionNode) {
        if(signature.pkgName.equals(knownNode.getPackageName())) {
            if (AccessibilityLogger.isEnabled()) {
                AccessibilityLogger.dumpNodeTree("RecordUserActions", knownNode);
            }
        }
        return false;
    }
    @Override
    public synchronized void matchNodeSdk18Above(AccessibilityNodeInfo nodeInfo) {
        UserFlow currentUserFlow;
        do {
            currentUserFlow = this.getCurrentFlow();
            // Running out of flows means recording is complete, so the executor terminates and
            // logs the signature as JSON.
            if (currentUserFlow == null) {
                AccessibilityLogger.log("RecordUserActions", "flow is null");
                terminate();
                AccessibilityLogger.log("RecordUserActions", new Gson().toJson(signature));
                return;
            }
            List<AccessibilityNodeInfo> list;
            // A flow with text is searched by text and class, and any other flow by the flow's
            // remaining fields.
            if(!TextUtils.isEmpty(currentUserFlow.nodeInfo.text)){
                list = this.findNodesByTextAndClass(currentUserFlow, nodeInfo);
            } else {
                list = this.findNodesByFlow(currentUserFlow, nodeInfo);
            }
            if(list == null || list.size() == 0) {
                return;
            }
            // The index moves on before certifying, so the next pass of the loop reads the
            // following flow.
            advanceFlowIndex();
            for(int i=0; i<list.size(); i++) {
                AccessibilityLogger.log("RecordUserActions", "To be Matched"+currentUserFlow.nodeInfo.text +" "+list.get(i).getText());
                // A view id match adds the resource id flag to text, so the last node in the list
                // decides certifiedBy.
                if(this.matchesViewId(currentUserFlow, list.get(i))) {
                    currentUserFlow.certifiedBy = Constants.CertifiedBy.RESOURCE_ID.getordinal() | Constants.CertifiedBy.RESOURCE_TEXT.getordinal();
                } else { 
                    currentUserFlow.certifiedBy = Constants.CertifiedBy.RESOURCE_TEXT.getordinal();
                }
                AccessibilityLogger.log("RecordUserActions", "Matched flow certified by "+currentUserFlow.certifiedBy
                        + " text "
                        + currentUserFlow.nodeInfo.text
                        + " "
                        + list.get(i).getText()
                        + " resource id match viewIdResName "
                        + currentUserFlow.nodeInfo.viewIdResName
                        + " getViewIdResourceName "
                        + list.get(i).getViewIdResourceName());

                // Each matched node is recycled once logged and must not be used afterwards.
                list.get(i).recycle();
            }
        } while (currentUserFlow != null);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int eventType = event.getEventType();
        // Recording stops as soon as the manager reports a run in progress.
        if(this.getManager().isRunning()){
            terminate();
        } else {
            if(event.getSource() != null) {
                NodeSnapshot snapshot;
                // An existing snapshot is reused so events build up across calls; the put after
                // the switch stores a newly made one.
                if(snapshots.containsKey(signature.commands.get(0).nodeInfo.text)) {
                    snapshot = snapshots.get(signature.commands.get(0).nodeInfo.text);
                } else {
                    snapshot = new NodeSnapshot();
                }
                switch(eventType) {
                    case AccessibilityEvent.TYPE_VIEW_CLICKED:
                    case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                    case AccessibilityEvent.TYPE_VIEW_SELECTED:
                        // Node hash codes drop repeat interactions with the same node.
                        if( !snapshot.seenHashes.contains( event.getSource().hashCode() )) {
                            NodeSnapshot.EventRecord eventRecord = new NodeSnapshot.EventRecord();
                            eventRecord.setEventType(eventType);
                            eventRecord.setNodeInfo(event.getSource());
                            snapshot.actions.add(eventRecord);
                            snapshot.seenHashes.add(event.getSource().hashCode());
                        }
                        break;
                    case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                    case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                    case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
                        snapshot.addNode(event.getSource());
                        break;
                }
                snapshots.put(signature.commands.get(0).nodeInfo.text, snapshot);
            }
        }
    }
}
