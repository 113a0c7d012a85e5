/*
 * Callback that receives a list of discover page items together with their source id.
 */
package com.zenrivio.admediation.dataManager;

import java.util.ArrayList;

public interface DiscoveryDataCallback {
    public void onDataLoaded(ArrayList<DiscoverypageData> discoverypageData_list, String SourceId);
}
