/*
 * Holds one app's user-info entries. Until setData is called, getData returns a new empty map that
 * is not stored.
 */
package com.zenrivio.csp.internal.base.enrollment.upload;

import java.util.HashMap;

public class EnrollmentUserInfo {
	
	private HashMap<String, String> data;
	
    private static final String tag = EnrollmentUserInfo.class.getSimpleName();

	
	
	public HashMap<String, String> getData() {
		if(data == null )
			return new HashMap<String, String>();
		return data;
	}


	public void setData(HashMap<String, String> userInfo) {
		this.data = userInfo;
	}

}
