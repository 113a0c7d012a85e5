package com.elmetor.accessibility.storage;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.elmetor.accessibility.script.DATSignature;
import com.elmetor.accessibility.script.TrainMeSignature;
import com.zenrivio.debug.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ScriptReader {
    public enum DB_TYPE {
        EXECUTION ,TRAIN_ME
    }

    /**
     * Raw JSON text of the locale database, filled by loadLocaleDb and shared by every instance.
     */
    static String localeJson;
    static ArrayList<Map<String,Object>> localeEntries;

    Context context;
    /**
     * Static cache keyed by signature id, shared across instances; an empty cache also triggers
     * the locale database load in getSignature.
     */
    static HashMap<String,Object> signatureCache = new HashMap<>();
    final String executionPath = "raw/execution";
    final String trainMePath = "raw/execution_trainme";
    final String localeDbPath = "raw/script_locale_db";
    final String logTag = "ScriptReader";
    
    public ScriptReader(Context ctx)
    {
           this.context = ctx;
    }

    /**
     * Reads the execution or train-me raw resource and parses it as a list of the matching
     * signature type; returns null if the reader could not be created.
     */
    private ArrayList<?> readDbList(DB_TYPE dbType)
    {
        int resId = context.getResources().getIdentifier(
                dbType==DB_TYPE.EXECUTION ? executionPath : trainMePath, "raw", context.getPackageName());
        ArrayList<?> entries;
        InputStream inputStream = context.getResources().openRawResource(resId);
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {

        }
        if (r == null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                DebugLog.errorThrowable(logTag, "exception ", e);
            }
            return null;
        }

        StringBuilder sb = new StringBuilder();
        String line ;
        // Lines are joined without separators, so the JSON must not rely on line breaks inside
        // string values.
        try {
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            DebugLog.errorThrowable(logTag, "exception ", e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                DebugLog.errorThrowable(logTag, "exception ", e);
            }
        }
        Gson gson = new Gson();
        DebugLog.debug(logTag," overall " + sb.toString());
        entries = (ArrayList) gson.fromJson(sb.toString(),
                dbType==DB_TYPE.EXECUTION ?
                new TypeToken<ArrayList<DATSignature>>() {
                }.getType()
                :
                new TypeToken<ArrayList<TrainMeSignature>>() {}.getType()
        );
        return entries;


    }
    /**
     * Synchronized so two callers do not read the locale resource at once; each call rereads the
     * whole resource and replaces localeJson.
     */
    private synchronized void loadLocaleDb()
    {
        int resId = context.getResources().getIdentifier(localeDbPath, "raw", context.getPackageName());
        InputStream inputStream = context.getResources().openRawResource(resId);
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            DebugLog.errorThrowable(logTag, "exception ", e);
        }
        StringBuilder sb = new StringBuilder();
        String line ;
        try {
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            DebugLog.errorThrowable(logTag, "exception ", e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                DebugLog.errorThrowable(logTag, "exception ", e);
            }
        }
        localeJson = sb.toString();
    }
    public void loadExecutionDb()
    {
        readDbList(DB_TYPE.EXECUTION);
    }
    
    /**
     * Returns a copy of the signature with the given id, filling the cache from the execution
     * database on the first miss.
     */
    public DATSignature getSignature(String id)
    {
        DATSignature signature = (DATSignature) signatureCache.get(id);
        if(signatureCache.size()<=0)
        {
            loadLocaleDb();
           Gson  gson = new Gson();
            Type type = new TypeToken<ArrayList<Map<String,Object>>>() {
            }.getType();
            DebugLog.debug(logTag," ScriptTolocale  " + localeJson);
            localeEntries = (ArrayList<Map<String,Object>>) gson.fromJson(localeJson,type);

        }
        if(signature==null)
        {
            for (DATSignature s : (ArrayList<DATSignature>)readDbList(DB_TYPE.EXECUTION)) {
                // The first entry with a given id wins; later duplicates in the file are ignored.
                if(!signatureCache.containsKey(s.id))
                    signatureCache.put(s.id, s);
            }
            signature = (DATSignature) signatureCache.get(id);
        }

        if(signature==null)
            return null;
        // JSON round trip returns a copy of the cached signature
        return new Gson().fromJson(new Gson().toJson(signature), signature.getClass());
    }

    public String  getLocalizedString(String id,String locale)
    {
        // The locale database is parsed lazily on first use.
        if(localeEntries==null) {
            loadLocaleDb();
            Type type = new TypeToken<ArrayList<Map<String,Object>>>() {
            }.getType();
            localeEntries = new Gson().fromJson(localeJson, type);
        }
        java.util.Locale loc = Locale.getDefault();

        for (int i = 0;i<localeEntries.size();i++) {

            if(!localeEntries.get(i).containsKey("id")||!((String)localeEntries.get(i).get("id")).equalsIgnoreCase(id))
                continue;
            // Lookup order within the locale map is language, then country, then a combined key
            // such as "en-rUS" built from language "en" and country "US".
            LinkedTreeMap map = (LinkedTreeMap)localeEntries.get(i).get(locale);
            if(map==null)
                continue;
            if(map.containsKey(loc.getLanguage()))
                return (String)map.get(loc.getLanguage());
            else if(map.containsKey(loc.getCountry()))
                return (String)map.get(loc.getCountry());
            else if(map.containsKey(loc.getLanguage() + "-r" + loc.getCountry()))
                return (String)map.get(loc.getLanguage() + "-r" + loc.getCountry());
        }
        // Returned when no entry matches the id or the device locale.
        return "";
    }
}
