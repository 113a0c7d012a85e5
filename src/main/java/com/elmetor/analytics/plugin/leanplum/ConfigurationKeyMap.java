/*
 * Holds one key-map entry read from configuration: the attribute key it is indexed by, the scope
 * that decides routing to user attributes, and a sink key.
 */
package com.elmetor.analytics.plugin.leanplum;

public class ConfigurationKeyMap {

	private String attributeKey;
	private String scope;
	private String sinkKey;

	public String getAttributeKey() {
		return attributeKey;
	}

	public void setAttributeKey(String attributeKey) {
		this.attributeKey = attributeKey;
	}

	public void setSinkKey(String sinkKey) {
		this.sinkKey = sinkKey;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

}
