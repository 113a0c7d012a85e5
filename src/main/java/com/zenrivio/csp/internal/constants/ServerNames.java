/*
 * Lists server entries, each paired with a string identifier.
 */
package com.zenrivio.csp.internal.constants;

public enum ServerNames {

	SERVER_COMMAND_TRACKER					("CSP_CommandTracker"),
	SERVER_DISCOVERY 						("Discovery"),
	SERVER_ENROLLMENT 						("CSP_Enrollment"),
	SERVER_GLOBAL_SERVICE					("CSP_GNS"),
	SERVER_LIGHT_STREAMER					("LightStreamer"),
	SERVER_LIGHT_STREAMER_LOCATOR			("CSP_LNS"),
	SERVER_LOCAL_SERVICE					("LocalService"),
	SERVER_POLICY 							("CSP_Policy"),
	SERVER_POLICY_ORCHESTRATION 			("CSP_Policy_Orch"),
	SERVER_DATA_ANALYTICS					("CSP_DataAnalytics"),
	SERVER_DATA_ANALYTICS_FLUME				("CSP_GenAnalytics"),
	SERVER_BASIC_ENROLLMENT					("CSP_Basic_Enroll"), 
	SERVER_CONTEXT_ENROLLMENT				("CSP_Context_Enroll"), 
	SERVER_MSG								("CSP_MSG");
	
	String serverName;
	
	private ServerNames(String serverName) {
		this.serverName = serverName;
	}
	
	/**
	 * Because toString is overridden, string concatenation or String.valueOf on an entry yields
	 * the identifier, such as "CSP_Policy", rather than the constant name "SERVER_POLICY".
	 */
	public String toString(){
        return serverName;
    }
}
