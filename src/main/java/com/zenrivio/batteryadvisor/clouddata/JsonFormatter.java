/*
 * Converts between cloud JSON and the app's types: toJson builds a request listing each package
 * and version plus the device ID and this app's package name, and fromJson turns a response's apps
 * array into CloudAppInfo entries. Both log JSON errors and return whatever was built before the
 * failure.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;

import com.zenrivio.debug.DebugLog;
import com.ixsarix.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFormatter {

    public static JSONObject toJson(Context context, List<PackageVersion> loaderInfo) {
        Iterator<PackageVersion> infoItor = loaderInfo.iterator();
        JSONObject jsonRequest = new JSONObject();
        JSONArray jsonPackage = new JSONArray();
        // index tracks the next array slot, so entries keep the list's order.
        int index = 0;
        try {
            while (infoItor.hasNext()) {
                PackageVersion info = infoItor.next();
                JSONObject eachPackage = new JSONObject();
                eachPackage.put("pack", info.getPack());
                eachPackage.put("ver", info.getVer());
                if (eachPackage != null) {
                    jsonPackage.put(index, eachPackage);
                    index++;
                }
             }
            // The resulting shape is {"apps":[{"pack":...,"ver":...}],"deviceid":...,"cname":...}.
            jsonRequest.put("apps",jsonPackage);
            jsonRequest.put("deviceid",PhoneUtils.getDeviceId(context));
            jsonRequest.put("cname", context.getPackageName());
        } catch (JSONException e1) {
            DebugLog.debugThrowable("JsonFormat", "getJSON", e1);
        }
        
        if (DebugLog.isLoggable("JsonFormat", 0)) {
            DebugLog.debug("JsonFormat", jsonRequest.toString());
        }
        
        return jsonRequest;
    }

    public static List<CloudAppInfo> fromJson(Context context, String content) {
        
        // One timestamp, taken before parsing, is shared by every entry from this response.
        long timeStamp = System.currentTimeMillis();
        List<CloudAppInfo> result = new ArrayList<CloudAppInfo>();
        
        try {
            JSONObject jsonContent = new JSONObject(content);
            JSONArray jsonApps = jsonContent.getJSONArray("apps");
            for (int i = 0; i < jsonApps.length(); i++) {
                JSONObject jsonApp = jsonApps.getJSONObject(i);
                CloudAppInfo info = new CloudAppInfo();
                // Entries whose respCode is 204 are skipped. Every other entry must carry mean,
                // stdDev, pack, ver and rating, or the JSONException ends parsing and keeps only
                // the entries added so far.
                if (jsonApp.getInt("respCode") != 204) {
                    // mean becomes the energy score, stdDev the CPU score and rating the network
                    // score; the screen score is not set here.
                    info.setEnergyScore(jsonApp.getDouble("mean"));
                    info.setCpuScore(jsonApp.getDouble("stdDev"));
                    String packageName = jsonApp.getString("pack");
                    info.setPackageName(packageName);
                    int versionCode = jsonApp.getInt("ver");
                    info.setVersionCode(versionCode);
                    info.setNetworkScore(jsonApp.getDouble("rating"));
                    info.setTimestamp(timeStamp);
                    result.add(info);
                }                
            }
        } catch (JSONException e) {
            DebugLog.debugThrowable("JsonFormat", "jsonToObj", e);
        }
        
        return result;
    }
}
