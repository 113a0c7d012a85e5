/*
 * Parses one app's stored JSON into a flat map of lowercase strings and moves the nested user_info
 * entry into its own EnrollmentUserInfo. ContextEnroller sends the remaining map as extras and the
 * user info as key types.
 */
package com.zenrivio.csp.internal.base.enrollment.upload;

import java.util.HashMap;

import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.debug.DebugLog;

public class EnrollmentDataSerializer {
	
	private HashMap<String, String> data = new HashMap<String, String>();

	private EnrollmentUserInfo userInfo;

	public HashMap<String, String> getData() {
    	if(data == null)
    		return new HashMap<String, String>();
    	return data;
    }
    
    public EnrollmentUserInfo getUserInfo() {
    	if(userInfo == null)
    		return new EnrollmentUserInfo();
    	return userInfo;
    }
	
    /**
     * Returns false if parsing throws, and data and userInfo then keep whatever they held at that
     * point. Without a non-empty user_info entry, userInfo stays empty and data is kept whole.
     */
    public boolean load(String strJson) {
                boolean bRet = false;
                JsonExtractor je = new JsonExtractor();
                try {
                        je.load(strJson,false);
                        data = je.getAllLowercaseStrings();
                        userInfo = new EnrollmentUserInfo();
                        String userInfoJson = data.get("user_info");
                        if((userInfoJson != null) && (!userInfoJson.isEmpty()))
                        {
                                // Removed so that the user info does not also appear among the
                                // extras.
                                data.remove("user_info");
                                je = new JsonExtractor();
                                je.load(userInfoJson, false);
                                userInfo.setData(je.getAllLowercaseStrings());
                        }
                        
            bRet = true;
        } catch (Exception e) {
            DebugLog.error("CspEnrollmentDataSerializer", "Exception in load :" + e.getMessage());
        }
        return bRet;
    }

	
	
}
