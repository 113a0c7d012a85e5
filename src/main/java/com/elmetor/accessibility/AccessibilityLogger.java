/*
 * A thin static front over DebugLog. isEnabled asks whether this class's own TAG logs at DEBUG
 * level, and log and logError pass straight through. dumpNodeTree walks a node tree depth first
 * and writes one debug line per node.
 */
package com.elmetor.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import com.zenrivio.debug.DebugLog;

/**
 * Debug logging of the accessibility engine; dumps of node trees only when debug logging is on.
 */
public final class AccessibilityLogger {

    private static final String TAG = "AccessibilityLogger";

    private AccessibilityLogger() {
    }

    /**
     * The check uses this class's TAG, not the tag a caller logs with.
     */
    public static boolean isEnabled() {
        return DebugLog.isLoggable(TAG, android.util.Log.DEBUG);
    }

    public static void log(String tag, String message) {
        DebugLog.debug(tag, message);
    }

    public static void logError(String tag, String message, Throwable e) {
        DebugLog.errorThrowable(tag, message, e);
    }

    public static void dumpNodeTree(String tag, AccessibilityNodeInfo node) {
        dumpNode(tag, node, "");
    }

    /**
     * Each level of recursion adds two spaces of indent, so a grandchild's line starts with four
     * spaces. A null node, including a null child returned by getChild, ends that branch without
     * writing anything.
     */
    private static void dumpNode(String tag, AccessibilityNodeInfo node, String indent) {
        if (node == null) {
            return;
        }
        // A missing text or view id prints as "null" through string concatenation.
        DebugLog.debug(tag, indent + node.getClassName() + " \"" + node.getText() + "\" " + node.getViewIdResourceName());
        for (int i = 0; i < node.getChildCount(); i++) {
            dumpNode(tag, node.getChild(i), indent + "  ");
        }
    }
}
