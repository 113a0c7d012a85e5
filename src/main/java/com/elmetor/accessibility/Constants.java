package com.elmetor.accessibility;

/**
 * Shared names of the accessibility script engine: step actions, results and error codes.
 */
public class Constants {

    public enum ExecutionResult {
        SUCCESSFUL,
        FAIL,
        TIMEOUT
    }

    public enum ACTION_TYPE {
        ACTION_CLICK,
        ACTION_RECORD,
        ACTION_VERIFY,
        ACTION_BREAK
    }

    /**
     * How a recorded step was matched; the values are bit flags combined into UserFlow.certifiedBy.
     */
    public enum CertifiedBy {
        RESOURCE_ID(1),
        RESOURCE_TEXT(2);

        private final int value;

        CertifiedBy(int value) {
            this.value = value;
        }

        public int getordinal() {
            return value;
        }
    }

    public enum PerformActionOn {
        NODE,
        PARENT
    }

    public enum ScriptType {
        EXECUTION,
        TRAIN_ME
    }

    public enum PerformActionErrorCode {
        SUCCESS,
        SERVICE_NOT_INITILIZED,
        SCRIPT_NOT_FOUND
    }
}
