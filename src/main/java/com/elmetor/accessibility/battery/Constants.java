package com.elmetor.accessibility.battery;

public class Constants {
    /**
     * SUPPORTED means the feature is allowed; each other value gives one reason it is not.
     */
    public enum ACCESSIBILITY_NOT_ALLOW_REASON {
        SUPPORTED,
        REASON_DEVICE_NOT_SUPPORTED,
        REASON_SYSTEM_PREINSTALLED,
        REASON_SCRIPT_NOT_AVAILABLE,
        REASON_DISABLED_FROM_SERVER
    }
    public enum ACCESSIBILITY_SHOW_TUTORIAL {
        SHOW_TUTORIAL,
        PERFORM_OPERATION,
        NOT_SUPPORTED;
    }

    public enum FORCESTOPVIEW_ID {
        MEMORY,
        BATTERY,
        DATA
    }
}
