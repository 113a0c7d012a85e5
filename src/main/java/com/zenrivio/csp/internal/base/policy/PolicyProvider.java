package com.zenrivio.csp.internal.base.policy;

import android.content.Context;

import com.zenrivio.csp.internal.constants.PolicyLookup;

/**
 * Provider to fetch the merged policy, falling back to the default policy
 *
 */
public class PolicyProvider {
	private Context context;
    private static final String TAG = PolicyProvider.class.getSimpleName();

	/**
	 * Policy Provider constructor
	 * @param context
	 */
	public PolicyProvider(Context context){
		this.context = context;
	}

	/**
	 * Fetch the merged policy for given AppId
	 *
	 * @param appId
	 */
	public PolicyEntry fetchPolicy(String appId) {
		// A new client per call, built with postRefresh on, so a policy freshly stored from a
		// server also posts a policyrefresh event; default fallback comes from the lookup mode.
		PolicyClient policyClient = new PolicyClient(context, true);
		return policyClient.getMergedPolicy(appId, PolicyLookup.cacheServerThenDefault);
	}
}
