/*
 * Converts between the package list sent to the residual-file service and the JSON reply that
 * comes back. buildPackagesJson writes each entry's name and version code into a "pkgs" array.
 * parseResiduals reads the reply's "data" object, looks up one array per package name and turns
 * each element into a ResidualFileInfo tagged with that package's id. ResidualClient passes the
 * same list to both methods, so reply keys are matched against the names that were sent.
 */
package com.zenrivio.residualfiles.scan;

import android.util.Log;

import com.zenrivio.residualfiles.storage.ResidualFileInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    /**
     * An entry whose fields cannot be put is logged and left out rather than aborting the payload,
     * so the result is always a string such as {"pkgs":[{"pkgName":"a.b","versionCode":3}]}.
     */
    public static String buildPackagesJson(List<PackageEntry> pkgs) {
        JSONObject paramsJson = new JSONObject();
        JSONArray sub = new JSONArray();
        for (PackageEntry pkg : pkgs) {
            JSONObject objSub = new JSONObject();
            try {
                objSub.put("pkgName", pkg.getPkgName());
                objSub.put("versionCode", pkg.getVersionCode());
            } catch (JSONException e) {
                Log.e("JSONParser", e.getMessage());
                continue;
            }
            sub.put(objSub);
        }
        try {
            paramsJson.put("pkgs", sub);
        } catch (JSONException e) {
            Log.e("JSONParser", e.getMessage());
        }
        return paramsJson.toString();
    }

    /**
     * Returns null for a null reply, and also when the reply has no "data" object or any element
     * lacks a required field. A package absent from "data" is simply not a key in the map, so
     * callers should read a missing key as no residual files.
     */
    public static Map<String, List<ResidualFileInfo>> parseResiduals(List<PackageEntry> pkgs, String responseStr) {
        if (responseStr == null) {
            return null;
        }
        Map<String, List<ResidualFileInfo>> resultArr = null;

        try {
            resultArr = new HashMap<String, List<ResidualFileInfo>>();
            JSONObject jsonObject = new JSONObject(responseStr);
            JSONObject jsonObjectData = jsonObject.getJSONObject("data");
            for (PackageEntry pkg : pkgs) {
                JSONArray jsonArray = null;
                try {
                    // This lookup has its own catch, so a package with no entry skips only itself
                    // and the other packages are still parsed.
                    jsonArray = jsonObjectData.getJSONArray(pkg.getPkgName());
                } catch (JSONException ex) {
                    // just skip, if we don't able to get JSONArray for this package
                    // it may just don't have such
                    continue;
                }
                List<ResidualFileInfo> fileInfos = new ArrayList<ResidualFileInfo>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    ResidualFileInfo f = new ResidualFileInfo();
                    // "score" arrives as a string and is parsed to a float, while "act" is read
                    // directly as an integer.
                    f.setScore(Float.parseFloat(obj.getString("score")));
                    f.setAction(obj.getInt("act"));
                    f.setPath(obj.getString("path"));
                    f.setCategory(obj.getString("category"));
                    f.setType(obj.getString("type"));
                    // The id is copied from the request entry, because the reply is keyed only by
                    // package name.
                    f.setPackageId(pkg.getPkgId());
                    fileInfos.add(f);
                }
                resultArr.put(pkg.getPkgName(), fileInfos);
            }

        } catch (JSONException ex) {
            Log.e("JSONParser", ex.getMessage());
            return null;
        }

        return resultArr;
    }
}
