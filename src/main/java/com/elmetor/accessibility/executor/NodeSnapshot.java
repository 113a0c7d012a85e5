package com.elmetor.accessibility.executor;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.elmetor.accessibility.script.NodeInfo;

import java.util.Vector;

/**
 * Snapshot of nodes and user actions gathered while recording. Vectors keep concurrent appends
 * synchronized.
 */
public class NodeSnapshot {
	public Vector<NodeInfo> nodes = new Vector<NodeInfo>();
	public Vector<EventRecord> actions = new Vector<EventRecord>();
	public Vector<Integer> nodeHashes = new Vector<Integer>();
	public Vector<Integer> seenHashes = new Vector<Integer>();

	public void addNode(AccessibilityNodeInfo nodeInfo) {
		if (nodeInfo != null) {
			// Hash codes dedupe nodes, so a node whose hash is already stored is never added
			// twice.
			if (!nodeHashes.contains(nodeInfo.hashCode())) {
				NodeInfo node = new NodeInfo();
				// Empty values become "" so later comparisons never see null text.
				node.text = TextUtils.isEmpty(nodeInfo.getText()) ? "" : nodeInfo
								.getText().toString();
				node.viewIdResName = TextUtils.isEmpty(nodeInfo
						.getViewIdResourceName()) ? "" : nodeInfo
						.getViewIdResourceName();
				node.className = TextUtils.isEmpty(nodeInfo.getClassName()
						.toString()) ? "" : nodeInfo.getClassName().toString();
				node.checkable = nodeInfo.isCheckable();
				node.clickable = nodeInfo.isClickable();
				node.enabled = nodeInfo.isEnabled();
				node.checked = nodeInfo.isChecked();
				node.focusable = nodeInfo.isFocusable();
				node.focused = nodeInfo.isFocused();
				node.longClickable = nodeInfo.isLongClickable();
				node.packageName = TextUtils.isEmpty(nodeInfo.getPackageName()
						.toString()) ? "" : nodeInfo.getPackageName()
						.toString();
				node.password = nodeInfo.isPassword();
				node.scrollable = nodeInfo.isScrollable();
				node.selected = nodeInfo.isSelected();
				nodes.add(node);
				nodeHashes.add(nodeInfo.hashCode());
			}
		}
	}

	/**
	 * One user interaction: its event type plus a copy of the source node's properties.
	 */
	public static class EventRecord {
		int eventType;
		NodeInfo nodeInfo = new NodeInfo();

		public void setEventType(int eventType) {
			this.eventType = eventType;
		}

		public void setNodeInfo(AccessibilityNodeInfo node) {
			if (node != null) {
				nodeInfo.text = TextUtils.isEmpty(node.getText()) ? "" : node.getText().toString();
				// Unlike addNode, the view id and class here are stored without converting empty
				// values to "".
				nodeInfo.viewIdResName = node.getViewIdResourceName();
				nodeInfo.className = node.getClassName().toString();
				nodeInfo.checkable = node.isCheckable();
				nodeInfo.clickable = node.isClickable();
				nodeInfo.enabled = node.isEnabled();
				nodeInfo.checked = node.isChecked();
				nodeInfo.focusable = node.isFocusable();
				nodeInfo.focused = node.isFocused();
				nodeInfo.longClickable = node.isLongClickable();
				nodeInfo.packageName = node.getPackageName().toString();
				nodeInfo.password = node.isPassword();
				nodeInfo.scrollable = node.isScrollable();
				nodeInfo.selected = node.isSelected();
			}
		}
	}
}
