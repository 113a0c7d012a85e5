package com.elmetor.accessibility.serviceImplementation;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import com.elmetor.accessibility.script.ScriptManager;
import com.elmetor.accessibility.vesioncontrol.ConnectionImpl.AccessibilityEventReceiverManager;

/**
 * What the connected accessibility service does with its events: they go to the running script
 * and the connection is announced to the listeners of AccessibilityEventReceiverManager.
 */
public class ServiceImplementation {

    private final AccessibilityService service;

    public ServiceImplementation(AccessibilityService service) {
        this.service = service;
    }

    void onConnected() {
        AccessibilityEventReceiverManager.getInstance().postEvent(AccessibilityEventReceiverManager.API_TYPE.service_connected, "");
    }

    void onAccessibilityEvent(AccessibilityEvent event) {
        ScriptManager.getInstance(service).onAccessibilityEvent(event);
    }
}
