package com.elmetor.accessibility.battery;

/**
 * Names for analytics triggers and actions; the private constructor makes the static instance the
 * only one.
 */
public class AccessibilityGA {

    static AccessibilityGA instance=new AccessibilityGA();

    /**
     * getValue returns the string reported for each entry, so renaming an entry does not change
     * what is sent.
     */
    public enum TRIGGERS {
        MEMORY_MAIN_SCREEN("Memory - Main Screen"),
        DATA_MAIN_SCREEN("Data - Main Screen"),
        DATA_DETAILS("Data - Details"),
        BATTERY_MAIN_SCREEN("Battery - Main Screen"),
        BATTERY_HOG_APP_DETAILS("Battery - Hog App Details"),
        REPORT_ONE_TAP("Report - One Tap");

        String value;
        TRIGGERS(String value){
            this.value=value;
        }
        public String getValue() {
            return value;
        }


    }

    public enum ACTIONS{
        ACCESSIBILITY_REQUESTED("Accessibility - Requested"),
        ACCESSIBILITY_DECLINED("Accessibility - Declined"),
        ACCESSIBILITY_GRANTED("Accessibility - Granted"),
        ACCESSIBILITY_SUCCEEDED("Accessibility - Succeeded"),
        ACCESSIBILITY_FAILED("Accessibility - Failed");

        String value;
        ACTIONS(String value){
            this.value=value;
        }

        public String getValue() {
            return value;
        }
    }

    private AccessibilityGA(){}

    /**
     * Lower-case constants; their names are presumably used as identifiers, so renaming would
     * change them.
     */
    public enum GA_UNIQUE_ID{
        accessibility_requested,
        accessibility_declined,
        accessibility_granted,
        accessibility_succeeded,
        accessibility_failed;
    }

}
