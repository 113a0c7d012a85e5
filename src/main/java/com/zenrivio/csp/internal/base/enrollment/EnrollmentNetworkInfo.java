/*
 * Holds one network's identifying fields for enrollment and turns them into the comma-joined key
 * that EnrollmentNetworkStore saves as networkid. It also maps a stored type string back to a
 * NetworkType. The MAC, SSID and type getters replace null with an empty string or UNKNOWN, so a
 * missing field adds nothing to the key rather than being appended as null.
 */
package com.zenrivio.csp.internal.base.enrollment;

import com.zenrivio.csp.internal.constants.NetworkType;

public class EnrollmentNetworkInfo {
	
    /**
     * These package-private fields may hold null. buildNetworkId compares networkType directly, so
     * a null type takes the gateway-MAC branch.
     */
    String gatewayMac;
    String ssid;
    String routerMac;
    String label;
    NetworkType networkType;
    /**
     * vendorInfo and vendorData are not part of buildNetworkId's result, and saveNetwork does not
     * write them.
     */
    private String vendorInfo;
    private String vendorData;   
    public EnrollmentNetworkInfo(){
    }
    
    /**
     * Example: a WIFI network with gateway g, router r and SSID s gives "g,r,s". A DIRECT network
     * puts the type's value string first instead of the gateway MAC. A null field contributes an
     * empty part, so WIFI with no gateway gives ",r,s".
     */
    public String buildNetworkId(){
        StringBuilder builder = new StringBuilder();
        if(networkType==NetworkType.DIRECT)
        {
            builder.append(networkType.getValueString());
        }
        else{
            builder.append(getGatewayMac());
        }
        builder.append(",").append(getRouterMac()).append(",").append(getSsid());
        return builder.toString();
    }
    
    /**
     * Compares the text exactly, case-sensitively, against each known type's value string.
     * Anything else, including an empty string, yields UNKNOWN. A null argument throws
     * NullPointerException from compareTo.
     */
    public static NetworkType parseNetworkType(String networkTypeText)
    {
        NetworkType netType = NetworkType.UNKNOWN;
        if (networkTypeText.compareTo(NetworkType.WIFI.getValueString()) == 0)
            netType = NetworkType.WIFI;
        else if (networkTypeText.compareTo(NetworkType.LAN.getValueString()) == 0)
            netType = NetworkType.LAN;
        else if (networkTypeText.compareTo(NetworkType.BLUETOOTH.getValueString()) == 0)
            netType = NetworkType.BLUETOOTH;
        else if (networkTypeText.compareTo(NetworkType.DIRECT.getValueString()) == 0)
        	netType = NetworkType.DIRECT;
        return netType;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    
    /**
     * @return the gatewayMac
     */
    public String getGatewayMac() {
    	return gatewayMac==null?"":gatewayMac;
    }
    
    /**
     * @param gatewayMac the gatewayMac to set
     */
    public void setGatewayMac(String gatewayMac) {
    	this.gatewayMac = gatewayMac;
    }
    
    /**
     * @return the ssid
     */
    public String getSsid() {
    	return ssid==null?"":ssid;
    }
    
    /**
     * @param ssid the ssid to set
     */
    public void setSsid(String ssid) {
    	this.ssid = ssid;
    }
    
    /**
     * @return the routerMac
     */
    public String getRouterMac() {
    	return routerMac==null?"":routerMac;
    }
    
    /**
     * @param routerMac the routerMac to set
     */
    public void setRouterMac(String routerMac) {
    	this.routerMac = routerMac;
    }
    
    /**
     * @return the networkType
     */
    public NetworkType getNetworkType() {
    	// Null becomes UNKNOWN, so saveNetwork can call getValueString on the result without a
    	// null check.
    	return networkType==null?NetworkType.UNKNOWN:networkType;
    }
    
    /**
     * @param networkType the networkType to set
     */
    public void setNetworkType(NetworkType networkType) {
    	this.networkType = networkType;
    }
	public String getVendorData() {
		return vendorData;
	}
	public void setVendorData(String vendorData) {
		this.vendorData = vendorData;
	}
	public String getVendorInfo() {
		return vendorInfo;
	}
	public void setVendorInfo(String vendorInfo) {
		this.vendorInfo = vendorInfo;
	}	
}
