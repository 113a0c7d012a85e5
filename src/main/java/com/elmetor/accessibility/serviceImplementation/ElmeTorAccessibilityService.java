package com.elmetor.accessibility.serviceImplementation;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service the user turns on in the system settings; while it is connected the
 * force-stop scripts receive the settings screens' events through it.
 */
public class ElmeTorAccessibilityService extends AccessibilityService {

    private static ServiceImplementation serviceImplementation;

    public static ServiceImplementation getServiceImplementation() {
        return serviceImplementation;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        serviceImplementation = new ServiceImplementation(this);
        serviceImplementation.onConnected();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        ServiceImplementation implementation = serviceImplementation;
        if (implementation != null && event != null) {
            implementation.onAccessibilityEvent(event);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        serviceImplementation = null;
        return super.onUnbind(intent);
    }
}
