/*
 * Binder callback stub that receives remote accessibility notifications and forwards each one,
 * tagged with an API_TYPE value, to the AccessibilityEventReceiverManager singleton for dispatch.
 * Only event and connection callbacks are logged.
 */
package com.elmetor.accessibility.vesioncontrol.ConnectionImpl;

import com.elmetor.accessibility.IElmeTorRemoteAccessibilityEventReceiver;
import com.zenrivio.debug.DebugLog;

class ElmeTorBaseAccessibility$1 extends IElmeTorRemoteAccessibilityEventReceiver.Stub {

  final ElmeTorBaseAccessibility baseAccessibility;

  ElmeTorBaseAccessibility$1(ElmeTorBaseAccessibility instance) {
    super();
    this.baseAccessibility = instance;
  }

  @Override
  public void onAccessibilityEventReceived(String event) {
    DebugLog.debug("ISBaseAccessibility", "event Json " + event);
    // The event JSON string is passed on unchanged; parsing is left to whoever handles the
    // accessibility_event type.
    AccessibilityEventReceiverManager.getInstance().dispatch(AccessibilityEventReceiverManager.API_TYPE.accessibility_event, event);
  }

  @Override
  public void onAccessibilityServiceConnected() {
    DebugLog.debug("ISBaseAccessibility", "onAccessibilityServiceConnected");
    // A connection notice carries no data, so an empty string is dispatched as its payload.
    AccessibilityEventReceiverManager.getInstance().dispatch(AccessibilityEventReceiverManager.API_TYPE.service_connected, "");
  }

  @Override
  public void onKeyEventReceived(int keycode) {
    // The raw key code goes straight to dispatch, with no logging on this path.
    AccessibilityEventReceiverManager.getInstance().dispatch(AccessibilityEventReceiverManager.API_TYPE.key_press, keycode);
  }

  @Override
  public void onGestureReceived(int gesture) {
    AccessibilityEventReceiverManager.getInstance().dispatch(AccessibilityEventReceiverManager.API_TYPE.guesture, gesture);
  }
}
