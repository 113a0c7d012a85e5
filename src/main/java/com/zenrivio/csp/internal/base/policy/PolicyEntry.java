/*
 * Pairs an app id with its raw policy text, the parsed PolicyDocument and a source label, plus a
 * mutable updated flag. PolicyRefreshTask calls isEmpty on getPolicyData, so entries given to it
 * need a non-null data string.
 */
package com.zenrivio.csp.internal.base.policy;

public class PolicyEntry {
    private String appId;
    private String policyData;
    private PolicyDocument policy;
    private String source;
    private boolean updated;

    public PolicyEntry(final String id, final String data, final PolicyDocument doc, final String src) {
        appId = id;
        policyData = data;
        policy = doc;
        source = src;
        // Every new entry starts not updated; only setUpdated changes the flag.
        updated = false;
    }

    public String getAppId() {
        return appId;
    }

    public String getPolicyData() {
        return policyData;
    }

    public PolicyDocument getPolicy() {
        return policy;
    }

    public String getSource() {
        return source;
    }

    public boolean getUpdated() {
        return updated;
    }

    public void setUpdated(final boolean updated) {
        this.updated = updated;
    }
}
