/*
 * Gives the server-down TTL for an app by reading the merged policy from the cache, and falls back
 * to the default policy for that app when no document is found.
 */
package com.zenrivio.csp.internal.base.policy;

import android.content.Context;

import com.zenrivio.csp.internal.constants.PolicyLookup;

public class PolicyTimeout {
    private static final String logTag = PolicyTimeout.class.getSimpleName();

    public static long getRefreshInterval(Context context, String appid) {

        // use the cached policy, falling back to the default policy
        PolicyClient policyClient = new PolicyClient(context, false, true);
        PolicyEntry policy = policyClient.getMergedPolicy(appid , PolicyLookup.cache);
        PolicyDocument document = null;

        if(policy!=null)
            document = policy.getPolicy();

        // Covers both a missing entry and an entry that holds no document, so document is set
        // before its settings are read.
        if(document==null){
            PolicyDefaults pd = new PolicyDefaults();
            document = pd.getDefaultPolicy(appid);
        }

        PolicyConfig settings = document.getSettings();
        return settings.getServerDownTtl();
    }
}
